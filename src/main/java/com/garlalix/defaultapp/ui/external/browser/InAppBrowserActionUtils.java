package com.garlalix.defaultapp.ui.external.browser;

import com.garlalix.defaultapp.ui.WebviewActivity;

/**
 * Forwards in-app browser toolbar actions (back, forward, refresh, close) to the WebviewActivity
 * passed to the constructor.
 */
public class InAppBrowserActionUtils {

    private WebviewActivity mActivity;

    public InAppBrowserActionUtils(WebviewActivity activity) {
        mActivity = activity;
    }

    public void prev() {
        mActivity.prev();
    }

    public void next() {
        mActivity.next();
    }

    public void refresh() {
        mActivity.refresh();
    }

    public void close() {
        mActivity.finish();
    }

    public boolean canGoBack() {
        return mActivity.canGoBack();
    }

    public boolean canGoForward() {
        return mActivity.canGoForward();
    }
}
