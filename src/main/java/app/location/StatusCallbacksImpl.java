/*
 * Status callback that, once connected, posts a ConnectionNotifier through the client's handler to
 * reach registered listeners.
 */
package app.location;

public final class StatusCallbacksImpl extends locationapi.StatusCallbacksStub {
    public final ClientHost client;

    @Override
    public final void onConnected() {
        client.getHandler().notifyListeners(new ConnectionNotifier(this));
    }

    public StatusCallbacksImpl(host.ListenerHost client) {
        this.client = client;
    }
}
