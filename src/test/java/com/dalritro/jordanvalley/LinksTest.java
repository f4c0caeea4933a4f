/*
 * Checks the app from process start to the portal WebView. It covers the Application's onCreate,
 * SplashActivity turning an incoming VIEW link into a "link" extra, and MainActivity building the
 * portal URL from the stored cityId and an alertId extra. Most of it covers MainActivity's
 * WebViewClient, which decides for each URL the page tries to open whether to hand it to another
 * app, open one of this app's screens, show a dialog, copy to the clipboard or fetch an event for
 * the calendar. Links are passed straight to shouldOverrideUrlLoading and judged by the next
 * intent started. Within a test the order matters, because stored details change where later links
 * route.
 */
package com.dalritro.jordanvalley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.onesignal.OneSignal;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App start, deep links, the main portal, link routing, calendar events. */
public class LinksTest extends AppTest {
    /**
     * The Robolectric application, used to aim intents at this app's classes and to reach its
     * preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Targets MainActivity while keeping whatever action, data and extras the caller put on the
     * intent.
     */
    private MainActivity main(Intent intent) throws Exception {
        return (MainActivity) start(intent.setClass(app, MainActivity.class));
    }

    private static Intent follow(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView);
        // Every link given here must be claimed by the client, so the WebView itself never loads
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Null when the link was handled in place, for example by a toast, dialog, clipboard copy
        // or background fetch.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Class name relative to the app package, e.g. ".BrowserActivity".
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    private Intent splash(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity splash = start(intent.setClassName(app, SplashActivity.class.getName()));
        // The splash must finish once it has handed the link on.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void appStartTurnsStrictModeOffAndRegistersForPush() {
        // A strict, fatal policy is installed first so the check below shows onCreate replaced it,
        // rather than it having been lax already.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyDeath().build());
        ((JordanValley) app).onCreate();
        assertEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId);
        assertEquals(app, OneSignal.context);
        assertTrue(OneSignal.n instanceof ContextHolder);
        // Push registration must end with these four recorded calls, in this order.
        assertEquals(List.of("initWithContext", "setAppId", "g", "I(false)"), OneSignal.calls.subList(OneSignal.calls.size() - 4, OneSignal.calls.size()));
    }

    @Test
    public void deepLinkOpensInsideThePortal() throws Exception {
        // The splash hands the deep link to MainActivity, which still loads the portal with
        // cityId=0 and alertId=null when nothing is stored or passed.
        MainActivity main = main(splash("https://www.council.example/news/5"));
        assertEquals("https://portal.example/app/?app=1&app_version=2.0&cityId=0&alertId=null", loadedUrl(main));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(".BrowserActivity", screen(browser));
        // The link also opens in BrowserActivity with a slash and app=1 appended to its path.
        assertEquals("https://www.council.example/news/5/?app=1", browser.getStringExtra("url"));
    }

    @Test
    public void splashTurnsEachKindOfLinkIntoTheLinkExtra() throws Exception {
        // A link carrying a url parameter hands on that parameter unchanged.
        assertEquals("https://www.council.example/events/",
                splash("https://www.council.example/app/?url=https://www.council.example/events/").getStringExtra("link"));
        // The site root gives an empty link.
        assertEquals("", splash("https://www.council.example/").getStringExtra("link"));
        // Any other link gets app=1 added, joined with '&' because it already has a query.
        assertEquals("https://www.council.example/news/?id=5&app=1",
                splash("https://www.council.example/news/?id=5").getStringExtra("link"));
    }

    @Test
    public void portalCarriesStoredCityAndAlertAndHidesSplashWhenLoaded() throws Exception {
        // The stored cityId and the alertId extra both end up in the portal URL.
        app.getSharedPreferences("HofHasharonDB", Context.MODE_PRIVATE).edit().putInt("cityId", 2).commit();
        MainActivity main = main(new Intent().putExtra("alertId", "12"));
        String url = "https://portal.example/app/?app=1&app_version=2.0&cityId=2&alertId=12";
        assertEquals(url, loadedUrl(main));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());
        // The splash overlay stays up until the page finishes; the shadow WebView loads nothing,
        // so onPageFinished is called by hand.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
        assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void backWalksHistoryThenNeedsASecondPressWithinTwoSeconds() throws Exception {
        MainActivity main = main(new Intent());
        // Two history entries make the first back press step back in the WebView instead of
        // showing the exit hint.
        shadowOf(main.webView).pushEntryToHistory("https://portal.example/a");
        shadowOf(main.webView).pushEntryToHistory("https://portal.example/b");
        main.onBackPressed();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
        // The second press only shows the exit hint and doesn't finish.
        main.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("לחץ פעם נוספת על חזור ליציאה", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Letting two seconds pass makes the earlier press expire, so the next press shows the
        // hint again instead of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // A press within the window of the previous hint finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageLinksGoWhereTheirBranchSays() throws Exception {
        MainActivity main = main(new Intent());
        // Columns are link, expected action and expected data. The app=1 flag is stripped from
        // messaging and mail links. Links marked blank open outside the app: the whole URL when
        // blank=1, the blank parameter's value, or the text after the "blank:" prefix.
        String[][] views = {
                {"tel:0501234567", Intent.ACTION_DIAL, "tel:0501234567"},
                {"whatsapp://send?text=hi&app=1", Intent.ACTION_VIEW, "whatsapp://send?text=hi"},
                {"mailto:info@council.example?subject=hi&app=1", Intent.ACTION_SENDTO, "mailto:info@council.example?subject=hi"},
                {"geo:32.16,35.45", Intent.ACTION_VIEW, "geo:32.16,35.45"},
                {"waze://?ll=32.16,35.45", Intent.ACTION_VIEW, "waze://?ll=32.16,35.45"},
                {"https://shop.example/?blank=1", Intent.ACTION_VIEW, "https://shop.example/?blank=1"},
                {"https://www.council.example/?blank=https://shop.example/a", Intent.ACTION_VIEW, "https://shop.example/a"},
                {"blank:https://shop.example/b", Intent.ACTION_VIEW, "https://shop.example/b"},
        };
        for (String[] v : views) {
            Intent intent = follow(main, v[0]);
            // The link is used as the assertion message so a failing row names itself.
            assertEquals(v[0], v[1], intent.getAction());
            assertEquals(v[0], v[2], intent.getDataString());
        }
        // An smssent link opens the SMS composer, with sms_to as its address.
        Intent sms = follow(main, "https://www.council.example/?smssent=1&sms_to=0527654321");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0527654321", sms.getStringExtra("address"));
        // An addcontact link fills the contact-insert extras from mobile_txt, name_txt and
        // email_txt.
        Intent contact = follow(main, "https://www.council.example/?addcontact=1&mobile_txt=0501234567&name_txt=Dana&email_txt=d@mail.example");
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Dana", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("0501234567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("d@mail.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // Copying starts nothing; it puts copy_txt on the clipboard and shows a confirmation
        // toast.
        assertNull(follow(main, "https://www.council.example/?copytoclipboard=1&copy_txt=Argaman"));
        assertEquals("Argaman", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("הועתק ללוח", ShadowToast.getTextOfLatestToast());

        // Columns are link, expected screen and expected "url" extra, null where the screen gets
        // none. PDF links are wrapped in a document-viewer URL; the red-button row reaches
        // TroubleActivity because no details are stored yet.
        String[][] screens = {
                {"https://www.council.example/doc.pdf", ".BrowserActivity", "https://drive.google.com/viewerng/viewer?embedded=true&url=https://www.council.example/doc.pdf"},
                {"https://www.council.example/map?webbrowser=1", ".WebbrowserActivity", "https://www.council.example/map?webbrowser=1"},
                {"https://www.council.example/bare?empty_browser=1", ".EmptyActivity", "https://www.council.example/bare?empty_browser=1"},
                {"https://www.council.example/news", ".BrowserActivity", "https://www.council.example/news"},
                {"https://www.council.example/moked-profile/?login=1", ".UserareaActivity", null},
                {"https://www.council.example/app-settings", ".SettingsActivity", null},
                {"https://www.council.example/app-red-button", ".TroubleActivity", null},
                {"report", ".MokedUserActivity", null},
        };
        for (String[] s : screens) {
            Intent intent = follow(main, s[0]);
            assertEquals(s[0], s[1], screen(intent));
            assertEquals(s[0], s[2], intent.getStringExtra("url"));
        }
        // These two links are claimed but start no activity.
        assertNull(follow(main, "https://www.council.example/moked-call-app"));
        assertNull(follow(main, "https://www.council.example/app-push"));

        // options=1 shows a two-item dialog instead of starting anything; item 1 opens the user
        // area.
        assertNull(follow(main, "https://www.council.example/app-report/?options=1"));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getCount());
        shadowOf(options).clickOnItem(1);
        assertEquals(".UserareaActivity", screen(shadowOf(main).getNextStartedActivity()));
        // Saving name, phone, cityId and a contact phone changes routing: report item 0 and the
        // plain report link now reach MokedActivity, and the red-button link reaches
        // Trouble2Activity.
        app.getSharedPreferences("HofHasharonDB", Context.MODE_PRIVATE).edit().putString("fname", "Dana")
                .putString("lname", "Levi").putString("phone", "0501234567").putInt("cityId", 1)
                .putString("etContactPhone1", "0527654321").commit();
        follow(main, "https://www.council.example/app-report/?options=1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(".MokedActivity", screen(shadowOf(main).getNextStartedActivity()));
        assertEquals(".MokedActivity", screen(follow(main, "https://www.council.example/app-report/")));
        assertEquals(".Trouble2Activity", screen(follow(main, "https://www.council.example/app-red-button")));

        // Runs the SDK's init provider registered under this app's authority and grants INTERNET,
        // so a sharer link can open FacebookActivity for a result.
        ProviderInfo facebookInit = app.getPackageManager().resolveContentProvider("com.dalritro.jordanvalley.FacebookInitProvider", 0);
        Robolectric.buildContentProvider(FacebookInitProvider.class).create(facebookInit);
        assertTrue(FacebookSdk.isInitialized());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        follow(main, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode("https://www.council.example/news/?id=5&app=1"));
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The shared link reaches the SDK with app=1 removed.
        assertEquals("https://www.council.example/news/?id=5",
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        // From here a started intent that no installed activity can handle throws, so the
        // messaging link fails and shows the not-installed toast instead.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(follow(main, "whatsapp://send?text=hi"));
        assertEquals("WhatsApp לא מותקנת אפליקציית על המכשיר", ShadowToast.getTextOfLatestToast());
        // closeactivity=1 finishes MainActivity.
        follow(main, "https://www.council.example/done?closeactivity=1");
        assertTrue(main.isFinishing());
    }

    @Test
    public void eventLinkOpensTheCalendarWithTheEvent() throws Exception {
        MainActivity main = main(new Intent());
        ViewGroup page = main.findViewById(R.id.content_article);
        // The child count is taken first so the loading view the event link adds is the next
        // child.
        int views = page.getChildCount();
        // The event is fetched in the background, so nothing is started at once.
        assertNull(follow(main, "https://www.council.example/app/get.events.php?id=7"));
        View loading = page.getChildAt(views);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // peek leaves the intent queued for the get below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(View.GONE, loading.getVisibility());
        Intent event = shadowOf(main).getNextStartedActivity();
        // The expected instant is parsed in the default time zone.
        long when = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-10-17 18:30").getTime();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Date harvest festival", event.getStringExtra("title"));
        assertEquals("Argaman community hall", event.getStringExtra("eventLocation"));
        // A timed event begins and ends at the same instant.
        assertEquals(when, event.getLongExtra("beginTime", 0));
        assertEquals(when, event.getLongExtra("endTime", 0));
        assertEquals("האירוע נשמר ללוח השנה שלך", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventWithoutTimeIsAtNoonAndAnUnknownOneShowsTheError() throws Exception {
        MainActivity main = main(new Intent());
        follow(main, "https://www.council.example/app/get.events.php?id=8");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals("Council meeting & open forum", event.getStringExtra("title"));
        // An event without a time is placed at 12:00 on its date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-11-05 12:00").getTime(), event.getLongExtra("beginTime", 0));
        // An event id that yields nothing shows the error toast and starts no calendar intent.
        follow(main, "https://www.council.example/app/get.events.php?id=99");
        waitFor(() -> "לא ניתן לשמור את האירוע ללוח השנה שלך".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
