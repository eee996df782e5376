package com.garlalix.defaultapp.manager;

import android.content.Context;

import com.garlalix.android.lib.R;

/**
 * Gives the server base URL that every request and in-app link starts with.
 */
public class ConfigurationManager {

    /**
     * The base URL, ending with "/". Preview mode does not change it: callers add "?preview=true"
     * to the paths they build.
     */
    public static String getBaseAppUrl(Context context) {
        return context.getString(R.string.base_url);
    }

    /** A page of the app itself: on its server, or not from the web (merged HTML, local files). */
    public static boolean isAppPage(Context context, String page) {
        return !(page.startsWith("http://") || page.startsWith("https://")) || page.startsWith(getBaseAppUrl(context));
    }
}
