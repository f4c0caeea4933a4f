/*
 * Binder stub for the fused location provider callback that decodes incoming transactions and
 * calls the abstract methods subclasses implement.
 */
package app.location;

import android.os.Parcel;

import com.google.android.gms.location.LocationResult;

public abstract class FusedLocationCallbackStub extends ipc.Stub implements FusedLocationCallback {

    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback", 1);
    }

    @Override
    public final boolean dispatchTransaction(int transactionCode, Parcel parcel, Parcel parcel2, int flags) {
        // Code 1 reads a LocationResult before the callback runs; code 2 has no payload; other
        // codes return false as unhandled.
        switch (transactionCode) {
            case 1:
                LocationResult locationResult = (LocationResult) ParcelUtil.readParcelable(parcel, LocationResult.CREATOR);
                ParcelUtil.finish(parcel);
                onLocationResult(locationResult);
                break;
            case 2:
                onUpdatesFinished();
                break;
            default:
                return false;
        }
        return true;
    }
}
