/*
 * Turns touch streams into swipe and double-tap callbacks for a GestureListener. The owner passes
 * each MotionEvent to onTouchEvent along with the direction it currently accepts; the wrapped
 * GestureDetector calls back into this class, and onFling reports a swipe only when the gesture
 * matches that direction. Double taps are always forwarded.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Matches neither LEFT nor RIGHT, so passing it makes onFling report nothing.
	 */
	public static final int FLING_RESET = -1;

	public static final int LEFT = 100;

	public static final int RIGHT = 101;

	private static final String TAG = FlingListener.class.getSimpleName();

	/**
	 * Built with this object as its listener, so detected gestures arrive at the overrides below.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(this);

	private GestureListener mGestureListener;

	public FlingListener(Activity activity, GestureListener gestureListener) {
		this.mGestureListener = gestureListener;
	}

	private int mFlingType;

	public void onTouchEvent(MotionEvent me, int flingType) {
		// This value is used to determine from which location swipe has started
		mFlingType = flingType;
		mGestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mGestureListener.onDoubleTap();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean result = false;
		// Without both the start and end events there is no direction to compare, so no swipe is
		// reported.
		if (e1 == null || e2 == null) {
			return result;
		}
		// Finger moving right to left with horizontal speed dominating, e.g. velocityX -1200 and
		// velocityY 300 gives 1200 > 300, reports LEFT.
		if (e1.getX() > e2.getX() && mFlingType == LEFT && Math.abs(velocityX) > Math.abs(velocityY)) {
			mGestureListener.onSwipe(LEFT);
			result = true;
		} else if (e1.getX() < e2.getX() && mFlingType == RIGHT && Math.abs(velocityX) > Math.abs(velocityY)) {
			Log.d("VELOCITY", "velocityX: " + velocityX + " VelocityY: " + velocityY);
			mGestureListener.onSwipe(RIGHT);
			result = true;
		}

		return result;
	}

	public interface GestureListener {
		public void onSwipe(int direction);

		public void onDoubleTap();
	}
}
