/*
 * Home screen. It loads the portal's app page in a WebView, passing the saved cityId and the
 * intent's alertId in the query. If the intent also carries a non-empty "link" extra, that link is
 * handed to UrlRouter.openUrl. Back first steps through the page history; at the first page it
 * takes two presses within two seconds to leave.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class MainActivity extends AppCompatActivity {
    /**
     * Static and reassigned at the start of each onCreate.
     */
    public static String baseUrl;
    public MainActivity activity;
    public WebView webView;
    /**
     * Set by the first back press at the first page and cleared 2000 ms later by a posted
     * Runnable.
     */
    public boolean backPressedOnce = false;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // Example: a press at 0 s shows the toast, a second press at 1.5 s leaves, but a press at
        // 2.5 s counts as a first press again.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        //This will display a message on bottom of the screen.
        Toast.makeText(this, "לחץ פעם נוספת על חזור ליציאה", Toast.LENGTH_SHORT).show();
        // Handler() binds to the current thread's looper, which here is the main thread because
        // onBackPressed runs on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseUrl = "https://portal.example/";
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
        // After ViewPump is set up, so the layout inflates with the font on a fresh start too.
        setContentView(R.layout.activity_main);

        SharedPreferences settings = UrlRouter.getPreferences(activity);

        Intent intent = getIntent();

        webView = findViewById(R.id.webView);

        UrlRouter.setupWebView(webView, activity, false);
        // Example: saved cityId 7 and alertId extra "12" give
        // app/?app=1&app_version=2.0&cityId=7&alertId=12; with no saved city the value is 0, and a
        // missing alertId becomes the text "null".
        String url = baseUrl + "app/?app=1&app_version=2.0" + "&cityId=" + settings.getInt("cityId", 0)
                + "&alertId=" + intent.getStringExtra("alertId");
        webView.loadUrl(url);

        String link = intent.getStringExtra("link");
        if (link != null && !link.equals("")) {
            // Called after the main page load has started, so the link is handled on top of the
            // home page.
            UrlRouter.openUrl(activity, link);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
