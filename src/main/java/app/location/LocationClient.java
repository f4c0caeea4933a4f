/*
 * Client for the location manager service built on GmsClient: it names the service descriptor,
 * start action, features and minimum APK version the base class uses to bind, turns the bound
 * binder into a service interface, and keeps three listener maps that are emptied when the
 * connection is suspended.
 */
package app.location;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class LocationClient extends GmsClient {
    /**
     * Guarded by locking on the map itself, as onConnectionSuspended does.
     */
    public final SimpleArrayMap locationListeners;
    public final SimpleArrayMap geofenceCallbacks;
    public final SimpleArrayMap locationStatusCallbacks;


    @Override
    public final Feature[] getApiFeatures() {
        return locationapi.ClientFeatures.AVAILABLE_FEATURES;
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        super.onConnectionSuspended(cause);
        // Registrations do not survive a suspension, so all three maps are cleared after the base
        // class handles it, each under its own lock.
        synchronized (locationListeners) {
            locationListeners.clear();
        }
        synchronized (geofenceCallbacks) {
            geofenceCallbacks.clear();
        }
        synchronized (locationStatusCallbacks) {
            locationStatusCallbacks.clear();
        }
    }

    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        // A binder living in this process returns its local implementation directly; a remote
        // binder is wrapped in a proxy that marshals calls.
        if (binder == null) return null;
        else {
            var service = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
            if (service instanceof LocationManagerService) {
                return (LocationManagerService) service;
            } else {
                return new LocationManagerServiceProxy(binder);
            }
        }
    }

    public LocationClient(Context context, Looper looper, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 23, clientSettings, connectionCallbacks, onConnectionFailedListener);
        locationListeners = new SimpleArrayMap<>();
        geofenceCallbacks = new SimpleArrayMap<>();
        locationStatusCallbacks = new SimpleArrayMap<>();
    }

    /**
     * True only when the service reports a feature with the same name and at least the required
     * version; required 2 against installed 3 gives true, and a missing feature list or name gives
     * false.
     */
    public final boolean hasFeatureVersion(Feature feature) {
        Feature[] availableFeatures = getAvailableFeatures();
        if (availableFeatures == null) return false;

        Feature foundFeature = null;
        for (var installedFeature : availableFeatures) {
            if (feature.getName().equals(installedFeature.getName())) {
                foundFeature = installedFeature;
                break;
            }
        }
        if (foundFeature == null) return false;

        var installedVersion = foundFeature.getVersion();
        var requiredVersion = feature.getVersion();

        return installedVersion >= requiredVersion;
    }
}
