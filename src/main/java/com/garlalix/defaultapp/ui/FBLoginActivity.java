/*
 * Runs a web login flow for one of two providers and closes with RESULT_OK once the WebView
 * finishes a page whose URL carries that provider's callback markers. The caller picks the
 * provider with a "fb_login_url" or "tw_login_url" intent extra; the first wins when both are set.
 * Each link is kept inside the same WebView, and a progress dialog covers each page load.
 */
package com.garlalix.defaultapp.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.util.Utility;

public class FBLoginActivity extends BaseActivity{

	private WebViewHelper mWebViewHelper;
	

	private String mFBLoginUrl = null;
	
	private String mTWLoginUrl = null;
	
	/**
	 * Handles no message types, so anything the WebViewHelper posts here is dropped.
	 */
	private Handler mHandler= new Handler()
	  {
	      @Override
	      public void handleMessage(Message msg)
	      {
	          switch (msg.what)
	          {
	              default:
	                  break;
	          }
	      }
	  };

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_login_layout);
		mFBLoginUrl = getIntent().getStringExtra("fb_login_url");
		mTWLoginUrl = getIntent().getStringExtra("tw_login_url");
		
		mWebViewHelper = new WebViewHelper(this, mHandler){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Utility.displayProgressDailog(FBLoginActivity.this);

			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every redirect inside this
				// WebView, where onPageFinished can inspect it.
				view.loadUrl(url);
				Log.d(TAG, "url : " + url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "url : " + url);

				Utility.hideProgressDialog(true);
				// For example, a redirect ending in "?code=abc" finishes the Facebook flow;
				// Twitter needs both parameters, so "?oauth_token=a" alone keeps the page open.
				if (mFBLoginUrl != null && (url.contains("code=") || url.contains("/true"))) {
					// No data is attached; the caller learns only success, while leaving with back
					// gives the default RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
				} else if (mTWLoginUrl != null && url != null && (url.contains("oauth_token") && url.contains("oauth_verifier"))) {
					setResult(RESULT_OK);
					finish();
				}
			}
		};
		PagerWebView pagerWebview = (PagerWebView) findViewById(R.id.fb_login_webview);
		pagerWebview.getSettings().setJavaScriptEnabled(true);
		if (mFBLoginUrl != null) {
			pagerWebview.loadUrl(mFBLoginUrl);			
		}
		else{
			pagerWebview.loadUrl(mTWLoginUrl);
		}
		pagerWebview.setWebViewClient(mWebViewHelper);
	}
}
