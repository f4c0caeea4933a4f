/*
 * Lets the user pick a street from a list fetched for the stored city id, with a search box that
 * narrows the list as the user types. onCreate builds the toolbar, overlay and search listener,
 * then starts StreetLoadTask. The task shows the overlay, requests get_streets.php on a worker
 * thread, and publishes the parsed array in the static streets field. On the UI thread it hides
 * the overlay and shows the list or an error toast. showStreets rebuilds the adapter and the click
 * listener from whichever array is being displayed.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.JsonHttpClient;
import app.links.LoadingOverlay;
import app.links.StreetAdapter;
import app.links.StreetItemClickListener;
import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetActivity extends AppCompatActivity {
	public ListView listView;
	/**
	 * Shared statically between the task and the search filter; null before a load finishes and
	 * after a failed one.
	 */
	public static JSONObject[] streets;
	/**
	 * Holds the last filtered result; it is rebuilt on every non-empty change to the query.
	 */
	public static JSONObject[] filteredStreets;
	/**
	 * Set in onCreate; showStreets and the background task use it as the Context for preferences
	 * and the adapter.
	 */
	public static StreetActivity instance;
	public JsonHttpClient apiClient;
	public String baseUrl;
	public LoadingOverlay loadingDialog;


	@Override
	public final void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		ViewPump.Builder viewPumpBuilder=ViewPump.builder();
		viewPumpBuilder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
		ViewPump.init(viewPumpBuilder.build());

		final TextView title;
		Toolbar toolbar;
		View ab_customView;
		View back;

		// Reuses the city screen's layout, which supplies the toolbar, container, search and
		// listView1 views.
		setContentView(R.layout.activity_city);

		baseUrl = "https://reports.example/api/";

		instance = this;


		toolbar =  findViewById(R.id.toolbar);

		ab_customView = getLayoutInflater().inflate(R.layout.top_bar2, null);

		toolbar.addView(ab_customView);
		back= toolbar.findViewById(R.id.back);
		title = ab_customView.findViewById(R.id.title);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});




		title.setText("בחר רחוב");

		// Added over the container here; StreetLoadTask shows it before loading and hides it
		// afterwards.
		loadingDialog = new LoadingOverlay(instance, "טוען רשימת רחובות");
		RelativeLayout layout=findViewById(R.id.container);
		layout.addView(loadingDialog.view);



		SearchView searchView = findViewById(R.id.search);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false on submit leaves the SearchView's default handling in place;
				// filtering happens only on text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// the list may not be loaded yet
				if(streets == null) {
					return false;
				}
				// The match is a case-sensitive substring test on each street's name, so typing
				// "ab" keeps both "Abab" and "Zab". Clearing the text shows the full list again,
				// and a street without a name is logged and left out.
				if(!newText.equals("")) {
					ArrayList<JSONObject> filteredStreetsArr = new ArrayList<JSONObject>();
					for(int i = 0 ; i < streets.length ; i ++){
						try {
							if(streets[i].getString("name").contains(newText)){
								filteredStreetsArr.add(streets[i]);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					filteredStreets = new JSONObject[filteredStreetsArr.size()];
					filteredStreetsArr.toArray(filteredStreets);
					showStreets(StreetActivity.this, filteredStreets);
				} else {
					showStreets(StreetActivity.this, streets);
				}
				return false;

			}
		});

		new StreetLoadTask().execute("");
	}


	/**
	 * The adapter and click listener both get the same array, so a tapped position always refers
	 * to a street on screen, whether the full list or a filtered one is shown.
	 */
	public static void showStreets(StreetActivity activity, JSONObject[] sts){
		SharedPreferences sharedPrefs = UrlRouter.getPreferences(instance);

		activity.listView=activity.findViewById(R.id.listView1);
		activity.listView.setAdapter(new StreetAdapter(instance, sts));
		activity.listView.setOnItemClickListener(new StreetItemClickListener(activity, sharedPrefs, sts));
	}

	public final class StreetLoadTask extends AsyncTask<String, Void, JSONObject[]> {

		@Override
		public final void onPreExecute(){
			loadingDialog.show();
		}
		// automatically done on worker thread (separate from UI thread)
		@Override
		public final JSONObject[] doInBackground(final String... args) {
			apiClient = new JsonHttpClient();

			// Sent as cityId when no city2Id has been stored.
			int cityOrder = 0;


			Map<String, String> params = new HashMap<String, String>();
			params.put("secret", "YOUR_API_SECRET");
			Log.d("url",baseUrl + "get_streets.php");
			SharedPreferences sharedPrefs = UrlRouter.getPreferences(instance);

			// The city id goes in the query string, and the params map is passed to the client
			// along with the GET method.
			JSONObject json = apiClient.makeHttpRequest(baseUrl + "get_streets.php?cityId="+sharedPrefs.getInt("city2Id", cityOrder), "GET", params);
			Log.d("Create Response", json.toString());



			// Cleared first, so a parse failure leaves streets null and the task returns null.
			streets = null;

			try {
				JSONArray tempStreets = json.getJSONArray("streets");
				// filled aside and published whole, so the search filter never reads a part
				JSONObject[] loadedStreets = new JSONObject[tempStreets.length()];
				for(int i = 0 ; i < tempStreets.length() ; i ++){
					loadedStreets[i] =  tempStreets.getJSONObject(i);
				}
				streets = loadedStreets;

			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("error Response", "1");
			}

			return streets;
		}

		// can use UI thread here
		@Override
		public final void onPostExecute(final JSONObject[] result) {
			// The overlay is hidden on both outcomes; a null result means the list could not be
			// parsed and shows a retry toast.
			loadingDialog.hide(true);
			if (result != null) {
				showStreets(StreetActivity.this, result);
			} else {
				Toast.makeText(StreetActivity.this, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
			}
		}


	}

}
