package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.PreferencesManager;

import java.lang.ref.WeakReference;

/**
 * Answers the current network id that every server URL is built with. It keeps no copy of its
 * own: the id is the main activity's, or else the one the launcher stored in the preferences.
 */
public class UrlManager {

    private static UrlManager sUrlManager;
    private WeakReference<Activity> mActivity;

    private UrlManager(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static synchronized UrlManager getInstance(Activity activity) {
        if (sUrlManager == null || sUrlManager.mActivity.get() == null) {
            sUrlManager = new UrlManager(activity);
        }
        return sUrlManager;
    }

    public String getNetId() {
        String netId = GarlalixCruzActivity.mNetID;
        if (TextUtils.isEmpty(netId) && mActivity.get() != null) {
            netId = PreferencesManager.instance(mActivity.get()).getNetid();
        }
        return netId;
    }
}
