/*
 * Binder stub for the location status callback: transaction 1 carries a Status and a Location,
 * which complete the owning ResultBinder's task with the location or an API exception.
 */
package app.location;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends ipc.Stub {

    public LocationStatusCallbackStub() {
        super("com.google.android.gms.location.internal.ILocationStatusCallback", 1);
    }

    @Override
    public final boolean dispatchTransaction(int transactionCode, Parcel parcel, Parcel parcel2, int flags) {
        if (transactionCode == 1) {
            Status status = (Status) ParcelUtil.readParcelable(parcel, Status.CREATOR);
            Location location = (Location) ParcelUtil.readParcelable(parcel, Location.CREATOR);
            ParcelUtil.finish(parcel);
            // Casts this to ResultBinder, so any subclass must be one or this throws
            // ClassCastException.
            com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(status, location, ((ResultBinder) this).completionSource);
            return true;
        }
        return false;
    }
}
