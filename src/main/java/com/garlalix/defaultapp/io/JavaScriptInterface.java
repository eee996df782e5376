/*
 * Bridge object exposed to page JavaScript in a PagerWebView: its @JavascriptInterface methods
 * either store strings from the page for native code to read later through the getM* getters
 * (email subject and body, share url, Facebook text, source link, toolbar context) or act at once
 * on the hosting activity, a Handler and static flags. appsurlFinish is the page's load-complete
 * signal; it branches on the web view's string tag ("mainweb", "sectionweb", "popover") to run the
 * JS callback, ask the page for its context, or post PAGE_LOADING_FINISHED once per instance. The
 * page's answer comes back through getContextCall, which hands swipe-navigation data or the
 * context string to GarlalixCruzActivity. mContext is cast to Activity in the constructors and to
 * GarlalixCruzActivity on several paths.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.ViewPagerAdapter;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.FBLoginActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Inteface to handle JS calls
 * 
 */
public class JavaScriptInterface implements Constants.HandlerConstants {
	/**
	 * Message what-code that postToTwitter sends to mHandler when the page reports "success";
	 * receivers compare msg.what against it.
	 */
	public static final int POST_TO_TWITTER = 5099;
	Context mContext;
	private UserSettingManager mUserSettings;
	boolean mIsUserLoggedIn = false;
	/**
	 * Shared by every instance: the last swipe_nav array parsed by getContextCall, null until some
	 * page sends one.
	 */
	public static JSONArray sSwipeNavJSONArray = null;
	/**
	 * Static counterpart of pageShown, set true by the first mainweb finish of any instance and
	 * never reset in this class.
	 */
	public static boolean sPageShown = false;
	/**
	 * Receives PAGE_LOADING_FINISHED and POST_TO_TWITTER; with the one-argument constructor it
	 * stays null until setHandler is called, so those paths need it set first.
	 */
	private Handler mHandler;
	private String mFBdefaultMsg = "Enter your comment";
	private String mSourceLink = "http://www.google.co.in/";
	private String mEmailBody = "ligjsdl seltijeslb t stesl tj";
	private String mShareUrl;
	private String mEailSubject = "It's usefull";
	/**
	 * Last context string from getContextCall that was not swipe data, returned by
	 * getMContextCall.
	 */
	private String mToolbarContent = "";
	String mTwResponse = null;
	/**
	 * Per-instance guard so the mainweb load-complete path runs once until setPageShown(false)
	 * resets it.
	 */
	private boolean pageShown = false;
	private boolean invokeContextOnLoad = true;
	PagerWebView mWebView;

	/**
	 * Casting c to Activity means a non-Activity context throws ClassCastException here; mHandler
	 * and mWebView stay null until set.
	 */
	public JavaScriptInterface(Context c) {
		mContext = c;
		mUserSettings = UserSettingManager.getInstance((Activity) mContext);
	}

	public JavaScriptInterface(Context c, Handler handler, PagerWebView view) {
		mContext = c;
		mUserSettings = UserSettingManager.getInstance((Activity) mContext);
		mHandler = handler;
		setWebview(view);
	}

	/**
	 * Writes a static flag on WebViewPager, so it affects paging for every pager, not only the one
	 * hosting this page.
	 */
	@JavascriptInterface
	public void enableSwipe(boolean enable) {
		WebViewPager.ENABLE_PAGING = enable;
	}

	/**
	 * values is URL-encoded JSON, decoded as UTF-8 and parsed by Gson into a map; for example key
	 * "share" with values "%7B%22a%22%3A%22b%22%7D" reports {share:{a:b}}. Malformed JSON throws
	 * JsonSyntaxException out of the bridge call.
	 */
	@JavascriptInterface
	public void customAnalyticsEvent(String key, String values) throws JsonSyntaxException, UnsupportedEncodingException {
		Map<String, Map<String, String>> event = new HashMap<String, Map<String, String>>();
		Gson gson = new Gson();
		Map<String, String> customEval = gson.fromJson(URLDecoder.decode(values, "UTF-8"), Map.class);
		event.put(key, customEval);
		AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(event);
	}

