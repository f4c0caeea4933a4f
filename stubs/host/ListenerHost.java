// Stand-in for Google Play services' internal host of a location listener (not in any published
// library): a ClientHost whose listener is a LocationListener.
package host;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.location.LocationListener;

public final class ListenerHost extends app.location.ClientHost {
    public ListenerHost(BaseGmsClient<?> client, LocationListener listener) {
        super(client, listener, "LocationListener");
    }
}
