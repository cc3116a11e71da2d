/*
 * Each public method fixes one package name and passes it to openStore. openStore builds the store
 * app's market URI and the web listing address, and hands both to openUrlOrFallback.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;

/**
 * Store pages of the apps the menus and banners point to.
 */
class StoreLinks {

    static void openDpmStore(Context context) {
        openStore(context, "com.melvatia.drumpadmachine");
    }

    static void openClubStore(Context context) {
        openStore(context, "com.melvatia.clubdrumpadmachine");
    }

    static void openDubstepStore(Context context) {
        openStore(context, "com.melvatia.dubstepdrumpadmachine");
    }

    static void openTrapStore(Context context) {
        openStore(context, "com.melvatia.trapdrumpadmachine");
    }

    static void openPianoVoiceStore(Context context) {
        openStore(context, "com.melvatia.pianovoice");
    }

    static void openProStore(Context context) {
        openStore(context, "com.melvatia.drumpadmachinepro");
    }

    // market id 0 is Google Play, as in PresetUtils.openStorePage
    private static void openStore(Context context, String packageName) {
        // The package name goes into both addresses unencoded, which works for names made only of
        // letters, digits, dots and underscores.
        PresetUtils.openUrlOrFallback("market://details?id=" + packageName,
                "http://play.google.com/store/apps/details?id=" + packageName, context);
    }
}
