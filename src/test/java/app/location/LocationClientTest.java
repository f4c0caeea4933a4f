/*
 * Drives LocationClient under Robolectric without a Play services process. It feeds the client a
 * connection answer that lists features and checks hasFeatureVersion. It wraps a hand-written
 * Binder to check that the service proxy sends each call under its transaction code. It also
 * checks that two connection callback stubs report an unconnected client once the main looper
 * runs. The shadowed LocationManager supplies every fix, so proxied calls end in the local
 * PlatformLocationService.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zzd;
import com.google.android.gms.common.internal.zzj;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    /**
     * JUnit rebuilds these fields for each test, so every test starts with a fresh client that has
     * had no connection answer.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * One no-op Callbacks type fills both of the constructor's listener arguments.
     */
    private final LocationClient client = new LocationClient(context, Looper.getMainLooper(),
            ClientSettings.createDefault(context), new Callbacks(), new Callbacks());

    @Test
    public void featureVersionCheck() {
        // Before any connection answer the client knows no features, so every check fails.
        assertFalse(client.hasFeatureVersion(new Feature("flush_locations", 1)));
        // The service's connection answer (Play services' ConnectionInfo, field 2: its features).
        Parcel info = Parcel.obtain();
        // The header's start position lets finishObjectHeader go back and write the object's
        // length once field 2 is in.
        int start = SafeParcelWriter.beginObjectHeader(info);
        SafeParcelWriter.writeTypedArray(info, 2, new Feature[]{new Feature("other", 9), new Feature("flush_locations", 2)}, 0, false);
        SafeParcelWriter.finishObjectHeader(info, start);
        info.setDataPosition(0);
        // Hands the built answer to the client as if the service had replied. Afterwards a feature
        // passes when its listed version is at least the one asked: "flush_locations" 1 and 2
        // pass, 3 fails, and an unlisted name fails.
        new zzd(client, 0).zzc(0, null, zzj.CREATOR.createFromParcel(info));
        assertTrue(client.hasFeatureVersion(new Feature("flush_locations", 1)));
        assertTrue(client.hasFeatureVersion(new Feature("flush_locations", 2)));
        assertFalse(client.hasFeatureVersion(new Feature("flush_locations", 3)));
        assertFalse(client.hasFeatureVersion(new Feature("request_location_updates", 1)));
    }

    @Test
    public void serviceInterfaceIsLocalOrAProxyOverTheBinder() throws Exception {
        PlatformLocationService local = new PlatformLocationService(context);
        // No binder gives no interface, and an object already in this process comes back as
        // itself, not wrapped.
        assertNull(client.createServiceInterface(null));
        assertSame(local, client.createServiceInterface(local));
        // The service's end of the binder in another process: reads each call as sent and runs it.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy writes this descriptor as each call's interface token; a mismatch
                // would make enforceInterface throw.
                data.enforceInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
                if (code == 7) {
                    reply.writeNoException();
                    // Only this call writes a reply. The others answer through the ResultBinder or
                    // ListenerBinder passed in.
                    ParcelUtil.writeParcelable(reply, local.getLastLocation());
                } else if (code == 82) {
                    // The cast expects readStrongBinder to return the very ResultBinder the proxy
                    // wrote, as happens inside one process.
                    local.getCurrentLocation((CurrentLocationRequest) ParcelUtil.readParcelable(data, CurrentLocationRequest.CREATOR),
                            (ResultBinder) data.readStrongBinder());
                } else if (code == 88) {
                    local.requestLocationUpdates(holder(data), (LocationRequest) ParcelUtil.readParcelable(data, LocationRequest.CREATOR),
                            (ListenerBinder) data.readStrongBinder());
                } else {
                    local.flushLocations(holder(data), (ListenerBinder) data.readStrongBinder());
                }
                return true;
            }
        };
        LocationManagerService service = (LocationManagerService) client.createServiceInterface(remote);
        assertTrue(service instanceof LocationManagerServiceProxy);
        assertSame(remote, service.asBinder());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Code 7 path: the proxy's call reaches the local service, which answers with this GPS
        // fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(32.1612, 35.4573));
        assertEquals(32.1612, service.getLastLocation().getLatitude(), 0);
        TaskCompletionSource<Location> current = new TaskCompletionSource<>();
        service.getCurrentLocation(new CurrentLocationRequest.Builder().setPriority(Priority.PRIORITY_HIGH_ACCURACY).build(),
                new ResultBinder(current));
        // getResult throws on an unfinished task, so the current fix must be delivered before
        // getCurrentLocation returns.
        assertEquals(35.4573, current.getTask().getResult().getLongitude(), 0);

        Callback callback = new Callback();
        ListenerBinder started = new ListenerBinder();
        // A holder flag of false adds the callback. The later call with true and a null request
        // removes it.
        service.requestLocationUpdates(new RequestHolder(callback, false),
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build(), started);
        assertTrue(started.completionSource.getTask().getResult());
        shadowOf(locationManager).simulateLocation(fix(32.4330, 35.5160));
        // Idling the main looper delivers the simulated fix to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        service.flushLocations(new RequestHolder(callback, false), new ListenerBinder());
        ListenerBinder removed = new ListenerBinder();
        service.requestLocationUpdates(new RequestHolder(callback, true), null, removed);
        assertTrue(removed.completionSource.getTask().getResult());
        // The simulated latitude has arrived twice by the end of the flush; then removal appends
        // the -1 end marker.
        assertEquals(List.of(32.4330, 32.4330, -1.0), callback.latitudes);
    }

    @Test
    public void connectCallbacksCheckTheClientOnItsLooper() throws Exception {
        // Each stub wraps the same never-connected client with an empty listener.
        ipc.Stub[] stubs = {new FusedConnectionCallbacks(new CallbackClientHost(client, new locationapi.ConnectedCallbacks() {})),
                new StatusCallbacksImpl(new host.ListenerHost(client, location -> {}))};
        for (ipc.Stub stub : stubs) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(stub.descriptor);
            // A one-way call carrying only the interface token returns at once, leaving its work
            // posted to the main looper.
            assertTrue(stub.transact(1, data, null, Binder.FLAG_ONEWAY));
            assertEquals("client is not connected",
                    assertThrows(IllegalStateException.class, () -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
        }
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private static RequestHolder holder(Parcel data) {
        // The proxy puts an int that must be 1 before the holder, then the callback binder and the
        // flag as 0 or 1.
        assertEquals(1, data.readInt());
        return new RequestHolder(data.readStrongBinder(), data.readInt() == 1);
    }

    /** Records each fix's latitude; -1 marks the end of updates. */
    private static final class Callback extends FusedLocationCallbackStub {
        final List<Double> latitudes = new ArrayList<>();
        public void onLocationResult(LocationResult result) { latitudes.add(result.getLastLocation().getLatitude()); }
        public void onUpdatesFinished() { latitudes.add(-1.0); }
    }

    private static final class Callbacks implements ConnectionCallbacks, OnConnectionFailedListener {
        public void onConnected(Bundle hint) {}
        public void onConnectionSuspended(int cause) {}
        public void onConnectionFailed(ConnectionResult result) {}
    }
}
