// Stand-in for Google Play services' fused location client (FusedLocationProviderClient's
// request and removal of location updates), which needs the Google Play services app that these
// machines lack. Instead of connecting to that app, it reaches a same-process
// PlatformLocationService through LocationClient.createServiceInterface; each fix comes back
// through a FusedLocationCallbackStub and reaches the LocationCallback on the caller's looper.
package app.location;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FusedLocationClient {
    private final LocationClient client;
    private final LocationManagerService service;

    public FusedLocationClient(Activity activity) {
        NeverConnected callbacks = new NeverConnected();
        client = new LocationClient(activity, activity.getMainLooper(), ClientSettings.createDefault(activity), callbacks, callbacks);
        service = (LocationManagerService) client.createServiceInterface(new PlatformLocationService(activity));
    }

    /** Requests updates: each fix reaches callback.onLocationResult on looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        ListenerHolder<LocationCallback> holder = ListenerHolders.createListenerHolder(callback, looper, LocationCallback.class.getSimpleName());
        Transport transport = new Transport(holder);
        synchronized (client.locationListeners) {
            client.locationListeners.put(holder.getListenerKey(), transport);
        }
        ListenerBinder status = new ListenerBinder();
        service.requestLocationUpdates(new RequestHolder(transport, false), request, status);
        return status.completionSource.getTask().continueWith(Runnable::run, BooleanResultContinuation.TO_VOID);
    }

    /**
     * Removes the updates registered for key: true once the service stopped them, false when there
     * were none. methodKey names the call for Play services' own records; nothing here reads it.
     */
    public Task<Boolean> removeLocationUpdates(ListenerHolder.ListenerKey<LocationCallback> key, int methodKey) {
        Object transport;
        synchronized (client.locationListeners) {
            transport = client.locationListeners.remove(key);
        }
        if (transport == null) return Tasks.forResult(false);
        ListenerBinder status = new ListenerBinder();
        service.requestLocationUpdates(new RequestHolder((Transport) transport, true), null, status);
        return status.completionSource.getTask();
    }

    /** Hands the service's results to the callback's holder, which runs it on its looper. */
    private static final class Transport extends FusedLocationCallbackStub {
        private final ListenerHolder<LocationCallback> holder;

        Transport(ListenerHolder<LocationCallback> holder) {
            this.holder = holder;
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            holder.notifyListener(new ListenerHolder.Notifier<LocationCallback>() {
                @Override
                public void notifyListener(LocationCallback callback) {
                    callback.onLocationResult(locationResult);
                }

                @Override
                public void onNotifyListenerFailed() {
                }
            });
        }

        @Override
        public void onUpdatesFinished() {
            holder.clear();
        }
    }

    /** The client never connects to a service app, so none of these is called. */
    private static final class NeverConnected implements ConnectionCallbacks, OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle connectionHint) {
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        }
    }
}
