/*
 * Downloads a timestamp JSON from the server, parses it off the UI thread, and reports the outcome
 * to the caller's Handler. downloadTimstamp sends an HTTP request carrying a device-id header. Its
 * callback starts a TimeStampParser. The parser saves the new "cache" array, compares it through
 * checkForUpdates with the previously saved array, and stores the home URL and install timestamp
 * in preferences. In onPostExecute it keeps the changed entries in mUpdatedJsonArray, sends a
 * message chosen by refresh mode and first-launch state, and may start the JSON download. One
 * shared instance holds the Activity weakly until clear() drops it.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.HomePageManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.model.ModelFactory;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class TimeStampChecker extends BaseManager {

	private UrlManager mUrlManager;
	/**
	 * Created by the first instance() call; later calls ignore their Activity argument until
	 * clear() resets this to null.
	 */
	private static TimeStampChecker sTimeStampChecker;
	/**
	 * Starts empty and is replaced by each non-null result a parser delivers on the main thread.
	 */
	private JSONArray mUpdatedJsonArray = new JSONArray();

	public static final String OLD_TIMESTAMP_FILENAME = "old_timestamp.txt";
	public static final String NEW_TIMESTAMP_FILENAME = "new_timestamp.txt";

	public static final int TIMESTAMP_CHECK_REQUEST_ID = 501;

	public static final String CACHE = "cache";
	public static final String HOME = "home";
	public static final String TAB = "tab";
	public static final String TAB2 = "tab2";
	public static final String TAB3 = "tab3";
	public static final String TAB4 = "tab4";
	public static final String TAB5 = "tab5";

	public static final String ZERO = "0";

	public static final String CATEGORY_ID = "category_id";
	public static final String ADDED_DATETIME = "added_datetime";

	public static final String UPDATED_DATETIME = "updated_datetime";

	public static final int MSG_TIMESTAMP_DOWNLOADED = 502;

	public static final int MSG_OFFLINE_TIMESTAMP = 503;

	/**
	 * Weak so the checker does not keep the Activity alive; get() may return null once it is
	 * collected.
	 */
	private WeakReference<Activity> mActivity;

	public static final int NO_INTERNET = 504;
	public static final int MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH = 505;

	public static final String CAT_DOWNLOADED = "cat_downloaded";
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	public static final String IS_CAT_DOWNLOADED = "isCatDownloaded";

	public static final String APP_INSTALLED_TIMESTAMP = "installed";


	public static final int BAD_NETWORK_GENWICRUZ = 506;

	public static final int BAD_NETWORK = 505;

	public static final int FOUR = 4;

	public static final int FIVE = 5;

	public static final int THREE = 3;

	public static final int TWO = 2;
	public static final int COMPLETE_PULL_DOWN = 511;


	/**
	 * Filled on the first-launch path of onPostExecute from the parsed home URL bundle.
	 */
	public String mCateId;


	private TimeStampChecker(Activity activity) {
		this.mActivity = new WeakReference<Activity>(activity);
		mUrlManager = UrlManager.getInstance(this.mActivity.get());
	}

	/**
	 * The Activity is used only when no instance exists yet, so after clear() the next call binds
	 * the checker to the new Activity.
	 */
	public static TimeStampChecker instance(Activity activity) {
		if (sTimeStampChecker == null) {
			sTimeStampChecker = new TimeStampChecker(activity);
		}
		return sTimeStampChecker;
	}

	/**
	 * With no network, NO_INTERNET is sent and no request is made. Otherwise the URL is the base
	 * app URL followed by a string resource formatted with the net id.
	 */
	public void downloadTimstamp(final Handler handler, final boolean shouldRefresh,
			final boolean catOnDemandDownload, final String catURL) {
		if (!Utility.isNetworkAvailable(mActivity.get())) {
			handler.sendEmptyMessage(NO_INTERNET);
			return;
		}
		if (null != mActivity && null != mActivity.get()) {
			HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
			httpRequest.url =
					ConfigurationManager.getBaseAppUrl(mActivity.get())
							+ mActivity.get().getString(R.string.time_stamp_check_url, mUrlManager.getNetId());
			Map<String, String> deviceInfoHeader = new HashMap<String, String>();
			deviceInfoHeader.put("GW_DEVICE_ID", UniqueID.getGobalUniqueDeviceID(mActivity.get()));
			httpRequest.httpHeaders = deviceInfoHeader;

			HttpTask httpTask =
					new HttpTask(TIMESTAMP_CHECK_REQUEST_ID, timeStampDownlodCallback(handler, shouldRefresh,
							catOnDemandDownload, catURL), Utility.getUserAgent(mActivity.get()), handler, mActivity
							.get());
			// Runs on the application's shared executor and is registered in mAsyncTasks so the
			// base manager tracks it together with the parser it spawns.
			httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
			mAsyncTasks.add(httpTask);
		}
	}

	private HttpTask.HttpCallback timeStampDownlodCallback(final Handler handler, final boolean shouldRefresh,
			final boolean catOnDemandDownload, final String catURL) {
		HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// A missing response or body is dropped silently, so the handler gets no message
				// for a failed download.
				if (null != response && null != response.response) {
					TimeStampParser jsonParser = new TimeStampParser(handler, shouldRefresh, catOnDemandDownload,
							catURL);
					jsonParser.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, response.response);
					mAsyncTasks.add(jsonParser);
				}
			}
		};
		return callback;
	}

	/**
	 * Matches each new entry against every old entry with the same "tab" value and collects new
	 * entries whose updated_datetime differs, compared case-insensitively, when both are non-null.
	 * Tabs 2, 3 and 4 add at most one entry each. Tab 5 adds one entry per old entry with the same
	 * category_id. Other tab values are ignored. For example, new [{tab:3,b},{tab:3,c}] against
	 * old [{tab:3,a}] yields only the first.
	 */
	public JSONArray checkForUpdates(JSONArray newJsonArray) {
		JSONArray updatedJsonArray = new JSONArray();
		JSONArray oldJsonArray;

		try {
			if (mActivity != null && mActivity.get() != null) {
				String oldTimeStamp =
						FileManager.getTimstampFile(mActivity.get(), TimeStampChecker.OLD_TIMESTAMP_FILENAME);
				// Without a saved old file, nothing counts as updated and the empty array is
				// returned.
				if (oldTimeStamp != null) {
					boolean jsonStructureUpdate = false;
					boolean templateUpdate = false;
					boolean adsUpdate = false;
					oldJsonArray = new JSONArray(oldTimeStamp);

					JSONObject newObject;
					JSONObject oldObject;
					for (int i = 0; i < newJsonArray.length(); i++) {
						newObject = newJsonArray.getJSONObject(i);
						for (int j = 0; j < oldJsonArray.length(); j++) {
							oldObject = oldJsonArray.getJSONObject(j);
							if (newObject.getInt(TimeStampChecker.TAB) == oldObject.getInt(TimeStampChecker.TAB)) {
								if (!newObject.isNull(TimeStampChecker.UPDATED_DATETIME)
										&& !oldObject.isNull(TimeStampChecker.UPDATED_DATETIME)
										&& !newObject.getString(TimeStampChecker.UPDATED_DATETIME).equalsIgnoreCase(
												oldObject.getString(TimeStampChecker.UPDATED_DATETIME))) {

									if (newObject.getInt(TimeStampChecker.TAB) == 3) {
										if (!jsonStructureUpdate) {
											updatedJsonArray.put(newObject);
											jsonStructureUpdate = true;
										}

									} else if (newObject.getInt(TimeStampChecker.TAB) == 4) {
										if (!templateUpdate) {
											updatedJsonArray.put(newObject);
											templateUpdate = true;
										}

									} else if (newObject.getInt(TimeStampChecker.TAB) == 5) {
										// getString throws if either entry lacks category_id,
										// which turns the whole result into null.
										if (newObject.getString(TimeStampChecker.CATEGORY_ID).equalsIgnoreCase(
												oldObject.getString(TimeStampChecker.CATEGORY_ID))) {
											updatedJsonArray.put(newObject);
										}

									} else if (newObject.getInt(TimeStampChecker.TAB) == 2) {
										if (!adsUpdate) {
											updatedJsonArray.put(newObject);
											adsUpdate = true;
										}
									}
								}
							}
						}
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error discards entries already collected, and the parser then treats the
			// null as no result.
			updatedJsonArray = null;
		}
		return updatedJsonArray;
	}

	/**
	 * Returns the category_id of the entry with the newest added_datetime. Entries without that
	 * field are skipped; no entry with it, or one unparsable date, makes the method return null.
	 */
	private String getLatestCatID(JSONArray newarray) {

		String rootCatID = null;
		ArrayList<Date> dates = new ArrayList<Date>();
		// The same pattern parses the raw values and formats the newest date back, so the later
		// string comparison relies on the raw values matching this exact form.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			JSONObject newObject;
			for (int i = 0; i < newarray.length(); i++) {
				newObject = newarray.getJSONObject(i);
				String updatedDate = null;
				try {
					updatedDate = newObject.getString(TimeStampChecker.ADDED_DATETIME);
				} catch (JSONException e) {
				}

				if (null != updatedDate) {
					Date date = formatter.parse(updatedDate);

					dates.add(date);
				}
			}
			if (dates.isEmpty()) {
				return null;
			}
			// Sorts ascending, so the last element is the newest added_datetime.
			Collections.sort(dates);

			Date latestCatDate = dates.get(dates.size() - 1);
			String latestDateString = formatter.format(latestCatDate);
			Log.d("CATSTORE", "Latest Date String :" + latestDateString);
			// Every entry whose raw string equals the newest one overwrites rootCatID, so among
			// ties the last in array order wins.
			for (int i = 0; i < newarray.length(); i++) {
				newObject = newarray.getJSONObject(i);
				String updatedDate = null;
				try {
					updatedDate = newObject.getString(TimeStampChecker.ADDED_DATETIME);
				} catch (JSONException e) {

				}
				// A missing added_datetime leaves updatedDate null, and equalsIgnoreCase(null) is
				// false, so such entries are skipped.
				if (latestDateString.equalsIgnoreCase(updatedDate)) {
					rootCatID = newObject.getString(TimeStampChecker.CATEGORY_ID);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rootCatID;
	}

	/**
	 * Returns the field itself, which a later parser result replaces.
	 */
	public JSONArray getUpdatedJsonArray() {
		return mUpdatedJsonArray;
	}

	public void clear() {
		super.cleanup();
		sTimeStampChecker = null;
	}

	/**
	 * Inner class so the background step can read mActivity and call checkForUpdates, and the
	 * main-thread step can write mUpdatedJsonArray and mCateId.
	 */
	class TimeStampParser extends AsyncTask<String, Void, JSONArray> {

		private Handler mHandler;
		private boolean mShouldRefresh;

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs those two in that order.
		 */
		String homeUrlString = null;
		JSONArray newarray = null;

		boolean lCatOnDemandDownload = false;
		String lCatURL = null;

		public TimeStampParser(final Handler handler, final boolean shouldRefresh, final boolean catOnDemandDownload,
				final String catURL) {
			this.mHandler = handler;
			this.mShouldRefresh = shouldRefresh;
			this.lCatOnDemandDownload = catOnDemandDownload;
			this.lCatURL = catURL;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray updatedJsonArray = new JSONArray();
			try {
				if (mActivity != null && mActivity.get() != null) {
					JSONObject jsonObject = new JSONObject(params[0]);

					if (jsonObject.has(CACHE)) {
						newarray = jsonObject.getJSONArray(CACHE);

						// The new array is written before comparing, while checkForUpdates reads
						// only the old file. Without a "cache" key, the result stays empty and
						// newarray stays null.
						FileManager.saveTimestamp(mActivity.get(), newarray.toString(), NEW_TIMESTAMP_FILENAME);
						updatedJsonArray = checkForUpdates(newarray);

					}

					if (jsonObject.has(HOME)) {
						homeUrlString = jsonObject.getString(HOME);

					}

					if (jsonObject.has(APP_INSTALLED_TIMESTAMP)) {
						PreferencesManager.instance(mActivity.get()).setAppInstalledTimeStamp(
								jsonObject.getString(APP_INSTALLED_TIMESTAMP));
					}

					// Written after the checks with whatever homeUrlString holds at that point.
					PreferencesManager.instance(mActivity.get()).setHomePageUrl(homeUrlString);
					PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(homeUrlString);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A null result makes onPostExecute return before sending any message.
				updatedJsonArray = null;
			}
			return updatedJsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);

			// Cancelled tasks and null results leave mUpdatedJsonArray unchanged and send nothing.
			if (!isCancelled()) {
				if (result == null)
					return;
				mUpdatedJsonArray = result;

				if (null != mUpdatedJsonArray) {
					Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray length :" + mUpdatedJsonArray.length());
				} else {
					Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray is null");
				}
				// Not refreshing and not first launch either downloads the category in lCatURL or
				// sends MSG_TIMESTAMP_DOWNLOADED. Not refreshing on first launch sends the
				// home-page success message. Refreshing sends
				// MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH.
				if (!mShouldRefresh) {
					if (!PreferencesManager.instance(mActivity.get()).isFirstLaunch()) {
						PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);

						if (lCatOnDemandDownload) {
							String curCatID = Utility.getCatIDfromURL(lCatURL);
							// The root category is looked up in the model's skeleton array from
							// the id taken out of lCatURL, and it is passed with the URL to the
							// model download.
							String curRootCatID =
									Utility.getRootCatOfJSONArray(curCatID, ModelFactory.getModelInstance()
											.getJSONSkeletonArray());
							ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), mHandler,
									new JsonDownloadParams(curRootCatID, lCatURL, FileSystemJsonManager.MSG_CATSTORE_CAT_DOWNLOADED, true));
						} else {
							Log.d("REFRESHED", "From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED");
							mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED);
						}
					} else {

						if (!Utility.isActivityRecycled(mActivity) && !TextUtils.isEmpty(homeUrlString)) {
							PreferencesManager.instance(mActivity.get()).setHomePageUrl(homeUrlString);
							PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(homeUrlString);

						}

						Bundle bundle = Utility.parseUrl(mActivity.get(), homeUrlString);
						bundle.putString("url_from_webviewHelper", homeUrlString);
						// Two lookups: the value stored under "jsonId" is itself used as the key
						// for the category id.
						mCateId = bundle.getString(bundle.getString("jsonId"));
						Message message = new Message();
						// home page url downloaded successfully
						message.what = HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS;
						message.setData(bundle);
						mHandler.sendMessage(message);

						Log.d("REFRESHED", "From TimeStamParser calling MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS");
					}
				} else {
					Log.d("REFRESHED", "From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH");
					mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH);
				}

				// Runs after the message above. The first-launch flag is cleared only here, so on
				// a first launch both the home-page message and this download happen in the same
				// run.
				if (PreferencesManager.instance(mActivity.get()).isFirstLaunch()
						|| !FileManager.isCatCacheDataExist(mActivity.get())) {
					PreferencesManager.instance(mActivity.get()).setFirstLaunch(false);
					UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
					// Only a String setting equal to "latest", ignoring case, swaps the home
					// category for the newest one.
					if (userSettings.contentOnLaunch instanceof String
							&& "latest".equalsIgnoreCase((String) userSettings.contentOnLaunch)) {

						String latestCatID = getLatestCatID(newarray);

						String homeCat = Utility.getCatIDfromURL(homeUrlString);
						// String.replace swaps every occurrence of the home category id in the
						// URL, not only the first one. For example, with home id 12 and latest id
						// 40, ".../12/..." becomes ".../40/...". Without either id the home URL stays.
						String curHomeURL = homeCat == null || latestCatID == null ? homeUrlString
								: homeUrlString.replace(homeCat, latestCatID);

						PreferencesManager.instance(mActivity.get()).setHomePageUrl(curHomeURL);
						PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(curHomeURL);
					}
					Log.d("REFRESHED", "From TimeStamParser calling startJsonDownload");
					// Started whether or not the home URL was rewritten.
					FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
				}
			}
		}
	}
}
