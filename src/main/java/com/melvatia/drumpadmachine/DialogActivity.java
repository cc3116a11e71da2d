package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * This is thin wrapper to disable outside touch events for dialogs in Honeycomb and above
 */

public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // setFinishOnTouchOutside exists only from API 11, hence the version check.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            setFinishOnTouchOutside(false);
        }
    }
}
