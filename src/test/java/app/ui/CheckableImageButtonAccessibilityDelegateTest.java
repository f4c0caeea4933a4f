/*
 * Checks that CheckableImageButtonAccessibilityDelegate reports a CheckableImageButton's checkable
 * and checked state, through both the node info and an initialized accessibility event.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.ViewCompat;

import com.dalritro.jordanvalley.R;
import com.google.android.material.internal.CheckableImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckableImageButtonAccessibilityDelegateTest {
    @Test
    public void reportsCheckableAndCheckedState() {
        CheckableImageButton button = new CheckableImageButton(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // ViewCompat puts the delegate in place of the view's own, so every node and event below
        // is built through it.
        ViewCompat.setAccessibilityDelegate(button, new CheckableImageButtonAccessibilityDelegate(button));
        button.setCheckable(true);
        AccessibilityNodeInfo info = button.createAccessibilityNodeInfo();
        assertTrue(info.isCheckable());
        // Checkable but not yet checked reads as unchecked.
        assertFalse(info.isChecked());

        button.setChecked(true);
        assertTrue(button.createAccessibilityNodeInfo().isChecked());
        AccessibilityEvent event = AccessibilityEvent.obtain();
        button.onInitializeAccessibilityEvent(event);
        // The event carries the checked state as well as the node.
        assertTrue(event.isChecked());

        button.setCheckable(false);
        // Once the button is no longer checkable, the node stops reporting it as checkable.
        assertFalse(button.createAccessibilityNodeInfo().isCheckable());
    }
}
