/*
 * Listener-holder notifier made when status callbacks connect; for each location listener it
 * checks that the callbacks' client is connected, and it ignores failed delivery.
 */
package app.location;

public final class ConnectionNotifier implements com.google.android.gms.common.api.internal.ListenerHolder.Notifier {
    public final StatusCallbacksImpl statusCallbacks;

    @Override
    public final void notifyListener(Object obj) {
        var listener = (com.google.android.gms.location.LocationListener) obj;
        statusCallbacks.client.checkConnected();
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    public ConnectionNotifier(StatusCallbacksImpl statusCallbacks) {
        this.statusCallbacks = statusCallbacks;
    }
}
