/*
 * Reports analytics to the app's own server as HTTP requests whose URL paths carry the net id, the
 * device's unique id and the event values. Requests run on the AsyncTask thread pool, and only
 * while the network is available. Page views are sent one step late: saveAndReportPageDisplayInfo
 * sends the page stored by its previous call and then stores the new one, and reportLastPageView
 * flushes the last one. Shares go out as POST with a form body handed over through
 * analyticsPostData, while install, page and session reports are GET. Session statistics wait in
 * sessionInfo until they are forced, or until onResume sees a long enough pause.
 */
package com.garlalix.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.analytics.dto.SessionInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.ShareIntentListAdapter;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultAnalyticsConnector implements AnalyticsConnector
{
	/**
	 * Maps a share channel label to the number put in the share URL; reportShare uses 0 for any
	 * label not listed, so "Skype" gives 112 and an unlisted app gives 0.
	 */
	private static Map<String, Integer> shareChannelTypes = new HashMap<String, Integer>();
	static
	{
		shareChannelTypes.put(ShareIntentListAdapter.SHARE_EMAIL, 1);
		shareChannelTypes.put(ShareIntentListAdapter.SHARE_TW, 2);
		shareChannelTypes.put(ShareIntentListAdapter.SHARE_FB, 3);
		shareChannelTypes.put(ShareIntentListAdapter.SHARE_PINTREST, 4);
		shareChannelTypes.put("CLIPBOARD", 8);
		shareChannelTypes.put("Wi-Fi Direct", 9);
		shareChannelTypes.put("Messaging", 10);
		shareChannelTypes.put("Flickr", 11);
		
		shareChannelTypes.put("Dropbox", 101);
		shareChannelTypes.put("Amazon Kindle", 102);
		shareChannelTypes.put("Bluetooth share", 103);
		shareChannelTypes.put("ChatON", 104);
		shareChannelTypes.put("Drive", 105);
		shareChannelTypes.put("Flipboard", 106);
		shareChannelTypes.put("Google+", 107);
		shareChannelTypes.put("Group Play", 108);
		shareChannelTypes.put("Paper Artist", 109);
		shareChannelTypes.put("Picasa Uploader", 110);
		shareChannelTypes.put("S Memo", 111);
		shareChannelTypes.put("Skype", 112);
	}

	private final String TAG = DefaultAnalyticsConnector.class.getSimpleName();
	protected Activity mActivity;
	protected String baseUrl;
	protected String netId;
	protected String uniqueId;
	protected PreferencesManager preferencesManager;
	protected AnalyticsInfo previousInfo;
	protected Map<String, Map<String, String>> previousCustomEvents;
	protected AnalyticsItem settings;
    protected SessionInfo sessionInfo = null;	
	
	public static AnalyticsConnector getInstance(Activity activity, AnalyticsItem settings)
	{
		return new DefaultAnalyticsConnector(activity, settings);
	}

	protected DefaultAnalyticsConnector(Activity activity, AnalyticsItem settings)
	{
		mActivity = activity;
		// baseUrl and netId are fixed here and reused in every URL this instance builds, though
		// sendSessionStatistics reads the base app URL again.
		baseUrl = ConfigurationManager.getBaseAppUrl(mActivity);
		UrlManager mUrlManager = UrlManager.getInstance(mActivity);
		netId = mUrlManager.getNetId();
		// Read once here, so later changes to GarlalixCruzActivity.uniqueId are not seen by this
		// connector.
		uniqueId = GarlalixCruzActivity.uniqueId;
		preferencesManager = PreferencesManager.instance(mActivity);

		this.settings = settings;
	}

	protected String getOrientation()
	{
		// Every orientation other than portrait, landscape and undefined included, yields "0".
		return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "0";
	}

	/**
	 * Resolves a configured property value. "default.X" becomes contextData's entry for X, which
	 * must exist or toString is called on null. "hash.X" becomes preferencesManager.getHash("X"),
	 * and any other text is returned unchanged. replace removes every occurrence of the marker,
	 * not only the prefix.
	 */
	protected String getCustomPropertyValue(String value, Hashtable<String, Object> contextData)
	{
		if (value.startsWith("default."))
		{
			value = contextData.get(value.replace("default.", "")).toString();
		}
		else if(value.startsWith("hash."))
		{
			value = preferencesManager.getHash(value.replace("hash.", ""));
		}
		return value;
	}

	/**
	 * Builds the parameter table: five built-in entries first, then each configured event
	 * property, resolved against the table built so far. A "default." reference therefore always
	 * reaches the built-in keys, but reaches another custom key only if that key came earlier in
	 * keySet order. A custom key with the same name as a built-in one replaces it. Hashtable
	 * rejects null, so uniqueId, netId and every resolved value must be non-null.
	 */
	protected Hashtable<String, Object> getDefaultValues()
	{
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		contextData.put(GARLALIX_EVENT_DEVICE_TYPE, BaseActivity.IS_TABLET ? "tablet" : "smartphone");
		contextData.put(GARLALIX_EVENT_UNIQUE_ID, uniqueId);
		contextData.put(GARLALIX_EVENT_NET_ID, netId);
		contextData.put(GARLALIX_EVENT_START_TIME, Utility.getISO8601(new Date()));
		contextData.put(GARLALIX_EVENT_ORIENTATION, getOrientation());
		Set<String> keySet;
		if (settings.events == null)
		{
			keySet = new HashSet<String>();
		}
		else
		{
			keySet = settings.events._all.keySet();
		}
		for (String key : keySet)
		{
			String value = settings.events._all.get(key);
			contextData.put(key, getCustomPropertyValue(value, contextData));
		}
		return contextData;
	}
	
	/**
	 * A single shared POST body. reportShare replaces it, and onPostExecute of every request, GET
	 * or POST, swaps in an empty map. Each POST task keeps the body it was made with.
	 */
	private Map<String, String> analyticsPostData = new HashMap<String, String>();
	
	/**
	 * Without network the request is dropped, not queued. With network each request gets its own
	 * task on the thread pool, so requests may run in parallel and finish in any order.
	 */
	private void reportAnalyticsCall(String url, boolean isPost) {
		if (Utility.isNetworkAvailable(mActivity)) {
			Log.v(TAG, "Sending analytics info for: " + url+"  Request Method Post :"+isPost);
			if (isPost) {
				new sendAnalyticsInfoTaskPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}else {
				new sendAnalyticsInfoTaskGet().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		}
	}

	@Override
	public void reportInstallation(String appVersion) {
		// Example: netId n1, version 3.0 and uniqueId u9 give
		// <baseUrl>device/n1/3.0/android/u9?dev=android.
		String DeviceInfoUrl = baseUrl + "device/" + netId + "/" + appVersion + "/android/" + uniqueId+"?dev=android";
		reportAnalyticsCall(DeviceInfoUrl, false);
	}

	@SuppressWarnings("static-access")
	@Override
	public void reportSessionStatistics(long sessionTimeInSeconds, boolean forceSend) {		
		// Replaces any unsent SessionInfo; without forceSend it waits for onResume.
		sessionInfo = new SessionInfo(sessionTimeInSeconds);
		if (forceSend)
			sendSessionStatistics();
	}

	@Override
	public void saveAndReportPageDisplayInfo(AnalyticsInfo info, Map<String, Map<String, String>> customEvents) {
 		// Only the three display types produce a request; a stored page of any other type is
 		// replaced without sending anything.
 		if (previousInfo!=null && previousInfo.getType().equalsIgnoreCase(DefaultAnalyticsConnector.GARLALIX_ARTICLE_DISPLAY)) {
			reportArticleView(previousInfo.getParam(GARLALIX_EVENT_CATEGORY_ID), previousInfo.getParam(GARLALIX_EVENT_ARTICLE_ID));
		} else if (previousInfo!=null && previousInfo.getType().equalsIgnoreCase(DefaultAnalyticsConnector.GARLALIX_ARTICLES_DISPLAY)) {
			reportArticlesView(previousInfo.getParam(GARLALIX_EVENT_CATEGORY_ID));
		} else if (previousInfo!=null && (previousInfo.getType().equalsIgnoreCase(DefaultAnalyticsConnector.GARLALIX_CATEGORY_DISPLAY))) {			
			reportCategoryView(previousInfo.getParam(GARLALIX_EVENT_CATEGORY_ID));
		}
 		
		// The start time is stored as ISO 8601 text while the page waits for the next call.
		if (info != null) {
			info.setParam(GARLALIX_EVENT_START_TIME, Utility.getISO8601(info.getStartTime()));
			previousInfo = info;
			previousCustomEvents = customEvents;
		}
	}
	/**
	 * Example: category 7 and article 42 in portrait give
	 * <baseUrl>ajax/recordArticleView/<netId>/42/<uniqueId>/7/android/1.
	 */
	private void reportArticleView(String catId, String articleId) {
		// NetID]/[Article ID]/[UUID]/[Category ID].[Device
		// Type] / [Orientation (1 portrait, 0 landscape)]
		String articleViewUrl = baseUrl + "ajax/recordArticleView/" + netId + "/" + articleId + "/" + uniqueId + "/"
				+ catId + "/android/" + getOrientation();
		reportAnalyticsCall(articleViewUrl, false);
	}

	/**
	 * Uses the same endpoint as reportArticleView with 0 as the article id; reportCategoryView
	 * builds the identical URL.
	 */
	private void reportArticlesView(String catId) {
		// NetID]/[Article ID]/[UUID]/[Category ID].[Device Type] / [Orientation
		// (1 portrait, 0 landscape)]
		String articlesViewUrl = baseUrl + "ajax/recordArticleView/" + netId + "/0" + "/" + uniqueId + "/" + catId
				+ "/android/" + getOrientation();
		reportAnalyticsCall(articlesViewUrl, false);
	}
	

	private void reportCategoryView(String catId) {
		// NetID]/[Article ID]/[UUID]/[Category ID].[Device Type] / [Orientation
		// (1 portrait, 0 landscape)]
		String articlesViewUrl = baseUrl + "ajax/recordArticleView/" + netId + "/0" + "/" + uniqueId + "/" + catId
				+ "/android/" + getOrientation();
		reportAnalyticsCall(articlesViewUrl, false);
	}
	

	@Override
	public void reportSectionsView(Date startTime, String catId, String catName) {
	}

	@Override
	public void reportGalleryView(Date startTime, String photoUrl, String photoTitle) {
	}
	
	@Override
	public void reportVideoView(Date startTime, String videoUrl) {
	}

	@Override
	public void reportShare(String channel, Map<String, String> params) {
		int social_type;
		if (shareChannelTypes.get(channel) != null)
			social_type = shareChannelTypes.get(channel);
		else
			social_type = 0;

		Log.d("Share Channel", channel);
		// Non-empty params put the literal 1 in the article id segment. Empty params use the
		// stored page's article id, and with no stored page, concatenation writes the text null
		// there. params must not be null, since size is called on it.
		String shareUrl;
		// [NetID]/[Article ID]/[Share Type]/[UUID]/[Device Type]

		if (params.size() > 0) {
			shareUrl = baseUrl + "ajax/recordShare/" + netId + "/" + (1) + "/" + (social_type) + "/"
					+ uniqueId + "/" + "android";
		} else {
			shareUrl = baseUrl + "ajax/recordShare/" + netId + "/" + (previousInfo == null ? null : previousInfo.getParam(GARLALIX_EVENT_ARTICLE_ID)) + "/" + (social_type) + "/"
					+ uniqueId + "/" + "android";
		}
		
		// The POST task takes this reference when reportAnalyticsCall constructs it, so params
		// becomes the body; without network the field is still replaced, but nothing is sent.
		analyticsPostData = params;
		reportAnalyticsCall(shareUrl ,true);
	}

	@Override
	public void reportFavoriteUpdate(String operation, String articleId) {

	}

	@Override
	public void reportAdView(String adId, String adType) {

	}

	@Override
	public void reportAdClick(Date startTime, String adId, String adType) {

	}

	@Override
	public void reportInterstitialAdView(Date startTime, String adType) {

	}

	/**
	 * Opens a GET with a 10000 ms connect timeout and returns the HTTP status. finally closes the
	 * connection whether the request succeeds or throws, and an IOException reaches the calling
	 * task.
	 */
	private long sendInfoGet(String myurl) throws IOException{
		HttpURLConnection conn = null;
		try {
			URL url = new URL(myurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("GET");
			// Starts the connection
			conn.connect();
			return conn.getResponseCode();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Posts postData as a URL-encoded form with a 3000 ms connect timeout and a 10000 ms socket
	 * timeout; an empty map sends the POST with no body. Returns the status code, or 0 when the
	 * request throws.
	 */
	private long sendInfoPost(String url, Map<String, String> postData) {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		try {
			if (postData.size()>0) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postData.size());
				Iterator<Map.Entry<String, String>> it = postData.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = it.next();
					nameValuePairs.add(new BasicNameValuePair(pairs.getKey().toString(), pairs.getValue().toString()));
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			HttpResponse response = httpClient.execute(httppost);
			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return 0;
	}

	private class sendAnalyticsInfoTaskGet extends AsyncTask<String, Void, Long> {
		@Override
		protected Long doInBackground(String... params) {

			try {
				return sendInfoGet(params[0]); // Sending Analytics Info
			} catch (IOException e) {
				e.printStackTrace();
			}

			return (long) 0;
		}

		@Override
		protected void onPostExecute(Long v) {
			analyticsPostData = new HashMap<String, String>();
		}

	}
	private class sendAnalyticsInfoTaskPost extends AsyncTask<String, Void, Long> {
		// Taken when the task is made, so a later request cannot swap the body before it is sent.
		private final Map<String, String> mPostData = analyticsPostData;

		@Override
		protected Long doInBackground(String... params) {
			
			return sendInfoPost(params[0], mPostData); // Sending Analytics Info
		}

		@Override
		protected void onPostExecute(Long v) {
			analyticsPostData = new HashMap<String, String>();
		}

	}
	@Override
	public void reportLastPageView() {

		// Null info flushes the stored page without storing a new one.
		saveAndReportPageDisplayInfo(null, null);

	}
	
	public void reportCustomEvent(Map<String, Map<String, String>> dataMap) {

	}
	
	@Override
	public void onResume() {
		// Example: if pauseTime is 45 s before now, the stored session is sent; if it is 20 s
		// before, nothing is sent and the session waits for a later resume.
		if ((sessionInfo != null) && (new Date().getTime()-sessionInfo.pauseTime.getTime())>30000) {
			sendSessionStatistics();
		}
	}
	@Override
	public void onPause() {
		
	}
	
	private void sendSessionStatistics(){
        if (sessionInfo != null) 
        {
        	// Example: netId n1, session time 120 and uniqueId u9 append n1/120/u9/android to the
        	// base app URL plus the statistics_url string.
        	final String statisticsBaseUrl = ConfigurationManager.getBaseAppUrl(mActivity) + mActivity.getResources().getString(R.string.statistics_url);
        	final String statisticsUrl = statisticsBaseUrl + netId+"/"+sessionInfo.sessionTime + "/" + uniqueId + "/" +"android";
        	// The clock reset below happens whether or not the request was sent, since
        	// reportAnalyticsCall drops it without a word when there is no network.
        	reportAnalyticsCall(statisticsUrl, false);
        	// The session clock is reset only when the activity is a GarlalixCruzActivity.
        	if (mActivity instanceof GarlalixCruzActivity){ 
        		((GarlalixCruzActivity)mActivity).resetSessionTime();
			}        	
        }
    }
}
