/*
 * Loads everything the app needs before showing a page: user settings, templates, json content,
 * category json, ads and the home page url, taken from cache, downloaded fresh, or partly updated
 * from an update-status array. The entry points start, startForRefresh, totalRefresh and
 * downloadApplicationData choose a path. They hand the work to other managers, which report back
 * through the private handler mHandler or through DownloadListener callbacks. Progress lives in
 * shared boolean flags and counters, and each finished stage re-enters the handler to start the
 * next one. When every tracked part is in, displayPage and selectActivity pick the screen and post
 * a launch message to the activity handler.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.gcm.InitGCM;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Downloads all data required for the app to run.
 */
public class DownloadManager implements Constants.BundleKeys {

    private final static String TAG = DownloadManager.class.getSimpleName();

    public static final String ADS_STRING = "{adStr}";
    public static final String OIP_PARAM = "oIP.params = {}";
    public static final String TEMPLATE_REPLACEMENT = "{jsonStr}";

    /**
     * Codes posted to mHandler to move a refresh on to its next stage: json, category ids,
     * templates, completed category ids and ads.
     */
    public static final int MSG_REFRESH_CATID_COMPLETE = 3004;
    public static final int MSG_REFRESH_CATID = 3002;
    public static final int MSG_REFRESH_JSON = 3001;
    public static final int MSG_REFRESH_TEMPLATE = 3003;
    public static final int MSG_REFRESH_GARLALIX_ADS = 3005;

    /**
     * Log tag shared by the pull-down refresh paths.
     */
    private static final String REFRESH_LOG_TAG = "REFRESH";
    /**
     * Position values matched against a template's toolbar setting in checkIfToolBarAvailable.
     */
    private static final String TOOL_BAR_TOP = "top";
    private static final String TOOL_BAR_BOTTOM = "bottom";
    private CacheManager mCacheManager;

    /**
     * Both are static, so they are shared by every instance. mTemplateProgress is compared with
     * mMaxProgressTemplate in the template listeners, and selectActivity and destroy set it to
     * zero. sMaxTemplateCount keeps the first non-zero template maximum, so startTemplateRefresh
     * can put it back after selectActivity has zeroed mMaxProgressTemplate.
     */
    public static int mTemplateProgress = 0, sMaxTemplateCount = 0;
    /**
     * Expected number of template files. refresh and refreshForType add the template file count
     * once per tab-4 entry, totalRefresh sets it when it is zero, and selectActivity zeroes it
     * after a render.
     */
    public int mMaxProgressTemplate;
    /**
     * Running sum of the counts that category callbacks report, compared with
     * mMaxProgressCategoryId to detect the last category.
     */
    private int mCIDProgress;
    /**
     * Launch-time state set by refresh. mJsonUpdated and mCategoryIdUpdated are cleared when their
     * stage starts. mIsCategoryUpdatedFinished starts true, goes false only while launch-time
     * category entries are pending, and becomes true again when isAllCatDownloadFinished finds
     * none left; displayPage and the timestamp save in selectActivity both read it.
     */
    private boolean mTemplateUpdated = false, mJsonUpdated = false, mCategoryIdUpdated = false, mIsCategoryUpdatedFinished = true;

    /*
     * All bellow booleans are for refresh and the booleans which are above
     * this line have identical names specific to else cases
     */
    public boolean mJsonUpdatedForrefresh = false, mCategoryIdUpdatedForRefresh = false, mTemplateUpdatedForRefresh = false;
    /**
     * Ads flag used by both launch and pull-down updates. It is cleared when
     * MSG_GARLALIX_ADS_REFRESH arrives, or just before the handler starts an ads download, so the
     * next pass of the chain moves past ads.
     */
    public boolean mGarlalixAdsUpdatedForRefresh = false;

    /**
     * Page details filled from a url bundle by processHomeUrlDownloadMessage or
     * populateDetailsFromUrl, then copied into the launch messages.
     */
    public String mPageName, mTemplateType, mHomePageUrl, mArticleJsonID;
    /**
     * Keeps its previous value when a bundle carries no jsonId, and is passed to selectActivity as
     * a decimal string.
     */
    public int mJsonId;
    /**
     * Set in selectActivity from the toolbar templates, one lookup per position.
     */
    public boolean mIsTopToolbarAvailable, mIsBottomToolbarAvailable;
    private boolean mIsLoadingStarted;

    /**
     * Bundle keys of the launch messages built by startCategoriesActivity, startArticlesActivity
     * and startArticleActivity.
     */
    public static final String SELECTED_JSON_ID = "json_id";
    public static final String SELECTED_PAGE_NAME = "page_name";
    public static final String SELECTED_ARTICLE_ID = "article_id";

    /**
     * Category ids finished by the pull-down refresh listener, in completion order.
     */
    private ArrayList<String> mCategoryUpdationList = new ArrayList<String>();
    /**
     * Queue of category ids still to download; the head is passed to the category download, and
     * each callback removes the id it reports. Once it holds three or more ids, refresh and
     * refreshForType switch to a full json update instead. Retry and destroy empty it so ids are
     * not queued twice.
     */
    public ArrayList<String> mUpdatedCategoryIdList = new ArrayList<String>();

    /**
     * The weak reference of the activity.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Update-status array of JSON objects, each with an int "tab" and, for tab 5, a "category_id".
     * isAllCatDownloadFinished adds "cat_downloaded" to finished category entries. The constructor
     * and setTimestampArry filter it through postInit, while steUpdatedJsonArray stores it as
     * given.
     */
    private JSONArray mUpdatedJsonArray;
    /**
     * One of the gates in displayPage. It is set when USER_SETTING_DOWNLOAD_ID arrives, or when
     * start restores the settings from cache.
     */
    public boolean mIsUserSettingsDownloaded = false;

    /**
     * Builds the favorites page and is cleared and fetched again whenever a cache backup is
     * restored.
     */
    MergerManager mMergerManager;
    private UserSettingManager mUserSettingsManager;
    private UserSettingManager mUserSettingManager;
    /**
     * Activity handler. It receives NO_INTERNET, the apps-url timeout, COMPLETE_PULL_DOWN, the
     * three launch messages and the plain codes 2, 3 and 4. start and startForRefresh set it, and
     * setHandler sets it for the other paths.
     */
    private Handler mGenwicruzActivityHandler;
    private HomePageManager mHomePageManager;
    private GarlalixAdsManager mGarlalixAdsManager;
    private TimeStampChecker mTimeStampChecker;
    /**
     * True while a connection-error dialog is open. It keeps a second BAD_NETWORK from opening
     * another dialog and keeps displayPage from rendering. Every Retry and Cancel path sets it
     * false again.
     */
    private boolean showBadNetworkDialog = false;
    /** The tabs of the running pull-down refresh, for its Retry. */
    private String[] mRefreshTabs;
    /**
     * Set by totalRefresh. It makes BAD_NETWORK use the total-refresh dialog, and that dialog's
     * Cancel clears it.
     */
    public boolean isTotalRefresh = false;

    /**
     * Copied from preferences in start's cache branch and in refresh. When false, the connection
     * dialog offers only Retry, since there is no cached copy to go back to.
     */
    private boolean mIsTemplateResourceCached = false;

    /**
     * Decides where a finished user settings download (USER_SETTING_DOWNLOAD_ID) continues.
     */
    enum mDownloadTemplateEnum {
        /**
         * APP_INSTALL downloads all templates and may set up in-app billing. APP_LAUNCH shows the
         * update dialog and runs startTemplateUpdation. PULL_REFRESH runs startTemplateRefresh.
         */
        APP_INSTALL, APP_LAUNCH, PULL_REFRESH
    }

    /**
     * Starts as APP_INSTALL, and deleteBaseDirectory sets it back, so the first settings result
     * after a wipe downloads every template.
     */
    private mDownloadTemplateEnum mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;


