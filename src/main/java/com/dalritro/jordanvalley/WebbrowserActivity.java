/*
 * Shows an in-app browser that loads the intent's "url" extra into a WebView with JavaScript
 * enabled. Toolbar buttons close the screen or step back and forward through the WebView history.
 * The system back key goes back in that history first and finishes only when there is nothing to
 * go back to. Chrome events, pull-to-refresh and page loads go to TitleChromeClient,
 * WebbrowserRefreshListener and WebbrowserWebViewClient, which all get this activity; the client
 * also gets the swipe container.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.links.LoadingOverlay;
import app.links.TitleChromeClient;
import app.links.WebbrowserRefreshListener;
import app.links.WebbrowserWebViewClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class WebbrowserActivity extends AppCompatActivity {

	public WebbrowserActivity activity;
	public View topBarView;

	public WebView webView;

	public LoadingOverlay loadingOverlay;
	public Boolean isLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webbrowser);

		ViewPump.Builder b = ViewPump.builder();
		b.addInterceptor(new CalligraphyInterceptor(
				new CalligraphyConfig.Builder()
						.setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
						.setFontAttrId(R.attr.fontPath)
						.build())
		);
		ViewPump.init(b.build());

		final Toolbar toolbar = findViewById(R.id.toolbar);
		LayoutInflater mInflater = getLayoutInflater();
		topBarView = mInflater.inflate(R.layout.top_webbrowser, null);
		toolbar.addView(topBarView);

		ImageView close_button = topBarView.findViewById(R.id.close);

		close_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView back_button = topBarView.findViewById(R.id.back);

		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guarded, so a tap with no history does nothing instead of leaving the screen.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		ImageView forward_button = topBarView.findViewById(R.id.forward);

		forward_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

		Intent intent = getIntent();
		String osUrl = intent.getStringExtra("url");

		activity = this;
		loadingOverlay = new LoadingOverlay(WebbrowserActivity.this, "טוען...");
		RelativeLayout containerLayout = findViewById(R.id.container);
		// Unlike the user area screen, the overlay is not hidden here after being added.
		containerLayout.addView(loadingOverlay.view);

		webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new TitleChromeClient(this));


		final SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
		// Setup refresh listener
		swipeContainer.setOnRefreshListener(new WebbrowserRefreshListener(this));
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Gets the swipe container along with the activity, so page-load events can reach the
		// refresh indicator.
		WebViewClient ourWebViewClient = new WebbrowserWebViewClient(this, swipeContainer);
		webView.setWebViewClient(ourWebViewClient);
		// Loaded last, after both clients are set, so events from the first page reach them.
		webView.loadUrl(osUrl);

	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		// Walks back through WebView history first; finishes only when there is no earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

}
