package com.google.android.gms.ads;

/**
 * Stand-in for the Play Services Ads API before 20.0 (not served from Maven Central): serves no
 * ad. A request for an ad.
 */
public class AdRequest {

    /** Builds an {@link AdRequest}. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
