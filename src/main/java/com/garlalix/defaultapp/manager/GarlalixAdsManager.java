/*
 * Loads the ads JSON into the static sAdJson, from the network or from a file cache, and reports
 * through a Handler. downloadGarlalixAdsData starts an HttpTask whose result arrives in callback.
 * A background task there saves and parses the body, then sends a downloaded or refresh message.
 * restoreFromCache reads the same file back by rebuilding the request URL. mHandler and mIsRefresh
 * are shared by the download call and its callback, so a later call changes where, and as what, an
 * earlier request reports.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class GarlalixAdsManager extends BaseManager implements HttpTask.HttpCallback {

	public static final int    MSG_GARLALIX_ADS                 = 6004;
	public static final int    MSG_GARLALIX_ADS_DOWNLOADED      = 6005;
	public static final int    MSG_GARLALIX_ADS_REFRESH		 = 6006;
	/**
	 * Public and static, so any class reads the ads last loaded by any instance.
	 */
	public static       JSONObject sAdJson;

	private Handler mHandler;
	private WeakReference<Activity> mActivity;
	private UrlManager mUrlManager;
	private boolean mIsRefresh;

	public GarlalixAdsManager(Activity mactivity){
		mActivity = new WeakReference<Activity>(mactivity);
		mUrlManager = UrlManager.getInstance(mActivity.get());
	}

	public void downloadGarlalixAdsData(Handler handler, boolean isRefresh){
		mIsRefresh = isRefresh;
		mHandler = handler;
		// When offline, no request is made. On first launch the handler gets NO_INTERNET. Otherwise it
		// gets MSG_GARLALIX_ADS_DOWNLOADED.
		if(Utility.isNetworkAvailable(mActivity.get())) {
			if(mActivity !=null && mActivity.get() !=null) {
				HttpTask.HttpRequest request = constructAdRequest();
				// With this object as callback, the response comes back to callback below. The
				// task is tracked in mAsyncTasks from BaseManager.
				HttpTask mTask = new HttpTask(MSG_GARLALIX_ADS,this,Utility.getUserAgent(mActivity.get()),mHandler,mActivity.get());
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
				mAsyncTasks.add(mTask);
			}
		} else {
			if (PreferencesManager.instance(mActivity.get()).isFirstLaunch()){
				mHandler.sendEmptyMessage(TimeStampChecker.NO_INTERNET);
			} else {
				mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
			}
		}
	}

	private HttpTask.HttpRequest constructAdRequest()
	{
		HttpTask.HttpRequest mrequest = new HttpTask.HttpRequest();
		// Phones get the extra query parameter and tablets do not. callback and getGarlalixAdsData
		// rebuild this same URL. Saving names the file by MD5 of this string, so keep all three in
		// step.
		if(!BaseActivity.IS_TABLET) {
			mrequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId())
					+ mActivity.get().getString(R.string.smart_phone_query_param);
		} else {
			mrequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId());
		}
		return mrequest;
	}

	@Override
	public void callback(int id, HttpTask.HttpResponse response) {

		// A null response or body, or an activity that is gone, ends here and sends no message to
		// the handler.
		if ((response != null) && (response.response != null) && (mActivity != null) && (mActivity.get() != null)) {

			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... arg0) {
				    String mResponse = response.response;
					try {
						// Reset to an empty object first. If the body is not valid JSON, sAdJson
						// stays empty and the handler still gets its message.
						sAdJson = new JSONObject();

						String garlalixAdsUrl;
						if(!BaseActivity.IS_TABLET)
							garlalixAdsUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url,mUrlManager.getNetId())+ mActivity.get().getString(R.string.smart_phone_query_param);
						else
							garlalixAdsUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url,mUrlManager.getNetId());		

						// The body is parsed before saving, so a body that is not valid JSON is
						// neither saved nor assigned.
						FileManager.saveJsonFile(FileManager.getGarlalixAdsDirectory(mActivity.get()), AQUtility.getMD5Hex(garlalixAdsUrl), new JSONObject(mResponse));
						sAdJson = new JSONObject(mResponse);
					}
					catch (JSONException e) {
					}
					return null;
				}
				@Override
				protected void onPostExecute(final Void result) {
					// mIsRefresh is read only when this task finishes, so it reflects the latest
					// downloadGarlalixAdsData call.
					if(!mIsRefresh)
						mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
					else
						mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_REFRESH);
				}
			}. executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Empty or invalid cached data leaves sAdJson unchanged. MSG_GARLALIX_ADS_DOWNLOADED is always
	 * sent.
	 */
	public void restoreFromCache(Handler handler)
	{
		String adsJson = getGarlalixAdsData();	
		try {            	
			if (!TextUtils.isEmpty(adsJson))
				sAdJson = new JSONObject(adsJson);            		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
	}


	/**
	 * Rebuilds the phone or tablet URL, so the lookup matches the file that callback saved for
	 * this device type and net id.
	 */
	public String getGarlalixAdsData()
	{		
		String garlalixAdsUrl;
		if(!BaseActivity.IS_TABLET) 
			garlalixAdsUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url,mUrlManager.getNetId())+ mActivity.get().getString(R.string.smart_phone_query_param);
		else
			garlalixAdsUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.garlalix_ads_url,mUrlManager.getNetId());		

		return FileManager.getGarlalixAdsFile(garlalixAdsUrl, mActivity.get());
	}

}
