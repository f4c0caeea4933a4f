// Stand-in for the Google Play services app's location manager service, which these machines lack:
// a same-process service fed by the platform LocationManager. Each fix of the provider that fits a
// request's priority goes, as a LocationResult, to the request's FusedLocationCallback binder; a
// remove stops that provider's updates and tells the callback its updates are finished.
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlatformLocationService extends ipc.Stub implements LocationManagerService {
    private static final String CALLBACK = "com.google.android.gms.location.internal.IFusedLocationProviderCallback";
    private final LocationManager locationManager;
    private final Map<IBinder, Registration> registrations = new HashMap<>();

    public PlatformLocationService(Context context) {
        super("com.google.android.gms.location.internal.IGoogleLocationManagerService", 1);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Callers are in this process and reach the service through queryLocalInterface.
        return false;
    }

    @Override
    public Location getLastLocation() {
        return locationManager.getLastKnownLocation(provider(Priority.PRIORITY_HIGH_ACCURACY));
    }

    @Override
    public void getCurrentLocation(CurrentLocationRequest request, ResultBinder binder) {
        // Answers with the platform's last known fix, which may be null or old, whereas the fused
        // provider's getCurrentLocation can compute a fresh one.
        send(binder, binder.descriptor, 1, Status.RESULT_SUCCESS, locationManager.getLastKnownLocation(provider(request.getPriority())));
    }

    @Override
    public void getLocationAvailability(LocationAvailabilityRequest request) {
        throw new UnsupportedOperationException("location availability is not served in this process");
    }

    @Override
    public void requestLocationUpdates(RequestHolder deviceRequest, LocationRequest request, ListenerBinder listener) {
        Registration registration = registrations.remove(deviceRequest.callback);
        if (registration != null) {
            locationManager.removeUpdates(registration);
        }
        if (deviceRequest.remove) {
            if (registration != null) send(deviceRequest.callback, CALLBACK, 2);
        } else {
            registration = new Registration(deviceRequest.callback, provider(request.getPriority()));
            registrations.put(deviceRequest.callback, registration);
            locationManager.requestLocationUpdates(registration.provider, request.getIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), registration, Looper.getMainLooper());
        }
        send(listener, listener.descriptor, 1, Status.RESULT_SUCCESS);
    }

    @Override
    public void flushLocations(RequestHolder request, ListenerBinder listener) {
        Registration registration = registrations.get(request.callback);
        Location last = registration == null ? null : locationManager.getLastKnownLocation(registration.provider);
        if (last != null) registration.onLocationChanged(last);
        send(listener, listener.descriptor, 1, Status.RESULT_SUCCESS);
    }

    /**
     * Picks a single platform provider for each priority, whereas the fused provider blends GPS,
     * Wi-Fi, cell and sensor data: high accuracy gives GPS, passive gives the passive provider,
     * and every other priority, low power and balanced included, gives the network provider.
     */
    private static String provider(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY: return LocationManager.GPS_PROVIDER;
            case Priority.PRIORITY_PASSIVE: return LocationManager.PASSIVE_PROVIDER;
            default: return LocationManager.NETWORK_PROVIDER;
        }
    }

    private static void send(IBinder binder, String descriptor, int code, Parcelable... values) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (Parcelable value : values) ParcelUtil.writeParcelable(data, value);
        new BinderProxy(binder, descriptor).send(data, code);
    }

    private static final class Registration implements android.location.LocationListener {
        final IBinder callback;
        final String provider;

        Registration(IBinder callback, String provider) {
            this.callback = callback;
            this.provider = provider;
        }

        @Override
        public void onLocationChanged(Location location) {
            send(callback, CALLBACK, 1, LocationResult.create(Collections.singletonList(location)));
        }
    }
}
