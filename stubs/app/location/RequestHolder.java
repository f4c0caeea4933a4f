// Stand-in for Google Play services' internal update request holder (not in any published
// library): names the FusedLocationCallback binder that a request starts or (remove) stops
// delivering to.
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class RequestHolder implements Parcelable {
    public final IBinder callback;
    public final boolean remove;

    public RequestHolder(IBinder callback, boolean remove) {
        this.callback = callback;
        this.remove = remove;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(callback);
        parcel.writeInt(remove ? 1 : 0);
    }
}
