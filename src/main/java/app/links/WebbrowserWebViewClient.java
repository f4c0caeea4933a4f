package app.links;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalritro.jordanvalley.WebbrowserActivity;

/**
 * Keeps followed links in the activity's WebView (a WebViewClient's default) and shows loading
 * while a page loads: the swipe refresh always, the overlay until the first page has loaded or the
 * user pulls to refresh (WebbrowserRefreshListener sets isLoaded).
 */
public final class WebbrowserWebViewClient extends WebViewClient {
    public final WebbrowserActivity activity;
    public final SwipeRefreshLayout swipeContainer;

    public WebbrowserWebViewClient(WebbrowserActivity activity, SwipeRefreshLayout swipeContainer) {
        this.activity = activity;
        this.swipeContainer = swipeContainer;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        swipeContainer.setRefreshing(true);
        // Before the first finished page isLoaded is false and the overlay shows. After that,
        // setLoaded(true) finds it already hidden and fades nothing.
        activity.loadingOverlay.setLoaded(activity.isLoaded);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        swipeContainer.setRefreshing(false);
        activity.loadingOverlay.setLoaded(true);
        // From here on only the swipe spinner marks page loads, until isLoaded is cleared again.
        activity.isLoaded = true;
    }
}
