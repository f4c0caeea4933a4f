/*
 * Adds nothing to JsonNameAdapter: rows show each item's "name" string.
 */
package app.links;

import android.content.Context;

import org.json.JSONObject;

public class StreetAdapter extends JsonNameAdapter {
    public StreetAdapter(Context context, JSONObject[] items) {
        super(context, items);
    }
}
