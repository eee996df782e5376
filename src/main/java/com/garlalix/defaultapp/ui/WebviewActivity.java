/*
 * Shows the web page named by the intent extra "external_webview_url" in an in-app WebView,
 * optionally framed by top and bottom toolbars from a customization factory. onCreate gets the
 * customizer and hands it to getView. getView configures the WebView, stacks the toolbars above
 * and below it in a RelativeLayout, tints them from the user's theme JSON and starts loading the
 * URL. The WebViewClient forwards page start and finish to the customizer, and it closes the
 * activity on two close URLs. The public navigation methods use mWebView, so they depend on
 * getView having run, which onCreate does before returning.
 */
package com.garlalix.defaultapp.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.customdefault.DefaultCustomizationFactory;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.util.Utility;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class WebviewActivity extends BaseActivity {

	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean mIsShowingLoading = false;
	private InAppBrowserCustomizer mInAppBrowserCustomizer;
	private WebView mWebView;
	/**
	 * Read by getView for the initial load and reported to the customizer through the local copy
	 * in onCreate.
	 */
	private String mUrl;

	/**
	 * Builds the browser view from the customizer first. If no customization factory exists,
	 * mInAppBrowserCustomizer stays null, and the browser has no toolbars.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mUrl must be set before setContentView below, because getView loads mUrl rather than
		// this local copy; assigning it later would load null.
		String url = mUrl = getIntent().getStringExtra("external_webview_url");
		CustomizationFactory customizationFactory = Utility
				.getCustomizerFactoryInstance(this);
		if (customizationFactory != null) {
			mInAppBrowserCustomizer = customizationFactory
					.getInAppBrowserCustomizer(this, url,
							new InAppBrowserActionUtils(this));
		}
		// getView also creates mWebView and starts the load, so refresh, prev, next and the canGo
		// methods only work after this call.
		setContentView(getView(mInAppBrowserCustomizer));

		Utility.setActivity(WebviewActivity.class);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			if (mWebView != null)
				mWebView.loadUrl("about:blank");
		}
		// finish runs on every pause, not only when the activity is already leaving, so switching
		// away closes the browser. When it is already finishing, the page is first replaced with
		// about:blank.
		finish();
	}

	/**
	 * Receives the same customizer that onCreate stored in the field; the anonymous client below
	 * captures this parameter.
	 */
	private View getView(final InAppBrowserCustomizer mInAppBrowserCustomizer) {
		RelativeLayout layout = new RelativeLayout(this);
		View topView = null;
		View bottomView = null;
		mWebView = new WebView(this);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding, so such pages are
				// not shown.
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!mIsShowingLoading) {
					mIsShowingLoading = true;
				}
				if (mInAppBrowserCustomizer != null)
					mInAppBrowserCustomizer.onPageStarted(url);
				super.onPageStarted(view, url, favicon);
			}

			// Returning true means the app handles every URL itself. The two close URLs, compared
			// case-insensitively, finish the activity. Any other URL is loaded into this same
			// view, so links never leave the in-app browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Check for the close and back button URLs
				if(url.equalsIgnoreCase("http://appsurl/close" )|| url.equalsIgnoreCase("back://appsurl/close")){
					finish();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mIsShowingLoading = false;
				super.onPageFinished(view, url);
				if (mInAppBrowserCustomizer != null)
					mInAppBrowserCustomizer.onPageFinished(url);
			}
		});
		mWebView.setWebChromeClient(new WebViewChromeHelper(this));
		
		// The WebView takes whatever space the toolbars leave. The BELOW and ABOVE rules are added
		// only for a toolbar that exists, so with no customizer it fills the whole layout.
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		//add top layout
		if (mInAppBrowserCustomizer != null && mInAppBrowserCustomizer.getTopToolbar() != null) {
			topView = mInAppBrowserCustomizer.getTopToolbar();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topView.setLayoutParams(params);
			// The WebView is anchored to the toolbar by its view id.
			mainParams.addRule(RelativeLayout.BELOW, topView.getId());
			layout.addView(topView);
		}

		//add bottom layout
		if (mInAppBrowserCustomizer != null && mInAppBrowserCustomizer.getBottomToolbar() != null) {
			bottomView = mInAppBrowserCustomizer.getBottomToolbar();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomView.setLayoutParams(params);
			mainParams.addRule(RelativeLayout.ABOVE, bottomView.getId());
			layout.addView(bottomView);

		}

		//Handle color scheme for bottom toolbar and top toolbar
		try {
			UserSettings appSettings  = UserSettingManager.getInstance(this).getUserSettings();
			// Theme colors are applied only when both toolbars exist; if either is missing, both
			// keep their inflated look.
			if(appSettings != null && appSettings.appCustomisation!= null && topView != null && bottomView != null) {
				if(FileManager.getTheme(this, appSettings.appCustomisation+".json") != null) {
					// The theme must hold an in-app browser object with top and bottom toolbar
					// objects, each with a background color and a style. A missing key throws
					// JSONException, caught below, which skips the rest of the styling but still
					// loads the page.
					JSONObject themeObj = new JSONObject(FileManager.getTheme(this, appSettings.appCustomisation+".json"));
					JSONObject inAppBrowserThemeObj = (JSONObject) themeObj.get(DefaultCustomizationFactory.INAPPBROWSER);
					JSONObject topBarProperties = inAppBrowserThemeObj.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR);
					JSONObject bottomBarProperties = inAppBrowserThemeObj.getJSONObject(DefaultCustomizationFactory.BOTTOMTOOLBAR);
					topView.setBackgroundColor(Utility.getColorFromString(topBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
					bottomView.setBackgroundColor(Utility.getColorFromString(bottomBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
					View backText = topView.findViewById(R.id.back_text);
					// Style "1" switches the top bar to a black back arrow and black back text;
					// the same value on the bottom bar switches its arrows and refresh icon to
					// black versions.
					if("1".equals(topBarProperties.get(DefaultCustomizationFactory.STYLE))){
						ImageView topBackArrow = (ImageView) topView.findViewById(R.id.www_back_btn);
						topBackArrow.setImageResource(R.drawable.black_arrow_left);
						((TextView)backText).setTextColor(getResources().getColor(R.color.black));
					}
					if("1".equals(bottomBarProperties.get(DefaultCustomizationFactory.STYLE))){
						ImageView footerPrev = (ImageView) bottomView.findViewById(R.id.footer_prev_btn);
						ImageView footerNext = (ImageView) bottomView.findViewById(R.id.footer_next_btn);
						ImageView footerRefresh = (ImageView) bottomView.findViewById(R.id.footer_refresh_btn);
						footerPrev.setImageResource(R.drawable.black_arrow_left);
						footerNext.setImageResource(R.drawable.black_arrow_right_);
						footerRefresh.setImageResource(R.drawable.black_refresh_icon_);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mWebView.setLayoutParams(mainParams);

		// The page starts loading before the WebView is attached; the WebView is added to the
		// layout after the toolbars.
		mWebView.loadUrl(mUrl);

		layout.addView(mWebView);

		return layout;
	}

	/**
	 * refresh, prev and next act on the WebView's own history; canGoBack and canGoForward report
	 * whether prev and next have a page to go to.
	 */
	public void refresh() {
		mWebView.reload();
	}

	public void prev() {
		mWebView.goBack();
	}

	public void next() {
		mWebView.goForward();
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public boolean canGoForward() {
		return mWebView.canGoForward();
	}

}