    /**
     * Peforms the required operation when a particular message is received.
     */
    private Handler mHandler = new Handler() {
        // Every case below assumes a live activity, so messages that arrive after it has been
        // collected are dropped here.
        public void handleMessage(Message msg) {
            if (mActivity == null || mActivity.get() == null) {
                return;
            }
            // Fetched for each message because startTemplateRefresh and startTemplateUpdation
            // replace the template state with deleteAll.
            TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());

            switch (msg.what) {


                case TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED:

                    // Guards against running the completion twice for the same instance. destroy
                    // clears the flag again.
                    if (!mIsAllTemplatesDownload) {

                        Log.d("REFRESHED", "MSG_ALL_TEMPLATES_DOWNLOADED got called in DownloadManager");
                        // The favorites page is built only when favourite templates exist; see
                        // downloadFavorites for the cache check.
                        if (mTemplateManager.mFavouriteTemplate.size() > 0) {
                            downloadFavorites();
                        }
                        // Both flags are set before onTemplateDataDownloaded and displayPage run,
                        // because displayPage requires mIsAllTemplatesDownload.
                        mIsAllTemplatesDownload = true;
                        mTemplateManager.mIsAllTemplatesDownloaded = true;
                        onTemplateDataDownloaded();
                        displayPage();
                        // Stores the templates' resources for offline use; skipped while
                        // template_cached holds, which deleteAll clears. Ends in MSG_ALL_TEMPLATES_CACHED.
                        mTemplateManager.cacheTemplates(mActivity.get(), mHandler);
                    }
                    break;

                case TemplateManager.MSG_ALL_TEMPLATES_CACHED:
                    // Marks the template resources as cached and the first launch as done.
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(true);
                    PreferencesManager.instance(mActivity.get()).setFirstLaunch(false);
                    HttpTask.myTimeOut = 500;
                    break;

                case TemplateManager.MSG_ALL_INVOKE_DISPLAY_PAGE:
                    displayPage();
                    break;

                case HomePageManager.HOME_PAGE_URL_DOWNLOAD_REQUEST_ID:
                    // With a stored home url the home page is restored from cache. Without one, an
                    // alert is shown whose only button dismisses it.
                    String homePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
                    if (!TextUtils.isEmpty(homePageUrl)) {
                        mHomePageManager.restoreFromCache(mHandler);
                    } else {
                        Utility.displayAlert(mActivity.get(), "",
                                mActivity.get().getString(R.string.error_title), android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                    break;

                case HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS:
                    // The normal path parses the bundle and tries to display. The refresh variant
                    // below only parses it, leaving the redraw to the refresh chain.
                    mHomePageManager.setHomePageUrlDownloaded(true);
                    processHomeUrlDownloadMessage(msg);
                    break;

                case HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH:
                    mHomePageManager.setHomePageUrlDownloaded(true);
                    processHomeUrl(msg);
                    break;
                case FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED:
                    Log.d(TAG, "FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED");
                    // displayPage also posts this code itself, so this case is the single place
                    // where a render starts from the handler.
                    selectActivity("" + mJsonId);
                    break;

                case FileSystemJsonManager.MSG_JSON_OBJECT_DOWNLOADED:
                    // A launch-time category update still pending starts here with the head of the
                    // queue, since its categories belong to the json that just arrived.
                    GarlalixCruzActivity.mIsQuitToLaunchRefresh = false;
                    Log.d("PRELOAD", "MSG_JSON_OBJECT_DOWNLOADED got called in DownloadManger");
                    if (mCategoryIdUpdated) {
                        startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
                    }
                    if (mJsonUpdated) {
                        mJsonUpdated = false;
                    }
                    // Both calls set mIsJsonArrayDownloaded; the first one also tries displayPage.
                    onJsonArrayDownloaded();
                    onJsonObjectDownloaded(msg);
                    break;

                case FileSystemJsonManager.MSG_JSON_ARRAY_RESTORED:
                    // Sent when the json array comes back from the cache restore, and tries to
                    // display the page.
                    onJsonArrayDownloaded();
                    break;

                case Constants.HandlerConstants.HANDLE_APPSURL_TIMEOUT:
                    // The timeout is passed on unchanged to the activity handler.
                    mGenwicruzActivityHandler.sendEmptyMessage(Constants.HandlerConstants.HANDLE_APPSURL_TIMEOUT);
                    break;
                case FileSystemJsonManager.MSG_REFRESH_CAT_SUCCESS:

                    // Marks the category as done in the update-status array. Only when no tab-5
                    // entry is left unmarked does the launch-time category stage end and the page
                    // get redrawn.
                    String catId = (String) msg.obj;
                    if (isAllCatDownloadFinished(catId)) {
                        if (mCategoryIdUpdated) {
                            mCategoryIdUpdated = false;
                        }
                        onAllCategoriesRefreshed();
                    }
                    break;
                case MSG_REFRESH_JSON:
                    // After a json refresh the chain continues with templates if flagged. The user
                    // settings download returns as USER_SETTING_DOWNLOAD_ID with PULL_REFRESH and starts
                    // startTemplateRefresh. Without templates it continues with ads, or else
                    // redraws the page. mIsPageRendered is reset so selectActivity does not skip
                    // the redraw.
                    if (mTemplateUpdatedForRefresh) {
                        Log.d("REFRESHED", "There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
                        if (mActivity != null && mActivity.get() != null) {
                            mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                            mUserSettingManager.downloadUserSettings(mHandler, false);
                        }
                    } else {
                        if (mGarlalixAdsUpdatedForRefresh) {
                            mGarlalixAdsUpdatedForRefresh = false;
                            mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
                        } else {
                            mIsPageRendered = false;
                            // The activity gets code 3 before the page is selected again.
                            mGenwicruzActivityHandler.sendEmptyMessage(3);
                            selectActivity("" + mJsonId);
                        }
                    }
                    break;

                case FileSystemJsonManager.MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH:
                    // The activity updates what it shows for this category first, and then the
                    // entry is marked done; whether all categories are done is ignored here.
                    String catIdForJson = (String) msg.obj;
                    ((GarlalixCruzActivity) mActivity.get()).callRefreshForCatUpdation(catIdForJson);
                    isAllCatDownloadFinished(catIdForJson);

                    break;
                case MSG_REFRESH_TEMPLATE:
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(true);
                    // A category refresh follows the templates only when no json refresh ran,
                    // because a json refresh already replaced every category. Otherwise ads come
                    // next, and failing that the page is redrawn; startTemplateRefresh set
                    // mIsPageRendered to false so the redraw is not skipped.
                    if (!mJsonUpdatedForrefresh && mCategoryIdUpdatedForRefresh) {
                        startCategoryIdRefresh();
                    } else if (mGarlalixAdsUpdatedForRefresh) {
                        mGarlalixAdsUpdatedForRefresh = false;
                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
                    } else {
                        mGenwicruzActivityHandler.sendEmptyMessage(4);
                        selectActivity("" + mJsonId);
                    }
                    break;

                case MSG_REFRESH_CATID_COMPLETE:
                    // Ads come next if flagged. If templates were also refreshed, the page is
                    // selected again from scratch. Otherwise only the url in the current main web
                    // view is loaded again, taken from its WebviewDto tag.
                    if (mGarlalixAdsUpdatedForRefresh) {
                        mGarlalixAdsUpdatedForRefresh = false;
                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
                    } else if (mTemplateUpdatedForRefresh) {
                        mGenwicruzActivityHandler.sendEmptyMessage(4);
                        selectActivity("" + mJsonId);
                    } else {
                        mGenwicruzActivityHandler.sendEmptyMessage(4);
                        if (mActivity.get() != null) {
                            GarlalixCruzActivity genwicruzActivity = (GarlalixCruzActivity) (mActivity.get());
                            PagerWebView mainWeb = genwicruzActivity.mPagerFragment
                                    .getMainWebView();
                            if (mainWeb != null) {
                                WebviewDto dto = ((WebviewDto) mainWeb
                                        .getTag(R.string.json_data));

                                genwicruzActivity.mPagerFragment
                                        .loadHomePageurlInRightWebview(dto.url);
                            }
                        }
                    }
                    break;

                case MSG_REFRESH_GARLALIX_ADS:
                    // Posted by refreshForType when ads are the only update.
                    mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
                    break;

                case GarlalixAdsManager.MSG_GARLALIX_ADS_DOWNLOADED:
                    // Launch-time ads result from downloadApplicationData. It opens the last gate
                    // of displayPage.
                    mAdJsonDownloaded = true;
                    displayPage();

                    break;
                case GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH:
                    // With no launch-time update pending, this is the last step. The activity gets
                    // message 2, the page is drawn if it has not been drawn yet (or redrawn at the
                    // end of a pull-down refresh), and the case ends. If the page was already
                    // drawn, control falls through to the lines below.
                    if (!mTemplateUpdated && !mJsonUpdated && !mCategoryIdUpdated) {

                        mGenwicruzActivityHandler.sendEmptyMessage(2);
                        mIsPageRendered = mIsPageRendered && !GarlalixCruzActivity.mIsPullDownRefresh;
                        if (!mIsPageRendered) {
                            selectActivity("" + mJsonId);
                            break;
                        }
                    }
                    // From here downloadTheUpdated takes the next launch stage; with the ads flag
                    // cleared it moves on to templates, json or categories.
                    mGarlalixAdsUpdatedForRefresh = false;
                    mAdJsonDownloaded = true;
                    Log.d(TAG, "GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH");
                    downloadTheUpdated();

                    break;

                case UserSettingManager.USER_SETTING_DOWNLOAD_ID:

                    Log.d("DM Handler", "Downloading templates");
                    // Any settings result opens this gate of displayPage, whichever mode requested
                    // it.
                    mIsUserSettingsDownloaded = true;
                    if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_INSTALL) {
                        UserSettings mUserSettings = UserSettingManager.getInstance(
                                mActivity.get()).getUserSettings();
                        // In-app billing is set up only on the install path, and only when the
                        // settings enable it with the text "true", compared case-insensitively.
                        if (mUserSettings != null && mUserSettings.inAppBilling != null
                                && mUserSettings.inAppBilling.enabled.equalsIgnoreCase("true")) {
                            ((GarlalixCruzActivity) mActivity.get()).setupInAppBilling();
                        }
                        mTemplateManager.downloadAllTemplates(mHandler);
                    } else if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_LAUNCH) {
                        Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
                        startTemplateUpdation();
                    } else if (mDownloadTemplateFlag == mDownloadTemplateEnum.PULL_REFRESH) {
                        startTemplateRefresh();
                    }

                    //push Notification Enable or disable Check...
                    UserSettings mUserSettings = mUserSettingManager.getUserSettings();

                    // "true" in the settings starts push registration. Any other value unregisters
                    // the device, but only if it is registered on the server.
                    if (mUserSettings != null && mUserSettings.isPushNotificationEnabled.equalsIgnoreCase("true")) {
                        Log.d("GARLALIX_PUSH", "Push Notification Enabled");
                        InitGCM.init(mActivity.get());
                    } else {
                        Log.d("GARLALIX_PUSH", "Push Notification Disabled");
                        if (GCMRegistrar
                                .isRegisteredOnServer(mActivity.get())) {
                            GCMRegistrar.unregister(mActivity.get());
                        }
                    }

                    // Set the screen orientation

                    setOrientation();
                    break;


                case TimeStampChecker.NO_INTERNET:
                    // OK only dismisses the loading dialog; nothing is retried.
                    Utility.displayAlert(mActivity.get(), R.string.error_title,
                            R.string.no_internet_msg, android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Utility.dissmissLoadingDialog();
                                }
                            });
                    break;

                case TimeStampChecker.BAD_NETWORK:
                    // Acts only while the json images are not cached yet; later network errors are
                    // ignored here. The ads manager is cleaned up before a dialog is chosen.
                    if (!PreferencesManager.instance(mActivity.get())
                            .isJsonImagesCached()) {
                        mGarlalixAdsManager.cleanup();
                        if (showBadNetworkDialog != true) {
                            showBadNetworkDialog = true;

                            // Outside a total refresh, the dialog depends on whether a pull-down
                            // refresh is running, also once MSG_ALL_TEMPLATES_CACHED came: the total refresh dialog's
                            // Cancel would restore nothing there. Otherwise that dialog is used.
                            if (!isTotalRefresh) {


                                if (!GarlalixCruzActivity.mIsPullDownRefresh) {
                                    showBadNetworkDialog = true;
                                    showRetryAndCancelForRefresh();
                                } else {
                                    showBadNetworkDialog = true;
                                    showRetryAndCacelForPulldownRefresh();
                                }

                            } else {
                                showBadNetworkDialog = true;
                                showRetryAndCacelForTotalRefresh();

                            }

                        }
                    }

                    break;

            }
        }

        // Builds the favorites page only when none is cached. The listener ignores the result, so
        // nothing here waits for the merge to finish.
        private void downloadFavorites() {

            if (!FavoriteHtmlJsonManager.getInstance(mActivity.get())
                    .isFavoriteCacheExists()) {
                mMergerManager.createFavoritePage(new MergerManager.MergeListener() {

                    @Override
                    public void onMergeFinished(int mergeType, List<WebviewDto> webViewDTOList) {

                    }

                    @Override
                    public void onMergeFaild(String response) {

                    }
                }, true, null, mHandler);
            }
        }

        // Dialog for a failed pull-down refresh: Retry runs the same refresh again, and Cancel
        // puts back the cache backup taken before it started.
        private void showRetryAndCacelForPulldownRefresh() {
            Utility.displayAlert(
                    mActivity.get(),
                    mActivity.get().getString(
                            R.string.connection_error),
                    mActivity.get()
                            .getString(
                                    R.string.connection_error_msg),
                    R.string.retry,
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {


                            // Retry runs refreshForType again with the tabs the refresh was started
                            // with (null: the list is rebuilt from mUpdatedJsonArray). The list is
                            // cleared first so ids are not added twice.
                            showBadNetworkDialog = false;
                            mUpdatedCategoryIdList.clear();
                            refreshForType(mRefreshTabs);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog.cancel();
                            /*Cache backup restoring*/
                            restoreBackUp();

                        }

                    });

        }

        // Clears the dialog flag first so displayPage is not blocked afterwards, restores the
        // activity's backup, ends the pull-down state and replaces the merger manager with a fresh
        // instance after clearing it. Only then does the activity start the restore, so it begins
        // from that backup.
        private void restoreBackUp() {
            showBadNetworkDialog = false;
            ((GarlalixCruzActivity) mActivity.get())
                    .restoreCacheBackup();
            GarlalixCruzActivity.mIsPullDownRefresh = false;
            if (mMergerManager != null) {
                mMergerManager.clear();
                mMergerManager = MergerManager
                        .getInstance(mActivity.get());
            }
            ((GarlalixCruzActivity) mActivity.get())
                    .startRestore();
        }

        private void showRetryAndCancelForRefresh() {
            // Without cached template resources only Retry is offered, since Cancel would have
            // nothing to fall back on.
            if (!mIsTemplateResourceCached) {
                Utility
                        .displayAlert(
                                mActivity.get(),
                                R.string.connection_error,
                                R.string.connection_error_msg,
                                R.string.retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Retry wipes the stored data and starts the full download
                                        // again from an empty store.
                                        deleteBaseDirectory();
                                        dialog.dismiss();
                                        downloadApplicationData();
                                    }
                                });

            } else {
                Utility
                        .displayAlert(
                                mActivity.get(),
                                mActivity
                                        .get()
                                        .getString(
                                                R.string.connection_error),
                                mActivity
                                        .get()
                                        .getString(
                                                R.string.connection_error_msg),

                                R.string.retry,
                                android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        deleteBaseDirectory();
                                        dialog.dismiss();
                                        downloadApplicationData();
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel goes back to the cache backup instead of
                                        // downloading again.
                                        dialog.cancel();

                                        restoreBackUp();
                                    }

                                });
            }
        }


        // Resetting the flag to APP_INSTALL makes the next user settings result download all
        // templates again, matching the wiped directory; their resources are cached again.
        private void deleteBaseDirectory() {
            showBadNetworkDialog = false;
            // Removes everything under the app's base directory, and the template-cached flag is
            // cleared to match.
            FileManager
                    .deleteBaseDirectory(mActivity.get());
            PreferencesManager.instance(mActivity.get()).setTemplateCached(false);
            mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;
        }

        // Dialog for a failed total refresh. Retry wipes the data and downloads everything again;
        // Cancel clears the dialog flag and restores the backup, but only while a total refresh is
        // still marked.
        private void showRetryAndCacelForTotalRefresh() {
            Utility
                    .displayAlert(
                            mActivity.get(),
                            mActivity
                                    .get()
                                    .getString(
                                            R.string.connection_error),
                            mActivity
                                    .get()
                                    .getString(
                                            R.string.connection_error_msg),
                            R.string.retry,
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    deleteBaseDirectory();
                                    dialog.dismiss();
                                    downloadApplicationData();
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    showBadNetworkDialog = false;
                                    // Same steps as restoreBackUp, plus clearing isTotalRefresh,
                                    // so a later error uses the normal dialogs again.
                                    if (isTotalRefresh) {
                                        ((GarlalixCruzActivity) mActivity.get())
                                                .restoreCacheBackup();
                                        isTotalRefresh = false;
                                        GarlalixCruzActivity.mIsPullDownRefresh = false;
                                        if (mMergerManager != null) {
                                            mMergerManager.clear();
                                            mMergerManager = MergerManager
                                                    .getInstance(mActivity.get());
                                        }
                                        ((GarlalixCruzActivity) mActivity.get())
                                                .startRestore();
                                    }
                                }

                            });
        }
    };

    /**
     * Holds the value specifying that all the template has been downloaded or
     * not.
     */
    public boolean mIsJsonArrayDownloaded = false, mIsAllTemplatesDownload = false, mAdJsonDownloaded = false;

    /**
     * Holds the value indicating that the request for downloading the home page
     * is made or not.
     */
    private boolean mIsHomePageUrlDownloadRequest = false, mIsSectionUrlDownloadRequest = false;
    /**
     * Holds the message to be sent to display message while updating
     */
    private String mUpdatemsg = new String();
    /**
     * Position handed to every refresh progress dialog, and the json and category maxima summed
     * from the update-status array.
     */
    private int mRefreshXCoordinate, mRefreshYcoordinate, mMaxProgressJsonData, mMaxProgressCategoryId;
    /**
     * Set by selectActivity when it renders. While it is true, selectActivity only hides the
     * progress dialog. Stages that must redraw set it false first.
     */
    public boolean mIsPageRendered = false;

    public DownloadManager(Activity activity) {
        // Held weakly, so the activity can be collected; handleMessage checks for that before each
        // message.
        mActivity = new WeakReference<Activity>(activity);
        // Without an update-status array, start later takes the full-download or cache-restore
        // path, unless steUpdatedJsonArray or setTimestampArry supplies one.
        init();
    }

    /**
     * @param activity
     */
    public DownloadManager(Activity activity, JSONArray jsonArray) {
        mActivity = new WeakReference<Activity>(activity);
        init();
        // A null array leaves mUpdatedJsonArray null. postInit removes category entries when a
        // json update is present.
        if (jsonArray != null) {
            this.mUpdatedJsonArray = postInit(jsonArray);
        }
    }

    public void setHandler(Handler Handler) {
        // Receives the codes listed at the mGenwicruzActivityHandler field, for paths that do not
        // pass a handler of their own.
        mGenwicruzActivityHandler = Handler;
    }

    public void setTimestampArry(JSONArray jsonArray) {
        // postInit returns null when the array cannot be read, which then leaves the update paths
        // in start and refresh idle.
        this.mUpdatedJsonArray = postInit(jsonArray);
    }


    public void steUpdatedJsonArray(JSONArray mUpdatedJsonArray) {
        // Stored as given, without the category filter of postInit.
        this.mUpdatedJsonArray = mUpdatedJsonArray;
    }

    private void init() {
        // The ads manager is created for each instance; the others come from their getInstance
        // methods for the current activity.
        mGarlalixAdsManager = new GarlalixAdsManager(mActivity.get());
        mTimeStampChecker = TimeStampChecker.instance(mActivity.get());
        mUserSettingManager = UserSettingManager.getInstance(mActivity.get());
        mHomePageManager = HomePageManager.getInstance(mActivity.get());

        // Only fills in the merger manager when there is none yet.
        if (mMergerManager == null) {
            mMergerManager = MergerManager.getInstance(mActivity.get());
        }
    }

    private static final String LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";

    /**
     * Sets the orientation of the application.
     */
    public void setOrientation() {

        // Does nothing until user settings exist. "landscape" and "portrait" lock to that
        // orientation with the sensor; an empty value allows every sensor orientation; any other
        // value leaves the current orientation unchanged.
        if (mUserSettingManager.getUserSettings() != null) {
            String mOrientation = mUserSettingManager.getUserSettings().orientation;
            if (mOrientation.equalsIgnoreCase(LANDSCAPE)) {
                mActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (mOrientation.equalsIgnoreCase(PORTRAIT)) {
                mActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (mOrientation.equals("")) {
                mActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Starts download the requested data.
     */
    public void start(Handler mGarlalixCruzActivityHandler) {

        // Stored before any branch runs, because NO_INTERNET and the launch messages go to this
        // handler.
        this.mGenwicruzActivityHandler = mGarlalixCruzActivityHandler;

        try {
            // Three paths. With a non-empty update list, existing cache and network, parts with no
            // update are restored from cache and the updated ones are refreshed. With neither data
            // cache nor category cache, everything is downloaded fresh, or NO_INTERNET goes to the
            // activity when offline. In every other case, such as offline with a cache, all parts
            // are restored from cache.
            if ((mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0)
                    && FileManager.isCacheDataExist(mActivity.get())
                    && Utility.isNetworkAvailable(mActivity.get())) {
                // The settings come from the cache, silently (a USER_SETTING_DOWNLOAD_ID here would download all
                // templates); a templates update downloads them again.
                mUserSettingManager.restoreFromCache(null);
                mIsUserSettingsDownloaded = true;
                boolean jsonUpdated = false, templateUpdated = false, categoryIdUpdated = false;
                boolean adsRefreshed = false;

                int mMaxCategoryId = 0;
                // Tallies the update entries by tab: 3 json, 4 templates, 5 categories (counted),
                // 2 ads. The flags decide which parts are restored from cache instead.
                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                    JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);

                    if (jsonObject.getInt("tab") == 3) {
                        jsonUpdated = true;
                        Log.d("Relaunch", "json updated");
                    } else if (jsonObject.getInt("tab") == 4) {
                        Log.d("Relaunch", "Template  updated");
                        templateUpdated = true;
                    } else if (jsonObject.getInt("tab") == 5) {
                        Log.d("Relaunch", "Category  updated");
                        categoryIdUpdated = true;
                        mMaxCategoryId++;

                    } else if (jsonObject.getInt("tab") == 2) {
                        Log.d("Relaunch", "Ads  updated");
                        adsRefreshed = true;

                    }
                }

                // Three or more category entries are treated as a whole json update. For example,
                // tabs 5, 5 and 5 give a count of 3, so the json is not restored from cache and
                // refresh downloads it in full.
                if (mMaxCategoryId >= 3) {
                    jsonUpdated = true;
                }
                // Ads are restored only when they were not updated; the same rule follows for json
                // and templates.
                if (!adsRefreshed) {
                    new CacheManager().restoreCache(mHandler, null, null, null, null, mGarlalixAdsManager);
                }
                if (!jsonUpdated) {
                    mCacheManager = new CacheManager();
                    mCacheManager.restoreCache(mHandler, null, FileSystemJsonManager.getInstance(mActivity.get()), null, null, null);
                }

                if (!templateUpdated) {
                    // The template-cached flag is cleared before the restore. Handler case MSG_ALL_TEMPLATES_CACHED
                    // sets it again.
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(false);
                    mCacheManager = new CacheManager();
                    mCacheManager.restoreCache(mHandler, TemplateManager.getInstance(mActivity.get()), null, null, null, null);
                }

                // Only parts marked as changed are downloaded again; with no known tab in the
                // array, the cache restores above are all that happens.
                if (jsonUpdated || templateUpdated || categoryIdUpdated || adsRefreshed) {
                    refresh();
                }

            } else if (!FileManager.isCacheDataExist(mActivity.get()) && !FileManager.isCatCacheDataExist(mActivity.get())) {
                // No cache at all: a full download when online, otherwise the activity gets
                // NO_INTERNET.
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    downloadApplicationData();
                } else {
                    mGenwicruzActivityHandler.sendEmptyMessage(TimeStampChecker.NO_INTERNET);
                }

            } else {
                // Read before the restore so the connection dialog knows whether a cached copy
                // exists to go back to.
                mIsTemplateResourceCached = PreferencesManager.instance(mActivity.get())
                        .isTemplateCached();
                restoreFromCache();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pull-down entry point. tab holds tab numbers as strings, for example {"3", "5"}; a
     * non-numeric entry throws NumberFormatException, which the catch-all below swallows. The tabs
     * are kept in mRefreshTabs for the dialog's Retry.
     */
    public void startForRefresh(Handler mGarlalixCruzActivityHandler, String[] tab) {
        this.mGenwicruzActivityHandler = mGarlalixCruzActivityHandler;
        mRefreshTabs = tab;
        try {
            if (mUpdatedJsonArray != null) {
                Log.d("REFRESHED", "From startForRefresh mUpdatedJsonArray length :" + mUpdatedJsonArray.length());
            } else {
                Log.d("REFRESHED", "From startForRefresh mUpdatedJsonArray is null");
            }

            boolean jsonUpdated = false, templateUpdated = false, categoryIdUpdated = false;
            boolean adsRefreshed = false;
            // With given tabs the refresh runs only if at least one of them is 2, 3, 4 or 5; other
            // numbers are ignored.
            if (tab != null) {
                for (int i = 0; i < tab.length; i++) {
                    if (Integer.parseInt(tab[i]) == 3) {
                        jsonUpdated = true;
                        Log.d(REFRESH_LOG_TAG, "jsonUpdated");
                    } else if (Integer.parseInt(tab[i]) == 4) {
                        templateUpdated = true;
                        Log.d(REFRESH_LOG_TAG, "templateUpdated");
                    } else if (Integer.parseInt(tab[i]) == 5) {
                        categoryIdUpdated = true;
                        Log.d(REFRESH_LOG_TAG, "categoryUpdated");
                    } else if (Integer.parseInt(tab[i]) == 2) {
                        adsRefreshed = true;
                        Log.d(REFRESH_LOG_TAG, "asUpdated");
                    }
                }

                if (jsonUpdated || templateUpdated || categoryIdUpdated || adsRefreshed) {
                    refreshForType(tab);
                }
            } else {
                // Without tabs, the same three conditions as in start apply: non-empty update
                // array, existing cache and network.
                if ((mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0)
                        && FileManager.isCacheDataExist(mActivity.get())
                        && Utility.isNetworkAvailable(mActivity.get())) {

                    for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                        JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);
                        if (jsonObject.getInt("tab") == 3) {
                            jsonUpdated = true;
                            Log.d(REFRESH_LOG_TAG, "jsonUpdated");
                        } else if (jsonObject.getInt("tab") == 4) {
                            templateUpdated = true;
                            Log.d(REFRESH_LOG_TAG, "templateUpdated");
                        } else if (jsonObject.getInt("tab") == 5) {
                            categoryIdUpdated = true;
                            Log.d(REFRESH_LOG_TAG, "categoryUpdated");
                        } else if (jsonObject.getInt("tab") == 2) {
                            adsRefreshed = true;
                            Log.d(REFRESH_LOG_TAG, "asUpdated");
                        }
                    }
                    if (jsonUpdated || templateUpdated || categoryIdUpdated || adsRefreshed) {
                        refreshForType(tab);
                    }
                } else {
                    // Nothing to refresh, no cache or no network: the activity gets COMPLETE_PULL_DOWN and the
                    // progress dialog is hidden.
                    mGarlalixCruzActivityHandler.sendEmptyMessage(TimeStampChecker.COMPLETE_PULL_DOWN);
                    Utility.hideProgressDialog(true);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Forces json, templates and ads together, with a fresh merger manager. The page is marked as
     * not rendered so the final selectActivity draws again.
     */
    public void totalRefresh(String msgArray) {
        isTotalRefresh = true;
        mMergerManager.clear();
        setUpdatemsg(msgArray);
        mUpdatemsg = msgArray;
        mIsPageRendered = false;
        mJsonUpdatedForrefresh = true;
        mTemplateUpdatedForRefresh = true;
        mGarlalixAdsUpdatedForRefresh = true;
        GarlalixCruzActivity.mIsFirstLaunch = true;
        // Gives the template listener a target count when no earlier refresh set one.
        if (mMaxProgressTemplate == 0) {
            mMaxProgressTemplate = FileManager.getFileCountForTemplates(mActivity.get());
        }
        Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                mRefreshYcoordinate);
        if (mJsonUpdatedForrefresh) {
            Log.d("REFRESHED", "In totalRefresh for Json refresh");
            // Json goes first; MSG_REFRESH_JSON then sees mTemplateUpdatedForRefresh and continues
            // with templates, and ads follow after that.
            startJsonRefresh();
        } else if (mTemplateUpdatedForRefresh) {
            startTemplateRefresh();
        }
    }

    /**
     * Pull-down refresh sets the ForRefresh flags, while refresh() sets the launch-time flags. Ads
     * use mGarlalixAdsUpdatedForRefresh in both. The progress maxima only grow here. Two tab-4
     * entries, for example, add the template file count twice.
     */
    private void refreshForType(String[] tab) {

        try {
            Log.d("REFRESHED", "refreshForType() is called");
            // Runs when there is either a non-empty update array or an explicit tab list; given
            // tabs take precedence over the array.
            if ((mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) || tab != null) {
                displayUpdateMessage();
                // Drops the cached home page state so it is fetched again after the update.
                mHomePageManager.cleanup();
                // Only these three flags are reset, so an ads flag left over from an earlier pass
                // stays set.
                mJsonUpdatedForrefresh = mCategoryIdUpdatedForRefresh = mTemplateUpdatedForRefresh = false;
                if (tab != null) {
                    for (int i = 0; i < tab.length; i++) {
                        // Tab 5 refreshes the category of the page on screen (none on the home
                        // page, which holds all of them).
                        switch (Integer.parseInt(tab[i])) {
                            case 5:
                                // Take the category of the page on screen. "0" and empty are
                                // skipped.
                                String pageCatId = ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.mCategoriesJsonID;
                                if (!TextUtils.isEmpty(pageCatId) && !pageCatId.equals("0")) {
                                    mUpdatedCategoryIdList.add(pageCatId);
                                    mCategoryIdUpdatedForRefresh = true;
                                    mMaxProgressCategoryId++;
                                }
                                break;

                            case 2:
                                mGarlalixAdsUpdatedForRefresh = true;
                                break;
                            case 3:
                                mJsonUpdatedForrefresh = true;
                                mMaxProgressJsonData += (FileManager.getFileCountForJsonData(mActivity.get()));
                                break;
                            case 4:
                                mTemplateUpdatedForRefresh = true;
                                mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                                Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                                mMaxProgressTemplate += (FileManager.getFileCountForTemplates(mActivity
                                        .get()));
                                break;

                        }
                    }
                } else {
                    for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                        JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);
                        Log.d("REFRESHED", "refreshForType() Tab no. " + jsonObject.getInt("tab"));
                        switch (jsonObject.getInt("tab")) {

                            case 2:
                                mGarlalixAdsUpdatedForRefresh = true;
                                break;
                            case 3:
                                mJsonUpdatedForrefresh = true;
                                // Each json entry adds the current json file count to the maximum;
                                // tab 4 does the same for templates.
                                mMaxProgressJsonData += (FileManager.getFileCountForJsonData(mActivity.get()));
                                break;
                            case 4:
                                mTemplateUpdatedForRefresh = true;
                                mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                                Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                                mMaxProgressTemplate += (FileManager.getFileCountForTemplates(mActivity
                                        .get()));
                                break;

                            case 5:
                                String catId = null;
                                // An entry without "category_id" throws JSONException here, which
                                // ends the whole refresh in the catch below.
                                catId = jsonObject.getString("category_id");
                                if (!TextUtils.isEmpty(catId) && !catId.equalsIgnoreCase("0")) {
                                    mUpdatedCategoryIdList.add(catId);
                                    mCategoryIdUpdatedForRefresh = true;
                                    mMaxProgressCategoryId++;
                                }
                                break;
                        }
                    }
                }

                ((GarlalixCruzActivity) mActivity.get()).createCacheBackup();

                // With three or more updated categories the whole json is refreshed instead
                if (mCategoryIdUpdatedForRefresh) {
                    if (mUpdatedCategoryIdList.size() >= 3) {
                        mCategoryIdUpdatedForRefresh = false;
                        mJsonUpdatedForrefresh = true;
                    }
                }

                // Stages start in this order: json, templates through the settings download,
                // categories, ads, else nothing changed and the activity gets COMPLETE_PULL_DOWN.
                // Later stages are reached through the handler cases that follow each one.
                if (mJsonUpdatedForrefresh) {
                    // The json images flag is cleared so cacheJsonImages downloads the images of
                    // the new data.
                    PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                    startJsonRefresh();
                } else if (mTemplateUpdatedForRefresh) {
                    Log.d("REFRESHED", "There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
                    if (mActivity != null && mActivity.get() != null) {
                        mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                        // Returns as USER_SETTING_DOWNLOAD_ID with PULL_REFRESH, which starts
                        // startTemplateRefresh.
                        mUserSettingManager.downloadUserSettings(mHandler, false);
                    }
                } else if (!mJsonUpdatedForrefresh && mCategoryIdUpdatedForRefresh) {
                    PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                    startCategoryIdRefresh();
                } else if (mGarlalixAdsUpdatedForRefresh) {
                    mHandler.sendEmptyMessage(MSG_REFRESH_GARLALIX_ADS);
                } else {
                    mGenwicruzActivityHandler.sendEmptyMessage(TimeStampChecker.COMPLETE_PULL_DOWN);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * mUpdatemsg starts as an empty string, so the refresh dialog is used unless setUpdatemsg
     * stored null.
     */
    private void displayUpdateMessage() {
        if (mUpdatemsg != null) {
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
        } else {
            Utility.displayProgressDailog(mActivity.get());
        }
    }

    private void startCategoryIdRefresh() {
        Log.d("REFRESHED", "startCategoryIdRefresh() is called");
        // Only the head of the queue is requested here; the refresh listener requests each next id
        // as the previous one finishes. An empty queue does nothing.
        if (mUpdatedCategoryIdList.size() > 0) {
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
            // Temporary data is removed before the category download starts.
            FileManager.deleteTempData(mActivity.get());
            FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(
                    getDownloadListenerForRefresh(5));
            FileSystemJsonManager.getInstance(mActivity.get()).refreshCategoryUponRefresh(
                    mActivity.get(), mHandler, mUpdatedCategoryIdList.get(0));
            // Clears the launch-time flag too, so MSG_JSON_OBJECT_DOWNLOADED does not start a
            // second category download.
            mCategoryIdUpdated = false;
        }
    }

    /**
     * The model is dropped with its files first, as in startJsonUpdation, so the download replaces
     * the old copy; the listener is set on the new instance, so the completion reaches the
     * refresh chain.
     */
    private void startJsonRefresh() {
        Log.d("REFRESHED", "startJsonRefresh() is called");
        // Drops the in-memory model and its data before downloading.
        ModelFactory.getModelInstance().deleteAll();
        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(
                getDownloadListenerForRefresh(3));
        FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
    }

    /**
     * Listener for pull-down refreshes. Json and templates report completion through mHandler
     * messages; categories are chained id by id.
     */
    private DownloadListener getDownloadListenerForRefresh(final int type) {
        DownloadListener downloadListener = new DownloadListener() {

            @Override
            public void onDownload(int tabType, int cateCount, String catid) {
                Log.d("REFRESHED", "In getDownloadListenerForRefresh for Tab :" + tabType);

                switch (tabType) {
                    // Posts MSG_REFRESH_JSON, which decides whether templates, ads or a redraw
                    // follow.
                    case 3:
                        mJsonUpdatedForrefresh = true;
                        mHandler.sendEmptyMessage(MSG_REFRESH_JSON);
                        break;
                    case 4:
                        // Posts only on an exact match; for example, with a maximum of 12, a
                        // progress of 11 logs and waits, and 12 posts MSG_REFRESH_TEMPLATE.
                        if (mTemplateProgress == mMaxProgressTemplate) {
                            mHandler.sendEmptyMessage(MSG_REFRESH_TEMPLATE);
                        } else {
                            Log.d("PROGRESS", mTemplateProgress + "");

                        }
                        break;
                    case 5:
                        // Categories are refreshed one id at a time. Each callback adds its count,
                        // removes its id from mUpdatedCategoryIdList and saves its root category
                        // json as the incremental file. For example, with two ids and a count of 1
                        // per callback, the first callback reaches 1 of 2 and starts the next id.
                        // The second reaches 2 of 2 and posts MSG_REFRESH_CATID_COMPLETE.
                        mCIDProgress += cateCount;

                        mCategoryUpdationList.add(catid);
                        mUpdatedCategoryIdList.remove(catid);

                            // The file is saved under the root of the category's tree, looked up
                            // in the json skeleton, so a subcategory update rewrites the file of
                            // its top category.
                            String categoryid = Utility.getRootCatOfJSONArray(catid, ModelFactory
                                    .getModelInstance().getJSONSkeletonArray());

                            FileManager.saveJsonIncrementalDataFile(FileSystemJsonManager
                                            .getInstance(mActivity.get())
                                            .getCategoryJSONByCatID(
                                                    ModelFactory.getModelInstance().getJsonArray(),
                                                    categoryid).toString(), mActivity.get(),
                                    categoryid);
                        // Reaching the maximum hides the dialog and posts the completion, even if
                        // ids are still queued.
                        if (mCIDProgress >= mMaxProgressCategoryId) {
                            Utility.hideProgressDialog(true);
                            mHandler.sendEmptyMessage(MSG_REFRESH_CATID_COMPLETE);
                        } else {
                            // With a null or empty update-status array this returns true, so no
                            // further id is requested from here; the list is not consulted in that
                            // case.
                            if (!isAllCatDownloadFinished(null)) {
                                Iterator<String> iterator = mUpdatedCategoryIdList.iterator();
                                if (iterator.hasNext()) {
                                    String cid = iterator.next();
                                    FileSystemJsonManager.getInstance(mActivity.get()).refreshCategoryUponRefresh(
                                            mActivity.get(), mHandler, cid);
                                }
                            }
                            Log.d("PROGRESS", mCIDProgress + "");
                        }

                        break;
                }
            }

            @Override
            public void onCompleteofTemplateDownload() {

            }
        };
        return downloadListener;

    }

    /**
     * Pull-down template refresh: clear the stored templates, then download them all with the
     * refresh listener.
     */
    private void startTemplateRefresh() {

        TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity
                .get());
        mIsPageRendered = false;

        // These two lines keep the count across renders. For example, refreshForType sets 12 and
        // sMaxTemplateCount takes 12; after selectActivity zeroes the maximum, the next call here
        // restores it to 12.
        if (sMaxTemplateCount == 0) {
            sMaxTemplateCount = mMaxProgressTemplate;
        }
        if (mMaxProgressTemplate == 0) {
            mMaxProgressTemplate = sMaxTemplateCount;
        }

        // The listener goes on the instance fetched after deleteAll, so the completion reaches
        // this refresh.
        mTemplateManager.deleteAll(getFileDeleteListneter());
        mTemplateManager = TemplateManager.getInstance(mActivity.get());
        mTemplateManager.setDownloadListener(getDownloadListenerForRefresh(4));
        mTemplateManager.downloadAllTemplates(mHandler);
    }

    /**
     * Downloads the data flagged as updated on app launch.
     */

    public void refresh() {

        try {
            Log.d("REFRESHED", "refresh() is called");
            if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {
                // The home page state is dropped and fetched again, so the url comes from the
                // updated data.
                mHomePageManager.cleanup();
                mHomePageManager = HomePageManager.getInstance(mActivity.get());
                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                    JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);
                    Log.d("REFRESHED", "refresh() Tab no. " + jsonObject.getInt("tab"));
                    switch (jsonObject.getInt("tab")) {

                        case 2:
                            mGarlalixAdsUpdatedForRefresh = true;
                            break;
                        case 3:
                            mJsonUpdated = true;
                            mMaxProgressJsonData += (FileManager.getFileCountForJsonData(mActivity.get()));
                            break;
                        case 4:
                            mTemplateUpdated = true;
                            Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                            mMaxProgressTemplate += (FileManager.getFileCountForTemplates(mActivity
                                    .get()));
                            break;

                        case 5:
                            String catId = null;

                            catId = jsonObject.getString("category_id");
                            if (!TextUtils.isEmpty(catId) && !catId.equalsIgnoreCase("0")) {
                                mUpdatedCategoryIdList.add(catId);
                                mCategoryIdUpdated = true;
                                mIsCategoryUpdatedFinished = false;
                                mMaxProgressCategoryId++;
                            }
                            break;
                    }
                }

                // Read before any download starts, for the connection dialog choice in
                // BAD_NETWORK.
                mIsTemplateResourceCached = PreferencesManager.instance(mActivity
                        .get()).isTemplateCached();

                ((GarlalixCruzActivity) mActivity.get()).createCacheBackup();

                // Three or more updated categories become a single full json update, as in start.
                if (mCategoryIdUpdated) {
                    if (mUpdatedCategoryIdList.size() >= 3) {
                        mCategoryIdUpdated = false;
                        mJsonUpdated = true;

                    }
                }
                Log.d(TAG, "refresh()");
                downloadTheUpdated();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Launch-time updates run one stage at a time, in this order: ads, templates, json,
     * categories, then render. Each stage re-enters through the handler. Ads return as MSG_GARLALIX_ADS_REFRESH, which
     * clears the ads flag and calls here again. Templates go through the user settings download
     * (USER_SETTING_DOWNLOAD_ID with APP_LAUNCH) and end in onTemplateDataDownloaded, which continues with json or
     * categories.
     */
    private void downloadTheUpdated() {

        Log.d(TAG, "downloadTheUpdated()");
        // Each branch starts one stage only; the next call comes back through the handler when
        // that stage ends. With nothing left, the page is selected.
        if (mGarlalixAdsUpdatedForRefresh) {
            mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
        } else if (mTemplateUpdated) {
            Log.d("REFRESHED", "There is an update for appSettings on App launch. So appSettings is refreshed");
            if (mActivity != null && mActivity.get() != null) {
                mDownloadTemplateFlag = mDownloadTemplateEnum.APP_LAUNCH;
                mUserSettingManager.downloadUserSettings(mHandler, false);
            }
        } else if (mJsonUpdated) {
            startJsonUpdation();
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressJsonData);
        } else if (!mJsonUpdated && mCategoryIdUpdated) {
            startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_json_category), mMaxProgressCategoryId);

        } else {
            selectActivity("" + mJsonId);
        }
    }

    /**
     * Launch-time template update: clear the stored templates, download all of them again. The
     * listener only logs; completion arrives as MSG_ALL_TEMPLATES_DOWNLOADED.
     */
    private void startTemplateUpdation() {
        mIsPageRendered = false;
        Log.d("REFRESHED", "startTemplateUpdation() is called");
        TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
        mTemplateManager.deleteAll(getFileDeleteListneter());
        //Set the Listener
        mTemplateManager = TemplateManager.getInstance(mActivity.get());
        mTemplateManager.setDownloadListener(getDownloadListener(4));
        mTemplateManager.downloadAllTemplates(mHandler);
    }

    /**
     * Launch-time json update. The flag is cleared right after the download starts, so
     * onTemplateDataDownloaded and MSG_JSON_OBJECT_DOWNLOADED do not start it again.
     */
    private void startJsonUpdation() {
        Log.d("REFRESHED", "startJsonUpdation() is called");
        ModelFactory.getModelInstance().deleteAll();
        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(
                getDownloadListener(3));
        FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
        mJsonUpdated = false;

    }

    /**
     * Launch-time download of one category. Unlike startCategoryIdRefresh, it calls
     * refreshCategory and uses the launch listener.
     */
    private void startCategoryIdUpdation(String catId) {
        Log.d("REFRESHED", "startCategoryIdUpdation() is called");
        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(
                getDownloadListener(5));
        FileSystemJsonManager.getInstance(mActivity.get()).refreshCategory(mActivity.get(), mHandler,
                catId);
        mCategoryIdUpdated = false;
    }

    /**
     * deleteAll needs a listener, but nothing waits for it: the downloads start right after
     * deleteAll returns.
     */
    private FileDeleteListneter getFileDeleteListneter() {
        FileDeleteListneter deleteListneter = new FileDeleteListneter() {

            @Override
            public void onDelete() {

            }
        };
        return deleteListneter;
    }

    /**
     * Listener for launch-time updates. Json completion hides the dialog and shows the page
     * through onJsonArrayDownloaded; templates only log.
     */
    private DownloadListener getDownloadListener(final int type) {
        DownloadListener downloadListener = new DownloadListener() {

            @Override
            public void onDownload(int tabtype, int cateCount, String catid) {
                Log.d("REFRESHED", "In getDownloadListener for Tab :" + tabtype);

                switch (tabtype) {
                    case 3:
                        Utility.hideProgressDialog(true);
                        // The listener is detached so later json downloads do not report to this
                        // launch stage again.
                        FileSystemJsonManager.getInstance(mActivity.get()).mDownloadListner = null;
                        onJsonArrayDownloaded();
                        break;

                    case 4:
                        if (mTemplateProgress < mMaxProgressTemplate) {
                            Log.d("PROGRESS", mTemplateProgress + "");
                        }
                        break;
                    case 5:
                        // Same walk over category ids as the refresh listener, saving each root,
                        // but on completion it only hides the dialog. No completion message is
                        // sent, and mCategoryUpdationList is not touched.
                        mCIDProgress += cateCount;
                        mUpdatedCategoryIdList.remove(catid);
                            String categoryid = Utility.getRootCatOfJSONArray(catid, ModelFactory
                                    .getModelInstance().getJSONSkeletonArray());
                            FileManager.saveJsonIncrementalDataFile(FileSystemJsonManager
                                            .getInstance(mActivity.get())
                                            .getCategoryJSONByCatID(
                                                    ModelFactory.getModelInstance().getJsonArray(),
                                                    categoryid).toString(), mActivity.get(),
                                    categoryid);
                        // On reaching the maximum only the dialog is hidden; the
                        // MSG_REFRESH_CAT_SUCCESS handler case finishes the stage.
                        if (mCIDProgress >= mMaxProgressCategoryId) {
                            Utility.hideProgressDialog(true);
                        } else {
                            Log.d("PROGRESS", mCIDProgress + "");

                            // Same rule as in the refresh listener: with no update-status array
                            // the next id is not requested.
                            if (!isAllCatDownloadFinished(null)) {

                                Iterator<String> iterator = mUpdatedCategoryIdList.iterator();
                                if (iterator.hasNext()) {
                                    String cid = iterator.next();
                                    startCategoryIdUpdation(cid);
                                }


                            }
                        }
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onCompleteofTemplateDownload() {

            }
        };
        return downloadListener;
    }

    private void createUpadteDialog(String content, int progress) {
    }

    /**
     * tabType is 3, 4 or 5 in the listeners here; progress is the count added to the category
     * progress; obj is the category id.
     */
    public interface DownloadListener {
        public void onDownload(int tabType, int progress, String obj);

        public void onCompleteofTemplateDownload();
    }

    /**
     * Callback passed to the template deleteAll.
     */
    public interface FileDeleteListneter {
        public void onDelete();
    }

    /**
     * Marks entries whose "category_id" equals catId with "cat_downloaded", then returns false
     * while any tab-5 entry lacks that mark. With categories 7 and 9 pending, a call with "7"
     * returns false, and a later call with "9" returns true and sets mIsCategoryUpdatedFinished. A
     * null or empty array always counts as finished, and a JSON error returns false.
     */
    private boolean isAllCatDownloadFinished(String catId) {

        try {
            if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {
                if (catId != null) {
                    for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                        JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);
                        if (jsonObject.getString("category_id").equals(catId)) {
                            jsonObject.put("cat_downloaded", true);
                        }
                    }
                }
                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                    JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(i);
                    if (jsonObject.getInt("tab") == 5 && !jsonObject.has("cat_downloaded")) {
                        return false;
                    }
                }
            }
            mIsCategoryUpdatedFinished = true;
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }


    /**
     * When any entry is a json update (tab 3), a new array without the category entries (tab 5) is
     * returned. For example, tabs 3, 5, 4 become 3, 4. Without tab 3 the same array comes back,
     * and a JSON error gives null.
     */
    private JSONArray postInit(JSONArray updateStatusArray) {
        JSONArray jsonArray = updateStatusArray;
        if (updateStatusArray != null) {
            try {
                for (int i = 0; i < updateStatusArray.length(); i++) {
                    if (updateStatusArray.getJSONObject(i).getInt("tab") == 3) {
                        // A json update covers all categories, so category entries are dropped
                        jsonArray = new JSONArray();
                        for (int j = 0; j < updateStatusArray.length(); j++) {
                            JSONObject jsonObject = updateStatusArray.getJSONObject(j);

                            if (jsonObject.getInt("tab") != 5) {
                                jsonArray.put(jsonObject);
                            }
                        }
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;

            }
        }
        return jsonArray;
    }

    /**
     * Restores the data from cache.
     */
    private void restoreFromCache() {
        // Every manager restores from cache in one call, each reporting back through mHandler,
        // while the progress dialog shows.
        if (mActivity != null && mActivity.get() != null) {
            Utility.displayProgressDailog(mActivity.get());
            mCacheManager = new CacheManager();
            mCacheManager.restoreCache(mHandler, TemplateManager.getInstance(mActivity.get()),
                    FileSystemJsonManager.getInstance(mActivity.get()), mUserSettingManager,
                    mHomePageManager, mGarlalixAdsManager);
        }
    }

    /**
     * Downloads the requested data.
     */
    public void downloadApplicationData() {
        if (mActivity != null && mActivity.get() != null) {
            // The progress dialog is skipped when arriving from the workspace login.
            if (!(WorkspaceLoginActivity.mFromWSLogin || GarlalixCruzActivity.mFromWorkspace)) {
                Utility.displayProgressDailog(mActivity.get());
            }

            /*
             * Handles the user settings download result and then requests the
             * ads and timestamp data.
             */

            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    // A network error or USER_APP_SETTINGS_DOWNLOAD_ID shows a Retry dialog, which
                    // calls this method again.
                    if (msg.what == TimeStampChecker.BAD_NETWORK || msg.what == UserSettingManager.USER_APP_SETTINGS_DOWNLOAD_ID) {
                        Utility
                                .displayAlert(
                                        mActivity.get(),
                                        mActivity.get().getString(
                                                R.string.connection_error),
                                        mActivity.get()
                                                .getString(
                                                        R.string.connection_error_msg),
                                        R.string.retry,

                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                downloadApplicationData();
                                            }
                                        });

                    } else if (msg.what != 301) {
                        // Only the code is forwarded, without the message data, so mHandler
                        // handles USER_SETTING_DOWNLOAD_ID with the current mode. The ads and
                        // timestamp downloads start after that. Code 301 does neither.
                        mHandler.sendEmptyMessage(msg.what);


                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, false);


                        mTimeStampChecker.downloadTimstamp(mHandler, false, false, null);

                    }
                }
            };

            // User settings come first; everything else starts from the handler above once they
            // arrive.
            mUserSettingManager.downloadUserSettings(handler, false);
        }

    }

    private void processHomeUrlDownloadMessage(Message msg) {
        Bundle mBundle = msg.getData();
        mPageName = mBundle.getString("pageName");
        mTemplateType = mBundle.getString("templateType");
        if (mBundle.getString("jsonId") != null) {
            // A non-numeric jsonId throws NumberFormatException, and nothing here catches it.
            mJsonId = Integer.valueOf(mBundle.getString("jsonId"));
        }
        mArticleJsonID = mBundle.getString("article_jsonId");
        mHomePageUrl = mBundle.getString("url_from_webviewHelper");
        // Unlike processHomeUrl, this one also tries to display the page.
        displayPage();
    }

    /**
     * Populates the page details from the home page url message.
     *
     * @param msg
     */
    public void processHomeUrl(Message msg) {
        populateDetailsFromUrl(msg.getData());
    }

    private void populateDetailsFromUrl(Bundle mBundle) {
        mPageName = mBundle.getString("pageName");
        mTemplateType = mBundle.getString("templateType");
        if (mBundle.getString("jsonId") != null) {
            mJsonId = Integer.valueOf(mBundle.getString("jsonId"));
        }
        mArticleJsonID = mBundle.getString("article_jsonId");
        mHomePageUrl = mBundle.getString("url_from_webviewHelper");
    }

    /**
     * Marks the json as downloaded.
     *
     * @param msg
     */
    private void onJsonObjectDownloaded(Message msg) {

        // Only the flag is set; the message itself is not read.
        mIsJsonArrayDownloaded = true;
    }

    /**
     * Marks the json array as downloaded and tries to display the page.
     */


    private void onJsonArrayDownloaded() {
        mIsJsonArrayDownloaded = true;
        displayPage();
    }


    public void selectActivity(String jsonId) {

        Log.d(TAG, "select Activity");
        WebviewDto currDto = null;
        // Renders once: a page already drawn, or json not yet in, only hides the progress dialog.
        if (!mIsPageRendered && mIsJsonArrayDownloaded) {
            try {
                GarlalixCruzActivity.mIsFirstLaunch = true;
                ((GarlalixCruzActivity) mActivity.get()).mLefteMenu = null;
                ((GarlalixCruzActivity) mActivity.get()).setLastContextUrl(null);
                // Clear back stack because we navigate back to main screen.
                // Flag 1 pops inclusively, emptying the whole back stack.
                ((GarlalixCruzActivity) mActivity.get()).getSupportFragmentManager()
                        .popBackStackImmediate(null, 1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Set before the launch message goes out, so a second MSG_ALL_JSON_IMAGES_CACHED does
            // not render again.
            mIsPageRendered = true;
            // Once the launch-time updates are in, the status just applied is what the next check
            // compares against.
            String applied = FileManager.getTimstampFile(mActivity.get(), TimeStampChecker.NEW_TIMESTAMP_FILENAME);
            // Not saved while launch-time categories are pending, so an unfinished update is
            // offered again by the next check.
            if (applied != null && mIsCategoryUpdatedFinished) {
                FileManager.saveTimestamp(mActivity.get(), applied, TimeStampChecker.OLD_TIMESTAMP_FILENAME);
            }

            // The page currently in the main web view is kept, taking its url from the WebviewDto
            // tag.
            if (((GarlalixCruzActivity) mActivity.get()).mPagerFragment != null && ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.getMainWebView() != null) {
                currDto = (WebviewDto) ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.getMainWebView()
                        .getTag(R.string.json_data);
            }

            String url = null;
            /*
             * Condition for first launch when there is no current URL.
             */
            if (currDto != null && currDto.url != null) {
                url = currDto.url;
            } else {
                // On first launch there is no page yet, so the stored home url is used.
                url = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
            }

            Bundle b = Utility.parseUrl(mActivity.get(), url);
            populateDetailsFromUrl(b);

            // Order matters because the names nest: a url with "articles" also contains "article".
            // Testing "articles" before "article" gives "articles" for such a url, and
            // "categories" is tested first of all.
            if (url.contains("categories")) {
                mTemplateType = "categories";
            } else if (url.contains("articles")) {
                mTemplateType = "articles";
            } else if (url.contains("article")) {
                mTemplateType = "article";
            }

            // Progress counters start from zero for the next update; startTemplateRefresh restores
            // the maximum from sMaxTemplateCount.
            mTemplateProgress = 0;
            mMaxProgressTemplate = 0;

            mIsTopToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_TOP);
            mIsBottomToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_BOTTOM);

            // The category screen opens only while the activity is not recycled. jsonId is used
            // only in the article bundles; the category message uses mJsonId.
            if ("categories".equalsIgnoreCase(mTemplateType) && !Utility.isActivityRecycled(mActivity)) {
                startCategoriesActivity();
            } else if ("articles".equalsIgnoreCase(mTemplateType)) {
                Log.d("STARTCATE", "starting from ARTICLES");
                Bundle articlesBundle = new Bundle();

                if (jsonId != null) {
                    articlesBundle.putString("jsonId", jsonId);
                }
                startArticlesActivity(articlesBundle);
            } else if ("article".equalsIgnoreCase(mTemplateType)) {
                Bundle articleBundle = new Bundle();
                if (jsonId != null) {
                    articleBundle.putString("jsonId", jsonId);
                }
                articleBundle.putString("article_jsonId", mArticleJsonID);
                startArticleActivity(articleBundle, url);
            }
        } else {
            Utility.hideProgressDialog(true);
        }
    }

    private void startCategoriesActivity() {

        // Falls back to the stored home url when no url was parsed.
        if (TextUtils.isEmpty(mHomePageUrl)) {
            mHomePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
        }

        // The activity handler gets LAUNCH_CATEGORY with the page details in a Bundle as msg.obj.
        Message msg = new Message();
        msg.what = Constants.HandlerConstants.LAUNCH_CATEGORY;
        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_JSON_ID, "" + mJsonId);
        bundle.putString(SELECTED_PAGE_NAME, mPageName);
        bundle.putString("templateType", mTemplateType);
        bundle.putString("url_from_webviewHelper", mHomePageUrl);
        msg.obj = bundle;
        mGenwicruzActivityHandler.sendMessage(msg);
    }

    /**
     * Same as startCategoriesActivity, but the message is LAUNCH_ARTICLES. The bundle b is not
     * read here.
     */
    private void startArticlesActivity(Bundle b) {

        if (TextUtils.isEmpty(mHomePageUrl)) {
            mHomePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
        }

        Message msg = new Message();
        msg.what = Constants.HandlerConstants.LAUNCH_ARTICLES;
        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_JSON_ID, "" + mJsonId);
        bundle.putString(SELECTED_PAGE_NAME, mPageName);
        bundle.putString("templateType", mTemplateType);
        bundle.putString("url_from_webviewHelper", mHomePageUrl);
        msg.obj = bundle;
        mGenwicruzActivityHandler.sendMessage(msg);
    }

    /**
     * The url passed in is sent instead of mHomePageUrl, and article_jsonId comes from the bundle
     * built in selectActivity.
     */
    private void startArticleActivity(Bundle b, String currUrl) {
        Message msg = new Message();
        msg.what = Constants.HandlerConstants.LAUNCH_ARTICLE;
        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_JSON_ID, "" + mJsonId);
        bundle.putString(SELECTED_PAGE_NAME, mPageName);
        bundle.putString("templateType", mTemplateType);
        bundle.putString("url_from_webviewHelper", currUrl);
        bundle.putString("article_jsonId", b
                .getString("article_jsonId"));
        msg.obj = bundle;

        mGenwicruzActivityHandler.sendMessage(msg);
    }

    /**
     * Completion comes back as MSG_ALL_JSON_IMAGES_CACHED, which calls selectActivity.
     */
    public void cacheJsonImages() {
        // Skipped when the images are already cached.
        if (!PreferencesManager.instance(mActivity.get()).isJsonImagesCached()) {
            if (mActivity != null && mActivity.get() != null) {
                FileSystemJsonManager.getInstance(mActivity.get()).cacheJsonImages(mActivity.get(), mHandler);
            }
        }
    }

    /**
     * Once templates are downloaded main activity is started.
     */
    private void onTemplateDataDownloaded() {
        // After templates, json comes first, then categories. Otherwise the page is shown only
        // when the json array and the home page url are downloaded and no category is pending.
        if (mJsonUpdated) {
            startJsonUpdation();
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressJsonData);
        } else if (mCategoryIdUpdated) {
            startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
            Utility.displayProgressDailogForRefresh(mActivity.get(), mUpdatemsg, mRefreshXCoordinate,
                    mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressCategoryId);
        } else {
            if (FileSystemJsonManager.getInstance(mActivity.get()).isJsonArrayDownloaded() && mHomePageManager.isHomePageUrlDownloaded() && !mIsLoadingStarted && isAllCatDownloadFinished(null)) {
                if (mJsonUpdated) {
                    startJsonUpdation();
                } else if (mCategoryIdUpdated) {
                    startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
                } else {
                    displayPage();
                }
            }


        }

    }

    /**
     * Categories alone do not show the page. All templates must be downloaded as well. A page
     * drawn from the cache before the categories arrived is drawn again.
     */
    private void onAllCategoriesRefreshed() {
        // Cleared so selectActivity draws again instead of only hiding the dialog.
        mIsPageRendered = false;
        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        if (templateManager.isAllTemplatesDownloaded()) {
            displayPage();
        }
    }

    private void displayPage() {
        // Rendering waits for every download this class tracks: no connection dialog open, user
        // settings in, categories finished or json downloaded, and ad json in. The page is not
        // drawn here. MSG_ALL_JSON_IMAGES_CACHED is posted so that selectActivity runs from the handler, and only
        // when the json array and all templates are in and no pull-down refresh is running.
        if (!showBadNetworkDialog && mIsUserSettingsDownloaded && (mIsCategoryUpdatedFinished || mJsonUpdated || mIsJsonArrayDownloaded) && mAdJsonDownloaded) {
            mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
            if (mActivity != null && mActivity.get() != null && mIsJsonArrayDownloaded && !GarlalixCruzActivity.mIsPullDownRefresh && mIsAllTemplatesDownload) {
                mHandler.sendEmptyMessage(FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED);
            }
        }

    }

    /**
     * Scans the toolbar templates in order and returns true at the first one whose setting for the
     * current device class (tablet or smartphone) has this position and display "block". For
     * example, a smartphone setting with position "top" and display "BLOCK" makes the top toolbar
     * available.
     */
    private boolean checkIfToolBarAvailable(String type) {
        LinkedHashMap<String, Template> toolbarHashMap = TemplateManager.getInstance(mActivity.get()).getToolbarTemplates();
        Set<Map.Entry<String, Template>> entrySet = toolbarHashMap.entrySet();
        Iterator<Map.Entry<String, Template>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Template> entry = iterator.next();

            Template template = entry.getValue();
            // Templates without a toolbar setting are skipped.
            if (template.toolbarSetting != null) {
                if (BaseActivity.IS_TABLET) {
                    if (template.toolbarSetting.tablet.position.equals(type) && template.toolbarSetting.tablet.display.equalsIgnoreCase("block")) {
                        return true;
                    }
                } else {
                    if (template.toolbarSetting.smartphone.position.equals(type) && template.toolbarSetting.smartphone.display.equalsIgnoreCase("block")) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Releases the managers and resets the download state. To be called before
     * creating the activity once again.
     */
    public void destroy() {
        Log.d("REFRESHED", "Resetting objects of DownloadManager");

        if (TemplateManager.getInstance(mActivity.get()) != null) {
            TemplateManager.getInstance(mActivity.get()).cleanup();
        }

        if (FileSystemJsonManager.getInstance(mActivity.get()) != null) {
            FileSystemJsonManager.getInstance(mActivity.get()).cleanup();
        }
        if (mHomePageManager != null) {
            mHomePageManager.cleanup();
        }
        if (mCacheManager != null) {
            mCacheManager.cleanup();
        }
        if (mMergerManager != null) {
            mMergerManager.cleanup();
        }
        if (mUserSettingManager != null) {
            mUserSettingManager.cleanUp();
        }
        if (mHandler != null) {
            Log.d("REFRESHED", "Resetting objects of DownloadManager");
            // Pending stage messages are removed, so no callback reaches a new activity.
            mHandler.removeCallbacksAndMessages(null);
        }

        mTemplateProgress = 0;
        sMaxTemplateCount = 0;
        mIsAllTemplatesDownload = false;
        mUpdatedCategoryIdList.clear();
    }

    /**
     * Returns "articles_tmpl" from the first entry of the update-status array. A missing key or an
     * empty array throws JSONException here, which gives null, as does a null array.
     */
    public String getTemplateName() {
        if (mUpdatedJsonArray != null) {

            try {
                Log.d("test", "object : " + mUpdatedJsonArray.toString());
                JSONObject jsonObject = (JSONObject) mUpdatedJsonArray.get(0);
                Log.d("test", "object : " + jsonObject);

                Log.d("test", "object string: " + jsonObject.toString());

                String templateName = ((JSONObject) mUpdatedJsonArray.get(0)).getString("articles_tmpl");
                Log.d("test", "url : " + templateName);
                return templateName;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;

    }

    public String getUpdatemsg() {
        return mUpdatemsg;
    }

    /**
     * totalRefresh sets it as well, and displayUpdateMessage shows it in the refresh dialog.
     */
    public void setUpdatemsg(String mUpdatemsg) {
        this.mUpdatemsg = mUpdatemsg;
    }

    /**
     * The refresh progress dialog is drawn at these coordinates.
     */
    public void setRefreshXCoordinate(int xCoordinate) {
        mRefreshXCoordinate = xCoordinate;
    }

    public void setRefreshYCoordinate(int yCoordinate) {
        mRefreshYcoordinate = yCoordinate;
    }
}
