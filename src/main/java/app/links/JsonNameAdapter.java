/*
 * Shows an array of JSON objects as one plain text row each.
 */
package app.links;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

/** List rows showing each item's "name"; CityListAdapter, StreetAdapter and SubjectListAdapter. */
public class JsonNameAdapter extends ArrayAdapter<JSONObject> {

    public JsonNameAdapter(Context context, JSONObject[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a single TextView. The parent sets the
        // object's toString text first, and the next line replaces it.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // An item without "name" gets an empty row.
        row.setText(getItem(position).optString("name"));
        return row;
    }
}
