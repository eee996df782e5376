package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Play Services Ads API before 20.0 (not served from Maven Central): serves no
 * ad. An empty banner view.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
