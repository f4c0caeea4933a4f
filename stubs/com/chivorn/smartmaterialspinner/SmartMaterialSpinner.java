// Stand-in for SmartMaterialSpinner (com.chivorn.smartmaterialspinner), which no registry here
// serves: a Spinner that runs its empty-click listener when tapped with nothing to pick.
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SmartMaterialSpinner extends Spinner {
    public interface OnEmptySpinnerClickListener {
        void onEmptySpinnerClicked();
    }

    private OnEmptySpinnerClickListener emptyListener;

    public SmartMaterialSpinner(Context context) {
        super(context);
    }

    public SmartMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEmptySpinnerClickListener(OnEmptySpinnerClickListener listener) {
        emptyListener = listener;
    }

    @Override
    public boolean performClick() {
        if (emptyListener != null && (getAdapter() == null || getAdapter().getCount() == 0)) {
            emptyListener.onEmptySpinnerClicked();
            return true;
        }
        return super.performClick();
    }
}
