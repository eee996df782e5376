/*
 * Inflates the header and footer bars once, in the constructor, and sends each of the four
 * buttons' clicks to the matching InAppBrowserActionUtils action. The bars are handed out through
 * the getters. After each finished page, back and forward are enabled or dimmed from what the
 * action utils say about the page history.
 */
package com.garlalix.defaultapp.ui.customdefault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;

/**
 * Default in-app browser chrome: a top bar whose back button closes the browser, and a bottom bar
 * with back, forward and refresh; back and forward are enabled from the page history.
 */
public class DefaultInAppBrowserView implements InAppBrowserCustomizer, View.OnClickListener {

    private View mTopToolbar;
    private View mBottomToolbar;
    private View mCloseBtn;
    private View mPrevBtn;
    private View mNextBtn;
    private View mRefreshBtn;
    private InAppBrowserActionUtils mActionUtils;

    public DefaultInAppBrowserView(Context context, InAppBrowserActionUtils actionUtils) {
        mActionUtils = actionUtils;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so each layout's root layout parameters are dropped and the
        // container the bar is later added to decides its size.
        mTopToolbar = inflater.inflate(R.layout.default_inappbrowser_header, null);
        mBottomToolbar = inflater.inflate(R.layout.default_inappbrowser_footer, null);
        mCloseBtn = mTopToolbar.findViewById(R.id.inapp_browser_back);
        mPrevBtn = mBottomToolbar.findViewById(R.id.footer_prev_btn);
        mNextBtn = mBottomToolbar.findViewById(R.id.footer_next_btn);
        mRefreshBtn = mBottomToolbar.findViewById(R.id.footer_refresh_btn);
        // One listener serves all four buttons; onClick tells them apart by comparing the clicked
        // view with the stored references.
        mCloseBtn.setOnClickListener(this);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mRefreshBtn.setOnClickListener(this);
        // Both start disabled because no page has loaded yet, so there is no history to move
        // through.
        enable(mPrevBtn, false);
        enable(mNextBtn, false);
    }

    @Override
    public View getTopToolbar() {
        return mTopToolbar;
    }

    @Override
    public View getBottomToolbar() {
        return mBottomToolbar;
    }

    /**
     * Nothing changes when a load starts; button states are refreshed only once it finishes.
     */
    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageFinished(String url) {
        // Re-read after every finished load, since following a link, going back or going forward
        // can each change both answers.
        enable(mPrevBtn, mActionUtils.canGoBack());
        enable(mNextBtn, mActionUtils.canGoForward());
    }

    /** A disabled button is dimmed. */
    private void enable(View button, boolean enabled) {
        button.setEnabled(enabled);
        // The lower alpha makes a disabled button look inactive as well as ignoring taps.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public void onClick(View v) {
        // Matches by reference, not by view id, so only the buttons inflated in this instance
        // trigger actions.
        if (v == mCloseBtn) {
            mActionUtils.close();
        } else if (v == mPrevBtn) {
            mActionUtils.prev();
        } else if (v == mNextBtn) {
            mActionUtils.next();
        } else if (v == mRefreshBtn) {
            mActionUtils.refresh();
        }
    }
}
