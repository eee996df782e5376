/*
 * Shows web content in a PopupWindow over the activity, driven by popover URLs whose query string
 * carries the target page and the window's position, size and behaviour. show parses that query
 * into a PopUpWindowDimension and loads the target page; the WebViewClient's onPageFinished then
 * sizes and places the window. Repeating the previous URL skips loading and just shows the window
 * again. Section pages come from cached HTML when present, otherwise the hosting
 * GarlalixCruzActivity is asked to load them with a HANDLE_POPOVER_SECTIONS message.
 */
package com.garlalix.defaultapp.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.PopUpWindowDimension;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PopUpWindowController {

	private static final String TAG = PopUpWindowController.class.getSimpleName();

	/**
	 * Any link containing this inside the pop-over dismisses it instead of navigating.
	 */
	private static final String HTTP_APPSURL_CLOSE = "http://appsurl/close";

	private RelativeLayout mPopupLayout;

	private PagerWebView mWebView;

	private WebViewClient mWebViewHelper;

	Handler mHandler;

	private PopupWindow mPopupWindow;

	private SlidingDrawer mSlidingDrawer = null;

	private boolean mIsTabPopOverVisible = false;

	/**
	 * Last parsed popover settings; setProperties and showSections read it, so show must have
	 * parsed a URL first.
	 */
	private PopUpWindowDimension mPopUpWindowDimension;

	private FragmentActivity mActivity;

	/**
	 * Compared case-insensitively in show to tell a repeat request from a new one.
	 */
	private String mPreviousUrl;

	/**
	 * Section HTML keyed by the popover target URL, kept until clear().
	 */
	private Map<String, String> oldPopoverContent = new HashMap<String, String>(3);

	public PopUpWindowController(FragmentActivity fragmentActivity, Handler handler) {
		mHandler = handler;
		mActivity = fragmentActivity;
	}

	/**
	 * Runs lazily on the first show or showSections, so the layout, WebView and window exist only
	 * after that.
	 */
	private void init() {
		initializeWebviewhelper();
		mPopupLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.popover_webview, null);
		mWebView = (PagerWebView) mPopupLayout.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		JavaScriptInterface js = new JavaScriptInterface(mActivity, mHandler, mWebView);
		mWebView.setTag("popover");
		mWebView.setJsInterface(js);
		// Registers the bridge under "GarlalixAndroid", so pages in the pop-over call native code
		// through that name.
		mWebView.addJavascriptInterface(js, "GarlalixAndroid");
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(mWebViewHelper);
		mWebView.setWebChromeClient(new WebChromeClient());
		if (mActivity.getResources().getBoolean(R.bool.enable_workspace_app)) {
			if (BaseActivity.IS_TABLET) {
				mPopupLayout.findViewById(R.id.ws_tab_menu).setVisibility(View.VISIBLE);
				mPopupLayout.findViewById(R.id.ws_tab_menu).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each click flips the tab menu pop-over between shown and hidden, tracked
						// by mIsTabPopOverVisible.
						if (mIsTabPopOverVisible) {
							mPopupLayout.findViewById(R.id.ws_tab_popover).setVisibility(View.GONE);
							mIsTabPopOverVisible = false;
						} else {
							mPopupLayout.findViewById(R.id.ws_tab_popover).setVisibility(View.VISIBLE);
							mIsTabPopOverVisible = true;
						}
					}
				});

			} else {

				// The activity's own drawer, if open, gets focus before the pop-over's drawer is
				// set up.
				if (GarlalixCruzActivity.mSlidingDrawer != null) {
					if (GarlalixCruzActivity.mSlidingDrawer.isOpened()) {
						GarlalixCruzActivity.mSlidingDrawer.requestFocus();
					}
				}
				mSlidingDrawer = (SlidingDrawer) mPopupLayout.findViewById(R.id.SlidingDrawer);
				mSlidingDrawer.setVisibility(View.VISIBLE);
				mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@Override
					public void onDrawerOpened() {
						mPopupLayout.findViewById(R.id.slideHandleButton).setBackgroundResource(R.drawable.menu);
					}
				});

				mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						mPopupLayout.findViewById(R.id.slideHandleButton).setBackgroundResource(R.drawable.menu);
					}
				});

			}
		}

		mPopupWindow = new PopupWindow(mPopupLayout);
		// Focusable lets the pop-over take key input, including back to dismiss it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Resets the flag that shouldOverrideUrlLoading sets while the pop-over handles a
				// link.
				GarlalixCruzActivity.sConsumeEvent = false;

			}
		});
		mPopupWindow.setOutsideTouchable(false);
		// A background drawable is set so the PopupWindow reacts to outside touches and back
		// presses, which older platform versions only do when it has one.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public boolean isShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	/**
	 * After this, the next show reloads even the same URL and section pages are fetched anew.
	 */
	public void clear() {
		oldPopoverContent.clear();
		mPreviousUrl = null;
	}

	public void showSections(String data) {
		if (mPopupLayout == null) {
			init();
		}
		// Caches the HTML under the current target URL, so a later show of the same section skips
		// the fetch.
		oldPopoverContent.put(mPopUpWindowDimension.url, data);
		// The base URL is the resources URL plus the current mNetID, so relative links in the HTML
		// resolve against it.
		mWebView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, data, "text/html",
				"UTF-8", null);
	}

	public void show(String url) {

		try {
			if (mPopupLayout == null) {
				init();
			}
			// A null previous URL never matches, so the first call always loads.
			if (!url.equalsIgnoreCase(mPreviousUrl)) {

				URL aURL = new URL(url);

				Map<String, String> map;

				map = Utility.parseUrl(aURL.getQuery());
				// Only the app's own pages load into the pop-over and its native bridge; an outside page
				// opens in the in-app browser.
				if (map.get("url") != null && !ConfigurationManager.isAppPage(mActivity, map.get("url"))) {
					Utility.launchExternalLink(map.get("url"), mActivity);
					return;
				}

				Gson gson = new Gson();

				String json = gson.toJson(map);

				// Round-tripping the query map through JSON fills PopUpWindowDimension fields from
				// parameters of the same names.
				mPopUpWindowDimension = gson.fromJson(json, PopUpWindowDimension.class);
				if (mPopUpWindowDimension.url.contains("/sections/")) {
					if (oldPopoverContent.get(mPopUpWindowDimension.url) != null) {
						showSections(oldPopoverContent.get(mPopUpWindowDimension.url));
					} else {
						String[] split = mPopUpWindowDimension.url.split("\\?");
						String feedUrl = split[0];
						String[] strings = feedUrl.split(File.separator);
						String catid = strings[strings.length - 1];
						// The hosting activity must be a GarlalixCruzActivity, since the request
						// is made through a cast to it.
						Bundle parseUrl = Utility.parseUrl(mActivity, mPopUpWindowDimension.url);
						Message msg = new Message();
						msg.setData(parseUrl);
						msg.what = Constants.HandlerConstants.HANDLE_POPOVER_SECTIONS;
						((GarlalixCruzActivity) mActivity).loadSectionDataFromCache(catid, mHandler, msg);
					}
				} else {
					
					// The window is placed later, when onPageFinished calls setProperties.
					mWebView.loadUrl(mPopUpWindowDimension.url);
					
				}
				// Recorded only after a load starts; external links and parse failures leave it
				// unchanged.
				mPreviousUrl = url;
			} else {
				// Same URL as last time: the page is already loaded, so only size and placement
				// are reapplied and shown.
				setProperties();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (MalformedURLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Sizes, styles and shows the window from the latest settings; a non-numeric x, y, w or h
	 * throws NumberFormatException, which show does not catch.
	 */
	private void setProperties() {

		int xPos = Utility.convertPixToDp(Integer.valueOf(mPopUpWindowDimension.x), mActivity);

		int yPos = Utility.convertPixToDp(Integer.valueOf(mPopUpWindowDimension.y), mActivity);
		// Both h and w at -1 mean full screen below yPos, e.g. a 1080x1920 display with yPos 100
		// gives a 1080x1820 window.
		if (Integer.valueOf(mPopUpWindowDimension.h) == -1 && Integer.valueOf(mPopUpWindowDimension.w) == -1) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			int height = displaymetrics.heightPixels;
			mPopupWindow.setHeight(height - yPos);
			mPopupWindow.setWidth(width);
		} else {
			// Explicit sizes are used as given, without the density scaling applied to x and y.
			mPopupWindow.setHeight(Integer.valueOf(mPopUpWindowDimension.h));
			mPopupWindow.setWidth(Integer.valueOf(mPopUpWindowDimension.w));
		}

		if (mPopUpWindowDimension.transparent.equalsIgnoreCase("true")) {
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mWebView.setBackgroundColor(Color.WHITE);
		}
		// Boolean.valueOf accepts "true" in any case; anything else, including null, keeps outside
		// touches from dismissing the pop-over.
		if (Boolean.valueOf(mPopUpWindowDimension.autoclose)) {
			mPopupWindow.setOutsideTouchable(true);
		} else
			mPopupWindow.setOutsideTouchable(false);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mPopupWindow.update();
		// NO_GRAVITY makes x and y offsets from the top-left corner of the window.
		mPopupWindow.showAtLocation(mWebView, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dissmissPopUp() {
		mPopupWindow.dismiss();
	}

	private void initializeWebviewhelper() {

		mWebViewHelper = new WebViewHelper(mActivity, mHandler) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Checked before anything else, so a close link never loads.
				if (url.contains(HTTP_APPSURL_CLOSE)) {
					dissmissPopUp();
					return true;
				} else {
					// Stays set until the window's dismiss listener clears it.
					GarlalixCruzActivity.sConsumeEvent = true;
					// A popover link followed inside the pop-over replaces its settings and page
					// in place; onPageFinished then reapplies the new size and position.
					if (url.contains("http://appsurl/popover/")) {
						URL aURL;
						try {
							aURL = new URL(url);
							Map<String, String> map = Utility.parseUrl(aURL.getQuery());
							// Outside pages leave through the external link handling instead of
							// loading here, matching the check in show.
							if (map.get("url") != null && !ConfigurationManager.isAppPage(mActivity, map.get("url"))) {
								return handleExternalLinks(map.get("url"));
							}
							Gson gson = new Gson();
							String json = gson.toJson(map);
							mPopUpWindowDimension = gson.fromJson(json,PopUpWindowDimension.class);
							webView.loadUrl(mPopUpWindowDimension.url);
							return true;
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (mPopupWindow != null) {
						mPopupWindow.dismiss();
						return super.shouldOverrideUrlLoading(webView, url, mHandler);
					}
					// Reached on parse errors or before the window exists; false lets the WebView
					// load the URL itself.
					return false;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Every completed page load reshows the window, so navigation inside it keeps the
				// latest size and position.
				setProperties();
			}
		};
	}

	/**
	 * Multiplies by screen density and rounds half up, e.g. 11 at density 1.5 gives 16.5 + 0.5 =
	 * 17.
	 */
	private int convertPixToDp(int pix) {
		final float scale = mActivity.getResources().getDisplayMetrics().density;
		return (int) (pix * scale + 0.5f);

	}
}
