package com.garlalix.defaultapp.io;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.garlalix.defaultapp.util.Log;

/**
 * The WebChromeClient shared by pages, toolbars and in-app browsers; it writes page console
 * messages to the app log.
 */
public class WebViewChromeHelper extends WebChromeClient {

    private static final String TAG = "WebViewChromeHelper";

    /**
     * @param context the screen the client serves; the client keeps nothing of it
     */
    public WebViewChromeHelper(Context context) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(TAG, message.sourceId() + ":" + message.lineNumber() + " " + message.message());
        return true;
    }
}
