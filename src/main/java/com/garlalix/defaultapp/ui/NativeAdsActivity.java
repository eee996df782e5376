/*
 * Builds the screen in code: a full-screen web view showing the ad page HTML from the intent, with
 * a close button pinned to the top-right corner over it. The time taken at creation is handed,
 * with the ad type, to analytics when the activity finishes.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;

/**
 * Shows the interstitial ad page HTML of the "ADPAGE" extra full screen with a button that closes
 * it, and reports the interstitial view to analytics when it closes.
 */
public class NativeAdsActivity extends BaseActivity {

    public static final String AD_PAGE = "ADPAGE";
    private static final String AD_TYPE = "Interstitial";

    private Date mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken as the screen is built, before the page loads; finish() passes it to analytics.
        mStartTime = new Date();
        FrameLayout layout = new FrameLayout(this);
        WebView adView = new WebView(this);
        adView.getSettings().setJavaScriptEnabled(true);
        adView.loadDataWithBaseURL(null, getIntent().getStringExtra(AD_PAGE), "text/html", "UTF-8", null);
        layout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText(R.string.done_txt);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added after the web view, so the FrameLayout draws it on top of the page rather than
        // under it.
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);
        Utility.setActivity(NativeAdsActivity.class);
    }

    @Override
    public void finish() {
        // Reporting here, rather than in the click handler, covers every path that calls finish();
        // when no analytics instance exists, nothing is reported and the activity still closes.
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportInterstitialAdView(mStartTime, AD_TYPE);
        }
        super.finish();
    }
}
