// Stand-in for Google Play services' internal list of the location API's features (not in any
// published library): the calls the same-process location service here answers.
package locationapi;

import com.google.android.gms.common.Feature;

public final class ClientFeatures {
    public static final Feature[] AVAILABLE_FEATURES = {
            new Feature("request_location_updates", 1),
            new Feature("flush_locations", 1),
    };

    private ClientFeatures() {
    }
}
