/*
 * Pull-to-refresh handler for a WebbrowserActivity: it sets the activity's isLoaded flag to true,
 * then reloads its web view.
 */
package app.links;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalritro.jordanvalley.WebbrowserActivity;

public final class WebbrowserRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final WebbrowserActivity activity;

	public WebbrowserRefreshListener(WebbrowserActivity a) {
		this.activity = a;
	}

    @Override
    public final void onRefresh() {
        activity.isLoaded = true;
		activity.webView.reload();
    }
}
