package com.google.android.gms.ads;

/**
 * Stand-in for the Play Services Ads API before 20.0 (not served from Maven Central): serves no
 * ad, so nothing calls these.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
