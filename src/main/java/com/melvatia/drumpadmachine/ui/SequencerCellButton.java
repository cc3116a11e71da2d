/*
 * A ToggleButton whose checked state is kept as it stands when saved instance state is restored,
 * instead of taking the saved value.
 */
package com.melvatia.drumpadmachine.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SequencerCellButton extends ToggleButton {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SequencerCellButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SequencerCellButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SequencerCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SequencerCellButton(Context context) {
        super(context);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Read before super applies the saved state and reapplied after it, so whatever was
        // checked before the restore wins.
        boolean isChecked = isChecked();
        super.onRestoreInstanceState(state);
        setChecked(isChecked);
    }
}
