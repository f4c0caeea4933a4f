/*
 * Adds nothing to JsonNameAdapter: each list row shows its item's "name" string.
 */
package app.links;

import android.content.Context;

import org.json.JSONObject;

public class CityListAdapter extends JsonNameAdapter {
    public CityListAdapter(Context context, JSONObject[] items) {
        super(context, items);
    }
}
