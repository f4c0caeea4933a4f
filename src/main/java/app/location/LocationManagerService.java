/*
 * Operations on the location manager service: last and current location, availability, update
 * requests and flushing. The first three are deprecated; current location, updates and flush pass
 * a binder the service calls back.
 */
package app.location;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.location.CurrentLocationRequest;

public interface LocationManagerService extends IInterface {

    @Deprecated
    Location getLastLocation() throws RemoteException;

    @Deprecated
    void getCurrentLocation(CurrentLocationRequest request, ResultBinder binder);

    @Deprecated
    void getLocationAvailability(LocationAvailabilityRequest request);

    void requestLocationUpdates(RequestHolder deviceRequest, LocationRequest request, ListenerBinder listener);

    void flushLocations(RequestHolder request, ListenerBinder listener);
}
