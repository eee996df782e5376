package com.garlalix.defaultapp.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages with the app's project id (R.string.gcm_project_id) and sends the
 * registration id to the app's push server (R.string.base_pns_url).
 */
public class InitGCM {

    private static final String TAG = InitGCM.class.getSimpleName();
    private static final int PNS_REGISTRATION_ID = 7001;

    public static void init(final Activity activity) {
        if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(activity))) {
            GCMRegistrar.register(activity, activity.getString(R.string.gcm_project_id));
        }
        final String regId = GCMRegistrar.getRegistrationId(activity);
        if (!TextUtils.isEmpty(regId) && !GCMRegistrar.isRegisteredOnServer(activity)) {
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(HttpTask.HttpRequest.METHOD_POST,
                    activity.getString(R.string.base_pns_url) + "register", "regId=" + regId
                    + "&netId=" + UrlManager.getInstance(activity).getNetId()
                    + "&device=" + (BaseActivity.IS_TABLET ? "tablet" : "smartphone"));
            HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
                @Override
                public void callback(int id, HttpTask.HttpResponse response) {
                    // Registered on the server only when it accepted this id.
                    if (response.status == HttpTask.ResponseStatus.COMPLETE && "OK".equals(response.response)) {
                        GCMRegistrar.setRegisteredOnServer(activity, true);
                    }
                    Log.d(TAG, "Push registration: " + GCMRegistrar.isRegisteredOnServer(activity));
                }
            };
            // A failed request only reports to this handler, which has nothing to do with it.
            new HttpTask(PNS_REGISTRATION_ID, callback, Utility.getUserAgent(activity),
                    new Handler(Looper.getMainLooper()), activity)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }
}
