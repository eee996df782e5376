/*
 * Listens to a Google Mobile Ads interstitial. It reports each load as an ad view and each close
 * as an ad click to the shared analytics connector, when one exists. After every close it loads a
 * fresh ad, so one is ready for the next show.
 */
package com.garlalix.ads;

import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public class AdmobListener extends com.google.android.gms.ads.AdListener {
	private String mUnitId;
	private String mType;
	private Date mStartTime;
	private com.google.android.gms.ads.InterstitialAd mAdView;

	public AdmobListener(com.google.android.gms.ads.InterstitialAd view, String unit, String type) {
		mUnitId = unit;
		mType = type;
		mAdView = view;
	}

	@Override
	public void onAdLeftApplication() {
		super.onAdLeftApplication();
		// Records when the ad took the user out of the app; onAdClosed passes this time on, and it
		// stays null if this callback never ran.
		mStartTime = new Date();
	}

	@Override
	public void onAdClosed() {
		Log.d("Interstitial", "Ad has been closed");
		super.onAdClosed();
		if (com.garlalix.analytics.AnalyticsFactory.getAnalyticsInstance() != null) {
			com.garlalix.analytics.AnalyticsFactory.getAnalyticsInstance().reportAdClick(mStartTime, mUnitId, mType);
		}
		// Preload the next interstitial once this one is dismissed
		if (mAdView != null) {
			mAdView.loadAd(new AdRequest.Builder().build());
		}
	}

	public void onAdLoaded() {
		super.onAdLoaded();
		Utility.setActivity(WebviewActivity.class);
		if( com.garlalix.analytics.AnalyticsFactory.getAnalyticsInstance() != null )
			com.garlalix.analytics.AnalyticsFactory.getAnalyticsInstance().reportAdView(mUnitId, mType);
	}
}
