/*
 * Shows the page named by the external_webview_url extra in a WebView laid out beneath an inflated
 * header that holds a back button, three pulsing loading dots and a progress view. getView builds
 * that layout and wires the web clients. initializeHandlers must run first, because the client's
 * page callbacks share mHandler and hideProgressRunnable with it. Each page start shows the
 * progress view and cancels any pending hide, and each page finish runs a width script and hides
 * the progress view half a second later. The activity ends when the page closes its window, when
 * the back button is pressed, or on any pause.
 */
package com.garlalix.defaultapp.share;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

public class LinkedInShareActivity extends BaseActivity {
    private String mUrl;
    private WebView mWebView;
    private Handler mHandler;
    private Runnable hideProgressRunnable;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("external_webview_url");

        setContentView(getView());
        // Loading starts only after setContentView has built mWebView through getView.
        mWebView.loadUrl(url);
        Utility.setActivity(LinkedInShareActivity.class);
    }

    /*
         * (non-Javadoc)
         * @see android.app.Activity#onPause()
         */
    @Override
    public void onPause() {
        super.onPause();
        if (this.isFinishing() && mWebView != null) {
            // A finishing activity first swaps the page for a blank one so the web page stops
            // running.
            mWebView.loadUrl("about:blank");
        }
        // Finishing on every pause means the screen is closed, not kept, when the user leaves it.
        finish();
    }

    private View getView() {
        RelativeLayout layout = new RelativeLayout(this);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View topView = mInflater.inflate(R.layout.linkedin_browser_header, null);
        initializeHandlers(topView);
        mWebView = new WebView(this);

        // JavaScript must stay enabled for shareIntentFix's script, and the no-cache mode makes
        // each load go to the network.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Swallow move events so the page cannot be scrolled
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // All other actions return false, so taps and clicks still reach the page.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mWebView.setWebViewClient(getWebviewClient(topView));
        mWebView.setWebChromeClient(getWebChromeHelper());
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        topView.setLayoutParams(topParams);
        // The web view fills the space below the header, using the header root's id.
        mainParams.addRule(RelativeLayout.BELOW, topView.getId());

        layout.addView(topView);
        topView.findViewById(R.id.linkedin_back_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                LinkedInShareActivity.this.finish();
            }
        });

        setAnimations(topView);

        mWebView.setLayoutParams(mainParams);
        mWebView.loadUrl(mUrl);

        layout.addView(mWebView);
        return layout;
    }

    private void setAnimations(final View topView) {
        // One fade from opaque to clear over 1000 ms, reversing forever, is started on the three
        // dots at 0, 1000 and 2000 ms after setup.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        topView.findViewById(R.id.linkedin_loading_dot1).startAnimation(alphaAnimation);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot2).startAnimation(alphaAnimation);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot3).startAnimation(alphaAnimation);
            }
        }, 2000);
    }

    private WebViewChromeHelper getWebChromeHelper() {
        return new WebViewChromeHelper(LinkedInShareActivity.this) {
            @Override
            public void onCloseWindow(WebView window) {
                // A page calling window.close() ends the activity.
                super.onCloseWindow(window);
                LinkedInShareActivity.this.finish();
            }
        };
    }

    private WebViewClient getWebviewClient(final View topView) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                topView.findViewById(R.id.linkedin_progress).setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(hideProgressRunnable);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses any page with a certificate error instead of loading it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true tells WebView the
                // navigation is already handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                shareIntentFix();
                // Because onPageStarted removes this callback, a redirect that starts within the
                // 500 ms keeps the progress view showing.
                mHandler.postDelayed(hideProgressRunnable, 500);
            }
        };
    }

    private void initializeHandlers(final View topView) {
        // A plain Handler on the UI thread, used only to delay and cancel hideProgressRunnable.
        mHandler = new Handler() {
        };

        hideProgressRunnable = new Runnable() {

            public void run() {
                topView.findViewById(R.id.linkedin_progress).setVisibility(View.GONE);
            }
        };

    }

    /**
     * Limits the page body width to the width of the screen.
     */

    protected void shareIntentFix() {
        String script = "document.body.style.maxWidth='100%';";

        Log.d("Executing Script", script);
        Utility.executejavaScript(script, mWebView, this);
    }

}
