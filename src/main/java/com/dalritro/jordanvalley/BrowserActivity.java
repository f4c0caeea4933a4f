/*
 * Shows one web page, given by the intent's "url" extra, in a WebView that UrlRouter sets up,
 * under a toolbar whose back icon and title both step back through the page history or close the
 * screen. Views inflate through a ViewPump context wrapper, and onCreate sets the global ViewPump
 * with a default font and font attribute. Titles set on the activity are copied into the toolbar.
 * File-picker results are handed to the callback that UrlRouter keeps in a static field, which is
 * then cleared.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Holds this same activity, set in onCreate, for passing to UrlRouter.
     */
    public BrowserActivity activity;
    public Toolbar toolbar;
    public WebView webView;

    /**
     * Goes back one page while the WebView has history and closes the screen only when there is
     * none; the back key, the back icon and the title all call it.
     */
    public void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    @Override
    public void setTitle(CharSequence s) {
        super.setTitle(s);
        // An empty title closes the screen.
        if (s.equals("")) {
            this.finish();
        }
        // Relies on onCreate having added the top bar, since the title view is found inside the
        // toolbar.
        TextView titleTextView = toolbar.findViewById(R.id.title);
        titleTextView.setText(s);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context makes layout inflation for this screen pass through ViewPump's
        // interceptors, which is where the font setting takes effect.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Stays null on cancel or any other request code, so the page's file input is given null
        // and is free for the next pick.
        Uri[] result = null;
        Log.d("temp", "temp");
        super.onActivityResult(requestCode, resultCode, data);
        // Hand the picked file (or the taken photo) to the WebView's file chooser
        if (resultCode == RESULT_OK && requestCode == 1) {
            // With no pending callback there is nothing to answer, so it returns before building a
            // result.
            if (UrlRouter.filePathCallback == null) return;
            if (data == null) {
                if (UrlRouter.photoPath != null) {
                    result = new Uri[]{Uri.parse(UrlRouter.photoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null)
                    result = new Uri[] { Uri.parse(dataString) };
            }
        }
        if (UrlRouter.filePathCallback != null) {
            UrlRouter.filePathCallback.onReceiveValue(result);
        }
        // Cleared after every result so one callback is never answered twice.
        UrlRouter.filePathCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        activity = this;

        // ViewPump.init sets a process-wide instance, so each activity that runs this replaces the
        // previous one with the same configuration.
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                )
        );
        ViewPump.init(
                builder.build()
        );

        toolbar = findViewById(R.id.toolbar);
        // Inflated with no parent and then added to the toolbar, so its title and back views are
        // looked up through the toolbar afterwards.
        View view = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(view);

        TextView titleTextView = toolbar.findViewById(R.id.title);
        View backImageView = toolbar.findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackOrFinish();
            }
        });
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackOrFinish();
            }
        });

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");

        titleTextView.setText("טוען...");

        webView = findViewById(R.id.webView);
        // The third argument is true here and false in EmptyActivity and MainActivity; what it
        // changes is decided inside UrlRouter.
        UrlRouter.setupWebView(webView, activity, true);

        webView.loadUrl(url);
    }
}
