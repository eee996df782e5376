package com.garlalix.defaultapp.dto;

import android.app.Activity;

/**
 * An orientation forced over the downloaded one: "landscape", "portrait", or empty/absent for none.
 */
public class ForceOrientationItem {
    public String orientation;

    public String getOrientation(Activity activity) {
        return orientation;
    }
}
