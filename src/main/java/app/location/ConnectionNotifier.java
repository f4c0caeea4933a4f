package app.location;

public final class ConnectionNotifier implements api.ListenerHolder.Notifier {
    public final StatusCallbacksImpl statusCallbacks;

    @Override
    public final void notifyListener(Object obj) {
        // The listener is cast but not used; a connect only triggers the host client's connection
        // check.
        var listener = (locationapi.LocationListener) obj;
        statusCallbacks.client.checkConnected();
    }

    @Override
    public final void onNotifyComplete() {
    }

    public ConnectionNotifier(StatusCallbacksImpl statusCallbacks) {
        this.statusCallbacks = statusCallbacks;
    }
}
