package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (not served from Maven Central): reaches no
 * push service; the registration is a local id kept in shared preferences.
 */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Registers at once with a new local id. */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).apply();
    }

    /** The registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(REGISTRATION_ID).putBoolean(ON_SERVER, false).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(ON_SERVER, false);
    }
}
