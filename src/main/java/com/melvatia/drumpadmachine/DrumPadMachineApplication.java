package com.melvatia.drumpadmachine;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.RefWatcher;

/**
 * Application object: holds the analytics tracker and the small pieces of state that screens hand
 * to each other (ads shown, coin count, pending sign-in and ad callbacks).
 */
public class DrumPadMachineApplication extends Application {

    private static DrumPadMachineApplication instance;

    /**
     * Set once the app's services are set up; it turns the wallet UI on.
     */
    static boolean initialized = false;

    static RefWatcher refWatcher = RefWatcher.DISABLED;

    private static boolean ratingEnabled = true;
    private static int sessionCount = 0;
    private static boolean active = true;
    private static UserManager.SignInCallback signInCallback;
    private static UserManager.RetryCallback signInRetryCallback;

    // A rewarded-ad result waiting for the next resumed screen.
    private static boolean callbacksReady = false;
    private static boolean premium = false;
    private static PresetUtils.Listener presetCallback;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        // Set last, after instance and tracker exist. AdHelper reads it to decide whether the
        // coins row is shown.
        initialized = true;
    }

    public static DrumPadMachineApplication getInstance() {
        return instance;
    }

    public Tracker getTracker() {
        return tracker;
    }

    static boolean areAdsDisabled(SharedPreferences prefs) {
        return prefs.getBoolean("ads_disabled", false);
    }

    // "rating enabled" is what the callers use for "ads shown"
    static void setRatingEnabled(boolean enabled) {
        ratingEnabled = enabled;
    }

    static boolean isRatingEnabled() {
        return ratingEnabled;
    }

    // the coin count of the wallet
    static void setSessionCount(int count) {
        sessionCount = count;
    }

    static int getSessionCount() {
        return sessionCount;
    }

    static void setSignInCallback(UserManager.SignInCallback callback) {
        signInCallback = callback;
    }

    static UserManager.SignInCallback getSignInCallback() {
        return signInCallback;
    }

    // parked while the GET_ACCOUNTS permission is asked for (request 57)
    static void setSignInRetryCallback(UserManager.RetryCallback listener) {
        signInRetryCallback = listener;
    }

    static UserManager.RetryCallback getSignInRetryCallback() {
        return signInRetryCallback;
    }

    static void setActive(boolean state) {
        active = state;
    }

    static boolean isActive() {
        return active;
    }

    // market id 0 is Google Play, the only one this build knows
    static String getMarketName(byte market) {
        return "Google Play";
    }

    static int getMarket() {
        return 0;
    }

    /**
     * The three fields form one pending result. callbacksReady also stops a video's close from
     * replacing a reward with false.
     */
    static void setAdResult(boolean rewarded, PresetUtils.Listener callback) {
        premium = rewarded;
        presetCallback = callback;
        callbacksReady = true;
    }

    static boolean isCallbacksReady() {
        return callbacksReady;
    }

    static boolean isPremium() {
        return premium;
    }

    static PresetUtils.Listener getPresetCallback() {
        return presetCallback;
    }

    /**
     * Resets the pending result. Until this runs, isCallbacksReady stays true and the close of a
     * later rewarded video records nothing.
     */
    static void clearCallbacks() {
        callbacksReady = false;
        premium = false;
        presetCallback = null;
    }
}
