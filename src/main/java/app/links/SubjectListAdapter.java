/*
 * Adds nothing to JsonNameAdapter: every row shows its object's "name".
 */
package app.links;

import android.content.Context;

import org.json.JSONObject;

public class SubjectListAdapter extends JsonNameAdapter {
    public SubjectListAdapter(Context context, JSONObject[] items) {
        super(context, items);
    }
}
