/*
 * Marshals LocationManagerService calls into Parcels for a remote binder. Each method writes the
 * interface token and its arguments in a fixed order the service reads back, then hands the parcel
 * to send with its transaction code; only getLastLocation waits for and reads a reply.
 */
package app.location;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.location.CurrentLocationRequest;

public final class LocationManagerServiceProxy extends BinderProxy implements LocationManagerService {

    public LocationManagerServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        Parcel reply = Parcel.obtain();
        // The reply is recycled here on a runtime failure because the normal path still reads it
        // afterwards; the request parcel is recycled in every case by finally.
        try {
            remote.transact(7, data, reply, 0);
            // Rethrows an exception the service wrote into the reply in place of a result.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        // Read only after a successful transaction, then the reply is recycled.
        Location location = (Location) ParcelUtil.readParcelable(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public final void getCurrentLocation(CurrentLocationRequest currentLocationRequest, ResultBinder resultBinder) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        ParcelUtil.writeParcelable(data, currentLocationRequest);
        data.writeStrongBinder(resultBinder);
        send(data, 82);
    }

    @Override
    public final void getLocationAvailability(LocationAvailabilityRequest request) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        ParcelUtil.writeParcelable(data, request);
        send(data, 59);
    }

    @Override
    public final void requestLocationUpdates(RequestHolder deviceRequest, LocationRequest request, ListenerBinder listener) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        ParcelUtil.writeParcelable(data, deviceRequest);
        // Order matters: device request, then location request, then the listener binder.
        ParcelUtil.writeParcelable(data, request);
        data.writeStrongBinder(listener);
        send(data, 88);
    }

    @Override
    public final void flushLocations(RequestHolder request, ListenerBinder listener) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        ParcelUtil.writeParcelable(data, request);
        data.writeStrongBinder(listener);
        send(data, 89);
    }
}
