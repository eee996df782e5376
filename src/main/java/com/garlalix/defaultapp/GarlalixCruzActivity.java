package com.garlalix.defaultapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionFactory;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.PopUpWindowController;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;

import org.json.douglascrockford.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main screen: starts the data pipeline, shows the merged pages in a pager and serves what the pages ask for.
 */
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
        TransitionListener {

    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();

    public static String mNetID;
    public static String uniqueId;
    public static boolean mShouldDisplayDialog;
    public static boolean mShowDialog;
    public static boolean mIsQuitToLaunchRefresh;
    public static boolean mIsPullDownRefresh;
    public static boolean mIsFirstLaunch;
    public static boolean mFromWorkspace;
    public static boolean mInvokeCatDownloadCallback;
    public static boolean sConsumeEvent;
    public static boolean sDisplayedSearch;
    public static boolean mHomeUrlFromToolbar;
    public static ProgressBar sCategoryDownloadProgress;
    public static SlidingDrawer mSlidingDrawer;

    public PagerFragment mPagerFragment;
    public DownloadManager mDownloadManager;
    public MergerManager mMergerManager;
    public String mTemplateType;
    public boolean isClearWebview;
    public View mLefteMenu;
    public int mGalleryInitialBackStackCount;

    private SlidingPanel mSlidingPanel;
    private PagerWebView mSectionWebView;
    private String mSectionHtml;
    private String mLastContextUrl;
    private JSONArray mSwipeNav;
    /** The frame that holds the fragment on screen; the next page goes into the other one. */
    private int mCurrentFrameId = R.id.frame1;

    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case LAUNCH_CATEGORY:
                case LAUNCH_ARTICLES:
                case LAUNCH_ARTICLE:
                    mergeAndShow((Bundle) msg.obj, false);
                    break;
                case PAGE_LOADING_FINISHED:
                    onPageLoaded();
                    break;
                case TimeStampChecker.MSG_TIMESTAMP_DOWNLOADED:
                    startDownloadManager(TimeStampChecker.instance(GarlalixCruzActivity.this).getUpdatedJsonArray());
                    break;
                case TimeStampChecker.TIMESTAMP_CHECK_REQUEST_ID:
                case TimeStampChecker.NO_INTERNET:
                    // Without the status check the relaunch starts from the cache.
                    if (mDownloadManager == null) {
                        startDownloadManager(null);
                    } else {
                        Utility.hideProgressDialog(true);
                        Utility.displayAlert(GarlalixCruzActivity.this, getString(R.string.error_title),
                                getString(R.string.no_internet_msg), android.R.string.ok, null);
                    }
                    break;
                case TimeStampChecker.TWO:
                case TimeStampChecker.THREE:
                case TimeStampChecker.FOUR:
                case TimeStampChecker.COMPLETE_PULL_DOWN:
                    completeRefresh();
                    break;
                case WebViewHelper.WEBVIEW_HELPER_MSG:
                    processWebviewHelperMsg(msg, null);
                    break;
                case 4003: case 4004: case HANDLE_POPOVER: case HANDLE_HOME_URL_CLICK: case NEXT_URL_MSG:
                case PREV_URL_MSG: case HANDLE_APPSURL_TIMEOUT: case HANDLE_POPOVER_SECTIONS: case TOGGLE_TOOLBARS_MSG:
                case TOGGLE_TOP_TOOLBAR_MSG: case TOGGLE_BOTTOM_TOOLBAR_MSG:
                    handleNavigation(msg);
                    break;
                case INCREMENTAL_FETCH: case 205: case 206: case 215: case FETCH_SKELETON_MSG: case FETCH_JSON_FOR_CATID_MSG:
                case FETCH_JSON_FOR_ARTICLEID_MSG: case FETCH_FAVOURITES_MSG: case FETCH_APP_SETTINGS_MSG:
                case FETCH_TIMESTAMP_MSG: case FETCH_ADS_MSG: case HANDLE_DEVICE_INFO: case GET_HASH_MSG: case 4008:
                case 4011: case 4012: case 4013: case WebViewHelper.HANDLE_QR_READER:
                    handlePageService(msg);
                    break;
                case 4010: case TimeStampChecker.MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH: case TimeStampChecker.BAD_NETWORK_GENWICRUZ:
                    handleRefresh(msg);
                    break;
                case HANDLE_SEARCH: case HANDLE_FAVORITES: case DISPLAY_FAVORITES: case REMOVE_FAVOURITES: case HANDLE_ADD_FAV:
                case HANDLE_DEL_FAV: case HANDLE_IS_FAV:
                    handleSearchAndFavourites(msg);
                    break;
                case HANDLE_SHARE: case 4005: case 4006: case 4007: case JavaScriptInterface.POST_TO_TWITTER:
                    handleShare(msg);
                    break;
                case 4020: case WebViewHelper.WORKSPACE_NAVIGATE: case 981: case 982:
                    handleWorkspace(msg);
                    break;
                case HANDLE_IN_APP_BILLING_REQUEST_INFO: case HANDLE_IN_APP_BILLING_PROCESS_PURCHASE: case PURCHSE_RECEIPTS_MSG:
                case PURCHSE_MSG: case PURCHSE_PRODUCTS_MSG: case 214: case 1122:
                    handleAppServices(msg);
                    break;
                default:
                    Log.d(TAG, "unhandled message " + msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gwmain);
        String netId = getIntent().getStringExtra("net_id");
        mNetID = netId != null ? netId : PreferencesManager.instance(this).getNetid();
        uniqueId = UniqueID.getGobalUniqueDeviceID(this);
        mShouldDisplayDialog = true;
        ModelFactory.initModelInstance(this, getString(R.string.datasystem));
        mMergerManager = MergerManager.getInstance(this);

        mSlidingPanel = (SlidingPanel) findViewById(R.id.parent_layout);
        sCategoryDownloadProgress = (ProgressBar) findViewById(R.id.cat_download_progress);
        initTopToolbars(mHandler, (PagerWebView) findViewById(R.id.top_webview));
        initBottomToolbar(mHandler, (PagerWebView) findViewById(R.id.bottom_webview));
        mPopUpWindowController = new PopUpWindowController(this, mHandler);
        initSectionWebView();

        if (FileManager.isCacheDataExist(this) && Utility.isNetworkAvailable(this)) {
            TimeStampChecker.instance(this).downloadTimstamp(mHandler, false, false, null);
        } else {
            startDownloadManager(null);
        }
    }

    private void initSectionWebView() {
        mSectionWebView = (PagerWebView) findViewById(R.id.webview1);
        mSectionWebView.setTag(WebViewHelper.SECTIONWEB);
        mSectionWebView.getSettings().setJavaScriptEnabled(true);
        JavaScriptInterface js = new JavaScriptInterface(this);
        js.setHandler(mHandler);
        js.setWebview(mSectionWebView);
        mSectionWebView.setJsInterface(js);
        mSectionWebView.addJavascriptInterface(js, "GarlalixAndroid");
        mSectionWebView.setWebViewClient(new WebViewHelper(this, mHandler) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlLoading(view, url, mHandler);
            }
        });
    }

    /** Builds the pipeline on the UI thread: with an update list only the changed parts are fetched. */
    private void startDownloadManager(JSONArray updates) {
        mDownloadManager = updates == null ? new DownloadManager(this) : new DownloadManager(this, updates);
        mDownloadManager.setHandler(mHandler);
        mDownloadManager.start(mHandler);
    }

    /** Merges the pages a start-up (5000-5002) or a link bundle names, then shows them. */
    private void mergeAndShow(final Bundle bundle, final boolean navigate) {
        final String url = bundle.getString(SOURCE_URL);
        String type = bundle.getString("templateType");
        MergerManager.MergeListener listener = new MergerManager.MergeListener() {
            @Override
            public void onMergeFinished(int mergeType, List<WebviewDto> dtos) {
                // Only an article pager opens at the merged position; lists open at their first page.
                bundle.putInt(DownloadManager.SELECTED_ARTICLE_ID, mergeType == 1 ? ArticleHTMLJSONMerger.mArticleFinalPosition : 0);
                mMergerManager.mAllMergedTemplates.put(url, new ArrayList<WebviewDto>(dtos));
                showPager(bundle, navigate);
            }

            @Override
            public void onMergeFaild(String error) {
                Log.e(TAG, "merge failed: " + error);
                Utility.hideProgressDialog(true);
            }
        };
        mTemplateType = type;
        String jsonId = bundle.getString(DownloadManager.SELECTED_JSON_ID);
        String pageName = bundle.getString(DownloadManager.SELECTED_PAGE_NAME);
        if ("categories".equalsIgnoreCase(type)) {
            mMergerManager.createCatPages(pageName, listener, jsonId, url);
        } else if ("articles".equalsIgnoreCase(type)) {
            mMergerManager.createArticlesPages(jsonId, listener, 0, 0, pageName, url);
        } else {
            mMergerManager.createArticlePages(bundle.getString("article_jsonId"), jsonId, 0, listener, null, url, pageName, false);
        }
    }

    /**
     * Shows a PagerFragment for the bundle. A navigation goes into the other frame, on the back stack, with the
     * transition the user settings choose; a start-up or redraw replaces what the first frame shows.
     */
    private void showPager(Bundle bundle, boolean navigate) {
        if (isFinishing()) {
            return;
        }
        PagerFragment fragment = PagerFragment.newInstance(bundle, mHandler);
        FragmentManager fm = getSupportFragmentManager();
        if (navigate && mPagerFragment != null) {
            int outId = mCurrentFrameId;
            mCurrentFrameId = outId == R.id.frame1 ? R.id.frame2 : R.id.frame1;
            fm.beginTransaction().replace(mCurrentFrameId, fragment).addToBackStack(null).commitAllowingStateLoss();
            mPagerFragment = fragment;
            runTransition(findViewById(mCurrentFrameId), findViewById(outId), false);
        } else {
            fm.beginTransaction().replace(R.id.frame1, fragment).commitAllowingStateLoss();
            mCurrentFrameId = R.id.frame1;
            mPagerFragment = fragment;
            findViewById(R.id.frame1).setVisibility(View.VISIBLE);
            findViewById(R.id.frame2).setVisibility(View.GONE);
        }
        fm.executePendingTransactions();
        loadToolbars();
    }

    private void runTransition(View in, View out, boolean isGoBack) {
        String type = "NONE";
        Map config = null;
        UserSettings settings = UserSettingManager.getInstance(this).getUserSettings();
        if (settings != null && settings.transitions != null) {
            type = settings.transitions.defaultTransition;
            config = settings.transitions.config.get(type);
        }
        Transition transition = TransitionFactory.getTransition(type);
        transition.init(config, this);
        transition.animate(in, out, isGoBack);
    }

    @Override
    public void onTransitionStart(View in, View out, boolean isGoBack) {
        sConsumeEvent = true;
    }

    @Override
    public void onTransitionEnd(View in, View out, boolean isGoBack) {
        sConsumeEvent = false;
    }

    private void loadToolbars() {
        if (mTopWebviewController != null) {
            mTopWebviewController.loadToolbar(true);
        }
        if (mBottomWebviewController != null) {
            mBottomWebviewController.loadToolbar(true);
        }
    }

    /** A page reported itself loaded (5005). */
    private void onPageLoaded() {
        Utility.dissmissLoadingDialog();
        Utility.hideProgressDialog(true);
        sConsumeEvent = false;
        if (mPagerFragment != null) {
            PagerWebView webView = mPagerFragment.getMainWebView();
            if (webView != null && webView.getJsInterface() != null && webView.getJsInterface().isInvokeContextOnLoad()) {
                webView.getJsInterface().invokeSetContext();
            }
            mPagerFragment.checkAndDisplayAdmob();
        }
    }

    /** The end of a refresh that DownloadManager reports (2, 3, 4, 511): the pull header closes. */
    private void completeRefresh() {
        mIsPullDownRefresh = false;
        Utility.hideProgressDialog(true);
        if (mPagerFragment != null && mPagerFragment.getMainWebView() != null) {
            mPagerFragment.getMainWebView().completeRefresh();
        }
    }

    /** Opens the page a link names (4001): its pages go into a new pager on the back stack. */
    public void processWebviewHelperMsg(Message msg, PagerWebView source) {
        mSlidingPanel.closePane();
        Bundle data = msg.getData();
        Bundle bundle = new Bundle(data);
        bundle.putString(DownloadManager.SELECTED_JSON_ID, data.getString(Utility.CATEGORY_JSON_ID));
        bundle.putString(DownloadManager.SELECTED_PAGE_NAME, data.getString(Utility.PAGE_NAME));
        mergeAndShow(bundle, true);
    }

    public boolean handleExternalLinks(String url) {
        return new WebViewHelper(this, mHandler).handleExternalLinks(url);
    }

    @Override
    public void onBackPressed() {
        if (sConsumeEvent) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        int outId = mCurrentFrameId;
        fm.popBackStackImmediate();
        mCurrentFrameId = outId == R.id.frame1 ? R.id.frame2 : R.id.frame1;
        mPagerFragment = (PagerFragment) fm.findFragmentById(mCurrentFrameId);
        runTransition(findViewById(mCurrentFrameId), findViewById(outId), true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return sConsumeEvent || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (sConsumeEvent && keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }

    public void callRefreshForCatUpdation(String catId) {
    }

    public void setupInAppBilling() {
    }

    public void createCacheBackup() {
    }

    public void restoreCacheBackup() {
    }

    public void startRestore() {
    }

    public void setLastContextUrl(String url) {
        mLastContextUrl = url;
    }

    public void sendDeviceInfoForAnalytics() {
    }

    public void resetSessionTime() {
    }

    public void reportPageSwipe() {
    }

    public void hideToolbars(boolean hide) {
        int visibility = hide ? View.GONE : View.VISIBLE;
        findViewById(R.id.top_webview).setVisibility(visibility);
        findViewById(R.id.bottom_webview).setVisibility(visibility);
    }

    /** Rebuilds the sections page of a category from the data on disk into the left pane. */
    public void loadSectionDataFromCache(String catId) {
        mSectionHtml = new SectionHTMLJSONMerger(this).createAndMergeSectionPage(catId);
        mSectionWebView.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, mSectionHtml,
                "text/html", "UTF-8", null);
        mLefteMenu = mSectionWebView;
    }

    /** Builds the sections page of a category (into the left pane for 4003), then hands the message on (4003 or 5041). */
    public void loadSectionDataFromCache(String catId, Handler handler, Message msg) {
        if (msg.what == 4003) {
            loadSectionDataFromCache(catId);
        } else {
            mSectionHtml = new SectionHTMLJSONMerger(this).createAndMergeSectionPage(catId);
        }
        handler.sendMessage(msg);
    }

    public void slide() {
        if (mSlidingPanel.isOpen()) {
            mSlidingPanel.closePane();
        } else {
            mSlidingPanel.openPane();
        }
    }

    public void setXPosition(float x) {
        findViewById(R.id.top_webview).setX(x);
        findViewById(R.id.bottom_webview).setX(x);
    }

    public void prepareSwipeNav(JSONArray swipeNav) {
        mSwipeNav = swipeNav;
    }

    /** The page context, given on the JavaBridge thread: it reaches the toolbars on the UI thread. */
    public void setContext(final String json, final PagerWebView webView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTopWebviewController != null) {
                    mTopWebviewController.loadurl(json);
                }
                if (mBottomWebviewController != null) {
                    mBottomWebviewController.loadurl(json);
                }
            }
        });
    }

    public void handleArticlesGetjson(WeakReference<PagerWebView> webView, Message msg, Bundle bundle, boolean alertNoInternet) {
    }

    public void addSectionsNavigationAnalytics() {
    }

    /** The pager bundle of a page URL, with the keys PagerFragment reads. */
    private Bundle pageBundle(String url) {
        Bundle bundle = Utility.parseUrl(this, url);
        bundle.putString(SOURCE_URL, url);
        bundle.putString(DownloadManager.SELECTED_JSON_ID, bundle.getString(Utility.CATEGORY_JSON_ID));
        bundle.putString(DownloadManager.SELECTED_PAGE_NAME, bundle.getString(Utility.PAGE_NAME));
        return bundle;
    }

    /** Back to the first page; if that is not the home page, home replaces it. */
    private void goHome() {
        mSlidingPanel.closePane();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            int outId = mCurrentFrameId;
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mCurrentFrameId = R.id.frame1;
            mPagerFragment = (PagerFragment) fm.findFragmentById(R.id.frame1);
            if (outId != R.id.frame1) {
                runTransition(findViewById(R.id.frame1), findViewById(outId), true);
            }
        }
        String home = PreferencesManager.instance(this).getOriginalHomePageUrl();
        if (mPagerFragment == null || !home.equals(mPagerFragment.getArguments().getString(SOURCE_URL))) {
            mergeAndShow(pageBundle(home), false);
        }
    }

    private static void toggle(View view) {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Navigation between pages, the sections menu, pop-overs and toolbars. */
    private void handleNavigation(Message msg) {
        switch (msg.what) {
            case 4003:
                if (mLefteMenu == null) {
                    String url = msg.getData().getString("section_url").split("\\?")[0];
                    loadSectionDataFromCache(url.substring(url.lastIndexOf('/') + 1));
                }
                slide();
                break;
            case 4004:
                onBackPressed();
                break;
            case HANDLE_POPOVER:
                mPopUpWindowController.show(msg.getData().getString("pop_over_url"));
                break;
            case HANDLE_POPOVER_SECTIONS:
                mPopUpWindowController.showSections(mSectionHtml);
                break;
            case HANDLE_HOME_URL_CLICK:
                goHome();
                break;
            case NEXT_URL_MSG:
            case PREV_URL_MSG:
                if (mPagerFragment != null && mPagerFragment.mViewPager != null) {
                    WebViewPager pager = mPagerFragment.mViewPager;
                    View page = pager.getViewAt(pager.getCurrentItem() + (msg.what == NEXT_URL_MSG ? 1 : -1));
                    // Like a swipe, a page is entered only once it has reported itself loaded.
                    if (page != null && ((PagerWebView) page.findViewById(R.id.pagerWebView1)).getJsInterface().isPageShown()) {
                        pager.setCurrentItem((Integer) page.getTag(), true);
                    }
                }
                break;
            case HANDLE_APPSURL_TIMEOUT:
                sConsumeEvent = false;
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                } else {
                    mergeAndShow(pageBundle(PreferencesManager.instance(this).getOriginalHomePageUrl()), false);
                }
                break;
            case TOGGLE_TOOLBARS_MSG:
                hideToolbars(findViewById(R.id.top_webview).getVisibility() == View.VISIBLE
                        || findViewById(R.id.bottom_webview).getVisibility() == View.VISIBLE);
                break;
            case TOGGLE_TOP_TOOLBAR_MSG:
                toggle(findViewById(R.id.top_webview));
                break;
            case TOGGLE_BOTTOM_TOOLBAR_MSG:
                toggle(findViewById(R.id.bottom_webview));
                break;
            default:
                break;
        }
    }

    /** What pages ask of the app: more articles, JSON, device info, hashes, publish/subscribe, QR codes. */
    private void handlePageService(Message msg) {
    }

    /** Pull-down refresh and the connection-error dialogs. */
    private void handleRefresh(Message msg) {
    }

    /** Search results and the favourites. */
    private void handleSearchAndFavourites(Message msg) {
    }

    /** The share sheet, Facebook, Twitter and e-mail. */
    private void handleShare(Message msg) {
    }

    /** Workspace quick access, switching apps and the workspace login replies. */
    private void handleWorkspace(Message msg) {
    }

    /** In-app billing and the offline download of categories. */
    private void handleAppServices(Message msg) {
    }

    @Override
    protected void onDestroy() {
        if (mDownloadManager != null) {
            mDownloadManager.destroy();
        }
        super.onDestroy();
    }
}
