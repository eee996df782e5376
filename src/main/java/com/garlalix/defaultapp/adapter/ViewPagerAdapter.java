/*
 * Builds one WebView page for each WebviewDto in a swipeable pager. instantiateItem inflates and
 * configures a PagerWebView, then loads a URL or inline HTML taken from the dto's merged template
 * data, and destroyItem tears the page down again. setPrimaryItem records the visible WebView and,
 * through completedUpdates, has its JavaScript interface invoke its set-context call, either now
 * or once the page is shown. A shared WebViewHelper subclass shows a progress dialog when the
 * current page starts loading and marks pages finished, while each page's observer callback
 * forwards subscribed events into it as script. Callers keep mCurrentItem in step with the pager
 * through setCurrentItem.
 */
package com.garlalix.defaultapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * <p>
 * The page adapter class to set up the webviews in the viewpager pages
 * </p>
 * 
 * 
 */
public class ViewPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {

    public final String TAG = ViewPagerAdapter.class.getSimpleName();

    /**
     * One of three prefixes that make instantiateItem load the dto's data as a URL rather than as
     * inline HTML.
     */
    public static final String FILE = "file:///";

    private Activity mContext;

    private ArrayList<WebviewDto> mWebviewDtoList;

    private Handler mHandler;

    private WebViewHelper mWebViewHelper;

    private WebViewChromeHelper mChromeHelper;

    /**
     * The WebView last made primary; setPrimaryItem compares against it so completedUpdates runs
     * once per page change and not on every call.
     */
    private PagerWebView mCurrWebView;

    /**
     * Static, so it is shared by all adapters; it is stamped with the wall-clock time each time
     * instantiateItem builds a page.
     */
    public static long mWebViewLoadTime = 0;

    private PagerFragment mPagerFragment;

    /**
     * Set back to true in onPageFinished for every page that uses the shared helper.
     */
    protected boolean mShouldPerformGetContext = true;

    /**
     * Supplies the "templateType" and "page_name" values used to find the template whose subscribe
     * settings drive each page's observer callback.
     */
    private Bundle mBundle;

    private static final String EVENT = "event";

    private static final String SUBSCRIBE = "subscribe";

    private static final String JSON = "json";

    public static final String POPOVER = "popover";

    public static final String MAIN_WEB = "mainweb";

    public static final String INTERSTITIAL = "Interstitial";

    public static final String INTERSTITIAL_NO_NETWORK_MESSAGE = "<html><body style='background:black'><head> "
            + "<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> "
            + "<div style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%;"
            + " font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>";

    /**
     * Index into the dto list of the page the caller marks as current; onPageStarted and
     * getCurrentPageUrl read it, and setPrimaryItem does not change it.
     */
    private int mCurrentItem;

    public ViewPagerAdapter(Activity context, ArrayList<WebviewDto> list, Handler handler, Bundle bundle,
            PagerFragment pagerFragment) {
        mContext = context;
        mWebviewDtoList = list;
        mHandler = handler;
        mBundle = bundle;
        mChromeHelper = new WebViewChromeHelper(context);
        // initializeWebviewhelper builds the helper from mContext and mHandler, so it must run
        // after those fields are assigned.
        initializeWebviewhelper();
        mPagerFragment = pagerFragment;
    }

