package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.util.Utility;

/**
 * Base activity class with shared toolbar handling and tablet detection.
 */
public class BaseActivity extends FragmentActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    public static int requestedOrientationType;
    private static final String STATE = "state";

    protected boolean mIsLaunch;
    public ShareHelper shareHelper;
    /**
     * Static and shared by all activities; recomputed on every onCreate.
     */
    public static boolean IS_TABLET = false;
    public static boolean ADD_TO_BACKSTACK = true;
    private TextView mUpdatemsgTextView;
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";

    public int mToolBarHeight; // in dp

    public ToolBarController mTopWebviewController;
    public ToolBarController mBottomWebviewController;

    public TextView mCurrentPageText;

    public TextView mTotalPageText;

    protected PopUpWindowController mPopUpWindowController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d(TAG, "state : " + savedInstanceState.getBoolean(STATE));
        }

        shareHelper = new ShareHelper();
        // get the size of the smallest tablet supported from the string
        // resource.
        double minTabletSize = Double.parseDouble(getResources().getString(R.string.min_tablet_size));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // want the width, height and the x,y dpi's to calculate size. we do not
        // care about density.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        // assumption: screen with and height are given in pixels and not dpi.
        double screenInches = Math.sqrt(x + y);
        Log.d(TAG, "Screen inches for this device: " + screenInches);

        /*
         * if the calculated inches is greater than the threshold for tablets,
         * it is a tablet device. Otherwise, it is a phone!
         */
        if (screenInches > minTabletSize) {
            IS_TABLET = true;
        } else {
            IS_TABLET = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BaseApplication) getApplication()).onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ((BaseApplication) getApplication()).onResume();
    }

    public void initTopToolbars(Handler handler, PagerWebView toolbarWebView) {
        // The top controller is reused and only its web view is swapped; the bottom one is
        // recreated on each call.
        if (mTopWebviewController == null)
            mTopWebviewController = new ToolBarController(this, toolbarWebView, handler, TOP);

        mTopWebviewController.setWebView(toolbarWebView);
        // The controller height is in pixels; mToolBarHeight holds it in dp.
        mToolBarHeight = Utility.convertPixToDp(mTopWebviewController.getHeight(), this);

    }

    public void initBottomToolbar(Handler handler, PagerWebView toolbarWebView) {

        mBottomWebviewController = new ToolBarController(this, toolbarWebView, handler, BOTTOM);

        mBottomWebviewController.setWebView(toolbarWebView);
    }

    public void loadTopToolbar() {

        // Requires initTopToolbars to have run first.
        mTopWebviewController.loadToolbar();
    }

    /* Visiblity change for update msg; nothing to change while no message view is set. */
    public void showOrHideUpdateMsg() {

        if (mUpdatemsgTextView == null) {
            return;
        }
        if (mUpdatemsgTextView.getVisibility() == View.VISIBLE) {
            mUpdatemsgTextView.setVisibility(View.GONE);
        } else {
            mUpdatemsgTextView.setVisibility(View.VISIBLE);
        }
    }

    public void bringToFront() {
        mTopWebviewController.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
