/*
 * Connection callback that, on connect, posts a ClientConnectListener through the client's handler
 * so listeners are notified there.
 */
package app.location;

public final class FusedConnectionCallbacks extends locationapi.ConnectionCallbacksStub {
    public final ClientHost client;

    @Override
    public final void onConnected() {
        client.getHandler().notifyListeners(new ClientConnectListener(this));
    }

    public FusedConnectionCallbacks(CallbackClientHost client) {
        this.client = client;
    }
}
