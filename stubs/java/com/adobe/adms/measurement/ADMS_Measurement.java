package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for Adobe AppMeasurement's ADMS_Measurement (proprietary, not served from Maven
 * Central): sends nothing, logs what it is given and keeps the last tracked event.
 */
public class ADMS_Measurement {
    private static final String TAG = "ADMS_Measurement";
    private static ADMS_Measurement sInstance;
    private String mLastEvents;
    private Hashtable<String, Object> mLastContextData;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    /** The instance made by {@link #sharedInstance(Context)}, or null before it. */
    public static ADMS_Measurement sharedInstance() {
        return sInstance;
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        Log.d(TAG, "configureMeasurement " + reportSuiteIds + " " + trackingServer);
    }

    public void setSSL(boolean ssl) {
        Log.d(TAG, "setSSL " + ssl);
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        Log.d(TAG, "setOfflineTrackingEnabled " + enabled);
    }

    public void setLifecycleSessionTimeout(int seconds) {
        Log.d(TAG, "setLifecycleSessionTimeout " + seconds);
    }

    public void startActivity(Activity activity) {
        Log.d(TAG, "startActivity " + activity.getClass().getName());
    }

    public void stopActivity() {
        Log.d(TAG, "stopActivity");
    }

    public void trackEvents(String events, Hashtable<String, Object> contextData) {
        Log.d(TAG, "trackEvents " + events + " " + contextData);
        mLastEvents = events;
        mLastContextData = contextData;
    }

    /** The events of the last {@link #trackEvents} call. */
    public String getLastEvents() {
        return mLastEvents;
    }

    /** The context data of the last {@link #trackEvents} call. */
    public Hashtable<String, Object> getLastContextData() {
        return mLastContextData;
    }
}
