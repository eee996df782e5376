package com.garlalix.defaultapp.gcm;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages with the app's project id (R.string.gcm_project_id).
 */
public class InitGCM {

    private static final String TAG = InitGCM.class.getSimpleName();

    public static void init(Activity activity) {
        if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(activity))) {
            GCMRegistrar.register(activity, activity.getString(R.string.gcm_project_id));
        }
        if (!TextUtils.isEmpty(GCMRegistrar.getRegistrationId(activity))
                && !GCMRegistrar.isRegisteredOnServer(activity)) {
            GCMRegistrar.setRegisteredOnServer(activity, true);
        }
        Log.d(TAG, "Push registration: " + GCMRegistrar.isRegisteredOnServer(activity));
    }
}
