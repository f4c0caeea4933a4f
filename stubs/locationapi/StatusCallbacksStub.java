// Stand-in for Google Play services' internal binder stub for status callbacks (not in any
// published library): transaction 1 reports a connect, as for the connection callbacks.
package locationapi;

public abstract class StatusCallbacksStub extends ConnectionCallbacksStub {
    public StatusCallbacksStub() {
        super("com.google.android.gms.location.internal.IStatusCallbacks");
    }
}
