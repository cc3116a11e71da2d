// Stand-in for Google Mobile Ads' AdRequest. This stand-in SDK never fills: every load ends in
// ERROR_CODE_NO_FILL, posted on the main looper.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
