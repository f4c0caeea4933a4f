/*
 * Drives MokedActivity, the report form, with Robolectric shadows and the Services backend helper.
 * open grants the requested permissions, enables the network location provider, starts the
 * activity and waits for the subject spinners to fill. Tests then simulate location fixes, answer
 * the image-source dialog and activity results, type fields and submit. Outcomes are read from
 * toasts, Services.reports() and Services.uploads(), while Services.stop and start switch the
 * backend off and on to force failures. The chosen city and street live in preferences under the
 * city2 and mokedStreet2 keys, which the activity resets when destroyed.
 */
package com.dalritro.jordanvalley;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import app.links.UrlRouter;
import standin.Services;

public class MokedTest extends AppTest {
    /**
     * Kept so tests can move the activity through later lifecycle steps, or stop after create.
     */
    private ActivityController<MokedActivity> controller;

    /** FileProvider keeps the first test's storage roots; each test has its own. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private MokedActivity open(String... permissions) {
        // Permissions are granted before setup so the activity finds them when it starts; open()
        // with none leaves them to be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = Robolectric.buildActivity(MokedActivity.class).setup();
        MokedActivity a = controller.get();
        // The loaded spinners hold 3 subjects and 2 sub-subjects for the first subject.
        waitFor(() -> spinner(a, R.id.mokedSubject).getCount() == 3 && spinner(a, R.id.mokedSubSubject).getCount() == 2);
        return a;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix comes from the network provider, the one open enables.
        shadowOf(locationManager()).simulateLocation(fix);
    }

    private static Spinner spinner(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** What the city and street pickers store. */
    private static void choosePlace(Activity a) {
        // Writes through UrlRouter's preferences so the activity reads the same file; commit makes
        // the values visible at once.
        UrlRouter.getPreferences(a).edit().putString("city2", "Argaman").putInt("city2Id", 1)
                .putString("mokedStreet2", "HaDekel").putInt("mokedStreet2Id", 101).commit();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String submit(Activity a) {
        a.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static File png(File f) throws IOException {
        // The camera path's directory is created first so the file can be written there.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 4x4 PNG is written so the activity can decode it into a bitmap.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Clicks an image slot and picks a dialog row; in these tests row 0 leads to camera capture
     * and row 1 to picking a file. The result is the next for-result request, which may be a
     * permission request.
     */
    private static ShadowActivity.IntentForResult pickSource(MokedActivity a, int slot, int item) {
        a.findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static boolean filled(Activity a, int id) {
        // A slot counts as filled only once it shows a BitmapDrawable.
        return ((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    private static void assertUploaded(File file, String url) throws IOException {
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Services.uploads().get("council.example/" + url.substring(url.lastIndexOf('/') + 1)));
    }

    private static String values(JSONObject report, String... keys) throws Exception {
        StringJoiner values = new StringJoiner("/");
        // getString throws when a key is absent, so a missing report field fails the test.
        for (String key : keys) values.add(report.getString(key));
        return values.toString();
    }

    @Test
    public void reportWithLocationAndPhotosIsSent() throws Exception {
        MokedActivity a = open(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        moveTo(32.1612, 35.4573);
        // The fix is turned into the street text the form shows, and the test waits for it.
        waitFor(() -> text(a, R.id.mokedStreet).equals("HaDekel 12, Argaman"));

        ShadowActivity.IntentForResult pick = pickSource(a, R.id.imgOn1, 1);
        File picked = png(new File(a.getCacheDir(), "picked.png"));
        // A picked file comes back as the data URI of the result.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(filled(a, R.id.img1));

        ShadowActivity.IntentForResult capture = pickSource(a, R.id.imgOn2, 0);
        // Capture writes to the activity's camera URI, so the PNG is put there before a result
        // with no data arrives.
        File shot = png(new File(a.getCameraUri().getPath()));
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(filled(a, R.id.img2));

        type(a, R.id.mokedText, "A hole");
        submit(a);
        // Sending is asynchronous; the form finishes when it is done.
        waitFor(a::isFinishing);
        assertEquals("פניתך נשלחה בהצלחה, מספר הפניה שלך הוא: 1", ShadowToast.getTextOfLatestToast());
        JSONObject report = Services.reports().get(0);
        // City, street and house number come from the located address, coordinates from the fix,
        // and subject 1 and sub-subject 11 from the first spinner items.
        assertEquals("Argaman/HaDekel/12/32.1612/35.4573/1/11/A hole", values(report, "event_city_name", "event_street_name",
                "event_house_number", "event_lat", "event_lng", "event_subject_id", "event_sub_subject_id", "event_description"));
        // One upload for each filled slot.
        assertEquals(2, Services.uploads().size());
        assertUploaded(picked, report.getString("event_image_1"));
        assertUploaded(shot, report.getString("event_image_2"));
    }

    @Test
    public void subjectsStreetPickerAndLeaving() throws Exception {
        MokedActivity a = open(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals("Roads", spinner(a, R.id.mokedSubject).getItemAtPosition(0).toString());
        // Choosing the second subject reloads the sub-subjects: one item, with id 21.
        spinner(a, R.id.mokedSubject).setSelection(1);
        waitFor(() -> spinner(a, R.id.mokedSubSubject).getCount() == 1 && a.getSubSubjectId().equals("21"));
        assertEquals("Leak", spinner(a, R.id.mokedSubSubject).getSelectedItem().toString());

        // The street picker refuses to open before a city is set, shows a toast and starts
        // nothing.
        a.findViewById(R.id.mokedStreet2).performClick();
        assertEquals("אנא בחר יישוב", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.mokedCity).performClick();
        Intent city = shadowOf(a).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), city.getComponent().getClassName());
        // The "field" extra names the preference key the chosen city is stored under.
        assertEquals("city2", city.getStringExtra("field"));
        choosePlace(a);
        a.findViewById(R.id.mokedStreet2).performClick();
        Intent street = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("mokedStreet2", street.getStringExtra("field"));

        // Destroying the activity resets the place keys to empty strings and zero ids rather than
        // removing them; TreeMap sorts the keys so the string is fixed.
        controller.pause().stop().destroy();
        assertEquals("{city2=, city2Id=0, mokedStreet2=, mokedStreet2Id=0}",
                new TreeMap<>(UrlRouter.getPreferences(a).getAll()).toString());
    }

    @Test
    public void missingFieldsFailedPostAndChosenPlace() throws Exception {
        // Only created, so validation can be checked before the rest of the lifecycle runs.
        controller = Robolectric.buildActivity(MokedActivity.class).create();
        MokedActivity a = controller.get();
        // The city is checked first; text typed into the city field is enough to pass it.
        assertEquals("אנא בחר את היישוב בו מתרחש האירוע", submit(a));
        type(a, R.id.mokedCity, "Argaman");
        assertEquals("אנא בחר מחלקה", submit(a));

        // The place is stored before start, so the resumed form picks up city id 1 and street id
        // 101.
        choosePlace(a);
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> spinner(a, R.id.mokedSubSubject).getCount() == 2);
        // The third subject leaves only the loading placeholder, with id "0", which fails as a
        // missing topic.
        spinner(a, R.id.mokedSubject).setSelection(2);
        waitFor(() -> spinner(a, R.id.mokedSubSubject).getItemAtPosition(0).toString().equals("טוען...")
                && a.getSubSubjectId().equals("0"));
        assertEquals("אנא בחר נושא", submit(a));
        spinner(a, R.id.mokedSubject).setSelection(0);
        waitFor(() -> spinner(a, R.id.mokedSubSubject).getCount() == 2 && a.getSubSubjectId().equals("11"));
        // With subject and topic valid, the report text is required next.
        assertEquals("אנא הזן את פרטי הדיווח", submit(a));

        type(a, R.id.mokedText, "A hole");
        type(a, R.id.mokedHome, "7");
        // With the backend off the send fails: error toast, the form stays open and the progress
        // view is hidden again.
        Services.stop();
        submit(a);
        waitFor(() -> "התרחשה שגיאה, אנא נסה שנית מאוחר יותר".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.getProgressDialog().view.getVisibility());
        Services.start();
        submit(a);
        waitFor(a::isFinishing);
        JSONObject report = Services.reports().get(0);
        assertEquals("1/101/7", values(report, "event_city_id", "event_street_id", "event_house_number"));
        // No location fix was given, so the report carries no coordinates.
        assertFalse(report.has("event_lat"));
    }

    @Test
    public void failedPhotoUploadOrSubjectsLoadSendsNothing() throws Exception {
        MokedActivity a = open(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        ShadowActivity.IntentForResult capture = pickSource(a, R.id.imgOn2, 0);
        File shot = png(new File(a.getCameraUri().getPath()));
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Deleting the captured file after it is shown makes the photo upload fail, so no report
        // is sent.
        assertTrue(shot.delete());
        type(a, R.id.mokedCity, "Argaman");
        type(a, R.id.mokedText, "A hole");
        submit(a);
        waitFor(() -> "התרחשה שגיאה, אנא נסה שנית מאוחר יותר".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Services.reports().isEmpty());

        // A form opened while the backend is off ends with an empty subject spinner.
        Services.stop();
        MokedActivity offline = Robolectric.buildActivity(MokedActivity.class).setup().get();
        waitFor(() -> spinner(offline, R.id.mokedSubject).getCount() == 0);
    }

    /**
     * Answers a permission request as the system dialog would, with one result. A grant is also
     * applied to the shadow application so later permission checks pass. Returns the next
     * for-result request the activity starts in response.
     */
    private static ShadowActivity.IntentForResult answer(Activity a, ShadowActivity.IntentForResult request, int result) {
        String[] names = request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PERMISSION_GRANTED) shadowOf(a.getApplication()).grantPermissions(names);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void permissionResults() throws Exception {
        MokedActivity a = open();
        // With nothing granted, the activity first asks for fine location, with request code 225.
        ShadowActivity.IntentForResult fine = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(225, fine.requestCode);
        // Granting fine location leads to a request for coarse location.
        ShadowActivity.IntentForResult coarse = answer(a, fine, PERMISSION_GRANTED);
        assertEquals(ACCESS_COARSE_LOCATION,
                coarse.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Denying coarse location shows the location-unavailable toast.
        answer(a, coarse, PERMISSION_DENIED);
        assertEquals("לא ניתן לאתר את מיקומך", ShadowToast.getTextOfLatestToast());

        // Choosing the camera without permission first requests it; a denial shows the camera
        // toast.
        answer(a, pickSource(a, R.id.imgOn3, 0), PERMISSION_DENIED);
        assertEquals("לא ניתן להשתמש במצלמה", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult camera = pickSource(a, R.id.imgOn3, 0);
        assertEquals(224, camera.requestCode);
        // On a second try the request code is 224, and granting it starts the capture with request
        // code 1.
        assertEquals(1, answer(a, camera, PERMISSION_GRANTED).requestCode);
    }
}
