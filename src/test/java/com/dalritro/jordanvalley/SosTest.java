/*
 * Tests the emergency screen, Trouble2Activity, under Robolectric. The screen takes a fix from the
 * shadow LocationManager, turns it into an address, and on the alert button sends a report to
 * standin.Services, then starts a call to a fixed number. Helpers plant a last known location on
 * an enabled provider and grant permissions before the screen is built, because setup runs create,
 * start and resume at once. Other tests cover a failed send, both providers off with the
 * location-settings round trip, and the screen leaving and rejoining the location listeners across
 * pause and resume.
 */
package com.dalritro.jordanvalley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.TreeMap;

import standin.Services;

public class SosTest extends AppTest {
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call enables the provider and replaces its last known location, so a later call moves
     * the screen to a new place.
     */
    private static void fixAt(String provider, double lat, double lng) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(locationManager()).setProviderEnabled(provider, true);
        shadowOf(locationManager()).setLastKnownLocation(provider, fix);
    }

    /**
     * Permissions are granted before setup, so they are already in place when the activity is
     * created and resumed.
     */
    private static Trouble2Activity open(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return Robolectric.buildActivity(Trouble2Activity.class).setup().get();
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; otherwise the text of the title view of the latest
        // dialog.
        return d == null ? null : ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void sosIsSentWithAddressAndCall() throws Exception {
        // Profile and two of three contact phones; contact2 is sent empty because etContactPhone2
        // is never stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("HofHasharonDB", 0).edit().putString("fname", "Dana")
                .putString("lname", "Levi").putString("phone", "0501234567")
                .putString("etContactPhone1", "0527654321").putString("etContactPhone3", "0541111111").commit();
        // HaDekel 12, Argaman is the address the test expects for this point.
        fixAt(LocationManager.GPS_PROVIDER, 32.1612, 35.4573);
        Trouble2Activity a = open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // The test waits for the address before pressing the alert, so the sent report carries it.
        waitFor(() -> "HaDekel 12, Argaman".equals(a.address));
        a.findViewById(R.id.alert).performClick();
        waitFor(() -> dialogTitle() != null);
        assertEquals("אות המצוקה נשלח בהצלחה!", dialogTitle());
        assertEquals(View.GONE, a.loadingDialog.view.getVisibility());
        Map<String, String> sent = Services.sos().get(0);
        // TreeMap sorts the keys so the map prints in a fixed order; place carries the whole
        // address, while street and home hold its parts.
        assertEquals("{city=Argaman, contact1=0527654321, contact2=, contact3=0541111111, fname=Dana, home=12, "
                + "lat=32.1612, lname=Levi, lon=35.4573, phone=0501234567, place=HaDekel 12, Argaman, street=HaDekel}",
                new TreeMap<>(sent).toString());
        // With CALL_PHONE granted, the screen places the call directly with ACTION_CALL.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:025550100", call.getDataString());
    }

    @Test
    public void failedSendDialsAndBarButtonReopensDetails() throws Exception {
        fixAt(LocationManager.GPS_PROVIDER, 32.1612, 35.4573);
        Services.stop();
        // Only the location permission is granted here, and the number is expected to open in the
        // dialer with ACTION_DIAL instead of being called.
        Trouble2Activity a = open(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.alert).performClick();
        waitFor(() -> dialogTitle() != null);
        assertEquals("אות המצוקה לא נשלח", dialogTitle());
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:025550100", dial.getDataString());

        // btn2 starts TroubleActivity and finishes this screen.
        a.findViewById(R.id.btn2).performClick();
        assertEquals(TroubleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void providersOffLeadToLocationSettings() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Trouble2Activity a = open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // No wait is needed: with both providers off, the dialog is already shown once setup
        // returns.
        assertEquals("לא ניתן לאתר את מיקומך", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the button's posted work on the main looper, so the settings intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The alert still sends without a location.
        a.findViewById(R.id.alert).performClick();
        waitFor(() -> Services.sos().size() == 1);
        // Every field is sent empty except place, which gets the screen's fixed text for an
        // unknown place; no profile is stored in this test.
        assertEquals("{city=, contact1=, contact2=, contact3=, fname=, home=, lat=, lname=, lon=, phone=, place=לא ידוע, street=}",
                new TreeMap<>(Services.sos().get(0)).toString());

        fixAt(LocationManager.NETWORK_PROVIDER, 32.4330, 35.5160);
        // Returning from settings with only a network fix makes the screen look up the location
        // again, now from the network provider.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor(() -> "HaYarden 3, Mehola".equals(a.address));
    }

    @Test
    public void leavingStopsUpdatesAndReturningResolvesTheNewPlace() throws Exception {
        fixAt(LocationManager.GPS_PROVIDER, 32.1612, 35.4573);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Trouble2Activity> screen = Robolectric.buildActivity(Trouble2Activity.class).setup();
        Trouble2Activity a = screen.get();
        waitFor(() -> "HaDekel 12, Argaman".equals(a.address));
        // The activity itself is the registered location listener.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(a));
        screen.pause();
        // Pausing unregisters it, so no fixes arrive while the screen is away.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(a));
        // A new fix is planted while paused; on resume the screen is expected to read it and
        // resolve the new address.
        fixAt(LocationManager.GPS_PROVIDER, 32.4330, 35.5160);
        screen.resume();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(a));
        waitFor(() -> "HaYarden 3, Mehola".equals(a.address));
    }
}
