/*
 * Loads user settings as JSON, either downloaded from an endpoint built from the base app URL, a
 * phone or tablet string resource and the net id, or read from the cached file when offline.
 * handleResponse writes the body to a file named from the endpoint URL, parses it with Gson into
 * UserSettings, applies it through setUserSettings and requests the theme file. It then posts a
 * handler message whose id depends on the no-refresh flag and sets a static downloaded flag.
 * restoreFromCache applies the cached JSON synchronously instead. The last handler given is stored
 * in mHandler and receives the completion messages.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class UserSettingManager extends BaseManager {
    public static final String CONTENTONLAUNCH_LATEST = "latest";
    public static final String CONTENTONLAUNCH_NONE = "none";
    public static final String CONTENTONLAUNCH_ALL = "all";

    /**
     * Messages 401 and 403 are sent to the handler once settings are handled: 403 when isNoRefresh
     * is true, otherwise 401.
     */
    public static final int USER_SETTING_DOWNLOAD_ID = 401;
    public static final int USER_SETTING_DOWNLOAD_ID_FOR_NOREFRESH = 403;

    /**
     * Id given to the HttpTask for the settings download.
     */
    public static final int USER_APP_SETTINGS_DOWNLOAD_ID = 402;

    /**
     * Shared instance; destroy and cleanUp set it to null.
     */
    private static UserSettingManager sUserSettingManager;
    private WeakReference<Activity> mActivity;
    private UserSettings mUserSettings;
    private static final String USER_SETTINGS = "user_settings";
    /**
     * Static, so it outlives destroy and stays true for later instances once any response has been
     * handled.
     */
    private static boolean mIsUserSettingDownloaded = false;

    /**
     * Replaced by each downloadUserSettings call and by restoreFromCache when given a handler;
     * handleResponse posts to whichever value is current when it finishes.
     */
    private Handler mHandler;

    private UrlManager mUrlManager;

    private UserSettingManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        // Supplies the net id that each endpoint URL is formatted with.
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    public static UserSettingManager getInstance(Activity activity) {
        if (sUserSettingManager == null) {
            sUserSettingManager = new UserSettingManager(activity);
        }
        return sUserSettingManager;
    }

    public static void destroy() {
        sUserSettingManager = null;
    }

    public void downloadUserSettings(Handler handler, boolean isNoRefresh) {
        mHandler = handler;
        // Offline after an earlier launch, the cached settings are passed through handleResponse
        // instead of a downloaded body. Without an earlier launch the handler gets no message.
        if (!Utility.isActivityRecycled(mActivity) && Utility.isNetworkAvailable(mActivity.get())) {
            if (mActivity != null && mActivity.get() != null) {
                HttpTask.HttpRequest request = new HttpTask.HttpRequest();
                // IS_TABLET selects the string resource. handleResponse and getUserSettingsJson
                // build the same URL, so the saved file and the cache lookup agree.
                if (!BaseActivity.IS_TABLET) {
                    request.url = MessageFormat.format("{0}{1}",
                            ConfigurationManager.getBaseAppUrl(mActivity.get()), mActivity.get().getString(
                                    R.string.user_setting_smartphone_url, mUrlManager.getNetId()));
                } else {
                    request.url = MessageFormat.format("{0}{1}",
                            ConfigurationManager.getBaseAppUrl(mActivity.get()),
                            mActivity.get().getString(R.string.user_setting_tablet_url, mUrlManager.getNetId()));
                }
                // The callback sends the body on to handleResponse with the same isNoRefresh flag.
                HttpTask task = new HttpTask(USER_APP_SETTINGS_DOWNLOAD_ID, userSettingDownlodCallback(isNoRefresh),
                        Utility.getUserAgent(mActivity.get()), mHandler, mActivity.get());
                task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
                mAsyncTasks.add(task);
            }
        } else if (!Utility.isActivityRecycled(mActivity) && !Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getHomePageUrl())) {
                handleResponse(getUserSettingsJson(), isNoRefresh);
            }
        }
    }

    private void handleResponse(String response, final boolean isNoRefresh) {
        // Runs on the shared executor, so file writing and parsing happen off the caller's thread.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    String finalEndPointUrl;
                    if (!BaseActivity.IS_TABLET) {
                        finalEndPointUrl = ConfigurationManager.getBaseAppUrl(mActivity.get())
                                + mActivity.get().getString(R.string.user_setting_smartphone_url,
                                mUrlManager.getNetId());
                    } else {
                        finalEndPointUrl = ConfigurationManager.getBaseAppUrl(mActivity.get())
                                + mActivity.get().getString(R.string.user_setting_tablet_url, mUrlManager.getNetId());
                    }
                    FileManager.saveJsonFile(FileManager.getUserSettingDirectory(mActivity.get()),
                            AQUtility.getMD5Hex(finalEndPointUrl), new JSONObject(response));
                    Gson gson = new Gson();
                    // Passes true, so setUserSettings also sends device info when the activity is
                    // a GarlalixCruzActivity.
                    setUserSettings(gson.fromJson(response, UserSettings.class), true);
                    // The theme file name is the appCustomisation value with ".json" appended.
                    if (mUserSettings.appCustomisation != null) FileManager.downloadTheme(mActivity.get(), mUserSettings.appCustomisation + ".json");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isNoRefresh) {
                    mHandler.sendEmptyMessage(USER_SETTING_DOWNLOAD_ID_FOR_NOREFRESH);
                } else {
                    mHandler.sendEmptyMessage(USER_SETTING_DOWNLOAD_ID);
                }
                // Set after the message is sent, so a handler that checks isUserSettingDownloaded
                // while handling it sees the old value.
                setmIsUserSettingDownloaded(true);
            }
        }.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, response);
    }

    private HttpTask.HttpCallback userSettingDownlodCallback(final boolean noRefresh) {
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                // When the response or its body is null, or the activity has been collected,
                // nothing further happens and the handler gets no message.
                if (response != null && response.response != null && mActivity != null && mActivity.get() != null) {
                    handleResponse(response.response, noRefresh);
                }
            }
        };
        return callback;

    }

    /**
     * Runs on the caller's thread and passes false, so no device info is sent. When a handler is
     * given, it always receives 401, whatever isNoRefresh was before.
     */
    public void restoreFromCache(Handler handler) {
        String response = getUserSettingsJson();
        Gson gson = new Gson();
        setUserSettings(gson.fromJson(response, UserSettings.class), false);
        if (handler != null) {
            mHandler = handler;
            mHandler.sendEmptyMessage(USER_SETTING_DOWNLOAD_ID);
        }
    }

    public String getUserSettingsJson() {
        String endpointUrl = null;
        if (!BaseActivity.IS_TABLET) {
            endpointUrl = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.user_setting_smartphone_url, mUrlManager.getNetId());
        } else {
            endpointUrl = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.user_setting_tablet_url, mUrlManager.getNetId());
        }
        return FileManager.getUserSettingsFile(endpointUrl, mActivity.get());
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    @Deprecated
    public void updateOrientationSettings() {
        // Copies the forced orientation over orientation only when it is non-empty; otherwise
        // orientation keeps its parsed value.
        if (mUserSettings.forceOrientation.getOrientation(mActivity.get()) != null &&
                !TextUtils.isEmpty(mUserSettings.forceOrientation.getOrientation(mActivity.get()))) {
            mUserSettings.orientation = mUserSettings.forceOrientation.getOrientation(mActivity.get());
        }
    }

    public void setUserSettings(UserSettings userSettings, boolean isFreshDownlod) {
        this.mUserSettings = userSettings;
        updateOrientationSettings();
        // If the activity has been collected, the settings are still stored but analytics are not
        // initialised.
        Activity activity = mActivity.get();
        if (activity != null) {
            AnalyticsFactory.initAnalyticsInstance(activity, userSettings);
            if (isFreshDownlod && activity instanceof GarlalixCruzActivity) {
                ((GarlalixCruzActivity) activity).sendDeviceInfoForAnalytics();
            }
        }
    }

    public void cleanUp() {
        sUserSettingManager = null;
    }

    /**
     * Static, so callers can check it without getting an instance.
     */
    public static boolean isUserSettingDownloaded() {
        return mIsUserSettingDownloaded;
    }

    public static void setmIsUserSettingDownloaded(boolean mIsUserSettingDownloaded) {
        UserSettingManager.mIsUserSettingDownloaded = mIsUserSettingDownloaded;
    }
}
