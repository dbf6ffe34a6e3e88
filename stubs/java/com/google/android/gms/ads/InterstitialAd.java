// Stand-in for the Google Mobile Ads interstitial: no ad server is here, so it never loads,
// isLoaded() is false and every caller opens its screen directly.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Fixed false here; the real class reports a finished load.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
