/*
 * A WebView used as one page of a pager that hosts a template page, tracks its load state and
 * position, and drives pull-to-refresh. setPullToRefreshLayout must run before setTag, because
 * setTag reads the WebviewDto tag to look up the template's refresh settings and style the
 * pull-down header; any failure there only disables pulling. Pull-down and pull-up gestures call
 * named functions on the page's oTmpl object through Utility, and completeRefresh ends a
 * pull-down. The view also registers as an observer of the application and passes each
 * notification Bundle to its ObserverCallback.
 */
package com.garlalix.defaultapp.customview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshDto;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PagerWebView extends WebView implements Constants.HandlerConstants,
		Observer, Serializable, OnRefreshListener {

	private static final long serialVersionUID = 1L;

	private int mCurrentItem;

	public interface OnLoadingFinishedListener {
		public void onLoadingFinished(int position);
	}

	private OnLoadingFinishedListener mFinishedListener;

	private boolean mIsFinish;

	public BaseApplication mBaseApplication;

	public ObserverCallback mObserverCallback;

	public JavaScriptInterface getJsInterface() {
		return jsInterface;
	}

	public void setJsInterface(JavaScriptInterface jsInterface) {
		this.jsInterface = jsInterface;
	}

	private JavaScriptInterface jsInterface;
	private PullToRefreshLayout mPullToRefreshLayout;

	private RefreshDto mRefreshItem;
	private Context mContext;
	public AppsUrlTimer mAppsUrlTimer;
	private Handler mPullUpHandler;

	public void setOnLoadingFinishedListener(
			OnLoadingFinishedListener listener) {

		this.mFinishedListener = listener;

	}

	public int getPosition() {
		return this.mCurrentItem;
	}

	@Override
	public void setTag(int key, Object tag) {

		// Marks the page as not yet shown each time new keyed tag data arrives; only the int-keyed
		// setTag is overridden, so setTag(Object) skips this setup.
		getJsInterface().setPageShown(false);
		getJsInterface().setInvokeContextOnLoad(true);

		try {
			WebviewDto dto = (WebviewDto) tag;
			Log.d("PagerWebview", "Setting up pull to refresh for "
					+ dto.templateName);
			setUpPullToRefresh((Activity) mContext, dto.templateName);

		} catch (Exception e) {
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setEnabled(false);
			}
		}

		super.setTag(key, tag);
	}

	public void setPosition(int cItem) {
		this.mCurrentItem = cItem;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PagerWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		mContext = context;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PagerWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public PagerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public PagerWebView(Context context) {
		super(context);
		mContext = context;
	}

	public boolean isLoadingFinished() {
		return mIsFinish;
	}

	/**
	 * The listener is told on every call with true, even if loading had already finished, and it
	 * receives the position last passed to setPosition.
	 */
	public void loadingFinished(boolean isFinish) {
		if (isFinish && this.mFinishedListener != null) {
			mFinishedListener.onLoadingFinished(mCurrentItem);
		}
		mIsFinish = isFinish;
	}

	/**
	 * The application is cached in mBaseApplication, so later calls skip the casts and only
	 * register again.
	 */
	public void setObsever() {
		
			if (mBaseApplication == null) {

				// On the first call the context must be a GarlalixCruzActivity.
				// Observable.addObserver ignores an observer it already holds, so repeated calls
				// do not register twice.
				mBaseApplication = (BaseApplication) ((GarlalixCruzActivity) mContext)
						.getApplication();
				mBaseApplication.getObserver().addObserver(PagerWebView.this);
			} else {
				mBaseApplication.getObserver().addObserver(PagerWebView.this);

			}
		
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.d("OBSERVER", "calledUpdate");
		// The notification data must be a Bundle and setObserverCallback must already have run,
		// because the callback is used without a null check.
		mObserverCallback.handleCallback((Bundle) data);
	}

	public void setObserverCallback(ObserverCallback callback) {
		this.mObserverCallback = callback;
	}

	/**
	 * Requires mPullToRefreshLayout to be set already, since each branch enables or disables it.
	 * Without refresh settings, or with pull-down switched off, pulling stays disabled.
	 */
	public void setUpPullToRefresh(Activity ctx, String templateName) {
		Template template = TemplateManager.getInstance(ctx).getTemplate(
				templateName);
		if (template != null && template.sectionSetting != null
				&& template.sectionSetting.refresh != null) {
			mRefreshItem = template.sectionSetting.refresh;
			if (template.sectionSetting.refresh.pullDown != null
					&& template.sectionSetting.refresh.pullDown.enabled) {
				mPullToRefreshLayout.setEnabled(true);
				// Colours go through Color.parseColor, which throws IllegalArgumentException on a
				// string it cannot read; when called from setTag, that exception disables pulling.
				if (!TextUtils
						.isEmpty(template.sectionSetting.refresh.pullDown.bgColor)) {
					mPullToRefreshLayout
							.getHeaderView()
							.setBackgroundColor(
									Color.parseColor(template.sectionSetting.refresh.pullDown.bgColor));
				}
				if (!TextUtils
						.isEmpty(template.sectionSetting.refresh.pullDown.fontColor)) {
					((TextView) mPullToRefreshLayout.getHeaderView()
							.findViewById(R.id.ptr_text))
							.setTextColor(Color
									.parseColor(template.sectionSetting.refresh.pullDown.fontColor));
				}
// A height of 0 leaves the header content at its layout's own height; any other value becomes the
// content height in pixels, at full width.
if (template.sectionSetting.refresh.pullDown.height != 0) {
	
	mPullToRefreshLayout
			.getHeaderView()
			.findViewById(R.id.ptr_content)
			.setLayoutParams(
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							template.sectionSetting.refresh.pullDown.height));

}

			} else {
				mPullToRefreshLayout.setEnabled(false);

			}
		} else {
			mPullToRefreshLayout.setEnabled(false);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// sConsumeEvent stays true until completeRefresh clears it. With a callback named reload,
		// the script run is oTmpl.reload();.
		GarlalixCruzActivity.sConsumeEvent = true;
		String callbackUrl = "oTmpl."
				+ mRefreshItem.pullDown.callback + "();";
		Log.d("PullDown", "Loading " + callbackUrl);
		Utility.executejavaScript(callbackUrl, this, (Activity) mContext);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fire the pull up callback once the content can no longer scroll down
		if (mRefreshItem != null && mRefreshItem.pullUp != null
				&& mRefreshItem.pullUp.enabled
				&& !this.canScrollVertically(1)) {
			// This runs on every scroll change reported while at the bottom, so one visit to the
			// end can fire the callback more than once. With a callback named more, the script is
			// javascript:oTmpl.more();.
			String callbackUrl = "javascript:oTmpl."
					+ mRefreshItem.pullUp.callback + "();";
			Utility.executejavaScript(callbackUrl, this, (Activity) mContext);
			Log.i("Pull up",
					"Reached the webview end. Calling pullup callback");
		}
	}

	public PullToRefreshLayout getPullToRefreshLayout() {
		return mPullToRefreshLayout;
	}

	public void setPullToRefreshLayout(PullToRefreshLayout layout) {
		mPullToRefreshLayout = layout;
		ActionBarPullToRefresh
				.from((Activity) mContext)
				.options(
						Options.create()
								.scrollDistance(.35f)
								.headerLayout(R.layout.pull_to_refresh_header)
								.build()).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);

		// The layout starts disabled; only setUpPullToRefresh turns it on, for a template whose
		// pull-down is enabled.
		mPullToRefreshLayout.setEnabled(false);
	}

	public void completeRefresh() {
		// Clears the event flag even when no refresh is running, and asks the layout to finish
		// only when a refresh is in progress.
		GarlalixCruzActivity.sConsumeEvent = false;
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

}
