/*
 * Counts down a time limit for a page shown in a PagerWebView and reacts when it runs out. The
 * constructor links the timer to the web view so the page can reach it. Each tick records the time
 * left, and on finish a user setting chooses between two paths: calling the page's finish
 * callback, or showing a blocking error dialog. Either path reports back through the shared
 * Handler.
 */
package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

public class AppsUrlTimer extends CountDownTimer {
	private Handler mHandler;
	public long mMillisUntilFinished;
	Activity mActivity;
	/**
	 * Static, so it is shared by every instance: after one timer finishes, onFinish on any later
	 * timer returns at once, and nothing in this class sets it back to false.
	 */
	static boolean mIsFinished = false;
	private PagerWebView mWebview;

	public static final String TEMPLATE_ERROR_MESSAGE = "Unable to navigate because of unknown design issues. Please inform technical team and try again later.";
	public static final String TEMPLATE_HOME_ERROR_MESSAGE = "Unable to launch because of design issues. Please inform your technical team and try again later.";

	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and
	 *            {@link #onFinish()} is called.
	 * @param countDownInterval
	 *            The interval along the way to receive
	 *            {@link #onTick(long)} callbacks.
	 */
	public AppsUrlTimer(Activity ctx, Handler handler, long millisInFuture,
			long countDownInterval,PagerWebView webview) {
		super(millisInFuture, countDownInterval);
		mHandler = handler;
		mActivity = ctx;
		this.mWebview = webview;
		if (webview != null) {
			// The page's appsurlFinish cancels the timer through this field.
			webview.mAppsUrlTimer = this;
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		this.mMillisUntilFinished = millisUntilFinished;
	}

	@Override
	public void onFinish() {
		// Returns early on a second finish, a missing or closing activity, or preview mode, so no
		// dialog is shown over a window that is going away.
		if (mIsFinished || mActivity == null || mActivity.isFinishing()
				|| Utility.isPreviewMode(mActivity)) {
			return;
		}
		mIsFinished = true;
		GarlalixCruzActivity.sConsumeEvent = false;
		Log.d("TIMER", "Finished");
		boolean canNavigate = Boolean
				.valueOf(UserSettingManager.getInstance(mActivity)
						.getUserSettings().appsurlFinishTimeout.navigate);
		if (canNavigate) {
			if (mWebview != null && mWebview.getJsInterface().isPageShown()) {
				mWebview.getJsInterface().appsurlFinishCallback();
				mHandler.sendEmptyMessage(Constants.HandlerConstants.PAGE_LOADING_FINISHED);
			}
		} else {
			// The cast requires the activity to be a FragmentActivity. A back stack count of 0 or
			// 1 counts as the home screen, so a count of 1 picks the home message and a count of 3
			// picks the general one.
			int entryCount = ((FragmentActivity) mActivity)
					.getSupportFragmentManager().getBackStackEntryCount();
			String msg = "";
			if (entryCount == 1 || entryCount == 0) {
				// Still on the first screen
				msg = TEMPLATE_HOME_ERROR_MESSAGE;
			} else {
				msg = TEMPLATE_ERROR_MESSAGE;
			}
			new AlertDialog.Builder(mActivity)
					.setTitle("Error")
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// The dialog is not cancelable, so OK is the only way out and
									// the timeout message is sent each time the dialog is
									// dismissed.
									mHandler.sendEmptyMessage(Constants.HandlerConstants.HANDLE_APPSURL_TIMEOUT);
								}
							}).setCancelable(false).create().show();

		}
	}
}
