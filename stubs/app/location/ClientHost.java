// Stand-in for Google Play services' internal client host (not in any published library): the
// client side a binder callback reaches - its listener's handler and its connection check.
package app.location;

import com.google.android.gms.common.internal.BaseGmsClient;

public class ClientHost {
    public final BaseGmsClient<?> client;
    private final host.ListenerHandler handler;

    public ClientHost(BaseGmsClient<?> client, Object listener, String listenerType) {
        this.client = client;
        this.handler = new host.ListenerHandler(client.getLooper(), listener, listenerType);
    }

    public host.ListenerHandler getHandler() {
        return handler;
    }

    public void checkConnected() {
        if (!client.isConnected()) {
            throw new IllegalStateException("client is not connected");
        }
    }
}
