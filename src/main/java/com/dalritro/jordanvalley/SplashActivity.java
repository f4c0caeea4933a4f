/*
 * Routes the launch intent to MainActivity with a "link" extra built from the intent's data URI,
 * then finishes at once so the splash never stays in the back stack.
 */
package com.dalritro.jordanvalley;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Zero animations make the hand-off to MainActivity appear immediate.
		overridePendingTransition(0, 0);

		Uri data = this.getIntent().getData();
				Intent i;
		if(data != null){

			System.out.println("path: " + data.getPath());

			// A URI containing ?url= sends only the decoded url query value as the link, and the
			// rest of the URI is dropped.
			if(data.toString().contains("?url=")){
				i = new Intent(this, MainActivity.class);
				String linkFromQuery = data.getQueryParameter("url");
				i.putExtra("link", linkFromQuery);
				startActivity(i);

			} else if(data.getPath() == null || data.getPath().equals("") || data.getPath().equals("/")) {
				
				
				// No path or a root path means no page was asked for, so MainActivity gets an
				// empty link, the same as a launch with no data.
				i = new Intent(this, MainActivity.class);
				i.putExtra("link", "");
				startActivity(i);
			} else {
				// For a path ending in a slash, such as .../a/, adding /?app=1 gives
				// .../a//?app=1. Collapsing double slashes turns that into .../a/?app=1, and
				// replaceFirst then restores the :// after the scheme.
				String link = data.toString();
				// check if there is already query in the url
				if(!link.contains("?")){
					link = link + "/?app=1";
				} else {
					link = link + "&app=1";
				}
				// fix double slash, keeping the scheme's
				link = link.replace("//","/").replaceFirst(":/", "://");


				i = new Intent(this, MainActivity.class);
				i.putExtra("link", link);
				startActivity(i);
			}
		} else {
			i = new Intent(this, MainActivity.class);
			i.putExtra("link", "");
			startActivity(i);
		}

		// Runs on every branch once MainActivity has been started.
		finish();
	}
}
