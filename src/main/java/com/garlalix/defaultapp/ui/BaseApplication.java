/*
 * Holds app-wide state: an observable handed out by getObserver, a floating progress button drawn
 * above every activity through the WindowManager, and one progress notification. onCreate builds
 * every member, so the other methods assume it has already run. Callers show the button, push
 * progress into it or into the notification, then remove the button. The notification builder is
 * reused, so a title, text or progress set by one call carries into every later build until
 * changed.
 */
package com.garlalix.defaultapp.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garlalix.defaultapp.GarlalixObservable;
import com.garlalix.defaultapp.ui.custom.ProgressButton;
import com.garlalix.defaultapp.util.Utility;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseApplication extends Application {

	/**
	 * Tasks submitted here run on pooled background threads, created as needed and reused while
	 * idle, not on the UI thread.
	 */
	public static final Executor MAIN_THREAD_EXECUTOR = Executors.newCachedThreadPool();

	public GarlalixObservable mGarlalixObservable;

	private ProgressButton mProgressButton;

	private NotificationManager mNotifyManager;

	/**
	 * One builder shared by every notification method, so each notify rebuilds from all fields set
	 * so far.
	 */
	private NotificationCompat.Builder mBuilder;

	/**
	 * Hides rather than detaches the overlay, so the button stays attached to the window and
	 * onResume can show it again.
	 */
	public void onPause() {
		mProgressButton.setVisibility(View.GONE);
	}

	public void onResume() {
		mProgressButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mGarlalixObservable = new GarlalixObservable();
		mProgressButton = new ProgressButton(getApplicationContext());
		mProgressButton.setMax(100);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(getApplicationContext());
		mProgressButton.setDrawableSize(Utility.convertPixToDp(38, getApplicationContext()));
	}

	public GarlalixObservable getObserver() {
		return mGarlalixObservable;
	}

	/**
	 * Must be paired with removeProgressButton before calling again, since WindowManager.addView
	 * rejects a view that is already attached.
	 */
	public void showProgressButton() {
		mProgressButton.startAnimating();
		mProgressButton.setProgress(0);
		addViewToWindow(mProgressButton);
	}

	public void showNotification(String title, String message, int smallIcon) {
		mBuilder.setContentTitle(title).setContentText(message).setSmallIcon(smallIcon);
		// Every notification uses id 0, so each call replaces the one already shown instead of
		// adding another.
		mNotifyManager.notify(0, mBuilder.build());
	}

	public void setProgress(int progress) {
		mProgressButton.setProgress(progress);
	}

	public void setNotificationProgress(int progress) {
		// Progress is on a 0 to 100 scale, matching the button's setMax(100); false makes the bar
		// determinate.
		mBuilder.setProgress(100, progress, false);
		mNotifyManager.notify(0, mBuilder.build());
	}

	/**
	 * The button must currently be attached, or WindowManager.removeView throws.
	 */
	public void removeProgressButton() {
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(mProgressButton);
	}

	public void completeNotification(String title, String message) {
		// Passing max 0 removes the progress bar, leaving a plain notification with the final
		// title and text.
		mBuilder.setContentTitle(title).setContentText(message).setProgress(0, 0, false);
		mNotifyManager.notify(0, mBuilder.build());
	}

	public void removeAllNotification() {
		mNotifyManager.cancelAll();
	}

	private void addViewToWindow(View view) {
		/*
		 * Show layout above the activities.
		 */
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// NOT_FOCUSABLE and NOT_TOUCHABLE let key and touch input pass through to the activity
		// underneath, so the overlay never blocks the app.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.RGBA_8888);
		// Specify the view position
		params.gravity = Gravity.TOP | Gravity.RIGHT;

		// Give x and y so that layout will be attached to corner of device.
		params.y = 5;
		// With RIGHT gravity, x counts inward from the right edge, so these are 5-pixel offsets
		// from the top-right corner.
		params.x = 5;

		// Finally show the view to windowmanager
		windowManager.addView(view, params);
	}
}
