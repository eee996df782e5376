/*
 * Shows a swipeable pager of HTML pages built from merged templates and JSON records, and connects
 * those pages to ads, JavaScript callbacks and incremental record fetching. onActivityCreated
 * builds the page list from the merger caches or search results, resolves the template from the
 * launch bundle and attaches a ViewPagerAdapter plus a page-change listener. When the user swipes
 * past the last page, the listener posts an INCREMENTAL_FETCH message to the static handler;
 * sendRequestForIncrementalFetch and addIncrementalData then append records or pages.
 * processWebviewHelperMsg swaps the whole page set when the section changes. newInstance must run
 * first, because it stores the handler that the adapter, the fetches and the timer all use.
 */
package com.garlalix.defaultapp.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlalix.ads.AdmobListener;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.ViewPagerAdapter;
import com.garlalix.defaultapp.animation.viewpager.TransitionFactory;
import com.garlalix.defaultapp.customview.AppsUrlTimer;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.PageCountInfo;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * The constant interfaces let keys such as INCREMENTAL_FETCH and DISPLAY_FAVORITES be used
 * unqualified, and the fragment passes itself to the adapter as the page-load listener.
 */
public class PagerFragment extends Fragment implements Constants.BundleKeys, ViewPagerAdapter.OnPageLoadFinsishListener,
        Constants.AdsKeys, Constants.HandlerConstants {
    public static String mPreviousSectionUrl = null;
    /**
     * Static, so one value is shared by every instance; handleAppsUrlDownload and
     * processWebviewHelperMsg both reset it to null.
     */
    public static String sPreviousCategoryUrl = null;
    /**
     * These three keys name the extras that handlePdf puts on the intent for PdfWebviewActivity.
     */
    public static final String PREVIOUS_TEMPLATE_NAME = "PREVIOUS_TEMPLATE_NAME";
    public static final String JSON_DATA = "json";
    public static final String PDF_URL = "pdf_url";
    protected static final String SECTION = "Section";
    /**
     * Set to true in the bundle of the INCREMENTAL_FETCH message that the page-change listener
     * sends when a swipe passes the last page.
     */
    public static final String NO_ALERT = "noAlert";
    public ViewPagerAdapter mPagerAdapter;
    public AppsUrlTimer mAppsUrlTimer;
    private MergerManager mMergerManager;
    public TextView mCurrentPageText;
    public TextView mTotalPageText;
    /**
     * Holds the pages handed to the adapter. The instance is retained, so this list can still hold
     * the previous contents when onActivityCreated runs again; that method only reloads it when it
     * is empty or the URL is the home page.
     */
    ArrayList<WebviewDto> mUrls = new ArrayList<WebviewDto>();
    public WebViewPager mViewPager;
    public int mTotalPages;
    public int mSelectedPage;
    public String mCategoriesJsonID;
    public String mArticleJsonID;
    public String mPageName;
    public String mTemplateType;
    private TemplateManager mTemplateManager;
    private Template mTemplate;
    /**
     * A value of -1 means no page has been selected yet, so onPageSelected skips the swipe report
     * for the first selection.
     */
    public int mCurrentPage = -1;
    private static Display mDisplay = null;
    /**
     * Static and replaced by each newInstance call, so every instance uses the handler passed most
     * recently. It receives INCREMENTAL_FETCH and DISPLAY_FAVORITES messages and is also passed to
     * the adapter, the file-system fetch and the timer.
     */
    private static Handler mHandler;
    private Animation.AnimationListener mAnimationListener;
    private Animator.AnimatorListener mAnimatorListener;
    private boolean mGlobalPanelVisible = false;
    private boolean mAnimationRunning = false;
    private View mRightPane = null;
    private View mDummyView = null;
    private FileSystemJsonManager mFileSystemJsonManager;
    private ViewPager.PageTransformer pageTransformer;
    /**
     * Number of records already supplied for the current template type, read from the activity's
     * merger manager. It is compared with mTotalRecords and the maxArticles setting.
     */
    private int mAvailableRecords;
    private TemplateSetting mTemplateSetting;
    private int mTotalRecords;
    /**
     * Static, so it applies to all instances; when true, swiping past the last page requests no
     * fetch, and the value is passed to createArticlePages.
     */
    public static boolean mIsFavoritesFragment;
    public boolean mIsLoadSearchUrl;
    private AsyncTask<Void, Void, Void> mfetchAllAsyncTask;
    public boolean mHideToolbar;

    private Bitmap webviewBitmap;
    ScrollView scrollView;
    public ToolBarController mTopWebviewController;
    private String mOriginalUrl;
    private boolean mIsloadingAppsUrlDownload;
    /**
     * Recomputed by setIncrementalFetch; it stays true for category templates and otherwise
     * depends on the record counts.
     */
    public boolean mIncrementalFetchRequired = true;
    /**
     * Set after a fetch is sent to the file-system manager and cleared when the incremental merge
     * listener reports completion.
     */
    public boolean mIncrementalFetchRunning = false;
    /**
     * Number of records passed to the page on the last addIncrementalData run; it is only logged.
     */
    private int mObjectsSuppliedToTemplate;
    private static final String TAG = PagerFragment.class.getSimpleName();
    private UrlManager mUrlManager;
    private UserSettingManager mUserSettingsManager;
    private CirclePageIndicator mDotIndicator;
    private Handler bannerAdHandler;
    private Runnable bannerAdRunnable;
    private RelativeLayout mAdsLayout;
    private AdView mAdView;
    public boolean mIsLoading = false;
    int mBitMapWidth = 650;
    int mChunkHeight = 700;
    public ToolBarController mBottomWebviewController;
    public WebView topWebView;
    public WebView mPdfWebview;
    private String mHomePageUrl;
    public boolean shouldLoadHome = false;
    /**
     * Number of extra records the last request asked for; -1 tells addIncrementalData to pass
     * every stored record instead of trimming.
     */
    private int incrementalFetchCount;
    public JavaScriptInterface mJavaScriptInterface;
    public WebviewDto mPreviousWebviewDto;
    private String mPdfUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes. onActivityCreated
        // then runs again on the same object, which is why mUrls is not refilled unconditionally.
        setRetainInstance(true);
    }

    /**
     * The handler goes into a static field, not into the instance, so creating another fragment
     * also changes the handler this one uses.
     */
    public static PagerFragment newInstance(Bundle bundle, Handler handler) {
        PagerFragment fragment = new PagerFragment();
        fragment.setArguments(bundle);
        mHandler = handler;
        return fragment;
    }

    public PagerWebView getMainWebView() {
        // Returns null until onActivityCreated has built the adapter, so most callers check for
        // null first.
        return mPagerAdapter != null ? mPagerAdapter.getCurrentWebview() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the inflater does not apply the XML root's layout parameters from a
        // container.
        View view = inflater.inflate(R.layout.articles_layout_with_top_and_bottom_webview, null);
        topWebView = (WebView) view.findViewById(R.id.top_webview);
        mAdsLayout = (RelativeLayout) view.findViewById(R.id.adview_layout);
        mViewPager = (WebViewPager) view.findViewById(R.id.viewpager);
        // Provisional value only; onActivityCreated replaces it with the bundle's "article_id".
        mSelectedPage = 0;
        mCurrentPageText = (TextView) view.findViewById(R.id.number_indicator_layout);
        mDotIndicator = (CirclePageIndicator) view.findViewById(R.id.dot_indicator_layout);
        // Must follow the two lookups above, because the visibility method sets layout parameters
        // on both indicator views.
        setPageIndicatorVisibility(view);
        mDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mRightPane = view.findViewById(R.id.base_frame);
        return view;
    }

    /**
     * Tears down the current ad view and clears the reference, so initAdmobBannerAds builds a
     * fresh AdView instead of reusing the old one.
     */
    public void resetBannerAds() {
        if (null != mAdView && null != mAdsLayout) {
            mAdsLayout.removeAllViews();
            mAdView.removeAllViews();
            mAdView.destroy();
        }
        // Cleared outside the check, so a new view is built even when the layout was missing.
        mAdView = null;
        initAdmobBannerAds();
    }

    public void initAdmobBannerAds() {
        Log.d("Admob", "initAdmobBannerAds called");
        final UserSettings userSettings = UserSettingManager.getInstance(getActivity()).getUserSettings();
        // Ads appear only when the activity is alive, an adMob block exists in the settings and
        // the network is up; in every other case the ad layout is hidden.
        if (null != getActivity() && !getActivity().isFinishing()
                && null != userSettings.adMob && Utility.isNetworkAvailable(this.getActivity())) {
            mAdsLayout.setVisibility(View.VISIBLE);
            final String unitId = userSettings.adMob.unitId;
            // Width and height are stored as strings. A non-numeric value throws
            // NumberFormatException, which the ad runnable's catch handles when the call comes
            // from there.
            int width = Integer.parseInt(userSettings.adMob.width);
            int height = Integer.parseInt(userSettings.adMob.height);
            // The AdView is built only once; later calls reuse it and simply request a new ad
            // below.
            if (null == mAdView) {
                mAdView = new AdView(getActivity());
                setBannerAdSize(width, height);
                mAdView.setAdUnitId(unitId);
                // Added at index 0, ahead of any other children of the ad layout, with full width
                // and content height.
                mAdsLayout.addView(mAdView, 0, new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                // Color.parseColor throws IllegalArgumentException if the configured colour string
                // cannot be parsed.
                mAdsLayout.setBackgroundColor(Color.parseColor(userSettings.adMob.adBackgroundColor));
                mAdView.setAdListener(new AdmobListener(null, unitId, "Banner"));
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            // Every call sends a new request, so repeated calls refresh the banner in place.
            mAdView.loadAd(adRequest);
        } else {
            mAdsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A width of -1 selects the smart banner size and ignores the height; any other pair, for
     * example 320 by 50, becomes a fixed AdSize.
     */
    private void setBannerAdSize(int width, int height) {
        if (width == -1) {
            mAdView.setAdSize(AdSize.SMART_BANNER);
        } else
            mAdView.setAdSize(new AdSize(width, height));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed. The fragment can then be left
        // without an adapter, and getMainWebView returns null.
        try {
            super.onActivityCreated(savedInstanceState);
            if (getActivity() != null && !getActivity().isFinishing()) {
                mMergerManager = MergerManager.getInstance(getActivity());
                mTemplateManager = TemplateManager.getInstance(getActivity());
                mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
                mUrlManager = UrlManager.getInstance(getActivity());
                mUserSettingsManager = UserSettingManager.getInstance(getActivity());
                UserSettings userSettings = mUserSettingsManager.getUserSettings();
                Bundle args = getArguments();
                // This URL is the key for the merged page list in mAllMergedTemplates, and it is
                // compared with the stored home-page URL.
                mOriginalUrl = args.getString("url_from_webviewHelper");
                mIsLoadSearchUrl = args.getBoolean("load_search_url");
                mHideToolbar = Boolean.valueOf(args.getString("hideToolbar"));
                HashMap<String, ArrayList<WebviewDto>> mAllMergedTemplates = MergerManager
                        .getInstance(getActivity()).mAllMergedTemplates;
                // Search results always take priority. An empty list is filled from the merged
                // cache, and a retained list is refreshed only for the home page. Any other
                // retained list is kept as it is.
                if (mIsLoadSearchUrl)
                    mUrls.addAll(SearchHtmlJSONMerger.getInstance(getActivity())
                            .getMergedTemplate());
                else if (mUrls.size() == 0) {
                    ArrayList<WebviewDto> mergedTemplateList = mAllMergedTemplates.get(mOriginalUrl);
                    mUrls.addAll(mergedTemplateList);
                } else if (mOriginalUrl.equals(PreferencesManager
                        .instance(getActivity()).getOriginalHomePageUrl())) {
                    mUrls.clear();
                    ArrayList<WebviewDto> mergedTemplateList = mAllMergedTemplates.get(mOriginalUrl);
                    mUrls.addAll(mergedTemplateList);
                }
                // "article_id" is the index of the page to open first.
                mSelectedPage = args.getInt("article_id");
                extractFromBundle(args);
                Log.d("TYPE", "TYPE : " + mTemplateType + "PAGE : " + mPageName);

                // Fallback chain for the page name: the first page's template name, else the
                // category's zeroth template from the file-system manager. Favorites skip this.
                if (TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType)) {
                    if (null != mUrls && mUrls.size() > 0) {
                        mPageName = mUrls.get(0).templateName;
                    } else if (!mCategoriesJsonID.equals("-1") && mTemplateType != null) {
                        mPageName = mFileSystemJsonManager
                                .getZerothTemplate(Integer.valueOf(mCategoriesJsonID), mTemplateType, null, mArticleJsonID);
                    }
                }
                Log.d("TYPE", "PAGE : " + mPageName);

                // This template is what the ad runnable later checks for displayAd.
                mTemplate = mTemplateManager.getTemplateBy(mTemplateType, mPageName);
                // The resolved name is written back into the arguments before they go to the
                // adapter on the next lines.
                args.putString("page_name", mPageName);
                mArticleJsonID = args.getString("article_jsonId");
                mTotalPages = args.getInt("total_pages");
                // The adapter shares the mUrls list, the static handler and the arguments, and
                // calls back into this fragment when pages load.
                mPagerAdapter = new ViewPagerAdapter(getActivity(), mUrls, mHandler, args, this);
                ViewPager.OnPageChangeListener listener = getPageChangedListener(mPagerAdapter);
                mViewPager.setOnPageChangeListener(listener);
                // The listener is attached before the adapter and the current item, so page
                // changes from here on reach it.
                mViewPager.setAdapter(mPagerAdapter);
                mViewPager.setCurrentItem(mSelectedPage, false);
                // The number of pages kept alive on each side comes from the user settings.
                mViewPager.setOffscreenPageLimit(userSettings.offScreenPageLimit);
                mViewPager.populate();
                // A page transformer is installed only when there is more than one page to swipe
                // between.
                if (mPagerAdapter.getCount() > 1) {
                    pageTransformer = TransitionFactory.getTransition(getActivity(), mRightPane);
                    mViewPager.setPageTransformer(true, pageTransformer);
                }
                // Called directly so the first page gets the same indicator and adapter updates a
                // swipe gives. Because mCurrentPage is still -1, no swipe is reported.
                listener.onPageSelected(mSelectedPage);
                // Count type "1" means dot indicator. The indicator is bound to the pager and
                // given the same listener, so page changes keep reaching it.
                if (userSettings.pageCountInfo != null && userSettings.pageCountInfo.countType.equalsIgnoreCase("1")) {
                    mDotIndicator.setViewPager(mViewPager);
                    mDotIndicator.setOnPageChangeListener(listener);
                }
                // Runs last because it needs mTemplateType, which extractFromBundle filled above.
                setIncrementalFetch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Schedules the ad runnable. A hidden ad layout counts as a first launch and uses
     * initialDelay; a visible one uses refreshDelay. The delay stays at 2000 ms when no adMob
     * block exists.
     */
    public void checkAndDisplayAdmob() {
        boolean isLaunch = mAdsLayout.getVisibility() != View.VISIBLE;
        int delayTime = 2000;
        UserSettings userSettings = UserSettingManager.getInstance(getActivity()).getUserSettings();
        if (userSettings != null) {
            try {
                if (userSettings.adMob != null) {
                    if (isLaunch)
                        delayTime = userSettings.adMob.initialDelay;
                    else
                        delayTime = userSettings.adMob.refreshDelay;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removing the pending run first means repeated calls leave only one scheduled load, each
        // time pushed back by the full delay.
        getAdHandler().removeCallbacks(getAdRunnable());
        getAdHandler().postDelayed(getAdRunnable(), delayTime);
    }

    /**
     * Created lazily and then kept, so removeCallbacks always targets the same handler.
     */
    private Handler getAdHandler() {
        bannerAdHandler = bannerAdHandler == null ? new Handler() : bannerAdHandler;
        return bannerAdHandler;
    }

    /**
     * The runnable is also created once and kept, because removeCallbacks matches by instance and
     * a new object would never be removed.
     */
    private Runnable getAdRunnable() {
        bannerAdRunnable = bannerAdRunnable == null ? new Runnable() {
            @Override
            public void run() {
                try {
                    // A template whose setting turns displayAd off hides the ad area and skips
                    // loading.
                    if (mTemplate != null && mTemplate.setting != null && mTemplate.setting.displayAd == false) {
                        mAdsLayout.setVisibility(View.GONE);
                    } else if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An ad view that exists but is not on screen is rebuilt from
                                // scratch; otherwise init creates the view if needed and requests
                                // another ad.
                                if (null != mAdView && !mAdView.isShown()) {
                                    resetBannerAds();
                                } else {
                                    initAdmobBannerAds();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } : bannerAdRunnable;
        return bannerAdRunnable;
    }

    /**
     * The timer starts only when the appsurl finish-timeout setting parses as true.
     */
    private void initializeAndStartTimer() {
        if (getActivity() != null
                && Boolean.valueOf(UserSettingManager.getInstance(getActivity()).getUserSettings().appsurlFinishTimeout.enabled)) {
            String skipCustomFinishInSec = UserSettingManager.getInstance(getActivity())
                    .getUserSettings().appsurlFinishTimeout.timeoutInSec;
            long millisInFuture = Long.parseLong(skipCustomFinishInSec);
            // The timeout is given in seconds and converted to milliseconds with a one-second
            // tick; for example, "30" gives 30000 ms, counted down in steps of 1000 ms.
            mAppsUrlTimer = new AppsUrlTimer(getActivity(), mHandler, millisInFuture * 1000L, 1000L, getMainWebView());
            mAppsUrlTimer.start();
        }
    }

    /**
     * Reads the keys produced by parsing a page URL ("jsonId", "pageName"). These differ from the
     * launch-bundle keys ("json_id", "page_name") that extractFromBundle reads.
     */
    public void extractFromBundleFromUrl(Bundle bundle) {
        mCategoriesJsonID = bundle.getString("jsonId");
        mPageName = bundle.getString("pageName");
        mTemplateType = bundle.getString("templateType");
        mArticleJsonID = bundle.getString("article_jsonId");
        // The zeroth template is looked up only when a real category id exists and the URL named
        // no page.
        if (null != mCategoriesJsonID && !mCategoriesJsonID.equals("-1")
                && TextUtils.isEmpty(mPageName)) {
            mPageName = mFileSystemJsonManager.getZerothTemplate(
                    Integer.valueOf(mCategoriesJsonID), mTemplateType, null, mArticleJsonID);
        }
        // Boolean.valueOf gives false for a missing or non-"true" value, so toolbars stay visible
        // unless the URL asks otherwise.
        mHideToolbar = Boolean.valueOf(bundle.getString("hideToolbar"));
    }

    /**
     * Reads the launch bundle written by the caller of newInstance; onActivityCreated runs it
     * before resolving the page name.
     */
    private void extractFromBundle(Bundle bundle) {
        mCategoriesJsonID = bundle.getString("json_id");
        mPageName = bundle.getString("page_name");
        mTemplateType = bundle.getString("templateType");
        mArticleJsonID = bundle.getString("article_jsonId");
    }

    /**
     * With no settings or no pageCountInfo, both indicators are hidden. Count type "1" shows dots
     * and "2" shows the number text; any other value leaves the layout's own visibility.
     */
    public void setPageIndicatorVisibility(View view) {
        if (getActivity() != null) {
            UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
            UserSettings userSettings = userSettingManager.getUserSettings();
            if (userSettings == null || userSettings.pageCountInfo == null) {
                view.findViewById(R.id.number_indicator_layout).setVisibility(View.GONE);
                view.findViewById(R.id.dot_indicator_layout).setVisibility(View.GONE);
            } else if (userSettings.pageCountInfo.countType.equalsIgnoreCase("1")) {
                mCurrentPageText.setVisibility(View.GONE);
                mDotIndicator.setVisibility(View.VISIBLE);
                setDotIndicatorParams(userSettings.pageCountInfo);
            } else if (userSettings.pageCountInfo.countType.equalsIgnoreCase("2")) {
                mCurrentPageText.setVisibility(View.VISIBLE);
                setNumberIndicatorParams(userSettings.pageCountInfo);
                view.findViewById(R.id.dot_indicator_layout).setVisibility(View.GONE);
            }
        }
    }

    private void setDotIndicatorParams(PageCountInfo pageCountInfo) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With no yOffset, the indicator sits below the toolbar, pushed down by a further 40 units
        // on tablets or 20 on phones after conversion. A given yOffset replaces the whole margin.
        if (TextUtils.isEmpty(pageCountInfo.yOffset)) {
            if (BaseActivity.IS_TABLET) {
                layoutParams.topMargin = getArguments().getInt("tool_bar_height") + Utility.convertPixToDp(40, getActivity());
            } else {
                layoutParams.topMargin = getArguments().getInt("tool_bar_height") + Utility.convertPixToDp(20, getActivity());
            }
        } else {
            layoutParams.topMargin = Utility.convertPixToDp(
                    Integer.parseInt(pageCountInfo.yOffset), getActivity());
        }
        mDotIndicator.setLayoutParams(layoutParams);
    }

    /**
     * Same margin rules as the dot indicator, but the view only wraps its content in width.
     */
    private void setNumberIndicatorParams(PageCountInfo pageCountInfo) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (TextUtils.isEmpty(pageCountInfo.yOffset)) {
            if (BaseActivity.IS_TABLET) {
                layoutParams.topMargin = getArguments().getInt("tool_bar_height") + Utility.convertPixToDp(40, getActivity());
            } else {
                layoutParams.topMargin = getArguments().getInt("tool_bar_height") + Utility.convertPixToDp(20, getActivity());
            }
        } else {
            layoutParams.topMargin = Utility.convertPixToDp(
                    Integer.parseInt(pageCountInfo.yOffset), getActivity());
        }
        mCurrentPageText.setLayoutParams(layoutParams);
    }

    public void updateNumberIndicator(int pageNo) {
        if (getActivity() != null) {
            // Positions start at 0, so page 0 of a five-page adapter shows "<1 of 5>".
            mCurrentPageText.setText("<" + (pageNo + 1) + " of " + mPagerAdapter.getCount() + ">");
        }
    }

    /**
     * Decides whether swiping past the end should fetch more records. For example, total 100,
     * available 40 and max 80 gives true, while available 80 gives false. If maxArticles is
     * missing, the flag keeps its previous value. The host must be a GarlalixCruzActivity.
     */
    private void setIncrementalFetch() {
        mTotalRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getTotalRecordsCount();
        mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);
        // This test uses the activity's template type, not the fragment's, and forces fetching on
        // for categories.
        if ("categories".equalsIgnoreCase(((GarlalixCruzActivity) getActivity()).mTemplateType)) {
            mIncrementalFetchRequired = true;
        } else {
            if (getActivity() != null) {
                mUserSettingsManager = UserSettingManager.getInstance(getActivity());
                UserSettings userSettings = mUserSettingsManager.getUserSettings();
                if (userSettings != null && userSettings.maxArticles != null) {
                    int maxNumArticles = Integer.valueOf(userSettings.maxArticles);
                    if (mTotalRecords > mAvailableRecords && mAvailableRecords < maxNumArticles) {
                        mIncrementalFetchRequired = true;
                    } else {
                        mIncrementalFetchRequired = false;
                    }
                }
            }
        }
    }

    /**
     * Runs the record check on a new thread; it does nothing at all when the network is
     * unavailable. A count of -1 means "the default batch".
     */
    public void sendRequestForIncrementalFetch(final int noOfRecords) {
        incrementalFetchCount = noOfRecords;
        if (Utility.isNetworkAvailable(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);
                    UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
                    UserSettings userSettings = userSettingManager.getUserSettings();
                    if (userSettings != null && userSettings.maxArticles != null) {
                        int maxNumArticles = Integer.valueOf(userSettings.maxArticles);
                        int mRecordsSupplied = mAvailableRecords;
                        int currentlyavailableRecordCount = mMergerManager.getCurrentlyavailableRecordCount();
                        // No stored records means nothing to extend, so only the loading dialog is
                        // closed.
                        if (currentlyavailableRecordCount == 0) {
                            Utility.dissmissLoadingDialog();
                        } else {
                            int newRequest;
                            // An explicit count is capped at the total; for example, 40 supplied
                            // plus 20 requested with 55 in total gives min(60, 55) = 55.
                            if (noOfRecords != -1) {
                                newRequest = Math.min(mRecordsSupplied + noOfRecords, mTotalRecords);
                            } else {
                                // This local count caps the default batch at 20: with 100 in
                                // total, 40 supplied gives 20 more and 90 supplied gives 10.
                                int noOfRecords = (mTotalRecords - mRecordsSupplied) > 20 ? 20 : (mTotalRecords - mRecordsSupplied);
                                newRequest = mRecordsSupplied + noOfRecords;
                            }
                            // A fetch is sent only when fewer records than maxArticles have been
                            // supplied and the target lies beyond what is stored but within the
                            // total.
                            if (mRecordsSupplied < maxNumArticles && newRequest > currentlyavailableRecordCount && newRequest <= mTotalRecords) {
                                if (noOfRecords != -1) {
                                    // Asks for the gap between the stored count and the target;
                                    // for example, 50 stored and a target of 60 fetches 10 records
                                    // starting at 50, with results reported through the handler.
                                    mFileSystemJsonManager.incrementalFetch(getActivity(), mHandler, mCategoriesJsonID, currentlyavailableRecordCount, newRequest - currentlyavailableRecordCount, null);
                                } else {
                                    Log.d("Incremental fetch", "incremental");
                                    if (null == mFileSystemJsonManager && null != getActivity()) {
                                        mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
                                    }
                                    mFileSystemJsonManager.incrementalFetch(getActivity(), mHandler, mCategoriesJsonID, currentlyavailableRecordCount, newRequest - currentlyavailableRecordCount, null);
                                }
                                // Cleared again by the incremental merge listener when the new
                                // pages arrive.
                                mIncrementalFetchRunning = true;
                            } else if (isAdded()) {
                                Utility.dissmissLoadingDialog();
                                incrementalFetchCount = -1;
                                addIncrementalData();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns a fresh listener each call. On completion it appends the pages, clears the running
     * flag, refreshes the record counts and recomputes whether fetching is still needed. Failures
     * are ignored.
     */
    private MergerManager.MergeListener getIncrementalMergerListener() {
        MergerManager.MergeListener listener = new MergerManager.MergeListener() {
            @Override
            public void onMergeFinished(int pageType, List<WebviewDto> webviewDtos) {
                updateViewPagerAdapter(webviewDtos);
                mIncrementalFetchRunning = false;
                if (getActivity() != null) {
                    mAvailableRecords = ((GarlalixCruzActivity) getActivity())
                            .mMergerManager.getAvailableRecordsCount(mTemplateType);
                    // The page total follows the adapter after the new pages are appended.
                    mTotalPages = mPagerAdapter.getCount();
                    setIncrementalFetch();
                }
            }

            @Override
            public void onMergeFaild(String message) {

            }
        };
        return listener;
    }

    /**
     * The adapter appends or replaces according to the flag, and the notification makes the pager
     * ask for the count again.
     */
    public void updateViewPagerAdapter(List<WebviewDto> list, boolean append) {
        mPagerAdapter.addItems((ArrayList<WebviewDto>) list, append);
        mPagerAdapter.notifyDataSetChanged();
    }

    public void updateViewPagerAdapter(List<WebviewDto> list) {
        updateViewPagerAdapter(list, true);
    }

    /**
     * Reads the category's stored JSON and trims it to the requested size, then records the new
     * counts. Non-paged templates get the records as a JavaScript callback; paged ones ask the
     * merger to build more pages, which arrive through the incremental listener.
     */
    public void addIncrementalData() {
        if (!mCategoriesJsonID.equals("-1") && TextUtils.isEmpty(mPageName)) {
            mPageName = mFileSystemJsonManager
                    .getZerothTemplate(
                            Integer.valueOf(mCategoriesJsonID),
                            mTemplateType, null, mArticleJsonID);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (null == mFileSystemJsonManager && null != getActivity()) {
                mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
            }
            // The result is keyed by the category id, which is read as the array name on the next
            // lines.
            JSONObject jsonObject = mFileSystemJsonManager.getJsonDataForMerging(ModelFactory.getModelInstance().getJsonArray(), Integer.valueOf(mCategoriesJsonID), true);
            String jsonData = null;
            try {
                JSONArray jsonDataForMerging = jsonObject.getJSONArray(mCategoriesJsonID);
                // The full stored count is saved first, so the next sendRequestForIncrementalFetch
                // compares against it.
                mMergerManager.setCurrentlyAvailableRecordsCount(jsonDataForMerging.length());
                JSONArray tempArray = new JSONArray();
                // This keeps the first mAvailableRecords + incrementalFetchCount entries, for
                // example 40 + 20 = 60, or all that are stored when fewer.
                if (incrementalFetchCount != -1) {
                    // Keeps the first mAvailableRecords + incrementalFetchCount entries, or every
                    // stored entry if there are fewer.
                    for (int i = 0; i < Math.min(mAvailableRecords + incrementalFetchCount, jsonDataForMerging.length()); i++)
                        tempArray.put(jsonDataForMerging.get(i));
                } else {
                    tempArray = jsonDataForMerging;
                }
                if (tempArray != null) {
                    mObjectsSuppliedToTemplate = tempArray.length();
                    Log.d(TAG, "Objects count supplied after refresh" + " : " + mObjectsSuppliedToTemplate);
                    // The trimmed size becomes the supplied count for this template type, and
                    // later setIncrementalFetch calls read it back.
                    mMergerManager.setAvailableRecordsCount(mTemplateType, tempArray.length());
                }
                if (mTemplateType.equalsIgnoreCase("articles")) {
                    if (mTemplateManager.getArticlesTemplates().get(mPageName).setting.isPaging == false) {
                        jsonData = tempArray.toString();
                    } else {
                        // New article-list pages start after the records already supplied and
                        // after the adapter's current page count.
                        mMergerManager.createArticlesPages(mCategoriesJsonID, getIncrementalMergerListener(), mAvailableRecords, mPagerAdapter.getCount(), mPageName, mOriginalUrl);
                    }
                } else if (mTemplateType.equalsIgnoreCase("article")) {
                    LinkedHashMap<String, Template> templates = mTemplateManager.getArticleTemplates();
                    if (templates.get(mPageName).setting.isPaging == false) {
                        jsonData = tempArray.toString();
                    } else {
                        // The offset counts articles, so inline ad pages are left out.
                        mMergerManager.createArticlePages(mArticleJsonID,
                                mCategoriesJsonID,
                                mPagerAdapter.getArticlePageCount(),
                                (getIncrementalMergerListener()),
                                new MergerManager.MergeAllPagesListener() {
                                    @Override
                                    public void onMergingcomplete(int pageType, List<WebviewDto> webviewDtos) {
                                    }
                                }, mOriginalUrl, mPageName, mIsFavoritesFragment);
                    }
                } else if (mTemplateType.equalsIgnoreCase("categories")) {
                    // Categories always receive the whole stored array, without the trimming
                    // above.
                    if (mTemplateManager.getCategoriesTemplates().get(mPageName).setting.isPaging == false) {
                        jsonData = jsonDataForMerging.toString();
                    }
                }
                // For paged templates jsonData is still null here, and String.format writes it as
                // the text "null" into the callback.
                String callBackfunction = String.format(getString(R.string.js_incremental_callback), jsonData);
                Utility.executejavaScript(callBackfunction, getMainWebView(), getActivity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Despite the parameter name, the string is run as JavaScript in the current page's web view.
     */
    public void loadTheUrlInRightPane(String url) {
        if (getActivity() != null) {
            Utility.executejavaScript(url, getMainWebView(), getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Clears the ad views when the fragment leaves its activity; onDestroy clears them again.
        mAdsLayout.removeAllViews();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached before the child views are removed, so the pager drops its pages
        // first. A retained instance gets the adapter back in the next onActivityCreated.
        mViewPager.setAdapter(null);
        mViewPager.removeAllViews();
        super.onDestroyView();
    }

    /**
     * Releases the ad view, cancels the fetch-all task without interrupting it and stops the
     * finish timer.
     */
    @Override
    public void onDestroy() {
        mAdsLayout.removeAllViews();
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
            mAdView = null;
        }
        if (mfetchAllAsyncTask != null) mfetchAllAsyncTask.cancel(false);

        if (mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The listener keeps its own drag state across callbacks and holds the activity that existed
     * when it was created.
     */
    private ViewPager.OnPageChangeListener getPageChangedListener(final ViewPagerAdapter adapter) {
        final GarlalixCruzActivity activity = (GarlalixCruzActivity) this.getActivity();
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            // The page index recorded when a drag starts; the scroll callbacks compare it with the
            // pager's position.
            int currentPage = 0;
            // Stays -1 until the first drag fills it from the display metrics.
            int screenWidth = -1;
            boolean scrollStart = false;

            @Override
            public void onPageSelected(int position) {

                // Only a real change from one page to another is reported, never the initial
                // selection.
                if (mCurrentPage != position && mCurrentPage != -1) {
                    ((GarlalixCruzActivity) getActivity()).reportPageSwipe();
                }
                Log.d("onPageSelected", "" + position);
                mCurrentPage = position;
                updatePageIndicator(position);
                adapter.setCurrentItem(position);
                // Reaching the last page clears the activity's isClearWebview flag.
                if ((adapter.getCount() - 1) == position) {
                    ((GarlalixCruzActivity) getActivity()).isClearWebview = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //currently in one page and drag happening from one page to other
                if (getMainWebView() != null) {
                    // screenWidth is captured when the drag starts. For example, screenWidth = 1080
                    // and offset 0.25 gives an X position of 1080 − 270 = 810 while the
                    // interstitial slides in.
                    if (getMainWebView().getTag().equals("Interstitial") && currentPage == position) {
                        activity.setXPosition((screenWidth - (screenWidth * positionOffset)));
                    } else if (currentPage > position && getMainWebView().getTag().equals("Interstitial")) {    //drag from next page to current page
                        // Dragging back from an interstitial moves the activity's X position from
                        // 0 toward minus the full width.
                        activity.setXPosition((-screenWidth * positionOffset));
                    } else if (currentPage == position && mViewPager.getChildCount() > 1) {  //drag from current page to next page
                        // With two children or fewer the child at index 1 is checked, otherwise
                        // the one at index 2; the X position moves only if that page is an
                        // interstitial.
                        View child = mViewPager.getChildAt(mViewPager.getChildCount() <= 2 ? 1 : 2);
                        PagerWebView childWebView = (PagerWebView) child.findViewById(R.id.pagerWebView1);
                        if (null != childWebView && childWebView.getTag().equals("Interstitial")) {
                            activity.setXPosition((-screenWidth * positionOffset));
                        }
                    } else if (currentPage > position) {  //currently second page
                        // When the drag goes back to the previous page, the first child is
                        // checked; an interstitial there slides in from the right edge.
                        View child = mViewPager.getChildAt(0);
                        PagerWebView childWebView = (PagerWebView) child.findViewById(R.id.pagerWebView1);
                        if (null != childWebView && childWebView.getTag().equals("Interstitial")) {
                            activity.setXPosition(screenWidth - (screenWidth * positionOffset));
                        }
                    }

                    if (scrollStart) {
                        scrollStart = false;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll-state change reloads the page context from the current page's URL,
                // so mTemplateType and mPageName follow the visible page.
                if (mPagerAdapter.getCurrentPageUrl() != null) {
                    extractFromBundleFromUrl(Utility.parseUrl(getActivity(), mPagerAdapter.getCurrentPageUrl()));
                }
                // 1 - dragging started
                // 0 - scrolling finished
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // The start page and screen width are recorded when dragging starts, and
                    // onPageScrolled uses them.
                    currentPage = mViewPager.getCurrentItem();
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    screenWidth = displaymetrics.widthPixels;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollStart = true;
                    // On idle, a rightward swipe on the last page asks for 20 more records, except
                    // for favorites, "articles" and "categories". The loading dialog opened here
                    // is closed later by the fetch path.
                    if (!mIsFavoritesFragment) {
                        // swiped past the last page: request more records
                        if (WebViewPager.getLastScrollDirection() == WebViewPager.RIGHT
                                && !mTemplateType.equalsIgnoreCase("articles")
                                && !mTemplateType.equalsIgnoreCase("categories")
                                && (adapter.getCount() - 1) == mCurrentPage) {
                            Message message = new Message();
                            message.what = INCREMENTAL_FETCH;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(NO_ALERT, true);
                            bundle.putInt("fetch_size", 20);
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                            Utility.displayDialog(activity);
                        }
                    }
                }

                // Toolbars are only ever hidden here, when the fragment flag or the template
                // setting asks for it; nothing in this listener shows them again.
                if (mHideToolbar) {
                    ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                } else {
                    Template template = TemplateManager.getInstance(getActivity()).getTemplateBy(mTemplateType, mPageName);
                    if (template != null && template.setting != null && template.setting.hideToolbar) {
                        ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                    }
                }
                Log.d("onPageScrollStateChanged", "" + state);
            }
        };
        return listener;
    }

    /**
     * Shows an indicator only for paged templates outside search results: count type "2" updates
     * and raises the number text, and "1" raises the dots. Without a template or activity it
     * returns early.
     */
    private void updatePageIndicator(int position) {
        Template template = mTemplateManager.getTemplateBy(mTemplateType, mPageName);
        if (getActivity() == null || template == null || template.setting == null)
            return;
        mTemplateSetting = template.setting;
        if (getActivity() != null) {
            UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
            UserSettings userSettings = userSettingManager.getUserSettings();
            if ((userSettings.pageCountInfo != null)
                    && mTemplateSetting.isPaging && !mIsLoadSearchUrl
                    && userSettings.pageCountInfo.countType.equalsIgnoreCase("2")) {
                updateNumberIndicator(position);
                mCurrentPageText.setVisibility(View.VISIBLE);
                mCurrentPageText.bringToFront();
                mDotIndicator.setVisibility(View.GONE);
            } else if ((userSettings.pageCountInfo != null)
                    && mTemplateSetting.isPaging && !mIsLoadSearchUrl
                    && userSettings.pageCountInfo.countType.equalsIgnoreCase("1")) {
                mCurrentPageText.setVisibility(View.GONE);
                mDotIndicator.setVisibility(View.VISIBLE);
                mDotIndicator.bringToFront();
            }
        }
    }


    /**
     * The URL is parsed into the fragment's fields before the pages are rebuilt, because
     * processWebviewHelperMsg branches on mTemplateType. The activity then reloads the category
     * from its cache.
     */
    public void handleAppsUrlDownload(String downloadUrl) {
        mIsloadingAppsUrlDownload = true;
        extractFromBundleFromUrl(Utility.parseUrl(getActivity(), downloadUrl));
        processWebviewHelperMsg(downloadUrl);
        mIsLoading = false;
        sPreviousCategoryUrl = null;
        ((GarlalixCruzActivity) getActivity()).loadSectionDataFromCache(mCategoriesJsonID);
    }

    @Override
    public void OnPageLoad() {
    }

    /**
     * Runs the add-favorite script with the device's unique id. If no favorites are cached yet, it
     * sends DISPLAY_FAVORITES to the shared handler so they get stored.
     */
    public void handlefavorites() {
        String js = getActivity().getString(R.string.js_add_favorite, GarlalixCruzActivity.uniqueId);
        Log.d(TAG, js);

        Utility.executejavaScript(js, getMainWebView(), getActivity());

        // No favorites cached yet: ask the handler to fetch them
        if (!FavoriteHtmlJsonManager.getInstance(getActivity()).isFavoriteCacheExists()) {
            Message favMsg = new Message();
            Bundle favMsgBdl = new Bundle();
            favMsg.what = DISPLAY_FAVORITES;
            favMsgBdl.putBoolean("favourite", true);
            favMsg.setData(favMsgBdl);
            PagerFragment.mHandler.sendMessage(favMsg);
            Log.d(TAG, "1> STORING FAV DATA AS NO FAV DATA EXISTS");
        }

    }

    /**
     * A personal favorite is removed by item id together with the net id; otherwise the general
     * remove script is used. Both carry the unique id.
     */
    public void removefavorites(boolean isMyFav, String itemId) {
        String js;
        if (isMyFav) {
            js = getActivity().getString(R.string.js_remove_favorite_item_id, UrlManager.getInstance(getActivity()).getNetId(), itemId, GarlalixCruzActivity.uniqueId);
        } else {
            js = getActivity().getString(R.string.js_remove_favorite, GarlalixCruzActivity.uniqueId);
        }
        Log.d(TAG, js);

        Utility.executejavaScript(js, getMainWebView(), getActivity());
    }

    /* Sends the device info to the page's JS callback.
     * @param deviceInfoCallBackValue => name of the JS callback. If null only the device id is passed
     * to the incremental callback.
     * */
    public void handleDeviceInfo(String deviceInfoCallBackValue) {

        String deviceInfoScript = "";
        // The device id is always sent; the other fields are added only when a named callback is
        // given.
        Map<String, String> deviceIdMap = new HashMap<String, String>();
        deviceIdMap.put("device_id", GarlalixCruzActivity.uniqueId);
        if (deviceInfoCallBackValue != null) {//Add the device type and other params
            try {
                if (BaseActivity.IS_TABLET)
                    deviceIdMap.put("device_type", "Tablet");
                else
                    deviceIdMap.put("device_type", "Smartphone");
                // If the package lookup fails, the catch skips app_version and every later field,
                // and the map is still sent.
                deviceIdMap.put("app_version", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                deviceIdMap.put("installTimestamp", PreferencesManager.instance(getActivity()).getAppInstalledTimeStamp());
                // Latitude and longitude are always sent as the fixed text "0".
                deviceIdMap.put("latitude", "0");
                deviceIdMap.put("longitude", "0");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            String jsonString = gson.toJson(deviceIdMap);
            deviceInfoScript = getActivity().getString(R.string.js_deviceinfo_callback, deviceInfoCallBackValue, jsonString);
        } else {
            Gson gson = new Gson();
            String jsonString = gson.toJson(deviceIdMap);
            deviceInfoScript = getActivity().getString(R.string.js_incremental_callback, jsonString);
        }
        android.util.Log.d(TAG, "deviceInfoScript : " + deviceInfoScript);
        Log.d("SWIPE", "Handle Device Info called");
        if (null != getMainWebView()) {
            Utility.executejavaScript(deviceInfoScript, getMainWebView(), getActivity());
        }
    }

    /**
     * Static, so it can be called without a fragment. It finds the activity held by the
     * file-system manager and runs the cache-clean script in that activity's current page. Any
     * exception is printed.
     */
    public static void callCallbackOnBackShow(Activity context) {
        FileSystemJsonManager jsonManager = FileSystemJsonManager.getInstance(context);
        try {
            Activity activity = jsonManager.mActivity.get();
            if (activity instanceof GarlalixCruzActivity) {
                Utility.executejavaScript(context.getString(R.string.js_cache_clean_callback),
                        ((GarlalixCruzActivity) activity).mPagerFragment.getMainWebView(),
                        activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates again any manager that onActivityCreated left unset, for example when setup was
     * skipped because the activity was finishing.
     */
    @Override
    public void onResume() {
        if (null == mFileSystemJsonManager) {
            mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
        }
        if (null == mMergerManager) {
            mMergerManager = MergerManager.getInstance(getActivity());
        }
        if (null == mTemplateManager) {
            mTemplateManager = TemplateManager.getInstance(getActivity());
        }
        super.onResume();
    }

    /**
     * Marks the current page as not shown, asks for context on the next load and keeps its data as
     * mPreviousWebviewDto. The merger is then asked for the new section's pages.
     */
    public void processWebviewHelperMsg(String sourceUrl) {
        Log.d("SWIPE", "Set getMainWebView() in processWebviewHelperMsg");
        if (null != getMainWebView()) {
            getMainWebView().getJsInterface().setPageShown(false);
            getMainWebView().getJsInterface().setInvokeContextOnLoad(true);
        }
        if (null != getMainWebView() && (getMainWebView().getTag(R.string.json_data) != null)) {
            Log.d("search", "In PagerFragment processWebviewHelperMsg");
            mPreviousWebviewDto = (WebviewDto) getMainWebView().getTag(R.string.json_data);
        }
        sPreviousCategoryUrl = null;
        GarlalixCruzActivity.sConsumeEvent = true;
        // Favorites go through the same section builder as article lists.
        if (mTemplateType.equalsIgnoreCase("articles")
                || mTemplateType.equalsIgnoreCase("favorites")) {
            mMergerManager.createArticlesSectionPages(mCategoriesJsonID,
                    new MergerManager.FetchListener() {
                        @Override
                        public void onFetch(int pageType, final List<WebviewDto> pages) {
                            // The callback moves to the UI thread. When the first new page's
                            // merged data differs from the loaded URL, the whole page set is
                            // replaced; when it matches, the activity only slides.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebviewDto webviewDto = pages.get(0);
                                    if (!webviewDto.mergedTemplateData.equalsIgnoreCase(getMainWebView().getUrl())) {
                                        mIsLoadSearchUrl = false;
                                        // The adapter is detached and attached again around the
                                        // list swap, so the pager rebuilds every page from the new
                                        // list.
                                        mViewPager.setAdapter(null);
                                        try {
                                            // Blanking the old page and clearing its history keeps
                                            // the previous section's content and back stack from
                                            // carrying over.
                                            getMainWebView().loadUrl("about:blank");
                                            getMainWebView().clearHistory();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        mPagerAdapter.setWebviewDtoList((ArrayList<WebviewDto>) pages);
                                        mPagerAdapter.setCurrentItem(0);
                                        mViewPager.setAdapter(mPagerAdapter);
                                        mViewPager.notifyCompletedUpdates();
                                        setIncrementalFetch();
                                        // Start or reset the timer on the new page
                                        resetTheTimer();
                                    } else {
                                        ((GarlalixCruzActivity) getActivity()).slide();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFetch(int pageType, String page) {

                        }
                    },
                    0, 0, mPageName, sourceUrl, mArticleJsonID
            );
        } else
            if (mTemplateType.equalsIgnoreCase("categories")) {
                // Same swap as the article-list path, but the current web view is neither blanked
                // nor has its history cleared.
                mMergerManager.createCategoriesSectionPages(mCategoriesJsonID,
                        new MergerManager.FetchListener() {
                            @Override
                            public void onFetch(int pageType, final List<WebviewDto> pages) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        WebviewDto webviewDto = pages.get(0);

                                        if (!webviewDto.mergedTemplateData.equalsIgnoreCase(getMainWebView().getUrl())) {

                                            mIsLoadSearchUrl = false;
                                            mViewPager.setAdapter(null);
                                            mPagerAdapter.setWebviewDtoList((ArrayList<WebviewDto>) pages);
                                            mPagerAdapter.setCurrentItem(0);
                                            mViewPager.setAdapter(mPagerAdapter);
                                            mViewPager.notifyCompletedUpdates();
                                            setIncrementalFetch();
                                            resetTheTimer();// Start or reset timer on the new page
                                        } else {
                                            ((GarlalixCruzActivity) getActivity()).slide();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFetch(int pageType, String page) {

                            }
                        },
                        0, 0, mPageName, sourceUrl);
            } else if (mTemplateType.equalsIgnoreCase("article")) {
                // A single-article section keeps the existing adapter and loads the first page
                // directly into the current web view.
                mMergerManager.createArticleSectionPages(mCategoriesJsonID, new MergerManager.FetchListener() {
                    @Override
                    public void onFetch(int pageType, final List<WebviewDto> pages) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Here the timer is reset before the comparison, so it restarts
                                // even when the content is unchanged and the activity only slides.
                                resetTheTimer(); // Start or reset timer
                                WebviewDto webviewDto = pages.get(0);
                                if (!webviewDto.mergedTemplateData.equalsIgnoreCase(getMainWebView().getUrl())) {
                                    getMainWebView().setTag(R.string.json_data, webviewDto);
                                    // The DTO is tagged on the web view first, so getCurDto and
                                    // handlePdf can read the page's data afterwards.
                                    getMainWebView().loadDataWithBaseURL(getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, webviewDto.mergedTemplateData, "text/html", "UTF-8", null);
                                    //apply incrementalFetch logic
                                    setIncrementalFetch();
                                } else {
                                    ((GarlalixCruzActivity) getActivity()).slide();
                                }

                            }
                        });
                    }

                    @Override
                    public void onFetch(int pageType, String page) {

                    }
                }, 0, 0, mPageName, sourceUrl, mArticleJsonID);

            }
    }

    /**
     * Same order as handleAppsUrlDownload: the URL fields are parsed before the section pages are
     * rebuilt.
     */
    public void loadHomePageurlInRightWebview(String url) {
        extractFromBundleFromUrl(Utility.parseUrl(getActivity(), url));
        processWebviewHelperMsg(url);
    }

    public void refreshFavorites() {

        // Only the list form of the callback has any effect; the string form posts an empty task.
        mMergerManager.refreshFavoritesList(new MergerManager.FetchListener() {
            @Override
            public void onFetch(int pageType, String page) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onFetch(int pageType, List<WebviewDto> webviewDtos) {
                // The merger reports on the UI thread (its task's onPostExecute). Only the first
                // page of the list is loaded.
                WebviewDto webviewDto = webviewDtos.get(0);
                getMainWebView().setTag(R.string.json_data, webviewDto);
                getMainWebView().loadDataWithBaseURL(getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                        webviewDto.mergedTemplateData,
                        "text/html", "UTF-8", null);
            }
        });
    }


    /**
     * Uses the current page's stored JSON, falling back to its merged HTML. When both are empty an
     * error dialog is shown; otherwise PdfWebviewActivity starts with the data, the original URL
     * and the template name.
     */
    public void handlePdf(final Bundle msg) {

        mPdfUrl = msg.getString("original_url");
        WebviewDto webviewDto = (WebviewDto) getMainWebView().getTag(R.string.json_data);
        String json = webviewDto.jsonData;
        if (TextUtils.isEmpty(json)) {
            json = webviewDto.mergedTemplateData;
        }


        if (TextUtils.isEmpty(json)) {
            new AlertDialog.Builder(getActivity()).setTitle("Pdf Dialog")
                    .setMessage("Pdf cannot be created")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).setCancelable(false).create().show();

        } else {
            Log.d(TAG, json);
            Intent pdfWebview = new Intent(getActivity(), PdfWebviewActivity.class);
            pdfWebview.putExtra(JSON_DATA, json);
            pdfWebview.putExtra(PDF_URL, mPdfUrl);
            pdfWebview.putExtra(PREVIOUS_TEMPLATE_NAME, webviewDto.templateName);
            getActivity().startActivity(pdfWebview);
        }
    }

    /**
     * Cancelling before starting ensures at most one timer runs. If the timeout is disabled, the
     * old timer stays cancelled and none replaces it.
     */
    private void resetTheTimer() {
        if (mAppsUrlTimer != null) mAppsUrlTimer.cancel();
        initializeAndStartTimer();
    }

    /**
     * Returns the data tagged on the current page, or null when there is no page or no tag. A
     * failed cast is swallowed and also gives null.
     */
    public WebviewDto getCurDto() {
        if (null != getMainWebView() && getMainWebView().getTag(R.string.json_data) != null) {
            try {
                return (WebviewDto) getMainWebView().getTag(R.string.json_data);
            } catch (Exception e) {
            }


        }
        return null;
    }
}