	@JavascriptInterface
	public void appsurlFinish() {
		// The view's tag must be a non-null String; the equalsIgnoreCase calls below dereference
		// it.
		String currentWebview = (String) mWebView.getTag();
		if (currentWebview.equalsIgnoreCase("mainweb")) {
			Log.d("WEBVIEWLOAD", "appsurlFinish got called for :" + mWebView.getTag());
			// Elapsed time since ViewPagerAdapter.mWebViewLoadTime in whole seconds by integer
			// division, e.g. 2500 ms logs 2.
			Log.d("WEBVIEWLOAD",
					"Time taken : " + (System.currentTimeMillis() - ViewPagerAdapter.mWebViewLoadTime) / 1000 + "seconds");
		}

		Log.d("getContext", "appsurlFinish got called for :" + mWebView.getTag());
		// The page has reported completion, so the view's apps-url timer is stopped.
		if (mWebView.mAppsUrlTimer != null)
			mWebView.mAppsUrlTimer.cancel();
		// A sectionweb asks for context here and then still reaches the last branch below, which
		// asks again if this view is the pager's main web view.
		if (currentWebview.equalsIgnoreCase("sectionweb")) {
			invokeSetContext();
		}
		// First finish of a mainweb: run the page callback, mark it shown in both flags, then
		// notify the handler. Later mainweb finishes fall through to the activity check below.
		if (currentWebview.equalsIgnoreCase("mainweb") && !isPageShown()) {
			appsurlFinishCallback();
			sPageShown = true;
			setPageShown(true);
			mHandler.sendEmptyMessage(PAGE_LOADING_FINISHED);
		} else if (currentWebview.equalsIgnoreCase("popover")) {
			invokeContextOnLoad = false;
			appsurlFinishCallback();
		} else if (mContext instanceof GarlalixCruzActivity) {
			GarlalixCruzActivity activity = (GarlalixCruzActivity) mContext;
			if (activity.mPagerFragment != null && activity.mPagerFragment.getMainWebView() == mWebView) {
				invokeSetContext();
			}

		}

	}

	@JavascriptInterface
	public void isUserLoggedIn(String status) {
		Log.d("JavaScriptInterface", " status");
		// Boolean.parseBoolean is true only for "true" in any letter case; null or any other text
		// gives false.
		if (Boolean.parseBoolean(status)) {
			mIsUserLoggedIn = true;
		} else {
			mIsUserLoggedIn = false;
		}
	}

