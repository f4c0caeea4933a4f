/*
 * Relays a connected signal through a listener holder: when a listener is notified, the owning
 * callback's client is checked for connection, and a failed delivery is ignored.
 */
package app.location;

public final class ClientConnectListener implements com.google.android.gms.common.api.internal.ListenerHolder.Notifier {
    public final FusedConnectionCallbacks connectionCallbacks;

    @Override
    public final void notifyListener(Object obj) {
        locationapi.ConnectedCallbacks listener = (locationapi.ConnectedCallbacks) obj;
        connectionCallbacks.client.checkConnected();
    }

    @Override
    public final void onNotifyListenerFailed() {
    }


    public ClientConnectListener(FusedConnectionCallbacks connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }
}