    public void setCurrentItem(int currentItem) {
        mCurrentItem = currentItem;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // Interstitial pages are counted too, so this can exceed getArticlePageCount.
        return mWebviewDtoList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#setPrimaryItem(android.view.ViewGroup,
     * int, java.lang.Object)
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // With a null object, mCurrWebView keeps its previous value.
        if (object != null) {
            PagerWebView webView = (PagerWebView) ((View) object).findViewById(R.id.pagerWebView1);
            if (webView != mCurrWebView) {
                completedUpdates(webView);
            }
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Records the page as current; for any page not tagged INTERSTITIAL, and only while this
     * adapter's fragment is the activity's active one, it runs invokeSetContext at once if the
     * page is already shown, or flags it to run when loading ends. The plain tag must be non-null,
     * which instantiateItem ensures by setting MAIN_WEB or INTERSTITIAL.
     */
    public void completedUpdates(PagerWebView requiredPagerWebView) {
        mCurrWebView = requiredPagerWebView;
        if (!requiredPagerWebView.getTag().equals(INTERSTITIAL)) {
            if (isSameFragment()) {
                if (requiredPagerWebView.getJsInterface().isPageShown()) {
                    requiredPagerWebView.getJsInterface().invokeSetContext();
                } else {
                    requiredPagerWebView.getJsInterface().setInvokeContextOnLoad(true);
                }
            }
        }
    };

    private boolean isSameFragment() {
        // Compares fragments by identity, and casts mContext, so the adapter must be built with a
        // GarlalixCruzActivity.
        return mContext != null && ((GarlalixCruzActivity) mContext).mPagerFragment == this.mPagerFragment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup
     * , int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated without a parent; the layout is attached by addView at the end of this method.
        View layout = mContext.getLayoutInflater().inflate(R.layout.pager_webview_layout, null);
        final PagerWebView webview = (PagerWebView) layout.findViewById(R.id.pagerWebView1);
        webview.getSettings().setUseWideViewPort(true);
        webview.setWebChromeClient(mChromeHelper);
        webview.setWebViewClient(mWebViewHelper);
        webview.setVerticalScrollBarEnabled(false);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The stored position lets onPageStarted compare this page with mCurrentItem.
        webview.setPosition(position);
        // This plain tag may be replaced by INTERSTITIAL below; the keyed tag R.string.json_data
        // set later is separate and holds the dto.
        webview.setTag(MAIN_WEB);
        // enabling the dom storage
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAppCachePath("/data/data/" + mContext.getPackageName() + "/cache");
        // File access and the native bridge are for the app's own pages only: merged templates, local files and
        // the pages of its server. A page from another address gets neither.
        boolean isOwnPage = ConfigurationManager.isAppPage(mContext, mWebviewDtoList.get(position).mergedTemplateData);
        webview.getSettings().setAllowFileAccess(isOwnPage);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // completedUpdates and the interstitial branch reach this object through getJsInterface on
        // every page, whether or not the page script can see it.
        JavaScriptInterface js = new JavaScriptInterface(mContext, mHandler, webview);
        if (isOwnPage) {
            webview.addJavascriptInterface(js, "GarlalixAndroid");
        }
        // Added this so that the jsInterface is accessible from the webview
        webview.setJsInterface(js);
        String htmlData = mWebviewDtoList.get(position).mergedTemplateData;
        webview.setTag(R.string.json_data, mWebviewDtoList.get(position));

        webview.setPullToRefreshLayout((PullToRefreshLayout) layout.findViewById(R.id.ptr_layout));
        webview.setUpPullToRefresh(mContext, mWebviewDtoList.get(position).templateName);

        // Off by default; completedUpdates turns it on only if the page becomes primary before it
        // is shown.
        js.setInvokeContextOnLoad(false);

        // An interstitial page swaps in its own WebViewClient, so the shared helper's progress
        // dialog and loadingFinished do not apply to it, and it counts as shown at once.
        if (mWebviewDtoList.get(position).templateType == TemplateManager.INTERSTITIAL_TEMPLATE) {
            webview.setTag(INTERSTITIAL);
            webview.setWebViewClient(new AdsWebviewClient(mContext, null));
            webview.getJsInterface().setPageShown(true);
        }

        mWebViewLoadTime = System.currentTimeMillis();

        // if the template is interstitial and no network show no network message.

        if (mWebviewDtoList.get(position).templateType == TemplateManager.INTERSTITIAL_TEMPLATE && !Utility.isNetworkAvailable(mContext)) {
            Log.d("WEBVIEWLOAD", "Loading interstital Data in the Webview :" + webview.getTag());
            webview.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                    INTERSTITIAL_NO_NETWORK_MESSAGE, "text/html", "UTF-8", null);
        } else {
            if (htmlData.startsWith(FILE) || htmlData.startsWith("http://") || htmlData.startsWith("https://")) {
                Log.d("WEBVIEWLOAD", "Loading url in the Webview :" + webview.getTag());
                webview.loadUrl(htmlData);
            } else {
                Log.d("WEBVIEWLOAD", "Loading Data in the Webview :" + webview.getTag());
                webview.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                        htmlData, "text/html", "UTF-8", null);
            }
        }
        webview.setObsever();
        webview.setObserverCallback(new ObserverCallback() {

            @Override
            public void handleCallback(Bundle bundle) {

                // The template is looked up again on each published event from the constructor's
                // bundle; without a template or section setting nothing runs.
                TemplateManager templateManager = TemplateManager.getInstance(mContext);
                Template template = templateManager.getTemplateBy(mBundle.getString("templateType"),
                        mBundle.getString("page_name"));
                if (template != null && template.sectionSetting != null) {
                    try {
                        Log.d("OBSERVER", " tag : " + webview.getTag());
                        JSONObject subscribeJsonObject = (JSONObject)template.sectionSetting.jsonObject
                                .get(SUBSCRIBE);
                        
                        // The bundle's "publish" value is cast to a map of strings, holding an
                        // "event" entry and a "json" payload.
                        Map<String, String> publishMap = (Map<String, String>)bundle.get("publish");
                        Set<Map.Entry<String, String>> entrySet = publishMap.entrySet();
                        for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
                            Map.Entry<String, String> entry = iterator.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // Example: publish {event: "score", json: "{...}"} with subscribe
                            // {"score": "onScore"} builds js_publish from "onScore" and the json
                            // text. A JSONException from any lookup ends the loop and nothing more
                            // is run.
                            if (key.equalsIgnoreCase(EVENT) && subscribeJsonObject.has(value)) {
                                String eventName = (String)subscribeJsonObject.get(value);
                                String script = mContext.getString(R.string.js_publish, eventName,
                                        publishMap.get(JSON));
                                Log.d(TAG, ": " + script + ": " + webview.getTag());
                                Utility.executejavaScript(script, webview, mContext);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        // The layout itself is the key object returned, which matches the identity test in
        // isViewFromObject.
        layout.setTag(position);
        ((WebViewPager)container).addView(layout, 0);
        return layout;
    }

    private void initializeWebviewhelper() {
        // One helper serves every page except interstitials, which replace it in instantiateItem.
        mWebViewHelper = new WebViewHelper(mContext, mHandler) {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PagerWebView webview = (PagerWebView)view;
                // The dialog is shown only for the current item, while the activity is not
                // finishing and mFromWorkspace is false.
                if (!ViewPagerAdapter.this.mContext.isFinishing() && webview.getPosition() == mCurrentItem
                        && !GarlalixCruzActivity.mFromWorkspace) {
                    Utility.displayProgressDailog(ViewPagerAdapter.this.mContext);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // That single URL is consumed without loading; every other URL goes to the
                // helper's overload that also takes the adapter's handler.
                if (!url.equals("file:///android_asset/webkit/")) {
                    return super.shouldOverrideUrlLoading(view, url, ViewPagerAdapter.this.mHandler);
                }
                return true;
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                // The flags and the helper's mWebView are set, and loadingFinished is called,
                // before the superclass handles the finish.
                mShouldPerformGetContext = true;
                mWebView = view;
                PagerWebView pagerWebView = (PagerWebView)view;
                pagerWebView.loadingFinished(true);
                super.onPageFinished(view, url);
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup,
     * int, java.lang.Object)
     */
    @Override
    public void destroyItem(final ViewGroup container, int position, final Object view) {
        // Posted to the UI thread, where the page is removed, taken off the application observer,
        // blanked with about:blank and destroyed, in that order.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebViewPager)container).removeView((View)view);
                PagerWebView webview = (PagerWebView)((View)view).findViewById(R.id.pagerWebView1);
                if (webview != null) {
                    webview.mBaseApplication.getObserver().deleteObserver(webview);
                    webview.loadUrl("about:blank");
                    webview.destroy();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
     * java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Nothing is saved or restored, so pages are always rebuilt from the dto list.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Replaces the list's contents or appends to them in place; the list is the same object passed
     * to the constructor, and the pager is not notified here.
     */
    public void addItems(ArrayList<WebviewDto> list, boolean isAppend) {
        if (!isAppend) {
            mWebviewDtoList.clear();
        }
        mWebviewDtoList.addAll(list);
    }

    /**
     * Null until setPrimaryItem or completedUpdates first runs.
     */
    public PagerWebView getCurrentWebview() {
        return mCurrWebView;
    }

    /**
     * Returns the index of the first dto whose url matches ignoring case, skipping null urls, or
     * -1. Example: urls [null, "A", "a"] and "a" give 1.
     */
    public int containsUrl(String url) {

        int position = 0;
        for (WebviewDto webviewDto : mWebviewDtoList) {
            if (webviewDto.url != null) {
                if (webviewDto.url.equalsIgnoreCase(url)) {
                    return position;
                }
            }

            position = position + 1;
        }
        return -1;
    }

    /** The number of pages that are not inline ad pages (template type 6). */
    public int getArticlePageCount() {
        // Example: five pages with one interstitial give 4.
        int count = 0;
        for (WebviewDto webviewDto : mWebviewDtoList) {
            if (webviewDto.templateType != TemplateManager.INTERSTITIAL_TEMPLATE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Swaps the list reference without notifying the pager.
     */
    public void setWebviewDtoList(ArrayList<WebviewDto> webviewDtoList) {
        this.mWebviewDtoList = webviewDtoList;

    }

    public interface OnPageLoadFinsishListener {
        void OnPageLoad();
    }

    /**
     * Any exception, such as mCurrentItem 3 on a list of three pages, leaves the result null.
     */
    public String getCurrentPageUrl() {
        String url = null;
        try {
            Log.d("SWIPE_NAV", "mCurrentItem  " + mCurrentItem + " url  " + mWebviewDtoList.get(mCurrentItem).url);
            url =  mWebviewDtoList.get(mCurrentItem).url;
        } catch (Exception e) {
        }
        return url;
    }
    
}
