/*
 * Decides when to show an interstitial ad, using the page-view and swipe counts set in an
 * InterstitialAdDto. Callers report views and swipes, and one second after each view a check runs
 * on the UI thread. When a threshold is met, it shows the Admob ad, or flags the listener to show
 * it once it has loaded. With no Admob unit configured, it opens NativeAdsActivity with an HTML
 * page instead.
 */
package com.garlalix.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.InterstitialAdDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.ui.NativeAdsActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
	private int mSwipeCount = 0;
	private int mViewCount = 0;
	private boolean mFirstAdShow = true;
	private boolean mShowAdImmediately = false;
	private Activity mActivity;
	private InterstitialAdDto mDto;
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

	public InterstitialAd(Activity activity, InterstitialAdDto dto) {
		mActivity = activity;
		mDto = dto;
		init();
	}

	public void reportPageView() {
		mViewCount++;
		// new Handler() binds to the calling thread's Looper, so reportPageView must be called
		// from a thread that has one; after 1000 ms the check moves to the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							checkAndDisplayInterstitialAd();
						} catch (Exception e) {
						}
					}

				});
			}
		}, 1000);
	}

	private void init() {
		// Without a unit id, mInterstitialAd stays null and every threshold hit goes to
		// handleAdUnavailability instead.
		if (mDto != null && !TextUtils.isEmpty(mDto.unitId)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(mActivity);
					mInterstitialAd.setAdUnitId(mDto.unitId);
					mInterstitialAd.setAdListener(getInterstitialListener());
					mInterstitialAd.loadAd(new AdRequest.Builder().build());
					Log.d("Interstitial", "Initializing Admob interstitial ad " + mDto.unitId);
				}
			});
		}
	}

	private com.garlalix.ads.AdmobListener getInterstitialListener() {
		return new com.garlalix.ads.AdmobListener(mInterstitialAd, mDto.unitId, "Interstitial") {

			@Override
			public void onAdLoaded() {
				// The ad is shown here only when showAd found it not yet loaded and set the flag;
				// clearing the flag means one request gives one show.
				if (mInterstitialAd.isLoaded() && mShowAdImmediately) {
					mInterstitialAd.show();
					mShowAdImmediately = false;
				}
				super.onAdLoaded();
			}

		};
	}

	public void resetCounters() {
		mFirstAdShow = true;
		mSwipeCount = 0;
	}

	private void checkAndDisplayInterstitialAd() {
		if (mDto.enableInline) {
			return;
		}
		// Example: with displayCounter 3, the ad shows on the third reported view, and both
		// counters then go back to 0. Swipes are tested only when a view is reported, and the
		// swipe rule applies only until the first show, or again after resetCounters.
		if (mViewCount == mDto.displayCounter || (mFirstAdShow && (mSwipeCount == mDto.firstDisplayCounterArticle))) {
			Log.d("Interstial Ad", "Conditions satisfied. Going to display the ad. " + mViewCount + ", " + mSwipeCount);
			if (mInterstitialAd == null) {
				handleAdUnavailability();
			} else {
				showAd();
			}
			mFirstAdShow = false;
			mSwipeCount = 0;
			mViewCount = 0;
		}
	}

	private void showAd() {
		try {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {
				mShowAdImmediately = true;
			}
		} catch (Exception e) {
		}

	}

	private void handleAdUnavailability() {
		Intent lAdsIntent = new Intent(mActivity, NativeAdsActivity.class);
		if (Utility.isNetworkAvailable(mActivity)) {
			lAdsIntent.putExtra("ADPAGE", mDto.adPage != null ? mDto.adPage : ArticleHTMLJSONMerger.mInterstitialTemplate);
		} else {
			lAdsIntent
					.putExtra("ADPAGE",
							"<html><body style='background:black'><head> <meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> <div style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%; font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>");
		}
		mActivity.startActivity(lAdsIntent);
		mSwipeCount = 0;
	}

	public void reportSwipe() {
		mSwipeCount++;
	}

}
