package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Play Services Ads API before 20.0 (not served from Maven Central): serves no
 * ad, so the interstitial is never loaded.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
