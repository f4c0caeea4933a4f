// Stand-in for Google Play services' internal host of a connect listener (not in any published
// library): a ClientHost whose listener is a ConnectedCallbacks.
package app.location;

import com.google.android.gms.common.internal.BaseGmsClient;

public final class CallbackClientHost extends ClientHost {
    public CallbackClientHost(BaseGmsClient<?> client, locationapi.ConnectedCallbacks listener) {
        super(client, listener, "ConnectedCallbacks");
    }
}
