package com.garlalix.defaultapp.io.gallery;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The app's JSON for gallery customizers (PhotoViewerActionUtils.getJsonProvider); it holds the
 * gallery's activity and has no readers yet.
 */
public class JsonDataProvider {

    private WeakReference<Activity> mActivity;

    public JsonDataProvider(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }
}
