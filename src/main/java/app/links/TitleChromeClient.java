/*
 * Shows each page title reported by a WebView in the title text view of the activity's top bar.
 * Empty or null titles are skipped, so the last non-empty title stays shown.
 */
package app.links;

import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalritro.jordanvalley.R;
import com.dalritro.jordanvalley.WebbrowserActivity;

public final class TitleChromeClient extends WebChromeClient {

  public final WebbrowserActivity activity;

  public TitleChromeClient (WebbrowserActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public final void onReceivedTitle(WebView view, String title) {
    super.onReceivedTitle(view, title);
    if (!TextUtils.isEmpty(title)) {
        TextView titleView = activity.topBarView.findViewById(R.id.title);
        titleView.setText(title);
    }
  }

}
