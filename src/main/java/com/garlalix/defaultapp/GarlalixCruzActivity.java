/*
 * Runs the main screen of the app. When cached data exists and a network is up, it first runs a
 * status check, and the answer starts the download pipeline through the handler; otherwise the
 * pipeline starts at once from what is on disk. Messages from the pipeline, the toolbars, the
 * pages' script bridge and the link handler all arrive on one Handler, which switches on the
 * message code and passes each group of codes to one handler method. Merged pages are shown by
 * PagerFragment instances that alternate between two frames, and navigations go on the back stack.
 * The static sConsumeEvent flag blocks touch and the back key while a transition runs, and public
 * static fields hold state that other classes can read.
 */
package com.garlalix.defaultapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;

import com.android.vending.billing.IabHelper;
import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.AnalyticsConnector;
import com.garlalix.analytics.AnalyticsFactory;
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
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.PopUpWindowController;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.LoadingOverlay;
import com.garlalix.workspace.WorkspaceLoginActivity;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: starts the data pipeline, shows the merged pages in a pager and serves what the pages ask for.
 */
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
        TransitionListener {

    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();

    /**
     * Set in onCreate from the launching intent's net_id extra, else from preferences; the
     * sections page's base URL ends with it.
     */
    public static String mNetID;
    public static String uniqueId;
    public static boolean mShouldDisplayDialog;
    public static boolean mShowDialog;
    public static boolean mIsQuitToLaunchRefresh;
    /**
     * Set when a page asks for a typed refresh, and cleared by completeRefresh.
     */
    public static boolean mIsPullDownRefresh;
    public static boolean mIsFirstLaunch;
    public static boolean mFromWorkspace;
    /**
     * Read and cleared when category images finish downloading, so the page's
     * downloaded-categories script runs once per setting.
     */
    public static boolean mInvokeCatDownloadCallback;
    /**
     * While true, dispatchTouchEvent swallows every touch and back presses are ignored. It is set
     * at a transition's start and cleared at its end, and also when a page reports itself loaded,
     * when a search or favourites merge fails, on a link timeout and when category images finish.
     */
    public static boolean sConsumeEvent;
    /**
     * True only while the pager last shown through pagerListener holds search results.
     */
    public static boolean sDisplayedSearch;
    public static boolean mHomeUrlFromToolbar;
    /**
     * Hidden when the category images have been downloaded.
     */
    public static ProgressBar sCategoryDownloadProgress;
    /**
     * Assigned only on phones, and only when the workspace feature is enabled.
     */
    public static SlidingDrawer mSlidingDrawer;

    /**
     * The pager on screen. showPager replaces it, and after a back-stack pop it is looked up again
     * from the frame that is now showing; several handlers check it for null before use.
     */
    public PagerFragment mPagerFragment;
    /**
     * Recreated by every startDownloadManager call; it stays null until the first one runs,
     * directly in onCreate or later when the status check answers.
     */
    public DownloadManager mDownloadManager;
    /**
     * Shared merger; its mAllMergedTemplates map holds merged page lists keyed by source URL.
     */
    public MergerManager mMergerManager;
    /**
     * Template type of the last bundle passed to mergeAndShow, recorded before its merge runs.
     */
    public String mTemplateType;
    public boolean isClearWebview;
    /**
     * Set once the sections page has been loaded into the left pane. The sections-dialog message
     * builds the page only while this is null, so later opens of the pane show the sections built
     * first.
     */
    public View mLefteMenu;
    public int mGalleryInitialBackStackCount;

    private SlidingPanel mSlidingPanel;
    private PagerWebView mSectionWebView;
    /**
     * The sections HTML built last; the sections pop-over shows it.
     */
    private String mSectionHtml;
    /**
     * Source URL of the page whose context last reached the toolbars.
     */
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
                    // Start-up messages carry the pager bundle as obj, and showPager puts their
                    // pages into the first frame instead of navigating.
                    mergeAndShow((Bundle) msg.obj, false);
                    break;
                case PAGE_LOADING_FINISHED:
                    onPageLoaded();
                    break;
                case TimeStampChecker.MSG_TIMESTAMP_DOWNLOADED:
                    // The status check found changes, so a new pipeline fetches only the parts in
                    // the updated list.
                    startDownloadManager(TimeStampChecker.instance(GarlalixCruzActivity.this).getUpdatedJsonArray());
                    break;
                case TimeStampChecker.TIMESTAMP_CHECK_REQUEST_ID:
                case TimeStampChecker.NO_INTERNET:
                    // Without the status check the relaunch starts from the cache.
                    if (mDownloadManager == null) {
                        startDownloadManager(null);
                    } else {
                        // A pipeline already exists, so this answers a later check: the pull ends
                        // and an alert reports the missing network.
                        completeRefresh();
                        Utility.displayAlert(GarlalixCruzActivity.this, getString(R.string.error_title),
                                getString(R.string.no_internet_msg), android.R.string.ok, null);
                    }
                    break;
                case TimeStampChecker.TWO:
                case TimeStampChecker.THREE:
                case TimeStampChecker.FOUR:
                case TimeStampChecker.COMPLETE_PULL_DOWN:
                    // These codes all end a refresh, whatever the outcome they report.
                    completeRefresh();
                    break;
                case WebViewHelper.WEBVIEW_HELPER_MSG:
                    // A link asked for another page; no source web view is passed along.
                    processWebviewHelperMsg(msg, null);
                    break;
                case ToolBarController.WEBVIEW_HELPER_SECTION_DIALOG_MSG: case WebViewHelper.WEBVIEW_HELPER_BACK_MSG:
                case HANDLE_POPOVER: case HANDLE_HOME_URL_CLICK: case NEXT_URL_MSG:
                case PREV_URL_MSG: case HANDLE_APPSURL_TIMEOUT: case HANDLE_POPOVER_SECTIONS: case TOGGLE_TOOLBARS_MSG:
                case TOGGLE_TOP_TOOLBAR_MSG: case TOGGLE_BOTTOM_TOOLBAR_MSG:
                    handleNavigation(msg);
                    break;
                case INCREMENTAL_FETCH: case FileSystemJsonManager.MSG_INCREMENTAL_FETCH_SUCCESS:
                case FileSystemJsonManager.MSG_INCREMENTAL_FETCH_FAILED: case FileSystemJsonManager.MSG_ARTICLE_FETCH_SUCCESS:
                case FETCH_SKELETON_MSG: case FETCH_JSON_FOR_CATID_MSG:
                case FETCH_JSON_FOR_ARTICLEID_MSG: case FETCH_FAVOURITES_MSG: case FETCH_APP_SETTINGS_MSG:
                case FETCH_TIMESTAMP_MSG: case FETCH_ADS_MSG: case HANDLE_DEVICE_INFO: case GET_HASH_MSG:
                case WebViewHelper.WEBVIEW_TRIGGER_MSG: case WebViewHelper.WEBVIEW_CLEAR_WEBVIEWS:
                case WebViewHelper.WEBVIEW_UPDATE_MSG: case WebViewHelper.WEBVIEW_PUBLISH_MSG: case WebViewHelper.HANDLE_QR_READER:
                    handlePageService(msg);
                    break;
                case WebViewHelper.WEBVIEW_HELPER_REFRESH_TYPE: case TimeStampChecker.MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH:
                case TimeStampChecker.BAD_NETWORK_GENWICRUZ:
                    handleRefresh(msg);
                    break;
                case HANDLE_SEARCH: case HANDLE_FAVORITES: case DISPLAY_FAVORITES: case REMOVE_FAVOURITES: case HANDLE_ADD_FAV:
                case HANDLE_DEL_FAV: case HANDLE_IS_FAV:
                    handleSearchAndFavourites(msg);
                    break;
                case HANDLE_SHARE: case WebViewHelper.WEBVIEW_FB_MSG: case WebViewHelper.WEBVIEW_TWITTER_MSG:
                case WebViewHelper.WEBVIEW_EMAIL_MSG: case JavaScriptInterface.POST_TO_TWITTER:
                    handleShare(msg);
                    break;
                case WebViewHelper.WORKSPACE_QUICKACCESS: case WebViewHelper.WORKSPACE_NAVIGATE:
                case WorkspaceManager.MSG_WORKSPACE_APPS_DOWNLOADED: case WorkspaceManager.MSG_WORKSPACE_INVALID_LOGIN:
                    handleWorkspace(msg);
                    break;
                case HANDLE_IN_APP_BILLING_REQUEST_INFO: case HANDLE_IN_APP_BILLING_PROCESS_PURCHASE: case PURCHSE_RECEIPTS_MSG:
                case PURCHSE_MSG: case PURCHSE_PRODUCTS_MSG: case FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED:
                case FileSystemJsonManager.MSG_CATSTORE_CAT_DOWNLOADED:
                    handleAppServices(msg);
                    break;
                default:
                    // Codes outside every group are only logged.
                    Log.d(TAG, "unhandled message " + msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.gwmain);
        String netId = getIntent().getStringExtra("net_id");
        // An explicit net_id extra takes precedence over the network id stored in preferences.
        mNetID = netId != null ? netId : PreferencesManager.instance(this).getNetid();
        uniqueId = UniqueID.getGobalUniqueDeviceID(this);
        mShouldDisplayDialog = true;
        // The model is initialised before the pipeline starts at the end of this method.
        ModelFactory.initModelInstance(this, getString(R.string.datasystem));
        mMergerManager = MergerManager.getInstance(this);

        mSlidingPanel = (SlidingPanel) findViewById(R.id.parent_layout);
        sCategoryDownloadProgress = (ProgressBar) findViewById(R.id.cat_download_progress);
        // Both toolbars get mHandler, so the links and messages from them are handled by this
        // activity.
        initTopToolbars(mHandler, (PagerWebView) findViewById(R.id.top_webview));
        initBottomToolbar(mHandler, (PagerWebView) findViewById(R.id.bottom_webview));
        mPopUpWindowController = new PopUpWindowController(this, mHandler);
        initSectionWebView();

        // Cache and network present: the status check runs and its reply, arriving on mHandler,
        // starts the pipeline. Otherwise, as on a first launch with no cache or an offline start,
        // the pipeline starts straight away with no update list.
        if (FileManager.isCacheDataExist(this) && Utility.isNetworkAvailable(this)) {
            TimeStampChecker.instance(this).downloadTimstamp(mHandler, false, false, null);
        } else {
            startDownloadManager(null);
        }
    }

    /**
     * Sets up the left pane's web view: JavaScript on, one bridge object both kept on the view and
     * exposed to scripts as GarlalixAndroid, and a client that sends every link through
     * WebViewHelper with this activity's handler.
     */
    private void initSectionWebView() {
        mSectionWebView = (PagerWebView) findViewById(R.id.webview1);
        mSectionWebView.setTag(WebViewHelper.SECTIONWEB);
        mSectionWebView.getSettings().setJavaScriptEnabled(true);
        JavaScriptInterface js = new JavaScriptInterface(this);
        js.setHandler(mHandler);
        js.setWebview(mSectionWebView);
        mSectionWebView.setJsInterface(js);
        mSectionWebView.addJavascriptInterface(js, "GarlalixAndroid");
        // The override calls the three-argument overload so that link messages are posted to
        // mHandler.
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
        // The source URL is the key under which the merged pages are stored; showPager reads them
        // back with the same key to report the page shown.
        final String url = bundle.getString(SOURCE_URL);
        String type = bundle.getString("templateType");
        MergerManager.MergeListener listener = new MergerManager.MergeListener() {
            @Override
            public void onMergeFinished(int mergeType, List<WebviewDto> dtos) {
                // Only an article pager opens at the merged position; lists open at their first page.
                bundle.putInt(DownloadManager.SELECTED_ARTICLE_ID, mergeType == TemplateManager.ARTICLE_TEMPLATE ? ArticleHTMLJSONMerger.mArticleFinalPosition : 0);
                // A new ArrayList holds the pages, so the stored list is separate from the list
                // object the merger passed in.
                mMergerManager.mAllMergedTemplates.put(url, new ArrayList<WebviewDto>(dtos));
                showPager(bundle, navigate);
            }

            @Override
            public void onMergeFaild(String error) {
                Log.e(TAG, "merge failed: " + error);
                // On failure only the progress dialog closes; no pager is shown and the current
                // page stays.
                Utility.hideProgressDialog(true);
            }
        };
        // Recorded before the merge starts, so it holds the requested type even if the merge later
        // fails.
        mTemplateType = type;
        String jsonId = bundle.getString(DownloadManager.SELECTED_JSON_ID);
        String pageName = bundle.getString(DownloadManager.SELECTED_PAGE_NAME);
        // The type picks the merger: "categories" and "articles" match case-insensitively, and any
        // other value, null included, is merged as a single article whose id comes from
        // article_jsonId.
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
        // The merge listener can answer after the activity began finishing; no fragment is
        // committed then.
        if (isFinishing()) {
            return;
        }
        PagerFragment fragment = PagerFragment.newInstance(bundle, mHandler);
        FragmentManager fm = getSupportFragmentManager();
        // A navigation that arrives before any pager exists takes the else branch, so the first
        // pager lands in frame1.
        if (navigate && mPagerFragment != null) {
            int outId = mCurrentFrameId;
            // Frames alternate: with frame1 on screen the new pager goes into frame2, and the next
            // navigation goes back into frame1. onBackPressed flips the id in the same way.
            mCurrentFrameId = outId == R.id.frame1 ? R.id.frame2 : R.id.frame1;
            // commitAllowingStateLoss lets a merge that finishes after the state has been saved
            // still show its pages, though the transaction is then not part of the saved state.
            fm.beginTransaction().replace(mCurrentFrameId, fragment).addToBackStack(null).commitAllowingStateLoss();
            mPagerFragment = fragment;
            // The new frame animates in over the old one; onTransitionStart and onTransitionEnd
            // block input for the length of the animation.
            runTransition(findViewById(mCurrentFrameId), findViewById(outId), false);
        } else {
            // A start-up or redraw gets no back-stack entry, and frame2 is hidden so that only
            // frame1 shows.
            fm.beginTransaction().replace(R.id.frame1, fragment).commitAllowingStateLoss();
            mCurrentFrameId = R.id.frame1;
            mPagerFragment = fragment;
            findViewById(R.id.frame1).setVisibility(View.VISIBLE);
            findViewById(R.id.frame2).setVisibility(View.GONE);
        }
        // Runs the commit now, so the fragment is in place before the toolbars reload and the page
        // is reported.
        fm.executePendingTransactions();
        loadToolbars();
        // Reports the page at the selected position: an article pager merged to position 3 reports
        // pages.get(3), and a list reports page 0. Bundles from pagerListener carry no position,
        // so getInt gives 0.
        reportPageShown(mMergerManager.mAllMergedTemplates.get(bundle.getString(SOURCE_URL)), bundle.getInt(DownloadManager.SELECTED_ARTICLE_ID));
    }

    /**
     * Without user settings or their transitions it uses the transition named NONE with no config.
     * Otherwise it uses the settings' default transition and that name's config entry, which is
     * null when the map has none.
     */
    private void runTransition(View in, View out, boolean isGoBack) {
        String type = "NONE";
        Map config = null;
        UserSettings settings = UserSettingManager.getInstance(this).getUserSettings();
        if (settings != null && settings.transitions != null) {
            type = settings.transitions.defaultTransition;
            config = settings.transitions.config.get(type);
        }
        Transition transition = TransitionFactory.getTransition(type);
        // init must run before animate so that the transition has its config and listener.
        transition.init(config, this);
        transition.animate(in, out, isGoBack);
    }

    @Override
    public void onTransitionStart(View in, View out, boolean isGoBack) {
        // Input is blocked from the transition's start until onTransitionEnd, so a back press or
        // touch mid-animation cannot start another fragment change.
        sConsumeEvent = true;
    }

    @Override
    public void onTransitionEnd(View in, View out, boolean isGoBack) {
        sConsumeEvent = false;
    }

    /**
     * Either toolbar controller can be absent; each one that exists reloads its toolbar.
     */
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
        // Dialogs close and input unblocks whichever page reported itself loaded.
        Utility.dissmissLoadingDialog();
        Utility.hideProgressDialog(true);
        sConsumeEvent = false;
        if (mPagerFragment != null) {
            PagerWebView webView = mPagerFragment.getMainWebView();
            // A page whose bridge asked for its context on load gets setContext invoked now that
            // it has loaded.
            if (webView != null && webView.getJsInterface() != null && webView.getJsInterface().isInvokeContextOnLoad()) {
                webView.getJsInterface().invokeSetContext();
            }
            mPagerFragment.checkAndDisplayAdmob();
        }
        // After each page load the pipeline caches the images named in the JSON data.
        mDownloadManager.cacheJsonImages();
    }

    /** The end of a refresh that DownloadManager reports (2, 3, 4, 511): the pull header closes. */
    private void completeRefresh() {
        // Both refresh flags are cleared, so a later status answer is no longer taken as belonging
        // to a pull-down refresh.
        mIsPullDownRefresh = false;
        mRefreshStatusPending = false;
        Utility.hideProgressDialog(true);
        // The page on screen closes its pull header.
        if (mPagerFragment != null && mPagerFragment.getMainWebView() != null) {
            mPagerFragment.getMainWebView().completeRefresh();
        }
    }

    /** Opens the page a link names (4001): its pages go into a new pager on the back stack. */
    public void processWebviewHelperMsg(Message msg, PagerWebView source) {
        // The sections pane closes before the new page opens.
        mSlidingPanel.closePane();
        Bundle data = msg.getData();
        // Bundle's copy constructor gives a separate bundle, so the keys added below don't change
        // the message's own data.
        Bundle bundle = new Bundle(data);
        bundle.putString(DownloadManager.SELECTED_JSON_ID, data.getString(Utility.CATEGORY_JSON_ID));
        bundle.putString(DownloadManager.SELECTED_PAGE_NAME, data.getString(Utility.PAGE_NAME));
        // navigate is true, so the new pager goes into the other frame and onto the back stack.
        mergeAndShow(bundle, true);
    }

    public boolean handleExternalLinks(String url) {
        // A new WebViewHelper is made for each call, bound to mHandler.
        return new WebViewHelper(this, mHandler).handleExternalLinks(url);
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped while a transition runs.
        if (sConsumeEvent) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // With no back-stack entries left, back closes the activity.
        if (fm.getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        int outId = mCurrentFrameId;
        // popBackStackImmediate finishes the pop before the lookup below. The frame id then flips
        // the same way showPager flipped it, so going back from frame2 makes frame1 the current
        // frame again.
        fm.popBackStackImmediate();
        mCurrentFrameId = outId == R.id.frame1 ? R.id.frame2 : R.id.frame1;
        mPagerFragment = (PagerFragment) fm.findFragmentById(mCurrentFrameId);
        // The reverse transition runs with the restored frame coming in and the popped one going
        // out.
        runTransition(findViewById(mCurrentFrameId), findViewById(outId), true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the flag is set, every touch is reported as handled and never reaches the views.
        return sConsumeEvent || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed during a transition; other keys go on as usual.
        return (sConsumeEvent && keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }

    /** A pull-down refresh of one category (212): the page on screen is drawn again if it shows that category. */
    public void callRefreshForCatUpdation(String catId) {
        // Each page's WebviewDto is kept as a view tag under json_data; the category id is parsed
        // back out of its URL and compared with the refreshed id.
        PagerWebView page = mPagerFragment == null ? null : mPagerFragment.getMainWebView();
        WebviewDto dto = page == null ? null : (WebviewDto) page.getTag(R.string.json_data);
        // catId must not be null; a page of another category is left as it is.
        if (dto != null && catId.equals(Utility.parseUrl(this, dto.url).getString(Utility.CATEGORY_JSON_ID))) {
            mPagerFragment.loadHomePageurlInRightWebview(dto.url);
        }
    }

    public void setupInAppBilling() {
        // Until the helper exists, the billing handlers answer that nothing is purchased, that
        // purchases fail and that there are no receipts.
        mBillingHelper = new IabHelper(this);
    }

    /**
     * Before an update: a copy of the JSON data, which restoreCacheBackup puts back. A retry after a failed JSON
     * download (the data no longer whole) keeps the earlier copy.
     */
    public void createCacheBackup() {
        if (FileManager.isCacheDataExist(this)) {
            // copyJsonData empties the backup directory first, so the backup mirrors the data
            // directory exactly.
            copyJsonData(FileManager.getJsonDataDirectory(this), FileManager.getBackupJsonDataDirectory(this));
        }
    }

    /** The user cancelled a failed update: the data from before it comes back. */
    public void restoreCacheBackup() {
        // Only an existing backup directory is restored; without one, the data stays as the failed
        // update left it.
        if (FileManager.getBackupJsonDataDirectory(this).isDirectory()) {
            copyJsonData(FileManager.getBackupJsonDataDirectory(this), FileManager.getJsonDataDirectory(this));
        }
    }

    private void copyJsonData(File from, File to) {
        try {
            // The target is deleted first, so files missing from the source don't survive. If the
            // copy then fails, the target may be partly written, and the only record is a log
            // line.
            FileManager.deleteDirectory(to);
            FileUtils.copyDirectory(from, to);
        } catch (IOException e) {
            Log.e(TAG, "could not copy " + from + ": " + e.getMessage());
        }
    }

    /** After restoreCacheBackup: the pull ends and the app starts again from the restored cache. */
    public void startRestore() {
        // completeRefresh clears the refresh flags and the pull header, then a new pipeline starts
        // from the restored cache with no update list.
        completeRefresh();
        startDownloadManager(null);
    }

    public void setLastContextUrl(String url) {
        mLastContextUrl = url;
    }

    /** Reports the install with the app's version, once: on the first launch's fresh user settings. */
    public void sendDeviceInfoForAnalytics() {
        AnalyticsConnector analytics = AnalyticsFactory.getAnalyticsInstance();
        // Runs only when analytics is configured and preferences mark a first launch; this
        // package's versionName is what gets reported.
        if (analytics != null && PreferencesManager.instance(this).isFirstLaunch()) {
            try {
                analytics.reportInstallation(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "no version to report: " + e);
            }
        }
    }

    public void resetSessionTime() {
        // onPause measures the session length from this time.
        mSessionStartTime = System.currentTimeMillis();
    }

    /** A swipe to another page: analytics gets the page, and the full-screen interstitial counts it. */
    public void reportPageSwipe() {
        // Reports the dto the pager now shows; mPagerFragment must not be null here.
        reportPageShown(mPagerFragment.getCurDto());
        UserSettings settings = UserSettingManager.getInstance(this).getUserSettings();
        if (settings != null && settings.interstitialAd != null) {
            // The interstitial is built from the settings on the first swipe that finds
            // interstitial settings, then reused for the rest of the activity's life.
            if (mInterstitialAd == null) {
                mInterstitialAd = new InterstitialAd(this, settings.interstitialAd);
            }
            // Each swipe counts both as a swipe and as a page view.
            mInterstitialAd.reportSwipe();
            mInterstitialAd.reportPageView();
        }
    }

    public void hideToolbars(boolean hide) {
        // Both toolbars always share one visibility here.
        int visibility = hide ? View.GONE : View.VISIBLE;
        findViewById(R.id.top_webview).setVisibility(visibility);
        findViewById(R.id.bottom_webview).setVisibility(visibility);
    }

    /** Rebuilds the sections page of a category from the data on disk into the left pane. */
    public void loadSectionDataFromCache(String catId) {
        // The HTML is built from data on disk and loaded with the resource base URL followed by
        // the network id, so relative links in it resolve under that network's resources.
        mSectionHtml = new SectionHTMLJSONMerger(this).createAndMergeSectionPage(catId);
        mSectionWebView.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, mSectionHtml,
                "text/html", "UTF-8", null);
        // Marks the left pane as loaded, which stops handleNavigation from building it again.
        mLefteMenu = mSectionWebView;
    }

    /** Builds the sections page of a category (into the left pane for 4003), then hands the message on (4003 or 5041). */
    public void loadSectionDataFromCache(String catId, Handler handler, Message msg) {
        // Only the sections-dialog message fills the pane; for other messages the HTML is just
        // kept for the sections pop-over.
        if (msg.what == ToolBarController.WEBVIEW_HELPER_SECTION_DIALOG_MSG) {
            loadSectionDataFromCache(catId);
        } else {
            mSectionHtml = new SectionHTMLJSONMerger(this).createAndMergeSectionPage(catId);
        }
        // The message goes out after the HTML is ready, so its handler finds mSectionHtml set.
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
        // Both toolbars move to the same horizontal position.
        findViewById(R.id.top_webview).setX(x);
        findViewById(R.id.bottom_webview).setX(x);
    }

    public void prepareSwipeNav(JSONArray swipeNav) {
        mSwipeNav = swipeNav;
    }

    /** The page context (getContextCall, on the UI thread): it reaches the toolbars, and its page is remembered. */
    public void setContext(String json, PagerWebView webView) {
        if (mTopWebviewController != null) {
            // Both toolbars get the same context JSON.
            mTopWebviewController.loadurl(json);
        }
        if (mBottomWebviewController != null) {
            mBottomWebviewController.loadurl(json);
        }
        WebviewDto dto = (WebviewDto) webView.getTag(R.string.json_data);
        // The page's URL comes from its json_data tag; a page without that tag sets the remembered
        // URL to null.
        setLastContextUrl(dto == null ? null : dto.url);
    }

    /** appsurl/getjson/articles/<cat>?cnt=: fetches cnt articles after those held; 215 answers the page's callback. */
    public void handleArticlesGetjson(WeakReference<PagerWebView> webView, Message msg, Bundle bundle, boolean alertNoInternet) {
        // Offline, nothing is fetched; an alert shows only when the bundle's ALERT_NO_INTERNET
        // flag is set.
        if (!Utility.isNetworkAvailable(this)) {
            if (bundle.getBoolean(WebViewHelper.ALERT_NO_INTERNET)) {
                Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
            }
            return;
        }
        // The page is held weakly; if it is gone before the answer arrives, get() yields null.
        mArticlesPage = webView;
        String catId = bundle.getString(FileSystemJsonManager.CAT_ID);
        FileSystemJsonManager manager = FileSystemJsonManager.getInstance(this);
        // catId must parse as an int, or Integer.parseInt throws NumberFormatException.
        JSONObject category = manager.getJsonDataForMerging(manager.getJsonArray(), Integer.parseInt(catId), true);
        // The category object keys its article array by the category id; a missing category or
        // array counts as 0 held. For example, 20 held and a fetch size of 10 pass offset 20 and
        // count 10.
        JSONArray held = category == null ? null : category.optJSONArray(catId);
        manager.incrementalFetch(this, mHandler, catId, held == null ? 0 : held.length(),
                bundle.getInt(WebViewHelper.ARTICLES_FETCH_SIZE), bundle.getString(WebViewHelper.CALLBACK));
    }

    /** The sections menu closed: analytics gets a sections view of the category on screen. */
    public void addSectionsNavigationAnalytics() {
        // The dto's analyticsInfo is read without a null check. String.valueOf turns a missing
        // parameter into the text null.
        WebviewDto dto = mPagerFragment == null ? null : mPagerFragment.getCurDto();
        if (AnalyticsFactory.getAnalyticsInstance() != null && dto != null) {
            AnalyticsFactory.getAnalyticsInstance().reportSectionsView(new Date(),
                    String.valueOf(dto.analyticsInfo.getParam(AnalyticsConnector.GARLALIX_EVENT_CATEGORY_ID)),
                    String.valueOf(dto.analyticsInfo.getParam(AnalyticsConnector.GARLALIX_EVENT_CATEGORY_TITLE)));
        }
    }

    /** The pager bundle of a page URL, with the keys PagerFragment reads. */
    private Bundle pageBundle(String url) {
        // parseUrl yields the category id and page name, which are copied under the keys
        // mergeAndShow reads; the URL itself goes under SOURCE_URL, which keys the merged pages.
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
            // Pops every back-stack entry at once, which leaves frame1 holding the pager that was
            // shown without a back-stack entry.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mCurrentFrameId = R.id.frame1;
            mPagerFragment = (PagerFragment) fm.findFragmentById(R.id.frame1);
            // No transition runs when frame1 was already the frame on screen.
            if (outId != R.id.frame1) {
                runTransition(findViewById(R.id.frame1), findViewById(outId), true);
            }
        }
        String home = PreferencesManager.instance(this).getOriginalHomePageUrl();
        // The home URL must not be null. If there is no pager, or the first pager came from
        // another URL, home is merged and shown in frame1 with no back-stack entry.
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
            case ToolBarController.WEBVIEW_HELPER_SECTION_DIALOG_MSG:
                if (mLefteMenu == null) {
                    // The category id is the last path segment with the query dropped:
                    // "a/b/42?x=1" gives "42".
                    String url = msg.getData().getString("section_url").split("\\?")[0];
                    loadSectionDataFromCache(url.substring(url.lastIndexOf('/') + 1));
                }
                // The pane toggles whether or not the sections page was just built.
                slide();
                break;
            case WebViewHelper.WEBVIEW_HELPER_BACK_MSG:
                onBackPressed();
                break;
            case HANDLE_POPOVER:
                mPopUpWindowController.show(msg.getData().getString("pop_over_url"));
                break;
            case HANDLE_POPOVER_SECTIONS:
                // Shows the HTML last built by loadSectionDataFromCache, which is null if none has
                // been built yet.
                mPopUpWindowController.showSections(mSectionHtml);
                break;
            case HANDLE_HOME_URL_CLICK:
                goHome();
                break;
            case NEXT_URL_MSG:
            case PREV_URL_MSG:
                if (mPagerFragment != null && mPagerFragment.mViewPager != null) {
                    WebViewPager pager = mPagerFragment.mViewPager;
                    // Looks at the neighbour one position after or before the current item; at
                    // either end there may be none, and then nothing happens.
                    View page = pager.getViewAt(pager.getCurrentItem() + (msg.what == NEXT_URL_MSG ? 1 : -1));
                    // Like a swipe, a page is entered only once it has reported itself loaded.
                    if (page != null && ((PagerWebView) page.findViewById(R.id.pagerWebView1)).getJsInterface().isPageShown()) {
                        // The page's view tag holds its position, and the pager scrolls there
                        // smoothly.
                        pager.setCurrentItem((Integer) page.getTag(), true);
                    }
                }
                break;
            case HANDLE_APPSURL_TIMEOUT:
                // A timed-out link unblocks input, then goes back one page or, on the first page,
                // redraws home in place.
                sConsumeEvent = false;
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                } else {
                    mergeAndShow(pageBundle(PreferencesManager.instance(this).getOriginalHomePageUrl()), false);
                }
                break;
            case TOGGLE_TOOLBARS_MSG:
                // Both toolbars hide if either one shows; both show again only when both are
                // hidden.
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

    /** A barcode-scanner app's scan action and the extra holding the text it read. */
    private static final String QR_SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Key of the Intent extra in which the scanner's result comes back.
     */
    private static final String QR_SCAN_RESULT = "SCAN_RESULT";
    /** The page that asked for articles through appsurl/getjson/articles (answered on 215). */
    private WeakReference<PagerWebView> mArticlesPage;
    /** The page's callback for the text of the QR code being scanned. */
    private String mQrCallback;

    /** Calls a function the page named with a JSON value. */
    private void answerPage(WebView page, String callback, Object json) {
        // Builds callback(json): a callback onData with {"a":1} runs onData({"a":1}). String
        // concatenation writes a null value as null.
        Utility.executejavaScript(callback + "(" + json + ");", page, this);
    }

    /** Runs a script on the page on screen and on both toolbars. */
    private void runOnPageAndToolbars(String js) {
        // The same script runs in the page on screen, which is null when there is no pager, and in
        // both toolbars.
        Utility.executejavaScript(js, mPagerFragment == null ? null : mPagerFragment.getMainWebView(), this);
        Utility.executejavaScript(js, (WebView) findViewById(R.id.top_webview), this);
        Utility.executejavaScript(js, (WebView) findViewById(R.id.bottom_webview), this);
    }

    /** What pages ask of the app: more articles, JSON, device info, hashes, publish/subscribe, QR codes. */
    private void handlePageService(Message msg) {
        Bundle data = msg.getData();
        PagerWebView page = mPagerFragment == null ? null : mPagerFragment.getMainWebView();
        String callback = data.getString(WebViewHelper.CALLBACK);
        switch (msg.what) {
            case INCREMENTAL_FETCH:
                // Offline, the loading dialog closes and an alert shows unless the message carries
                // NO_ALERT.
                if (!Utility.isNetworkAvailable(this)) {
                    Utility.dissmissLoadingDialog();
                    if (!data.getBoolean(PagerFragment.NO_ALERT)) {
                        Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                    }
                } else if (mPagerFragment != null) {
                    // A message without a fetch size passes -1.
                    mPagerFragment.sendRequestForIncrementalFetch(data.getInt(WebViewHelper.INDICATOR_FETCH_SIZE, -1));
                }
                break;
            case FileSystemJsonManager.MSG_INCREMENTAL_FETCH_SUCCESS:
                Utility.dissmissLoadingDialog();
                if (mPagerFragment != null) {
                    mPagerFragment.addIncrementalData();
                }
                break;
            case FileSystemJsonManager.MSG_INCREMENTAL_FETCH_FAILED:
                Utility.dissmissLoadingDialog();
                break;
            case FileSystemJsonManager.MSG_ARTICLE_FETCH_SUCCESS:
                // Answers the page that asked through handleArticlesGetjson, not necessarily the
                // page on screen; the callback is read from this message's data.
                answerPage(mArticlesPage == null ? null : mArticlesPage.get(), callback,
                        FileSystemJsonManager.getInstance(this).mIncrementallyFetchedJson);
                break;
            case FETCH_SKELETON_MSG:
                answerPage(page, callback, ModelFactory.getModelInstance().getJSONSkeletonArray());
                break;
            case FETCH_JSON_FOR_CATID_MSG:
            case FETCH_JSON_FOR_ARTICLEID_MSG:
                FileSystemJsonManager manager = FileSystemJsonManager.getInstance(this);
                // The id is the fetch URL's last path segment parsed as an int, so ".../123" looks
                // up 123; a segment that is not a number throws NumberFormatException.
                answerPage(page, callback, manager.getJsonDataForMerging(manager.getJsonArray(),
                        Integer.parseInt(Uri.parse(data.getString(WebViewHelper.FETCH_URL)).getLastPathSegment()), true));
                break;
            case FETCH_FAVOURITES_MSG:
                answerPage(page, callback, FavoriteHtmlJsonManager.getInstance(this).getmJsonData());
                break;
            case FETCH_APP_SETTINGS_MSG:
                // The whole user settings object is serialised with Gson before it reaches the
                // page.
                answerPage(page, callback, new Gson().toJson(UserSettingManager.getInstance(this).getUserSettings()));
                break;
            case FETCH_TIMESTAMP_MSG:
                answerPage(page, callback, FileManager.getTimstampFile(this, TimeStampChecker.NEW_TIMESTAMP_FILENAME));
                break;
            case FETCH_ADS_MSG:
                answerPage(page, callback, GarlalixAdsManager.sAdJson);
                break;
            case HANDLE_DEVICE_INFO:
                if (mPagerFragment != null) {
                    mPagerFragment.handleDeviceInfo(data.getString(WebViewHelper.DEVICE_INFO_CALLBCK_MTHD_NAME));
                }
                break;
            case GET_HASH_MSG:
                // The hash is quoted as a JSON string so that quotes in it cannot break the
                // script; the target web view travels in the message as a Serializable.
                Utility.executejavaScript(getString(R.string.js_gethash_cb, callback, JSONObject.quote(data.getString(GET_HASH))),
                        (WebView) data.getSerializable(WebViewHelper.WEBVIEW_TYPE), this);
                break;
            case WebViewHelper.WEBVIEW_PUBLISH_MSG:
                ((BaseApplication) getApplication()).getObserver().publish(data);
                break;
            case WebViewHelper.WEBVIEW_UPDATE_MSG:
                // Each key of the message data is read with getString, so a value that is not a
                // String becomes null in the map.
                Map<String, String> params = new HashMap<String, String>();
                for (String key : data.keySet()) {
                    params.put(key, data.getString(key));
                }
                // The same update script, with the map as JSON, runs on the page and both
                // toolbars.
                runOnPageAndToolbars(getString(R.string.js_update, new Gson().toJson(params)));
                break;
            case WebViewHelper.WEBVIEW_TRIGGER_MSG:
                String trigger = data.getString(WebViewHelper.TRIGGER_URL);
                // The trigger name is whatever follows "/trigger/", nine characters long, so
                // "appsurl/trigger/reload" gives "reload".
                runOnPageAndToolbars(getString(R.string.js_trigger, trigger.substring(trigger.indexOf("/trigger/") + 9)));
                break;
            case WebViewHelper.WEBVIEW_CLEAR_WEBVIEWS:
                // Only the page on screen has its cache and history cleared; the public flag is
                // set for other code to read.
                isClearWebview = true;
                if (page != null) {
                    page.clearCache(true);
                    page.clearHistory();
                }
                break;
            case WebViewHelper.HANDLE_QR_READER:
                // Kept for onActivityResult, which answers the page once the scan returns; a
                // second request overwrites it.
                mQrCallback = callback;
                try {
                    // HANDLE_QR_READER doubles as the request code, which is how onActivityResult
                    // recognises the scan. With no scanner app installed, the request ends in a
                    // log line.
                    startActivityForResult(new Intent(QR_SCAN_ACTION), WebViewHelper.HANDLE_QR_READER);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no QR reader installed: " + e);
                }
                break;
            default:
                break;
        }
    }

    /** Set while the status check of a pull-down refresh runs, whose answer (505) shares its code with "bad network". */
    private boolean mRefreshStatusPending;

    /**
     * Pull-down refresh: the page's appsurl/refresh?type=a,b (4010) refreshes those parts; without a type the
     * status check (505) names the changed ones. A failed request the activity made (506), or a bad network (505
     * otherwise), ends the pull.
     */
    private void handleRefresh(Message msg) {
        // The refresh link's type query parameter names the parts to refresh.
        if (msg.what == WebViewHelper.WEBVIEW_HELPER_REFRESH_TYPE) {
            mIsPullDownRefresh = true;
            String type = Uri.parse(msg.getData().getString(WebViewHelper.REFRESH_WITH_TYPE)).getQueryParameter("type");
            if (TextUtils.isEmpty(type)) {
                // With no type, the status check runs in refresh mode, and its answer is accepted
                // only while this flag is set.
                mRefreshStatusPending = true;
                TimeStampChecker.instance(this).downloadTimstamp(mHandler, true, false, null);
            } else {
                // For example, type=a,b refreshes parts a and b with no status check.
                mDownloadManager.startForRefresh(mHandler, type.split(","));
            }
        } else if (msg.what == TimeStampChecker.MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH && mRefreshStatusPending) {
            // The flag is cleared first; the pipeline then gets the updated list and refreshes
            // from it.
            mRefreshStatusPending = false;
            mDownloadManager.setTimestampArry(TimeStampChecker.instance(this).getUpdatedJsonArray());
            mDownloadManager.startForRefresh(mHandler, null);
        } else {
            // Any other code, or a refresh answer with no check pending, ends the pull; only the
            // bad-network code also shows an alert.
            completeRefresh();
            if (msg.what == TimeStampChecker.BAD_NETWORK) {
                Utility.displayAlert(this, getString(R.string.error_title), getString(R.string.no_internet_msg),
                        android.R.string.ok, null);
            }
        }
    }

    /** Shows merged pages (search 7, favourites 5) in a new pager under the bundle's URL. */
    private MergerManager.MergeListener pagerListener(final Bundle bundle) {
        return new MergerManager.MergeListener() {
            @Override
            public void onMergeFinished(int mergeType, List<WebviewDto> dtos) {
                mMergerManager.mAllMergedTemplates.put(bundle.getString(SOURCE_URL), new ArrayList<WebviewDto>(dtos));
                // Records whether the pager about to show holds search results.
                sDisplayedSearch = mergeType == TemplateManager.SEARCH_TEMPLATE;
                // Results open as a navigation, in the other frame and on the back stack.
                showPager(bundle, true);
            }

            @Override
            public void onMergeFaild(String error) {
                Log.e(TAG, "merge failed: " + error);
                // Input unblocks and the dialog closes; no pager is shown.
                sConsumeEvent = false;
                Utility.hideProgressDialog(true);
            }
        };
    }

    /** Search results and the favourites. */
    private void handleSearchAndFavourites(Message msg) {
        Bundle data = msg.getData();
        // A fresh bundle: search and favourites pagers carry only their URL, their template type
        // and, for search, the load flag.
        Bundle bundle = new Bundle();
        switch (msg.what) {
            case HANDLE_SEARCH:
                // The search URL is both the key for the merged pages and the merge input.
                bundle.putString(SOURCE_URL, data.getString(SEARCH_URL));
                bundle.putBoolean(LOAD_SEARCH_URL, true);
                bundle.putString("templateType", "search");
                mMergerManager.createSearchPage(pagerListener(bundle), data.getString(SEARCH_URL), mHandler);
                break;
            case HANDLE_FAVORITES:
                // mPagerFragment must not be null for the favourite actions.
                mPagerFragment.handlefavorites();
                break;
            case REMOVE_FAVOURITES:
                mPagerFragment.removefavorites(false, null);
                break;
            case DISPLAY_FAVORITES:
                // With "favourite" (the first favourite was added) the list is only fetched and stored.
                bundle.putString(SOURCE_URL, WebViewHelper.FAVORITES);
                bundle.putString("templateType", "favorites");
                // A null listener makes the merger only fetch and store the list; otherwise the
                // list opens as a new pager keyed by the favourites URL.
                mMergerManager.createFavoritePage(data.getBoolean(IDENTIFIER_FAVOURITE) ? null : pagerListener(bundle),
                        true, null, mHandler);
                break;
            default:
                // The add, delete and is-favourite codes go here.
                answerFavourite(msg);
                break;
        }
    }

    /**
     * 5034/5035 change the favourites on the server, and come back with arg1 = 1; then, as for 5036, the page's
     * callback gets {item_id, result}, and a favourites page on screen shows the new list.
     */
    private void answerFavourite(Message msg) {
        Bundle data = msg.getData();
        // The code picks the data key: add, delete or is-favourite.
        String key = msg.what == HANDLE_ADD_FAV ? WebViewHelper.ADD_FAV : msg.what == HANDLE_DEL_FAV ? WebViewHelper.DEL_FAV
                : WebViewHelper.IS_FAV;
        Map<String, String> params = (Map<String, String>) data.getSerializable(key);
        FavoriteHtmlJsonManager favourites = FavoriteHtmlJsonManager.getInstance(this);
        // First pass of an add or delete (arg1 0): a copy of the message with arg1 1 goes to
        // changeFavorite along with mHandler, so the server's answer comes back here and skips
        // this branch.
        if (msg.what != HANDLE_IS_FAV && msg.arg1 == 0) {
            Message done = Message.obtain(msg);
            done.arg1 = 1;
            favourites.changeFavorite(msg.what == HANDLE_ADD_FAV ? "add" : "remove", params.get("item_id"), mHandler, done);
            return;
        }
        // After a change, a favourites pager on screen reloads its list; mPagerFragment must not
        // be null.
        if (msg.what != HANDLE_IS_FAV && "favorites".equals(mPagerFragment.mTemplateType)) {
            mPagerFragment.refreshFavorites();
        }
        if (params.get("callback") != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("item_id", params.get("item_id"));
                // For add and is-favourite the result is whether the item is a favourite now; for
                // delete, whether it is gone. Deleting item 7, now no longer a favourite, gives
                // false != true, which is true.
                json.put("result", favourites.isFavorite(params.get("item_id")) != (msg.what == HANDLE_DEL_FAV));
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
            Utility.executejavaScript(getString(R.string.js_fav_cb, params.get("callback"), json.toString()),
                    (WebView) data.getSerializable(WebViewHelper.WEBVIEW_TYPE), this);
        }
    }

    /** The web sign-in (FBLoginActivity) came back: once signed in, the Facebook or Twitter share goes on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful sign-in posts the share message again, so handleShare runs once more for
        // the same service.
        if (resultCode == RESULT_OK && (requestCode == FB_LOGIN_REQUEST || requestCode == TW_LOGIN_REQUEST)) {
            mHandler.sendEmptyMessage(requestCode == FB_LOGIN_REQUEST ? WebViewHelper.WEBVIEW_FB_MSG
                    : WebViewHelper.WEBVIEW_TWITTER_MSG);
        } else if (resultCode == RESULT_OK && requestCode == WebViewHelper.HANDLE_QR_READER && mPagerFragment != null) {
            // The scanned text is quoted as a JSON string before it reaches the page's callback.
            answerPage(mPagerFragment.getMainWebView(), mQrCallback, JSONObject.quote(data.getStringExtra(QR_SCAN_RESULT)));
        }
    }

    /** The share sheet, Facebook, Twitter and e-mail. */
    private void handleShare(Message msg) {
        if (msg.what == HANDLE_SHARE) {
            // The share sheet gets the URL the page gave.
            shareHelper.share(msg.getData().getString(SHARE_URL), this);
        } else if (msg.what == JavaScriptInterface.POST_TO_TWITTER) {
            // Twitter reported a successful post, so only an alert shows.
            Utility.displayAlert(this, R.string.tw_success_title, R.string.tw_success_msg, android.R.string.ok, null);
        } else if (mPagerFragment != null && mPagerFragment.getMainWebView() != null) {
            // What the page on screen gave through GarlalixAndroid goes straight to the app the link names.
            JavaScriptInterface page = mPagerFragment.getMainWebView().getJsInterface();
            boolean email = msg.what == WebViewHelper.WEBVIEW_EMAIL_MSG;
            Map<String, String> params = new java.util.HashMap<String, String>();
            params.put("target", email ? Constants.ShareConstants.MAIL : msg.what == WebViewHelper.WEBVIEW_FB_MSG
                    ? Constants.ShareConstants.FACEBOOK : Constants.ShareConstants.TWITTER);
            params.put("shareSubj", page.getMEmailSubject());
            // Email uses the bridge's email body; Facebook and Twitter both take the Facebook
            // text.
            params.put("shareMesg", email ? page.getMEmailBody() : page.getMFacebookText());
            params.put("shareLink", page.getMSourceLink());
            shareHelper.share(params, this);
        }
    }

    /** The options menu: the settings, or in preview mode the preview item; both open the settings. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Preview mode decides which menu is inflated.
        getMenuInflater().inflate(Utility.isPreviewMode(this) ? R.menu.preview_menu : R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the superclass.
        if (item.getItemId() != R.id.menu_settings && item.getItemId() != R.id.menu_preview_mode) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /** In the viewer, the workspace menu: a pop-over behind ws_tab_menu on tablets, a drawer on phones. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With the workspace feature off, no workspace menu is set up.
        if (!getResources().getBoolean(R.bool.enable_workspace_app)) {
            return;
        }
        if (IS_TABLET) {
            final View popover = findViewById(R.id.ws_tab_popover);
            findViewById(R.id.ws_tab_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.ws_tab_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popover.setVisibility(popover.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            mSlidingDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
            mSlidingDrawer.setVisibility(View.VISIBLE);
        }
        // The phone and the tablet button ids all get the listener, so the layout must contain all
        // eight ids whichever form is shown.
        for (int id : new int[] {R.id.ws_refresh_btn, R.id.ws_exit_btn, R.id.ws_terms_btn, R.id.ws_feedback_btn,
                R.id.ws_refresh_btn_tab, R.id.ws_exit_btn_tab, R.id.ws_terms_btn_tab, R.id.ws_feedback_btn_tab}) {
            findViewById(id).setOnClickListener(mWorkspaceMenuListener);
        }
    }

    /** Refresh reloads the list of apps (shown once it arrives, 981), exit goes back to it; terms and feedback pages. */
    private final View.OnClickListener mWorkspaceMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Featured apps sign in with empty credentials, others with the stored name and
            // password. The overlay stays until handleWorkspace closes it on the reply.
            if (id == R.id.ws_refresh_btn || id == R.id.ws_refresh_btn_tab) {
                PreferencesManager prefs = PreferencesManager.instance(GarlalixCruzActivity.this);
                boolean featured = WorkspaceLoginActivity.mIsFeaturedApps;
                startActivity(new Intent(GarlalixCruzActivity.this, LoadingOverlay.class).putExtra("FOR_REFRESH", true));
                WorkspaceManager.getInstance(GarlalixCruzActivity.this).downloadListOfApps(
                        featured ? "" : prefs.getWorkspaceUname(), featured ? "" : prefs.getWorkspacePass(), mHandler);
            } else if (id == R.id.ws_exit_btn || id == R.id.ws_exit_btn_tab) {
                finish();
            } else {
                final Dialog dialog = new Dialog(GarlalixCruzActivity.this);
                dialog.setContentView(R.layout.webviewdialog);
                // The dialog loads the base URL followed by the terms or the feedback path.
                boolean terms = id == R.id.ws_terms_btn || id == R.id.ws_terms_btn_tab;
                ((WebView) dialog.findViewById(R.id.ws_webview)).loadUrl(getString(R.string.base_url)
                        + getString(terms ? R.string.ws_terms : R.string.ws_feedback));
                dialog.findViewById(R.id.ws_close_dlg_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

    /** Opens another app of the workspace list (its entry found by network id) in place of this one. */
    private void openWorkspaceApp(String netId) {
        try {
            // Which file is read depends on the featured flag; each network entry's applications
            // array is searched for the entry whose network_id equals netId.
            JSONArray networks = new JSONArray(FileManager.readDataFromFile(
                    WorkspaceLoginActivity.mIsFeaturedApps ? "WorkSpaceFeatured.json" : "WorkspaceData.json", this));
            for (int i = 0; i < networks.length(); i++) {
                JSONArray apps = networks.getJSONObject(i).getJSONArray("applications");
                for (int j = 0; j < apps.length(); j++) {
                    if (apps.getJSONObject(j).getString("network_id").equals(netId)) {
                        WorkspaceLoginActivity.openApp(this, apps.getJSONObject(j).toString());
                        // Opening another app finishes this activity.
                        finish();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A read or parse failure falls through to the no-access alert, as does a network id
            // missing from the list.
            Log.e(TAG, "no list of apps: " + e);
        }
        Utility.displayAlert(this, R.string.login_err_title, R.string.login_err_no_access, android.R.string.ok, null);
    }

    /** Workspace quick access, switching apps and the workspace login replies. */
    private void handleWorkspace(Message msg) {
        // Every workspace reply first closes the loading overlay if one is showing.
        if (LoadingOverlay.instance != null) {
            LoadingOverlay.instance.finish();
        }
        switch (msg.what) {
            case WebViewHelper.WORKSPACE_QUICKACCESS:
                if (msg.obj != null) { // the same code: the apps request failed (HttpTask)
                    Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                    break;
                }
                final View view = getLayoutInflater().inflate(R.layout.net_id_layout, null);
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.quickaccessnetid_title)
                        .setView(view).show();
                view.findViewById(R.id.net_id_done_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty or whitespace-only input leaves the dialog open.
                        String netId = ((EditText) view.findViewById(R.id.net_id_txt)).getText().toString().trim();
                        if (!TextUtils.isEmpty(netId)) {
                            dialog.dismiss();
                            openWorkspaceApp(netId);
                        }
                    }
                });
                break;
            case WebViewHelper.WORKSPACE_NAVIGATE:
                openWorkspaceApp(msg.getData().getString(WebViewHelper.GOTO_NETID));
                break;
            case WorkspaceManager.MSG_WORKSPACE_APPS_DOWNLOADED:
                finish(); // back to the workspace screen, which shows the list just saved
                break;
            default:
                // The remaining code of this group, an invalid login, lands here.
                Utility.displayAlert(this, R.string.login_err_title, R.string.login_err_msg, android.R.string.ok, null);
                break;
        }
    }

    /** The query key of the product (or comma-separated products) in the pages' billing links. */
    private static final String PRODUCT_ID = "productId";
    private IabHelper mBillingHelper;
    private InterstitialAd mInterstitialAd;
    /**
     * Set when the activity object is made and reset by resetSessionTime.
     */
    private long mSessionStartTime = System.currentTimeMillis();

    /**
     * A page came on screen: analytics reports the page shown before it. Inline ad pages are not pages, and pages
     * the mergers give no analytics type (search, favourites) are not reported.
     */
    private void reportPageShown(WebviewDto dto) {
        if (AnalyticsFactory.getAnalyticsInstance() != null && dto != null && dto.templateType != TemplateManager.INTERSTITIAL_TEMPLATE
                && dto.analyticsInfo != null && dto.analyticsInfo.getType() != null) {
            AnalyticsFactory.getAnalyticsInstance().saveAndReportPageDisplayInfo(dto.analyticsInfo, null);
        }
    }

    private void reportPageShown(List<WebviewDto> pages, int position) {
        // A null list, or a position past its end, reports nothing.
        if (pages != null && position < pages.size()) {
            reportPageShown(pages.get(position));
        }
    }

    /** Runs a page callback with a JSON answer in the page on screen. */
    private void answerPage(int script, String callback, String json) {
        // Nothing runs without a callback or a pager on screen.
        if (callback != null && mPagerFragment != null) {
            Utility.executejavaScript(getString(script, callback, json), mPagerFragment.getMainWebView(), this);
        }
    }

    /**
     * productState("gold", true) gives {"productId":"gold","purchased":true}.
     */
    private JSONObject productState(String sku, boolean purchased) {
        JSONObject product = new JSONObject();
        try {
            product.put(PRODUCT_ID, sku);
            product.put("purchased", purchased);
        } catch (JSONException e) {
            Log.e(TAG, "product state: " + e);
        }
        return product;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().onResume();
        }
    }

    /** The session so far is kept; it is sent when the app comes back after more than 30 s. */
    @Override
    protected void onPause() {
        AnalyticsConnector analytics = AnalyticsFactory.getAnalyticsInstance();
        if (analytics != null) {
            // Milliseconds become whole seconds by integer division: 95500 ms gives 95.
            analytics.reportSessionStatistics((System.currentTimeMillis() - mSessionStartTime) / 1000, false);
            analytics.onPause();
        }
        super.onPause();
    }

    /** In-app billing and the offline download of categories. */
    @SuppressWarnings("unchecked")
    private void handleAppServices(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case HANDLE_IN_APP_BILLING_REQUEST_INFO:
            case PURCHSE_PRODUCTS_MSG: {
                // Product ids come comma-separated, so "a,b" gives two entries, each with its own
                // purchased flag. A missing productId becomes the text null, giving one entry for
                // it.
                Map<String, String> params = (Map<String, String>) data.getSerializable(
                        msg.what == PURCHSE_PRODUCTS_MSG ? WebViewHelper.PURCHASE : WebViewHelper.IN_APP_BILLING);
                JSONArray products = new JSONArray();
                for (String sku : TextUtils.split(String.valueOf(params.get(PRODUCT_ID)), ",")) {
                    products.put(productState(sku, mBillingHelper != null && mBillingHelper.hasPurchase(sku)));
                }
                answerPage(R.string.js_product_info_cb, params.get(WebViewHelper.CALLBACK), products.toString());
                break;
            }
            case HANDLE_IN_APP_BILLING_PROCESS_PURCHASE:
            case PURCHSE_MSG: {
                Map<String, String> params = (Map<String, String>) data.getSerializable(
                        msg.what == PURCHSE_MSG ? WebViewHelper.PURCHASE : WebViewHelper.IN_APP_BILLING);
                final String callback = params.get(WebViewHelper.CALLBACK);
                // Whenever the purchase ends, the page's callback gets the product's state.
                IabHelper.OnIabPurchaseFinishedListener done = (purchased, sku) ->
                        answerPage(R.string.js_purchase_product_cb, callback, productState(sku, purchased).toString());
                if (mBillingHelper == null) {
                    // Without a helper, the page hears at once that the product was not purchased.
                    done.onIabPurchaseFinished(false, params.get(PRODUCT_ID));
                } else {
                    mBillingHelper.launchPurchaseFlow(this, params.get(PRODUCT_ID), done);
                }
                break;
            }
            case PURCHSE_RECEIPTS_MSG: {
                Map<String, String> params = (Map<String, String>) data.getSerializable(WebViewHelper.PURCHASE_RECEIPTS);
                // The owned SKUs as a JSON array, or an empty array without a helper.
                answerPage(R.string.js_purchase_receipt_cb, params.get(WebViewHelper.CALLBACK), new JSONArray(
                        mBillingHelper == null ? new ArrayList<String>() : mBillingHelper.getAllOwnedSkus()).toString());
                break;
            }
            case FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED:
                sConsumeEvent = false;
                sCategoryDownloadProgress.setVisibility(View.GONE);
                // The page's downloaded-categories script runs once per setting of the flag, with
                // the ids of every category downloaded.
                if (mInvokeCatDownloadCallback && mPagerFragment != null) {
                    mInvokeCatDownloadCallback = false;
                    Utility.executejavaScript(getString(R.string.js_cat_downloaded,
                            new JSONArray(FileSystemJsonManager.mAllDownloadCatIds).toString()), mPagerFragment.getMainWebView(), this);
                }
                break;
            case FileSystemJsonManager.MSG_CATSTORE_CAT_DOWNLOADED: {
                // The category a link asked for is in the model now: the link opens.
                String url = data.getString(FileSystemJsonManager.JSONURL);
                // Builds the same link message a page would post and processes it at once, so the
                // category opens as a navigation.
                Message open = mHandler.obtainMessage(WebViewHelper.WEBVIEW_HELPER_MSG);
                open.setData(Utility.parseUrl(this, url));
                open.getData().putString(SOURCE_URL, url);
                processWebviewHelperMsg(open, null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false on a configuration change, so analytics is torn down only when the
        // activity really ends.
        if (isFinishing()) AnalyticsFactory.destroy();
        if (mDownloadManager != null) {
            // The pipeline exists only once one has started.
            mDownloadManager.destroy();
        }
        TimeStampChecker.instance(this).clear(); // it keeps its first activity: the next main activity needs its own
        super.onDestroy();
    }
}
