package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's layout (not served from Maven Central): a pull down on
 * its content, while the content is at its top, past the scroll distance (a fraction of this
 * layout's height) shows the header and starts a refresh.
 */
public class PullToRefreshLayout extends FrameLayout {
    private float mScrollDistance;
    private OnRefreshListener mListener;
    private View mHeaderView;
    private boolean mRefreshing;
    private float mStartY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Options options, OnRefreshListener listener) {
        mScrollDistance = options.mScrollDistance;
        mListener = listener;
        mHeaderView = LayoutInflater.from(getContext()).inflate(options.mHeaderLayout, this, false);
        mHeaderView.setVisibility(GONE);
        addView(mHeaderView);
    }

    /** Watches the gesture on its way to the content, which still gets it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isEnabled() && !mRefreshing && mHeaderView != null) {
            View content = getChildAt(0);
            int action = ev.getActionMasked();
            // The pull is measured from the last point where the content was at its top.
            if (action == MotionEvent.ACTION_DOWN || content.canScrollVertically(-1)) {
                mStartY = ev.getY();
            } else if (action == MotionEvent.ACTION_MOVE && ev.getY() - mStartY > mScrollDistance * getHeight()) {
                mRefreshing = true;
                mHeaderView.setVisibility(VISIBLE);
                mListener.onRefreshStarted(content);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }
}
