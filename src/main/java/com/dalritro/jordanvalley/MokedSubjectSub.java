/*
 * Lets the user pick a subject from a list fetched from the service's get_subjects_sub.php
 * endpoint, sending username and password parameters, with a search box that narrows the list by
 * name. It reuses the town screen's layout. onCreate sets up fonts, the toolbar and a loading
 * overlay, then starts LoadSubjectsTask. The task fetches on a worker thread; on the UI thread it
 * hides the overlay and then calls showSubjects or shows an error toast. The loaded and filtered
 * lists are static fields that the search listener reads.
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

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.links.JsonHttpClient;
import app.links.LoadingOverlay;
import app.links.SubjectItemClickListener;
import app.links.SubjectListAdapter;
import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MokedSubjectSub extends AppCompatActivity {
    /**
     * Null until a load succeeds; static, so it outlives this activity and is reset to null at the
     * start of every load.
     */
    public static JSONObject[] subjects;
    /**
     * Holds only the result of the latest non-empty query.
     */
    public static JSONObject[] filteredSubjects;
    /**
     * The most recently created instance; showSubjects and the loading overlay use it as their
     * context.
     */
    public static MokedSubjectSub current;
    public JsonHttpClient httpClient;
    public ListView listView;
    public LoadingOverlay loadingView;

    public String apiBaseUrl;

    /**
     * Builds a fresh adapter and SubjectItemClickListener on each call, so a tap indexes into the
     * same array the list shows. Example: after a filter leaves 2 of 20 subjects, position 1 is
     * the second of those 2.
     */
    public static void showSubjects(MokedSubjectSub mokedSubjectSub, JSONObject[] subjects) {
        SharedPreferences settings = UrlRouter.getPreferences(mokedSubjectSub.current);

        //Find listview  by ID
        mokedSubjectSub.listView = mokedSubjectSub.findViewById(R.id.listView1);
        SubjectListAdapter adapter = new SubjectListAdapter(mokedSubjectSub.current, subjects);
        mokedSubjectSub.listView.setAdapter(adapter);

        mokedSubjectSub.listView.setOnItemClickListener(
                new SubjectItemClickListener(mokedSubjectSub, settings, subjects)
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

        // The town screen's layout is reused, so the list, search and container views are found by
        // the same ids.
        setContentView(R.layout.activity_city);

        // Base URL; the task appends the endpoint file name to it.
        apiBaseUrl = "https://service.example/api/";
        // Must be set before LoadingOverlay below and before showSubjects, which both use current.
        current = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        View view = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(view);

        TextView titleTextView = view.findViewById(R.id.title);
        titleTextView.setText("בחר נושא");
        View backImageView = toolbar.findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MokedSubjectSub.this.finish();
            }
        });
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MokedSubjectSub.this.finish();
            }
        });

        loadingView = new LoadingOverlay(current, "טוען רשימת נושאים");
        RelativeLayout container = findViewById(R.id.container);
        container.addView(loadingView.view);

        SearchView searchView = findViewById(R.id.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // the list may not be loaded yet, or its load failed
                if (subjects == null) {
                    return false;
                }
                // An empty query restores the full list instead of filtering.
                if (newText.equals("")) {
                    MokedSubjectSub.showSubjects(MokedSubjectSub.this, MokedSubjectSub.subjects);
                } else {
                    // Case-sensitive substring match: the query "ab" keeps "xaby" but not "xAby".
                    // An entry without a "name" string throws JSONException, which is logged, and
                    // that entry is skipped.
                    ArrayList<JSONObject> filteredSubjectsArray = new ArrayList<JSONObject>();
                    for (int i = 0; i < subjects.length; i++) {
                        JSONObject result = null;
                        try {
                            result = subjects[i];
                            String name = result.getString("name");
                            if (name.contains(newText)) {
                                filteredSubjectsArray.add(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sized to the match count and filled in order, then stored before the list is
                    // rebuilt from it.
                    MokedSubjectSub.filteredSubjects = new JSONObject[filteredSubjectsArray.size()];
                    filteredSubjectsArray.toArray(MokedSubjectSub.filteredSubjects);
                    MokedSubjectSub.showSubjects(MokedSubjectSub.this, MokedSubjectSub.filteredSubjects);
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

        // The argument is not read; doInBackground builds its own parameters.
        new LoadSubjectsTask().execute("");
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread, around doInBackground on a
     * worker thread; as an inner class it reaches the activity's overlay and fields.
     */
    public class LoadSubjectsTask extends AsyncTask<String, Void, JSONObject[]> {
        @Override
        public void onPreExecute() {
            loadingView.show();
        }

        @Override
        public JSONObject[] doInBackground(String... args) {
            // Create a new HttpClient
            JsonHttpClient httpClient = new JsonHttpClient();
            // Stored on the activity, and the request below is made through that field.
            MokedSubjectSub.this.httpClient = httpClient;

            // Building Parameters
            JSONObject jsonObj = null;
            HashMap<String, String> params = new HashMap<String, String>();
            // Sent with the GET request along with the user name below; the reply is read as a
            // JSON object with a "subjects" array.
            params.put("userpass", "YOUR_API_PASSWORD");
            params.put("username", "demo_user");

            jsonObj = MokedSubjectSub.this.httpClient.makeHttpRequest(
                    MokedSubjectSub.this.apiBaseUrl + "get_subjects_sub.php",
                    "GET",
                    params
            );

            // full json response
            Log.d("Create Response", jsonObj.toString());
            // Reset before parsing so that a failed parse leaves the list null and the search
            // listener stops filtering old data.
            subjects = null;
            try {
                JSONArray jsonArray = jsonObj.getJSONArray("subjects");
                // Filled aside and published whole, so the search filter never reads a partly
                // filled list; a parse error part way leaves subjects null.
                JSONObject[] loadedSubjects = new JSONObject[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    loadedSubjects[i] = jsonArray.getJSONObject(i);
                }
                subjects = loadedSubjects;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }

            // Returns the static field, which onPostExecute then receives as its argument.
            return subjects;
        }

        @Override
        public void onPostExecute(JSONObject[] subjects) {
            // The overlay hides on failure too, leaving an empty list and an error toast.
            MokedSubjectSub.this.loadingView.hide(true);
            // A null array means the load or the parse failed.
            if (subjects != null) {
                MokedSubjectSub.showSubjects(MokedSubjectSub.this, subjects);
            } else {
                Toast.makeText(MokedSubjectSub.this, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
