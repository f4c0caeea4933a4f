/*
 * Accessibility delegate that reports a CheckableImageButton's checkable and checked state, so
 * accessibility services can announce it as a toggle.
 */
package app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.internal.CheckableImageButton;

public final class CheckableImageButtonAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final CheckableImageButton checkableButton;

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        var nodeInfo = info.unwrap();
        // The base call fills the default node info first; the checkable and checked values set
        // after it take precedence.
        super.onInitializeAccessibilityNodeInfo(host, info);
        nodeInfo.setCheckable(checkableButton.isCheckable());
        nodeInfo.setChecked(checkableButton.isChecked());
    }

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        // Events carry the checked state too, so change announcements match the node info.
        super.onInitializeAccessibilityEvent(host, event);
        event.setChecked(checkableButton.isChecked());
    }


    public CheckableImageButtonAccessibilityDelegate(CheckableImageButton checkableButton) {
        this.checkableButton = checkableButton;
    }
}
