package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;

/**
 * WebViewClient of inline interstitial ad pages: a link tapped in the ad is reported as an ad click
 * and opened outside the pager.
 */
public class AdsWebviewClient extends WebViewClient {

    private static final String AD_TYPE = "Interstitial";

    private final Activity mActivity;

    /**
     * @param handler unused by this client (the pager passes null)
     */
    public AdsWebviewClient(Activity activity, Handler handler) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportAdClick(new Date(), url, AD_TYPE);
        }
        Utility.launchExternalLink(url, mActivity);
        return true;
    }
}
