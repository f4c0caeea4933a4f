// Stand-in for Google Play services' internal location availability request (not in any
// published library). The app never asks for availability and its callers only parcel it, so it
// carries no fields.
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationAvailabilityRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
