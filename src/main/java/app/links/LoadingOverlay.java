package app.links;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A view over the screen with a spinner and a message, shown while a request or a page loads. The
 * caller adds {@link #view} to the screen's container.
 */
public class LoadingOverlay {
    public final LinearLayout view;

    /**
     * The view is built but not attached; until the caller adds it, show and hide have no visible
     * effect.
     */
    public LoadingOverlay(Context context, String message) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Mostly opaque white (alpha 0xCC of 0xFF), so the screen below shows faintly.
        view.setBackgroundColor(0xCCFFFFFF);
        // Takes the touches meant for the screen below while it shows.
        view.setClickable(true);
        view.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(text);
    }

    public void show() {
        setVisible(true);
    }

    /** Hides the overlay; with fade it fades out if it was showing, else it goes at once. */
    public void hide(boolean fade) {
        // An overlay that is already hidden gets no fade, so hiding it again replays nothing.
        if (fade && view.getVisibility() == View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out));
        }
        setVisible(false);
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden overlay takes no layout space and no touches.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Loaded hides the overlay (fading out), not loaded shows it. */
    public void setLoaded(boolean loaded) {
        if (loaded) {
            hide(true);
        } else {
            show();
        }
    }
}
