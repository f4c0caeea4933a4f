/*
 * Shows the page from the intent's "url" extra in a WebView that UrlRouter sets up, with no
 * toolbar. The back key steps back through the page history and closes the screen once there is
 * none. The URL is kept in the static pageUrl, so it stays readable after the screen closes and is
 * replaced each time one is created.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class EmptyActivity extends AppCompatActivity {
    public static String pageUrl;
    public EmptyActivity activity;
    public WebView webView;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this screen's inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        activity = this;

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

        // Stored in the static field first, and the load below reads it back from there.
        pageUrl = activity.getIntent().getStringExtra("url");

        webView = findViewById(R.id.webView);
        // The third argument is false, as in MainActivity; its effect is decided inside UrlRouter.
        UrlRouter.setupWebView(webView, activity, false);

        webView.loadUrl(EmptyActivity.pageUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
