/*
 * Adds nothing to JsonNamePickListener: a tapped row's name and id are stored under the screen's
 * field key.
 */
package app.links;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SubjectItemClickListener extends JsonNamePickListener {
    public SubjectItemClickListener(Activity activity, SharedPreferences preferences, JSONObject[] items) {
        super(activity, preferences, items);
    }
}
