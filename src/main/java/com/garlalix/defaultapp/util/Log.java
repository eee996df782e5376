package com.garlalix.defaultapp.util;

/** 
 * {@link android.util.Log} wrapper that prepends each tag with "garlalix.defaultapp."
 * 
**/
public class Log {
    private final static int LOG_LEVEL = 2;
    /**
     * Every tag gets this prefix, e.g. "Workspace" becomes "garlalix.defaultapp.Workspace".
     */
    private static final String TAG_PREFIX = "garlalix.defaultapp.";

    public static int v(String tag, String msg) {
        return android.util.Log.v(TAG_PREFIX + tag, msg);
    }

    public static int d(String tag, String msg) {
    	return android.util.Log.d(TAG_PREFIX + tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(TAG_PREFIX + tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(TAG_PREFIX + tag, msg);
    }

    /**
     * This overload logs only the throwable, with no message text.
     */
    public static int w(String tag, Throwable tr) {
        return android.util.Log.w(TAG_PREFIX + tag, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(TAG_PREFIX + tag, msg);
    }
}
