package com.garlalix.defaultapp.customview.pager;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.adapter.ViewPagerAdapter;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.util.Utility;

/**
 * Pager that lets a swipe reach a neighbouring page only once that page's web view reports it is
 * fully shown. Otherwise it blocks scrolling for the rest of the gesture and plays a bounce.
 */
public class WebViewPager extends ViewPager {

    public static boolean ENABLE_PAGING = true;
    public static int LEFT = -1;
    public static int RIGHT = 1;
    public static int IDLE = 0;
    private boolean allowScroll = true;
    private int mCurrentPage = 0; // WebviewPager Current Page
    private ViewPager.PageTransformer transformer;
    /**
     * Static, so it is shared by every instance and is readable through getLastScrollDirection()
     * without a reference to the pager.
     */
    private static int lastScrollDirection = IDLE;
    private int lastPage = 0;

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, transformer);
        this.transformer = transformer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When paging is disabled the touch is consumed without paging. A refused swipe ends as a
        // cancelled one, so a fling does not select the page it could not enter.
        if (!allowScroll && event.getAction() == MotionEvent.ACTION_UP) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return !ENABLE_PAGING || super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the scroll state for a new gesture. While the panel is open its dimmed cover
            // takes the touches, so here it is closed: a swipe flag left set by an edge touch that
            // opened no panel is cleared.
            allowScroll = true;
            SlidingPanel.setSwipeStarted(false);
            // Captured at ACTION_DOWN so that canScrollHorizontally() measures the target page
            // from where the gesture started, not from a page reached mid-drag.
            mCurrentPage = getCurrentItem();
            lastScrollDirection = IDLE;
        }
        try {

            ViewPagerAdapter adapter = ((ViewPagerAdapter) this.getAdapter());
            float currentX = ev.getX();

            /*
             * Hand the swipe to the sliding panel when a swipe is already in progress,
             * or when the panel handles touches and the gesture starts near the left edge of the first page.
             */
            if (SlidingPanel.isSwipeStarted() || (SlidingPanel.isTouchHandled() && getCurrentItem() == 0 && (currentX < 55))) {
                SlidingPanel.setSwipeStarted(true);
                requestDisallowInterceptTouchEvent(false);
            } else if (adapter.getCount() == 1 && adapter.getCurrentWebview() != null
                    && (adapter.getCurrentWebview().getScale() * 100) > 34) {
                // With a single page whose web view scale is above 0.34 (e.g. 0.35 gives 35 > 34),
                // ancestors are asked not to intercept, so this pager keeps the gesture.
                Log.d("Intercept Touch", "Touch event intercepted");
                requestDisallowInterceptTouchEvent(true);
            } else {
                requestDisallowInterceptTouchEvent(false);
            }

        } catch (Exception e) {
            Log.e("TOUCH", "Exception in touch event : " + e.getMessage());
        }

        // Runs ViewPager's own intercept logic in every case, including after a caught exception.
        return super.onInterceptTouchEvent(ev);

    }

    @Override
    public void scrollTo(int x, int y) {
        // An equal x counts as LEFT.
        int direction = getScrollX() < x ? RIGHT : LEFT;
        // For example, with width 1080, x = 1081 gives page 2 and x = 1080 gives page 1.
        int page = (int) Math.ceil((double) x / getWidth());

        // The transformer is reapplied on a page change or when resting exactly on a page
        // boundary. Drawing order is reversed for leftward scrolls.
        if (lastPage != page || (getWidth() > 0 && getScrollX() % getWidth() == 0)) {
            if (transformer != null) {
                setPageTransformer(direction == LEFT, transformer);
            }
            lastPage = page;
            lastScrollDirection = direction;

        }
        // Once allowScroll is false it stays false until the next ACTION_DOWN, so the rest of the
        // gesture does not scroll. Placing the current page before or during layout is no swipe.
        if (getWidth() == 0 || isInLayout() || allowScroll && canScrollHorizontally(direction)) {
            super.scrollTo(x, y);
        }

    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Not a pure query: a refusal clears allowScroll and starts the bounce animation.
        boolean localAllowScroll = true;
        PagerWebView webview = null;
        int newPageSelected = mCurrentPage + direction;
        try {

            // Pages are looked up by a tag equal to their position, so the adapter must tag each
            // page view with its index.
            View view = getViewAt(newPageSelected);
            if (view != null) {
                webview = (PagerWebView) view.findViewById(R.id.pagerWebView1);
            }

            if (webview == null && hasReachedEnd(direction)) { // First or last pager will not have webview
                localAllowScroll = true;
            } else if (webview != null && webview.getJsInterface().isPageShown()) { // Page is shown completely

                localAllowScroll = true;
            } else {
                allowScroll = false;
                localAllowScroll = false; // Cannot be swiped now
                bounceX(direction);
            }

        } catch (Exception e) {

            e.printStackTrace();
            // Any failure, such as a missing adapter or a view of another type, lets the scroll
            // proceed.
            localAllowScroll = true;

        }

        return localAllowScroll;
    }

    public static int getLastScrollDirection() {
        return lastScrollDirection;
    }

    public View getViewAt(int index) {
        return findViewWithTag(index);
    }

    private boolean hasReachedEnd(int direction) {
        return (getCurrentItem() == 0 && direction == LEFT) || (getCurrentItem() == getAdapter().getCount() - 1 && direction == RIGHT);
    }

    public void notifyCompletedUpdates() {
        getAdapter().notifyDataSetChanged();


    }
    private void bounceX(int direction){

        // Shifts the whole pager 100dp against the swipe over 120 ms, then slides it back to 0
        // over 120 ms. For example, RIGHT moves it to -100dp.
        animate().translationX(direction*-1*Utility.convertDpToPx(100,getContext())).
                setDuration(120).
                setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                WebViewPager.this.animate().setListener(null).setDuration(120).setInterpolator(new LinearInterpolator()).translationX(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }
}
