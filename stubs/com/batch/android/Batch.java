// Stand-in for the Batch push SDK: no push service here, so the activity hooks do nothing.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public class Batch {

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
