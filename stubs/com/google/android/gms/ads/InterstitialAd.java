// Stand-in for Google Mobile Ads' InterstitialAd: never loaded, so never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static int loadRequests;
    private AdListener listener;

    /** For tests only: how many interstitials the app has asked for so far. */
    public static synchronized int getLoadRequests() {
        return loadRequests;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Real InterstitialAd throws when no ad unit ID is set.
     */
    public void loadAd(AdRequest request) {
        synchronized (InterstitialAd.class) {
            loadRequests++;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
