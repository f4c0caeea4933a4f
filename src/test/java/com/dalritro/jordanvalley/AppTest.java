package com.dalritro.jordanvalley;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.Services;

/** Base of the app's tests: the web services stand-in runs on loopback for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServices() throws Exception {
        // A phone's WebView set-up allows CookieSyncManager, which the pages' clients sync.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        Services.start();
    }

    @After
    public void stopServices() {
        Services.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s (10000 ms), idling the looper about every 20 ms; a condition still
        // unmet then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts the screen that the intent names, the way the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; one without it throws NullPointerException
        // here.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the screen is laid out when returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What the screen's WebView was last asked to load, or null. */
    public static String loadedUrl(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // A screen without R.id.webView gives null instead of throwing.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }
}
