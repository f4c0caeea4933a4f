// Stand-in for Google Play services' internal status callback binder (not in any published
// library): the service reports a request's Status in transaction 1; it completes the task with
// true, or fails it with the Status's ApiException.
package app.location;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ListenerBinder extends ipc.Stub {
    public static final String DESCRIPTOR = "com.google.android.gms.common.api.internal.IStatusCallback";
    public final TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>();

    public ListenerBinder() {
        super(DESCRIPTOR, 1);
    }

    @Override
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) return false;
        Status status = (Status) ParcelUtil.readParcelable(data, Status.CREATOR);
        ParcelUtil.finish(data);
        TaskUtil.setResultOrApiException(status, true, completionSource);
        return true;
    }
}
