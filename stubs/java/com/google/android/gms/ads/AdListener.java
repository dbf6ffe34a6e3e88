// Stand-in for the Google Mobile Ads listener; no ad loads here, so nothing calls it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
