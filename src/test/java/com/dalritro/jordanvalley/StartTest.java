package com.dalritro.jordanvalley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: the launcher, opened with the link given as -Dlink (none by default), and each
 * screen it leads to, printed with what its WebView loads.
 */
public class StartTest extends AppTest {
    @Test
    public void launcherOpensThePortal() throws Exception {
        // Pass -Dlink=<uri> to start from a VIEW link instead of the launcher.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClassName("com.dalritro.jordanvalley", SplashActivity.class.getName());
        Activity screen = start(intent);
        String portal = null;
        while (screen != null) {
            System.out.println("screen: " + screen.getClass().getSimpleName() + ", loads: " + loadedUrl(screen));
            if (screen instanceof MainActivity) portal = loadedUrl(screen);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // a link may first load in the background (a calendar event)
            for (int i = 0; i < 20 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            screen = null;
            if (next == null) break;
            // An intent with no component (a browser, a dialer) is printed, not started, and ends
            // the walk.
            if (next.getComponent() != null) {
                screen = start(next);
            } else {
                System.out.println("opens: " + next + " " + next.getExtras());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The expected URL carries cityId=0 and the literal text alertId=null. A link that never
        // reaches MainActivity leaves portal null and fails here.
        assertEquals("https://portal.example/app/?app=1&app_version=2.0&cityId=0&alertId=null", portal);
    }
}
