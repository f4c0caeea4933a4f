/*
 * Lets the user pick a town from a list fetched from the service's get_cities.php endpoint, with a
 * search box that narrows the list by name. onCreate sets up fonts, the toolbar and a loading
 * overlay, then starts LoadCitiesTask. The task fetches on a worker thread; back on the UI thread
 * it hides the overlay and then calls showCities or shows an error toast. The loaded list and the
 * last filtered list live in static fields that the search listener reads. showCities rebuilds the
 * adapter and the CityItemClickListener for whichever array it is given.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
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

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.links.CityItemClickListener;
import app.links.CityListAdapter;
import app.links.JsonHttpClient;
import app.links.LoadingOverlay;
import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends AppCompatActivity {
    /**
     * Null until a load succeeds; static, so it outlives this activity and is reset to null at the
     * start of every load.
     */
    public static JSONObject[] cities;
    /**
     * Holds only the result of the latest non-empty query.
     */
    public static JSONObject[] filteredCities;
    /**
     * The most recently created instance; showCities and the loading overlay use it as their
     * context.
     */
    public static CityActivity current;
    public JsonHttpClient httpClient;
    public ListView listView;
    public LoadingOverlay loadingView;
    public String fieldName;

    public String apiBaseUrl;

    /**
     * Builds a fresh adapter and click listener on each call, so a tap indexes into the same array
     * the list shows. Example: if a filter leaves 3 of 50 towns, position 0 is the first of those
     * 3. The listener also gets UrlRouter's preferences.
     */
    public static void showCities(CityActivity cityActivity, JSONObject[] cities) {
        SharedPreferences settings = UrlRouter.getPreferences(cityActivity.current);

        //Find listview  by ID
        cityActivity.listView = cityActivity.findViewById(R.id.listView1);
        CityListAdapter adapter = new CityListAdapter(cityActivity.current, cities);
        cityActivity.listView.setAdapter(adapter);
        cityActivity.listView.setOnItemClickListener(
                new CityItemClickListener(cityActivity, settings, cities)
        );
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);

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

        setContentView(R.layout.activity_city);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra("field");
        // Base URL; the task appends the endpoint file name to it.
        apiBaseUrl = "https://service.example/api/";
        // Must be set before LoadingOverlay below and before showCities, which both use current.
        current = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        View view = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(view);

        TextView titleTextView = view.findViewById(R.id.title);
        titleTextView.setText("בחר יישוב");
        View backImageView = toolbar.findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadingView = new LoadingOverlay(current, "טוען רשימת יישובים");
        RelativeLayout container = findViewById(R.id.container);
        container.addView(loadingView.view);

        SearchView searchView = findViewById(R.id.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // the list may not be loaded yet, or its load failed
                if (cities == null) {
                    return false;
                }
                // An empty query restores the full list instead of filtering.
                if (newText.equals("")) {
                    showCities(CityActivity.this, CityActivity.cities);
                } else {
                    // Case-sensitive substring match: the query "ab" keeps a name "xaby" but not
                    // "xAby". An entry without a "name" string throws JSONException, which is
                    // logged, and that entry is left out.
                    ArrayList<JSONObject> filteredCitiesArray = new ArrayList<JSONObject>();
                    for (int i = 0; i < cities.length; i++) {
                        JSONObject result = null;
                        try {
                            result = cities[i];
                            String name = result.getString("name");
                            if (name.contains(newText)) {
                                filteredCitiesArray.add(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sized to the match count and filled in order, then stored before the list is
                    // rebuilt from it.
                    CityActivity.filteredCities = new JSONObject[filteredCitiesArray.size()];
                    filteredCitiesArray.toArray(CityActivity.filteredCities);
                    showCities(CityActivity.this, CityActivity.filteredCities);
                }

                // Returning false leaves SearchView to do its default handling of the change.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling.
                return false;
            }
        });

        // The argument is not read; the request is sent with no parameters.
        new LoadCitiesTask().execute("");
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread, around doInBackground on a
     * worker thread; as an inner class it reaches the activity's overlay and fields.
     */
    public class LoadCitiesTask extends AsyncTask<String, Void, JSONObject[]> {
        @Override
        public void onPreExecute() {
            loadingView.show();
        }

        @Override
        public JSONObject[] doInBackground(String... args) {
            // Create a new HttpClient
            JsonHttpClient httpClient = new JsonHttpClient();
            // Stored on the activity, and the request below is made through that field.
            CityActivity.this.httpClient = httpClient;

            // Building Parameters
            JSONObject jsonObj = null;
            HashMap<String, String> params = new HashMap<String, String>();

            // GET to get_cities.php with an empty parameter map; the reply is read as a JSON
            // object with a "cities" array.
            jsonObj = CityActivity.this.httpClient.makeHttpRequest(
                    CityActivity.this.apiBaseUrl + "get_cities.php",
                    "GET",
                    params
            );

            // full json response
            Log.d("Create Response", jsonObj.toString());
            // Reset before parsing so that a failed parse leaves the list null and the search
            // listener stops filtering old data.
            cities = null;
            try {
                JSONArray jsonArray = jsonObj.getJSONArray("cities");
                // Filled aside and published whole, so the search filter never reads a partly
                // filled list; a parse error part way leaves cities null.
                JSONObject[] loadedCities = new JSONObject[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    loadedCities[i] = jsonArray.getJSONObject(i);
                }
                cities = loadedCities;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }

            // Returns the static field, which onPostExecute then receives as its argument.
            return cities;
        }

        @Override
        public void onPostExecute(JSONObject[] cities) {
            // The overlay hides on failure too, leaving an empty list and an error toast.
            CityActivity.this.loadingView.hide(true);
            if (cities != null) {
                CityActivity.showCities(CityActivity.this, cities);
            } else {
                Toast.makeText(CityActivity.this, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