	@JavascriptInterface
	/*
	 * Receives the context call from a page; swipe navigation data is handed
	 * to the activity, any other content is passed on as the page context
	 */
	public void getContextCall(String content) {
		// Any content containing the substring "swipe_nav" takes this path. It must be a JSON
		// object with a "swipe_nav" array. Parse errors are printed and the call is dropped.
		// mContext must be a GarlalixCruzActivity.
		if (content.contains("swipe_nav")) {
			Log.d("SWIPE_NAV", "Sections getContext got called");
			try {
				sSwipeNavJSONArray = new JSONObject(content).getJSONArray("swipe_nav");
				GarlalixCruzActivity cruz = (GarlalixCruzActivity) mContext;
				// The array is kept in the static field before the activity builds swipe
				// navigation from it, so later readers see the same data.
				cruz.prepareSwipeNav(sSwipeNavJSONArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		} else {
			// Stored before the delayed post, so getMContextCall already returns it while
			// setContext is pending.
			this.mToolbarContent = content;
			// setContext runs on the UI thread about 200 ms after the message is posted.
			final Handler handler = new Handler(android.os.Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					((GarlalixCruzActivity) mContext).setContext(content, mWebView);
					super.handleMessage(msg);
				}
			};

			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					// Each call builds a new Handler, so several calls within 200 ms each deliver
					// their own setContext.
					handler.sendEmptyMessageDelayed(0, 200);
				}
			});
		}
	}

	public String getMContextCall() {
		return this.mToolbarContent;
	}

	/*
	 * This method is used to retrieve the text for the Email Feature subject.
	 */
	@JavascriptInterface
	public void getEmailSubject(String emailSub) {
		this.mEailSubject = emailSub;
		Log.d("ContextCall", ": " + emailSub);
	}

	public String getMEmailSubject() {
		return this.mEailSubject;
	}

	/*
	 * This method is used to retrieve the url to share
	 */
	@JavascriptInterface
	public void shareMenu(String url) {
		// Like the other string setters here, each call overwrites the previous value; before any
		// call the getter returns the field initialiser, which for mShareUrl is null.
		this.mShareUrl = url;
		Log.d("Share", ": " + url);
	}

	public String getMshareMenu() {
		return this.mShareUrl;
	}

	/*
	 * This method is used to retrieve the emailBody content for the Email
	 * Feature.
	 */
	@JavascriptInterface
	public void getEmailBody(String emailBody) {
		this.mEmailBody = emailBody;
		Log.d("ContextCall", ": " + emailBody);
	}

	public String getMEmailBody() {
		return this.mEmailBody;
	}

	/*
	 * This method is used to retrieve the content of the article source to be
	 * posted in Facebook
	 */
	@JavascriptInterface
	public void getSourceLink(String link) {
		this.mSourceLink = link;
	}

	public String getMSourceLink() {
		return this.mSourceLink;
	}

	/*
	 * This method is used to retrieve the content of the feed to be posted in
	 * Facebook
	 */
	@JavascriptInterface
	public void getFacebookText(String defaultMsg) {
		this.mFBdefaultMsg = defaultMsg;
	}

	public String getMFacebookText() {
		return this.mFBdefaultMsg;
	}

	public boolean isMUserLoggedIn() {
		return this.mIsUserLoggedIn;
	}

	/*
	 * This method is used the get hold of the webview
	 */
	public void setWebview(PagerWebView view) {
		this.mWebView = view;
	}

	@JavascriptInterface
	public void postToTwitter(String response) {
		// "success" in any case notifies the handler; a response containing "twitter.com/oauth" is
		// passed as the login URL to FBLoginActivity, started for result with TW_LOGIN_REQUEST;
		// any other response is ignored.
		if ("success".equalsIgnoreCase(response)) {
			mHandler.sendEmptyMessage(POST_TO_TWITTER);
		} else if (response.contains("twitter.com/oauth")) {
			Intent intent = new Intent(mContext, FBLoginActivity.class);
			intent.putExtra("tw_login_url", response);
			((Activity) mContext).startActivityForResult(intent, Constants.BundleKeys.TW_LOGIN_REQUEST);
		}

	}

	public void setHandler(Handler handl) {
		this.mHandler = handl;
	}

	/**
	 * Replaces mContext only; mUserSettings still comes from the context given to the constructor.
	 */
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	@JavascriptInterface
	public String getDeviceInfo() {
		// Returns a JSON object string: DEVICE_ID, then every static field of Build and then of
		// Build.VERSION by name. A name present in both classes keeps the Build.VERSION value; an
		// exception stops the filling and returns what was put so far.
		JSONObject obj = new JSONObject();

		Class className;
		try {
			obj.put("DEVICE_ID", GarlalixCruzActivity.uniqueId);
			className = Build.class;
			putStaticVariables(obj, className);
			className = Build.VERSION.class;
			putStaticVariables(obj, className);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private void putStaticVariables(JSONObject obj, Class className) throws Exception {
		Field[] fields = className.getDeclaredFields();
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers())) {
				// f.get(null) reads a static field without an instance; non-static fields are
				// skipped because they would need one.
				obj.put(f.getName(), f.get(null));
			}
		}
	}

	@JavascriptInterface
	public boolean isSmartPhone() {
		boolean isTab = BaseActivity.IS_TABLET;
		Log.d("JavaScriptInterface", "isSmartphone called");
		// Answer is the inverse of the static BaseActivity.IS_TABLET flag.
		return !isTab;
	}

	@JavascriptInterface
	public boolean isNetworkAvailable() {
		return Utility.isNetworkAvailable(mContext);
	}

	public void appsurlFinishCallback() {
		Log.d("getContext", "appsurlFinishCallback  got called invokeContextOnLoad: "
				+ invokeContextOnLoad);
		// Runs the script from R.string.js_callback in mWebView; invokeContextOnLoad is only
		// logged here and does not change what runs.
		Utility.executejavaScript(mContext.getString(R.string.js_callback), mWebView, (Activity) mContext);

	}

	public void invokeSetContext() {
		Log.d("getContext", "invokeSetContext got called");
		// The page is asked for its context only when user settings exist and their
		// invokeGetContext value is true.
		if (mUserSettings != null && mUserSettings.getUserSettings() != null) {
			Boolean shouldInvokeContext = Boolean.valueOf(mUserSettings.getUserSettings().invokeGetContext);

			if (shouldInvokeContext)
				Utility.executejavaScript(mContext.getString(R.string.js_get_context), mWebView, (Activity) mContext);

		}

		WebviewDto curDto;
		// Applies the current template's allowRightPanning to SlidingPanel; any failure, such as
		// no json_data tag or an unknown template, is swallowed and leaves the panel setting as it
		// was.
		try {
			curDto = (WebviewDto) mWebView.getTag(R.string.json_data);

			TemplateManager manager = TemplateManager.getInstance((Activity) mContext);
			com.garlalix.defaultapp.dto.Template template = manager.getTemplate(curDto.templateName);
			SlidingPanel.setHandleTouch(template.setting.allowRightPanning);
		} catch (Exception e) {
		}

	}

	public boolean isPageShown() {
		return pageShown;
	}

	/**
	 * Setting false lets the next mainweb finish run the load-complete path in appsurlFinish
	 * again.
	 */
	public void setPageShown(boolean pageShown) {
		this.pageShown = pageShown;
	}

	public boolean isInvokeContextOnLoad() {
		return invokeContextOnLoad;
	}

	public void setInvokeContextOnLoad(boolean invokeContextOnLoad) {
		this.invokeContextOnLoad = invokeContextOnLoad;
	}

}
