/*
 * Adds nothing to JsonNamePickListener: a tapped item's name and id go under the screen's field
 * key.
 */
package app.links;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class StreetItemClickListener extends JsonNamePickListener {
    public StreetItemClickListener(Activity activity, SharedPreferences preferences, JSONObject[] items) {
        super(activity, preferences, items);
    }
}
