/*
 * Tests the user area login under Robolectric. A phone number is sent, the SMS code issued by
 * standin.Services is typed back, and the returned hash and names are stored in preferences before
 * the profile page opens in the app's browser screen. send() carries each step: it types, submits
 * where the screen needs a button, waits for the overlay to hide and for delayed main-thread work,
 * then returns the toast shown. A stored login skips the form and offers the profile and a logout.
 */
package com.dalritro.jordanvalley;

import static com.dalritro.jordanvalley.FormsTest.prefs;
import static com.dalritro.jordanvalley.FormsTest.route;
import static com.dalritro.jordanvalley.FormsTest.stored;
import static com.dalritro.jordanvalley.FormsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Services;

public class UserareaTest extends AppTest {
    /**
     * The profile link expected after login, carrying the stored phone and hash.
     */
    private static final String PROFILE = "https://www.council.example/service-profile/?app=1&cellphone=0501234567&hash=a1b2c3d4";

    private static UserareaActivity userarea() throws Exception {
        // The cast expects this login link to start the user area screen.
        return (UserareaActivity) start(route("https://www.council.example/moked-profile/?app=1&login=1"));
    }

    private static String send(UserareaActivity area, int field, String text) {
        // Reset so a toast from an earlier step is not returned as this step's answer; null means
        // no toast was shown.
        ShadowToast.reset();
        type(area, field, text);
        // Only the phone field has a submit button; the code is sent by typing alone.
        if (field == R.id.input_cellphone) area.findViewById(R.id.submit).performClick();
        waitFor(() -> area.loadingOverlay.view.getVisibility() == View.GONE);
        // Advances the main looper clock two seconds, so work posted with a delay runs before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void smsCodeLogsInAndOpensTheProfile() throws Exception {
        UserareaActivity area = userarea();
        send(area, R.id.input_cellphone, "0501234567");
        assertTrue(shows(area, R.id.container_sms));
        assertFalse(shows(area, R.id.container_cellphone));
        send(area, R.id.otp_view, Services.codes().get("0501234567"));
        // stored joins the four values with "|", and all four are expected from the login answer.
        assertEquals("0501234567|a1b2c3d4|Dana|Levi|", stored("userarea_cellphone", "userarea_hash", "userarea_fname", "userarea_lname"));
        assertTrue(area.isFinishing());
        Intent browser = shadowOf(area).getNextStartedActivity();
        // The finishing screen starts the browser screen, which is expected to load the profile
        // link.
        assertEquals(PROFILE, loadedUrl(start(browser)));
    }

    @Test
    public void badNumbersAndCodesToast() throws Exception {
        UserareaActivity area = userarea();
        // A number that is too short is rejected on the device, with a toast and no loading
        // overlay.
        type(area, R.id.input_cellphone, "0501");
        area.findViewById(R.id.submit).performClick();
        assertEquals("יש להזין מספר טלפון נייד תקין", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, area.loadingOverlay.view.getVisibility());
        // A well-formed number the service does not know.
        assertEquals("טלפון נייד שגוי או לא קיים במערכת", send(area, R.id.input_cellphone, "0509999999"));
        assertFalse(shows(area, R.id.container_sms));
        send(area, R.id.input_cellphone, "0527654321");
        String code = Services.codes().get("0527654321");
        // Chooses a code that differs from the issued one, so the check must fail.
        assertEquals("קוד שגוי", send(area, R.id.otp_view, code.equals("0000") ? "1111" : "0000"));
        assertFalse(area.isFinishing());
        // A failed code stores no login.
        assertFalse(prefs().contains("userarea_hash"));
    }

    @Test
    public void storedLoginGreetsAndLogsOut() throws Exception {
        // A stored login with all four values makes the screen open logged in.
        prefs().edit().putString("userarea_cellphone", "0501234567").putString("userarea_hash", "a1b2c3d4")
                .putString("userarea_fname", "Dana").putString("userarea_lname", "Levi").commit();
        UserareaActivity area = userarea();
        assertTrue(shows(area, R.id.container_logged));
        assertFalse(shows(area, R.id.container_login));
        assertEquals("שלום Dana Levi ,\nמה תרצה/י לעשות?", ((TextView) area.findViewById(R.id.user_txt)).getText().toString());
        area.findViewById(R.id.profile_btn).performClick();
        assertEquals(PROFILE, shadowOf(area).getNextStartedActivity().getStringExtra("url"));
        area = userarea();
        area.findViewById(R.id.logout_btn).performClick();
        // Lets delayed work after the logout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // All four values are expected empty.
        assertEquals("||||", stored("userarea_cellphone", "userarea_hash", "userarea_fname", "userarea_lname"));
        assertTrue(shows(area, R.id.container_login));
        assertFalse(shows(area, R.id.container_logged));
        // A newly opened screen also shows no login, so the logout persists beyond the screen that
        // made it.
        assertFalse(shows(userarea(), R.id.container_logged));
    }
}
