/*
 * Drives the three personal-detail forms (settings, red button and reporter) under Robolectric.
 * Each test reaches its form the way the app does, by routing a link through UrlRouter, and then
 * starts the intent that routing produced. Helpers type into fields by view id, click submit and
 * read the toast it raised, and render stored preferences or shown fields as '|'-joined strings so
 * that one assertEquals checks a whole form. All tests read and write the same "HofHasharonDB"
 * preferences file. The checks rely on a form writing nothing until every required field passes,
 * and on a restarted form refilling itself from what was stored.
 */
package com.dalritro.jordanvalley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import app.links.UrlRouter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FormsTest extends AppTest {
    /**
     * A throwaway plain Activity gives UrlRouter a context to start from. The result is whatever
     * intent the router started from it, or null if it started none.
     */
    static Intent route(String link) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.openUrl(page, link);
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Same file name and mode the forms write to, so tests read saved values directly instead of
     * going through an activity.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HofHasharonDB", Context.MODE_PRIVATE);
    }

    /**
     * Each key's value is followed by '|'. A key that was never written renders as "null|" and an
     * empty stored string as just "|", so with only fname=Dana stored, keys fname and email give
     * "Dana|null|".
     */
    static String stored(String... keys) {
        StringBuilder s = new StringBuilder();
        for (String key : keys) s.append(prefs().getString(key, null)).append('|');
        return s.toString();
    }

    /**
     * Same '|' format as stored, but for the text currently displayed; EditText extends TextView,
     * so the cast covers input fields.
     */
    static String shown(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) a.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The reset comes first so a toast left from an earlier submit can't be read as this one's;
     * the result is null when the click shows no toast.
     */
    static String submit(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Consumes the next started intent from the shadow's queue and returns its target class name.
     */
    static String opened(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The picker fills its list asynchronously, so this waits until an adapter is attached before
     * anyone reads its items.
     */
    static ListView loaded(Activity picker) {
        ListView list = picker.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each adapter item is a JSONObject; optString yields "" for an item without a "name".
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
        return names;
    }

    static void pick(ListView list, String name) {
        // A name not in the list gives position -1; the position is passed as both position and
        // row id.
        int i = names(list).indexOf(name);
        list.performItemClick(null, i, i);
    }

    /**
     * Order matches the expected '|' strings in the settings tests.
     */
    private static final int[] SETTINGS = {R.id.etFName, R.id.etLName, R.id.etPhone, R.id.etEmail};
    /**
     * Order matches the expected '|' strings in the red-button tests.
     */
    private static final int[] TROUBLE = {R.id.etFName, R.id.etLName, R.id.etPhone, R.id.etContactPhone1, R.id.etContactPhone2, R.id.etContactPhone3};

    @Test
    public void settingsStoreTheDetailsAndClose() throws Exception {
        // The settings link with app=1 routes to the settings form.
        Activity form = start(route("https://www.council.example/app-settings/?app=1"));
        type(form, R.id.etFName, "Dana");
        type(form, R.id.etLName, "Levi");
        type(form, R.id.etPhone, "0501234567");
        type(form, R.id.etEmail, "dana@example.com");
        // A complete form gives the success toast and closes itself.
        assertEquals("הפרטים עודכנו בהצלחה!", submit(form));
        assertTrue(form.isFinishing());
        assertEquals("Dana|Levi|0501234567|dana@example.com|", stored("fname", "lname", "phone", "email"));
    }

    @Test
    public void settingsNameTheFirstMissingFieldAndRefill() throws Exception {
        // The intent is kept so the same form can be started a second time at the end to check it
        // refills.
        Intent intent = route("https://www.council.example/app-settings/?app=1");
        Activity form = start(intent);
        // Each submit names only the first empty required field, in the order first name, last
        // name, phone; email is never demanded.
        assertEquals("אנא הזן שם פרטי", submit(form));
        type(form, R.id.etFName, "Dana");
        assertEquals("אנא הזן שם משפחה", submit(form));
        type(form, R.id.etLName, "Levi");
        assertEquals("אנא הזן טלפון", submit(form));
        assertFalse(form.isFinishing());
        // A rejected submit writes no key at all.
        assertFalse(prefs().contains("fname"));
        // A three-digit phone is accepted, so no length rule applies to this field.
        type(form, R.id.etPhone, "050");
        submit(form);
        assertTrue(form.isFinishing());
        // The untouched email is saved as an empty string, hence "||" at the end rather than
        // "null|".
        assertEquals("Dana|Levi|050||", stored("fname", "lname", "phone", "email"));
        // A fresh instance of the same form shows the saved values, blank email included.
        assertEquals("Dana|Levi|050||", shown(start(intent), SETTINGS));
    }

    @Test
    public void redButtonDetailsStoreAndOpenTheSos() throws Exception {
        Activity form = start(route("https://www.council.example/app-red-button/?app=1"));
        type(form, R.id.etFName, "Dana");
        type(form, R.id.etLName, "Levi");
        type(form, R.id.etPhone, "0501234567");
        type(form, R.id.etContactPhone1, "0521111111");
        type(form, R.id.etContactPhone2, "0522222222");
        type(form, R.id.etContactPhone3, "0523333333");
        // A valid red-button submit shows no checked toast; it starts Trouble2Activity and
        // finishes.
        submit(form);
        assertEquals(Trouble2Activity.class.getName(), opened(form));
        assertTrue(form.isFinishing());
        // The contact phones are stored under keys spelled like their view ids.
        assertEquals("Dana|Levi|0501234567|0521111111|0522222222|0523333333|",
                stored("fname", "lname", "phone", "etContactPhone1", "etContactPhone2", "etContactPhone3"));
    }

    @Test
    public void redButtonDetailsNameTheFirstMissingFieldAndRefill() throws Exception {
        Intent intent = route("https://www.council.example/app-red-button/?app=1");
        Activity form = start(intent);
        assertEquals("אנא מלא את שמך הפרטי", submit(form));
        type(form, R.id.etFName, "Dana");
        assertEquals("אנא מלא את שם משפחתך", submit(form));
        type(form, R.id.etLName, "Levi");
        assertEquals("אנא הזן מספר טלפון נייד שלך", submit(form));
        type(form, R.id.etPhone, "0501234567");
        // After the three personal fields the form requires at least one contact phone.
        assertEquals("אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות", submit(form));
        assertFalse(form.isFinishing());
        assertFalse(prefs().contains("fname"));
        // The first contact alone is enough; the other two are saved blank.
        type(form, R.id.etContactPhone1, "0521111111");
        submit(form);
        assertEquals(Trouble2Activity.class.getName(), opened(form));
        // Unfilled contact fields come back as empty text.
        assertEquals("Dana|Levi|0501234567|0521111111|||", shown(start(intent), TROUBLE));
        // Once details are saved, the same red-button link skips the form and routes straight to
        // Trouble2Activity.
        assertEquals(Trouble2Activity.class.getName(), route("https://www.council.example/app-red-button/?app=1").getComponent().getClassName());
    }

    @Test
    public void reporterDetailsPickTheCityStoreAndOpenTheReport() throws Exception {
        // A bare "report" link routes to the reporter details form, MokedUserActivity.
        Intent intent = route("report");
        // The controller is kept so the form can later be paused and resumed.
        ActivityController<MokedUserActivity> controller = Robolectric.buildActivity(MokedUserActivity.class, intent).setup();
        Activity form = controller.get();
        type(form, R.id.etFName, "Dana");
        type(form, R.id.etLName, "Levi");
        type(form, R.id.etPhone, "0501234567");
        type(form, R.id.etTz, "123456789");
        type(form, R.id.etEmail, "dana@example.com");
        type(form, R.id.etStreet, "HaYarden");
        type(form, R.id.etHome, "3");
        // The city field isn't typed into; clicking it starts a picker whose "field" extra is the
        // key the city ends up stored under.
        form.findViewById(R.id.etCity).performClick();
        Intent cityIntent = shadowOf(form).getNextStartedActivity();
        assertEquals("city", cityIntent.getStringExtra("field"));
        Activity picker = start(cityIntent);
        // Choosing a row finishes the picker.
        pick(loaded(picker), "Mehola");
        assertTrue(picker.isFinishing());
        // The picker was started without asking for a result, so the form only sees the choice
        // when it resumes.
        controller.pause().resume();
        assertEquals("Mehola|", shown(form, R.id.etCity));
        submit(form);
        assertEquals(MokedActivity.class.getName(), opened(form));
        assertTrue(form.isFinishing());
        assertEquals("Dana|Levi|0501234567|123456789|dana@example.com|HaYarden|3|Mehola|",
                stored("fname", "lname", "phone", "tz", "email", "street", "home", "city"));
        // The picked row also stores its numeric id beside the name.
        assertEquals(2, prefs().getInt("cityId", 0));
        // With the details saved, "report" now routes straight to MokedActivity.
        assertEquals(MokedActivity.class.getName(), route("report").getComponent().getClassName());
    }

    @Test
    public void reporterDetailsNameTheFirstMissingFieldAndRefill() throws Exception {
        Intent intent = route("report");
        ActivityController<MokedUserActivity> controller = Robolectric.buildActivity(MokedUserActivity.class, intent).setup();
        Activity form = controller.get();
        assertEquals("אנא הזן שם פרטי", submit(form));
        type(form, R.id.etFName, "Dana");
        assertEquals("אנא הזן שם משפחה", submit(form));
        type(form, R.id.etLName, "Levi");
        assertEquals("אנא הזן טלפון נייד", submit(form));
        type(form, R.id.etPhone, "0501234567");
        // City is demanded after the mobile phone; ID number, email, street and house number are
        // optional.
        assertEquals("אנא בחר את היישוב שלך", submit(form));
        assertFalse(form.isFinishing());
        assertFalse(prefs().contains("fname"));
        // Writes the city the way the picker would, then resumes the form so it reads the new
        // value.
        prefs().edit().putString("city", "Argaman").putInt("cityId", 1).commit();
        controller.pause().resume();
        submit(form);
        assertTrue(form.isFinishing());
        // Optional fields left blank are saved as empty strings.
        assertEquals("Dana|Levi|0501234567|||||", stored("fname", "lname", "phone", "tz", "email", "street", "home"));
        // The refilled form shows the city taken from preferences next to the typed fields.
        assertEquals("Dana|Levi|0501234567|Argaman||", shown(start(intent), R.id.etFName, R.id.etLName, R.id.etPhone, R.id.etCity, R.id.etEmail));
    }
}
