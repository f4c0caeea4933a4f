// Stand-in for Google Play services' internal binder stub for connection callbacks (not in any
// published library): transaction 1 reports a connect.
package locationapi;

import android.os.Parcel;

public abstract class ConnectionCallbacksStub extends ipc.Stub {
    public ConnectionCallbacksStub() {
        this("com.google.android.gms.location.internal.IConnectionCallbacks");
    }

    protected ConnectionCallbacksStub(String descriptor) {
        super(descriptor, 1);
    }

    public abstract void onConnected();

    @Override
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) return false;
        onConnected();
        return true;
    }
}
