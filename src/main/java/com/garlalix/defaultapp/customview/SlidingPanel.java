/*
 * A sliding pane layout that handles drags only when touch handling is switched on and the pane is
 * open, using static flags shared by every instance. While the pane slides, a dummy view over the
 * content is dimmed, shown and brought to the front. When the pane opens, tapping that view closes
 * it; when it closes, the view is hidden and the activity records navigation analytics. Opening
 * and closing both hide the soft keyboard, so the context must be an Activity, and a
 * GarlalixCruzActivity for closing.
 */
package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

public class SlidingPanel extends SlidingPaneLayout {

	public SlidingPanel(Context context) {
		this(context, null);
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPanelSlideListener(getListener());

	}

	private void setOutSideClickListener() {
		// Attached again each time the pane opens; the dummy view must be a descendant of this
		// layout.
		findViewById(R.id.gw_main_center_dummy).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closePane();
					}
				});
	}

	private PanelSlideListener getListener() {
		return new PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Dim the content area in step with the slide
				int alpha = Math.round(255 * slideOffset);
				// For example, slideOffset 0.5 gives Math.round(127.5) = 128. The dummy view needs
				// a background, because getBackground returns null without one.
				findViewById(R.id.gw_main_center_dummy).getBackground()
						.setAlpha(alpha);
				findViewById(R.id.gw_main_center_dummy).setVisibility(
						View.VISIBLE);

				findViewById(R.id.gw_main_center_dummy).bringToFront();

			}

			@Override
			public void onPanelOpened(View panel) {
				Log.d("Sliding Panel", "Panel opened");
				mSwipeStarted = true;
				Utility.hideSoftKeyboard((Activity) getContext());
				setOutSideClickListener();
			}

			@Override
			public void onPanelClosed(View panel) {
				Log.d("Sliding Panel", "Panel closed");
				mSwipeStarted = false;
				Utility.hideSoftKeyboard((Activity) getContext());
				findViewById(R.id.gw_main_center_dummy).setVisibility(
						View.GONE);
				((GarlalixCruzActivity) getContext())
						.addSectionsNavigationAnalytics();

			}
		};
	}

	/**
	 * Both flags are static, so setHandleTouch and setSwipeStarted affect every SlidingPanel at
	 * once.
	 */
	private static boolean mEnabled = false;
	private static boolean mSwipeStarted = false;

	public static void setHandleTouch(boolean status) {
		mEnabled = status;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean superState = false;
		// Intercepting needs both flags, so with handling off or the pane closed, child views keep
		// every touch. If the base class throws, the swipe flag is returned instead.
		if (mEnabled && mSwipeStarted) {
			try{
				superState= super.onInterceptTouchEvent(ev);

			}catch (Exception e) {
				superState = mSwipeStarted;
			}
			return superState;
		}
		else {
			return false;
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean superState = false;
		// Touch events reach here whatever the flags are, with the same fallback to the swipe flag
		// if the base class throws.
		try{
		 superState = super.onTouchEvent(ev);

		}catch (Exception e) {
			superState = mSwipeStarted;
		}
		
		return superState;
	}

	public static boolean isTouchHandled() {

		return mEnabled;
	}

	public static void setSwipeStarted(boolean start) {
		mSwipeStarted = start;
	}

	public static boolean isSwipeStarted() {

		return mSwipeStarted;
	}

}
