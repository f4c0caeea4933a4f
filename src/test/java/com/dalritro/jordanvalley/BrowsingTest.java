/*
 * Tests the app's web screens under Robolectric. BrowserActivity's file input asks for
 * permissions, then opens a chooser whose result goes back to the page. BrowserActivity,
 * WebbrowserActivity and EmptyActivity are also checked for title, back, forward, refresh, close
 * and loading overlay behaviour. Each screen is started with PAGE as its "url" extra. WebView
 * callbacks are invoked by hand on the shadow's clients, since no page really loads.
 */
package com.dalritro.jordanvalley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.links.UrlRouter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Web file upload, BrowserActivity, WebbrowserActivity, EmptyActivity. */
public class BrowsingTest extends AppTest {
    private static final String PAGE = "https://www.council.example/news";
    private final Context app = RuntimeEnvironment.getApplication();

    private Activity open(Class<? extends Activity> screen) throws Exception {
        // The screens read the page to load from the "url" extra, as the loadedUrl checks show.
        return start(new Intent(app, screen).putExtra("url", PAGE));
    }

    private static Intent chooser(BrowserActivity browser, ValueCallback<Uri[]> page) {
        // With both permissions granted, the chrome client returns true and starts the chooser for
        // a result with request code 1.
        assertTrue(shadowOf(browser.webView).getWebChromeClient().onShowFileChooser(browser.webView, page, null));
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        return request.intent;
    }

    @Test
    public void fileInputAsksPermissionsThenOffersCameraOrFile() throws Exception {
        BrowserActivity browser = (BrowserActivity) open(BrowserActivity.class);
        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        List<Uri[]> given = new ArrayList<>();
        ValueCallback<Uri[]> page = given::add;
        // Without permissions the file input is refused, and a permission request with code 224 is
        // made instead.
        assertFalse(chrome.onShowFileChooser(browser.webView, page, null));
        assertEquals(224, shadowOf(browser).getLastRequestedPermission().requestCode);
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, the second call is refused again, now asking for storage with
        // code 223.
        assertFalse(chrome.onShowFileChooser(browser.webView, page, null));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(223, shadowOf(browser).getLastRequestedPermission().requestCode);
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera.example";
        camera.activityInfo.name = "com.camera.example.Capture";
        // Registers a camera app so an image capture intent resolves and the chooser can offer it.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent chooser = chooser(browser, page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("*/*", files.getType());
        // Picking a file is the chooser's main intent. Taking a photo is offered as an extra
        // initial intent whose output goes to UrlRouter.photoPath.
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri photoFile = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Uri.parse(UrlRouter.photoPath).getPath(), photoFile.getPath());

        // A result carrying data hands that uri to the page.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/5")));
        assertEquals("content://media/external/5", given.get(0)[0].toString());
        // A fresh chooser is requested for each result; OK without data gives the page the photo
        // path.
        shadowOf(browser).receiveResult(chooser(browser, page), Activity.RESULT_OK, null);
        assertEquals(UrlRouter.photoPath, given.get(1)[0].toString());
        shadowOf(browser).receiveResult(chooser(browser, page), Activity.RESULT_CANCELED, null);
        assertEquals(3, given.size());
        // Cancelling hands the page null, and no callback is left waiting in UrlRouter.
        assertNull(given.get(2));
        assertNull(UrlRouter.filePathCallback);
    }

    @Test
    public void browserShowsThePageTitleAndWalksBackThenCloses() throws Exception {
        BrowserActivity browser = (BrowserActivity) open(BrowserActivity.class);
        assertEquals(PAGE, loadedUrl(browser));
        TextView title = browser.toolbar.findViewById(R.id.title);
        // The loading title shows until onPageFinished replaces it with the WebView's title.
        assertEquals("טוען...", title.getText().toString());
        shadowOf(browser.webView).getWebViewClient().onPageFinished(browser.webView, PAGE);
        assertEquals(browser.webView.getTitle(), title.getText().toString());
        shadowOf(browser.webView).pushEntryToHistory(PAGE);
        shadowOf(browser.webView).pushEntryToHistory(PAGE + "/1");
        shadowOf(browser.webView).pushEntryToHistory(PAGE + "/2");
        browser.onBackPressed();
        browser.findViewById(R.id.back).performClick();
        // With three history entries, the system back and the back button each step back once.
        assertEquals(2, shadowOf(browser.webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        title.performClick();
        // Tapping the title closes the browser.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void webbrowserButtonsTitleRefreshAndLoadingOverlay() throws Exception {
        WebbrowserActivity web = (WebbrowserActivity) open(WebbrowserActivity.class);
        WebView view = web.webView;
        assertEquals(PAGE, loadedUrl(web));
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE, null);
        // Before any page has finished, a starting page shows the overlay; finishing hides it.
        assertEquals(View.VISIBLE, web.loadingOverlay.view.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        assertEquals(View.GONE, web.loadingOverlay.view.getVisibility());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Council news");
        assertEquals("Council news", ((TextView) web.topBarView.findViewById(R.id.title)).getText().toString());

        web.topBarView.findViewById(R.id.back).performClick();
        // With no history, the back button does not close this screen.
        assertFalse(web.isFinishing());
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory(PAGE + "/1");
        web.topBarView.findViewById(R.id.back).performClick();
        web.topBarView.findViewById(R.id.forward).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // After two history entries, back and forward each move the WebView once.
        assertEquals(1, shadowOf(view).getGoForwardInvocations());

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(web.findViewById(R.id.swipeContainer))).onRefresh();
        // A refresh reloads the current page.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        web.topBarView.findViewById(R.id.close).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webbrowserAndEmptyBackWalksHistoryThenCloses() throws Exception {
        for (Class<? extends Activity> screen : List.of(WebbrowserActivity.class, EmptyActivity.class)) {
            Activity activity = open(screen);
            assertEquals(PAGE, loadedUrl(activity));
            WebView view = activity.findViewById(R.id.webView);
            shadowOf(view).pushEntryToHistory(PAGE);
            shadowOf(view).pushEntryToHistory(PAGE + "/1");
            // The first back press steps back a page; with none left behind, the second closes the
            // screen.
            activity.onBackPressed();
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
