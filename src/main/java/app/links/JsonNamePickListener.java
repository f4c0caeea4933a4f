package app.links;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pick stores the item's "name" under the key of the screen's "field" extra and its "id" under
 * that key + "Id", then closes the screen; CityItemClickListener, StreetItemClickListener and
 * SubjectItemClickListener.
 */
public class JsonNamePickListener implements AdapterView.OnItemClickListener {
    public final Activity activity;
    public final SharedPreferences preferences;
    public final JSONObject[] items;

    public JsonNamePickListener(Activity activity, SharedPreferences preferences, JSONObject[] items) {
        this.activity = activity;
        this.preferences = preferences;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no "field" extra the name key is null and the id key becomes "nullId".
        String field = activity.getIntent().getStringExtra("field");
        try {
            // A missing "name" or int "id" throws before apply, so nothing is saved, yet the
            // screen still closes.
            preferences.edit()
                    .putString(field, items[position].getString("name"))
                    .putInt(field + "Id", items[position].getInt("id"))
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.finish();
    }
}
