/*
 * Loads, caches and queries category JSON for the app. Downloaded or restored data is kept in one
 * shared instance as an array of category objects, each holding a "cid", an article array keyed by
 * that cid as text, and nested "subcats", plus a separate skeleton array. Network calls go through
 * downloadData, which runs an HttpTask whose callback parses the response, merges it into the
 * arrays, hands them to the ModelFactory model and reports through Handler messages or the
 * download listener. Lookups walk the category tree by cid, while incremental fetches and
 * refreshes append to or replace article arrays in place. Preload image caching runs through
 * JsonDataCacher, gated by the caching-in-progress flag and by the ids in mAllDownloadCatIds.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.model.ModelConnector;
import com.garlalix.model.ModelFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Implements the ModelConnector download, delete and array accessor methods; all state lives in
 * the instance held by sJsonManager.
 */
public class FileSystemJsonManager extends BaseManager implements ModelConnector {
	private static final String TAG = FileSystemJsonManager.class.getSimpleName();
	
	/**
	 * Created lazily by getInstance and set back to null by destroy and cleanup, so the next
	 * getInstance call builds a fresh manager.
	 */
	private static FileSystemJsonManager sJsonManager = null;
	
	public static final String AVAILABLE_RECORDS = "available_records";
	public static final String CAT_ID = "catid";
	public static final String CID = "cid";
	public static final String ITEM_ID_KEY = "item_id";
	public static final String SUBCATS = "subcats";
	public static final String TOTAL_RECORDS = "total_records";
	/**
	 * Category value that asks for every category's JSON; getJsonDataForCategoryMearging also
	 * treats it like a null category.
	 */
	public static final String DOWNLOAD_ALL_JSONS = "-1";
	public static final String JSON = "json";
	public static final String SKELETON = "skeleton";
	/**
	 * Bundle key under which notifyJsonObjectDownloaded stores the URL from the download params.
	 */
	public static final String JSONURL = "JSONURL";
	/**
	 * Handler message codes sent to callers; 202 is the message placed in the download params
	 * built by startJsonDownload and cacheJsonImages, so notifyJsonObjectDownloaded sends it for
	 * those downloads.
	 */
	public static final int MSG_JSON_OBJECT_DOWNLOADED = 202;
	public static final int MSG_JSON_ARRAY_DOWNLOADED = 203;
	public static final int MSG_INCREMENTAL_FETCH = 204;
	public static final int MSG_INCREMENTAL_FETCH_SUCCESS = 205;
	public static final int MSG_INCREMENTAL_FETCH_FAILED = 206;
	public static final int MSG_JSON_ARRAY_RESTORED = 207;
	public static final int MSG_ALL_JSON_IMAGES_CACHED = 208;
    public static final int MSG_REFRESH_CAT_SUCCESS = 209;
    public static final int MSG_REFRESH_CAT_FAILED = 210;
    public static final int MSG_REFRESH_CATEGORY = 211;
    public static final int MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH = 212;
    public static final int MSG_CAT_DOWNLOADED = 213;
    public static final int MSG_CAT_IMAGES_DOWNLOADED = 214;
    public static final int MSG_ARTICLE_FETCH_SUCCESS = 215;
    public static final int MSG_CAT_FETCH_SUCCESS = 216;
    
    public static final int MSG_CATSTORE_CAT_DOWNLOADED = 1122;

    
    /**
     * Request ids handed to HttpTask: 217 for single-category fetches, 200 for the main category
     * or skeleton download.
     */
    public static final int JSON_DATA_CAT_DOWNLOAD_REQUEST_ID = 217;
    public static final int JSON_DATA_DOWNLOAD_REQUEST_ID = 200;

	public static final int JSON_OBJECT_DOWNLOAD_REQUEST = 201;
	public static final int INCREMENTAL_FETCH_OFFSET = 20;
	
	
	/**
	 * Static and shared by every instance; it is replaced by the user settings preloadImages list
	 * or by the preference list read in restoreCats, and startPreloadImages walks it to choose
	 * what to cache.
	 */
	public static List<String> mAllDownloadCatIds = new ArrayList<String>();
	
	/**
	 * Held weakly so the singleton does not keep a finished activity alive; every use goes through
	 * get(), which returns null once the activity is collected.
	 */
	public WeakReference<Activity> mActivity;
	private UrlManager mUrlManager;
	/**
	 * Top-level category entries; the download callback appends to it, restoreFromCache replaces
	 * it, and it is also pushed into the model.
	 */
	private JSONArray mJsonArray;
	/**
	 * Last parsed incremental-fetch response, set by addIncrementalFetchData before it is merged.
	 */
	public JSONArray mIncrementallyFetchedJson;
	public JSONArray mMultiCatsJsonArray = null;
	public boolean mJsonDownloadInProgress = false;
	/**
	 * Set to true by restoreFromCache once cached files have been loaded.
	 */
	private boolean mIsJsonArrayDownloaded;
	private JSONObject mJsonObject;
	private JSONArray mJSONSkeletonArray;
	private JsonDataCacher mJsonDataCacher;
	private JsonDataCacher mCatJsonDataCacher;
	private JsonDataCacher mSkeletonJsonDataCacher;
	/**
	 * Set by cacheCategoriesData; while true, startPreloadImages notifies instead of caching and
	 * cacheJsonImages returns at once.
	 */
	private boolean mCachingInProgress = false;
	private boolean swipePagePreparing = false;
	/**
	 * Read cursor for getCategoryJsonData; starting at 5 means its first page begins at the sixth
	 * entry, and it only moves forward.
	 */
	private int mCategoriesJsonCount = 5;
	
	/**
	 * When non-null it receives download events, and notifyJsonObjectDownloaded then sends no
	 * handler message.
	 */
	public DownloadManager.DownloadListener mDownloadListner;
	
	public boolean isJsonArrayDownloaded(){
		return mIsJsonArrayDownloaded;
	}
	
	public void setJsonArrayDownloaded(boolean valuue){
		mIsJsonArrayDownloaded = valuue;
	}
	
	
	private FileSystemJsonManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mUrlManager = UrlManager.getInstance(mActivity.get());
	}
	
	/**
	 * The activity argument only matters when the instance is first created; later calls ignore
	 * it, so use setActivity to rebind.
	 */
	public static FileSystemJsonManager getInstance(Activity activity){
		if (sJsonManager == null)
			sJsonManager = new FileSystemJsonManager(activity);
		
		return sJsonManager;
	}
	
	/**
	 * Drops only the static reference; unlike cleanup it leaves the cachers untouched.
	 */
	public static void destroy(){
		sJsonManager = null;
	}
	
	public void setActivity(Activity activity){
		mActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Runs the base cleanup and clears the three cachers, then drops the static reference so the
	 * next getInstance builds a new manager; this object's arrays stay set.
	 */
	public void cleanup(){
		super.cleanup();
		if (mJsonDataCacher != null)
			mJsonDataCacher.clear();
		if (mCatJsonDataCacher != null)
			mCatJsonDataCacher.clear();
		if (mSkeletonJsonDataCacher != null)
			mSkeletonJsonDataCacher.clear();
		sJsonManager = null;
	}
	
	/**
	 * Removes stored JSON and temp data from disk; the in-memory arrays are left as they are.
	 */
	public void cleanupForBadNetwork(){
		FileManager.deleteJsonData(mActivity.get());
    	FileManager.deleteTempData(mActivity.get());
	}
	
	/**
	 * Runs only the base cleanup, keeping cachers, arrays and the singleton.
	 */
	public void stop(){
		super.cleanup();
	}
	
	/**************
	 * Get category specific JSONObject from the starting array
	 * @param catId
	 */
	public JSONObject getJsonDataForCategoryMearging(String catId){
		// Returns the category object to merge into, or null when it can't be found; with no array
		// loaded it queues a cache restore and returns null.
		JSONObject object = null;
		if (mJsonArray != null && mJsonArray.length() > 0){
			try {
				// A null or "-1" catId takes the first entry when its article array does not print
				// as "[]". Otherwise it falls through to the id lookup: null makes parseInt throw
				// inside getCategoryJSONByCatID, which returns an empty array, so getJSONObject(0)
				// throws here and the catch gives null.
				if (catId == null || catId.equals("-1") ){
					object = (JSONObject) mJsonArray.get(0);
					int key = object.getInt("cid");
					if (!object.get(""+key).toString().equalsIgnoreCase("[]")){
						return object;
					}
				}
				
				// getCategoryJSONByCatID also searches subcats; a miss yields an empty array, and
				// index 0 then throws into the catch below.
				object = getCategoryJSONByCatID(mJsonArray, catId).getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
				object = null;
			}
		}
		else{
			// The caller gets nothing now; data shows up only on a later call, after the queued
			// restore has filled the array.
			fetchJsonData();
		}
		
		return object;
	}
	
	/**
	 * Depth-first search by cid, trying each non-matching entry's "subcats" before its next
	 * sibling when searchSubCats is true. For catId 0 it returns the model array's first entry,
	 * not the argument's. A missing "subcats" on a non-matching entry throws, and the catch ends
	 * that nesting level with null. Example: searching 9 in [{cid:1, subcats:[{cid:7}]}] recurses
	 * into subcats, where {cid:7} has no "subcats", so that level ends with null, the top level
	 * has nothing more to try, and the result is null.
	 */
	public JSONObject getJsonDataForMerging(JSONArray jsonArray, int catId, boolean searchSubCats){
		JSONObject object = null;
		int jsonLength = jsonArray.length();
			
		try {
			if (jsonArray != null && jsonLength > 0){
				if (catId == 0){
					object = (JSONObject) ModelFactory.getModelInstance().getJsonArray().get(0);
					return object;
				}
				
				for (int i = 0; i < jsonLength; i++){
					object = (JSONObject) jsonArray.get(i);
					int key = object.getInt("cid");
					if (key == catId){
						return object;
					} else {
						if (searchSubCats && object.getJSONArray("subcats") != null && object.getJSONArray("subcats").length() > 0){
							object = getJsonDataForMerging(object.getJSONArray("subcats"), catId, searchSubCats);
							
							if (object != null)
								return object;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Appends every object of jsonArray to the article array (key catId) of the tempJsonArray
	 * entry whose cid equals catId. A non-matching top-level entry passes its direct "subcats" to
	 * putJsonObjectForId, so only one nesting level is searched. A missing key throws and stops
	 * the remaining entries.
	 */
	public void putJsonArray(JSONArray jsonArray, JSONArray tempJsonArray, String catId){
		if (tempJsonArray != null && tempJsonArray.length() > 0){
			JSONObject object;
			try {
				for (int i =0; i < tempJsonArray.length(); i++){
					object = (JSONObject) tempJsonArray.get(i);
					int key = object.getInt("cid");
					if (key == Integer.valueOf(catId)){
						for (int j = 0; j < jsonArray.length(); j++){
							object.getJSONArray(catId).put(jsonArray.getJSONObject(j));
						}
					}
					else{
						JSONArray array = object.getJSONArray("subcats");
						putJsonObjectForId(jsonArray, array, catId);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Searches a single level only and returns the first entry whose cid matches; an entry that
	 * fails to parse is logged and skipped.
	 */
	public JSONObject getJsonObjectForId(JSONArray tempJsonArray, int catId){
		JSONObject object = null;
			for (int i = 0; i < tempJsonArray.length(); ++i) {
				try {
					object = (JSONObject) tempJsonArray.get(i);
					int key = object.getInt("cid");
					if (key == catId){
						return object;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return null;
	}
	
	/**
	 * Same one-level scan as getJsonObjectForId, but it appends jsonArray's objects to the match's
	 * article array and stops at the first match.
	 */
	void putJsonObjectForId(JSONArray jsonArray, JSONArray tempJsonArray, String catId){
		for (int i = 0; i < tempJsonArray.length(); ++i) {
			try {
				JSONObject object = (JSONObject) tempJsonArray.get(i);
				int key = object.getInt("cid");
				if (key == Integer.valueOf(catId)){
					for (int j = 0; j < jsonArray.length(); j++){
						object.getJSONArray(catId).put(jsonArray.getJSONObject(j));
					}
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**************
	 * Queues a task that restores the JSON data from the cache and sets it to the model.
	 */
	
	private void fetchJsonData(){
		AsyncTask<Void, Void, String> fatcTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				restoreFromCache(null);
				return null;
			}


			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
			}
		};
		
		mAsyncTasks.add(fatcTask);
	}
	
	/**
	 * Finds the category anywhere in the model tree, then the item's index inside that category's
	 * own article array, excluding subcategories; -1 when either is missing.
	 */
	public int getArticlePosition(int catId, String itemId){
		int articlePosition = -1;
		
		try {
			JSONObject jsonObject = getJsonDataForMerging(ModelFactory.getModelInstance().getJsonArray(), catId, true);
			if (jsonObject != null){
				int catID = jsonObject.getInt("cid");
				JSONArray jsonArray = jsonObject.getJSONArray(""+catID);
				articlePosition = getArticlePositionFromArray(itemId, jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		return articlePosition;
	}
	/**
	 * Case-insensitive match on "item_id", returning the first matching index. An entry without
	 * "item_id" makes getString throw to the caller.
	 */
	public int getArticlePositionFromArray(String itemId, JSONArray jsonArray)
			throws JSONException {
		if (jsonArray != null && jsonArray.length() > 0){
			JSONObject object;
			for (int i = 0; i < jsonArray.length(); i++){
				object = (JSONObject) jsonArray.get(i);
				if (object != null){
					String itemIdFromJsonArray = object.getString("item_id");
					if (itemIdFromJsonArray != null && itemIdFromJsonArray.equalsIgnoreCase(itemId)){
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Exact, case-sensitive match against the favorites data; when nothing matches it returns 0,
	 * the same as a match at the first position.
	 */
	public int getfavoriteArticlePosition(String itemId){
		
		JSONArray mArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
		for (int i = 0; i < mArray.length(); i++){
			try {
				if (((JSONObject) mArray.get(i)).getString("item_id").equals(itemId)){
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	/**
	 * Wraps incrementalFetchArticles with a callback that merges the response into mJsonArray and
	 * then tells the handler. A non-null callback name gives MSG_ARTICLE_FETCH_SUCCESS with
	 * "callback" and "catid"; otherwise MSG_INCREMENTAL_FETCH_SUCCESS with "catid" only.
	 */
	public void incrementalFetch(final Activity activity, final Handler handler, final String catId, int articleCount, int offset, final String callback){
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
			
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				if (response != null && response.response != null){
					// Merging before sending means the handler already sees the enlarged array.
					addIncrementalFetchData(catId, response.response);
					Message message = new Message();
					Bundle bundle = new Bundle();
					if ( callback != null){
						message.what = MSG_ARTICLE_FETCH_SUCCESS;
						bundle.putString("callback", callback);
					}
					else{
						message.what = MSG_INCREMENTAL_FETCH_SUCCESS;
					}
					bundle.putString("catid", catId);
					message.setData(bundle);
					handler.sendMessage(message);
				}
				else{
					// A null response or body sends the failure code with no catid, so the handler
					// cannot tell which category failed.
					handler.sendEmptyMessage(MSG_INCREMENTAL_FETCH_FAILED);
				}
			}
		};
		
		incrementalFetchArticles(activity, handler, catId, articleCount, offset, httpcallback);
	}
	
	public void incrementalFetchArticles(final Activity activity, final Handler handler, final String catId, int articleCount, int offset, HttpTask.HttpCallback httpcallback){
		// The resource string is formatted with net id, category, count and offset in that order,
		// so the argument order must match its placeholders; MSG_INCREMENTAL_FETCH doubles as the
		// request id.
		String url = ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.get_more_articles_path, mUrlManager.getNetId(), catId, articleCount, offset);
		downloadData(activity, handler, url, MSG_INCREMENTAL_FETCH, httpcallback);
		
	}
	/**********
	 * Merging json array of category
	 * @param catId
	 * @throws Exception
	 */
	
	public List<JSONObject> getMergerdJsonArray(String catId) throws Exception{
		List<JSONObject> jsonArray = new ArrayList<JSONObject>();
		// Finds only top-level categories by cid; a non-numeric catId makes parseInt throw to the
		// caller.
		JSONObject jsonObj = getJsonObjectForId(ModelFactory.getModelInstance().getJsonArray(), Integer.parseInt(catId));
		mergeJsonArray(catId, jsonArray, jsonObj);
		return jsonArray;
	}
	
	
	/**
	 * Appends the category's own articles first, then recurses into each subcategory in order,
	 * reading the child's key from its "cid" via optString. For example, cat 3 with articles [a,b]
	 * and subcat 5 with [c] visits a,b and then c. A category not found leaves the list empty, and
	 * a missing "subcats" array throws to the caller.
	 */
	private List<JSONObject> mergeJsonArray(String catId, List<JSONObject> jsonArray, JSONObject jsonObj) throws Exception {
		if (jsonObj != null){
			JSONArray tempArray = jsonObj.getJSONArray(catId);
			Utility.appendToJsonArray(jsonArray, tempArray, null, null);
			for (int k = 0; k < jsonObj.getJSONArray("subcats").length(); k++){
				JSONObject temp = jsonObj.getJSONArray("subcats").optJSONObject(k);
				if (temp != null)
					mergeJsonArray(temp.optString("cid"), jsonArray, temp);
			}
		}
		return jsonArray;
	}
	
	/**
	 * Top-level lookup only; null when the category is absent or its article array is missing.
	 */
	public JSONArray getArticlesJsonArrayByCatID(String catId){
		JSONArray articlesArray = null;
		JSONObject jsonObj;
		try {
			jsonObj = getJsonObjectForId(ModelFactory.getModelInstance().getJsonArray(), Integer.parseInt(catId));
			if (jsonObj != null)
				articlesArray = jsonObj.getJSONArray(catId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return articlesArray;
	}
	
	/**
	 * Copies the first articleCount entries. Asking for more than exist throws at the first
	 * missing index, and the catch keeps what was copied: 5 entries with a count of 8 gives 5.
	 */
	public JSONArray getSpecifiedArticles(JSONArray jsonArray, int articleCount){
		JSONArray tempArray = new JSONArray();
		try {
			for (int i = 0; i < articleCount; i++){
				tempArray.put(jsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tempArray;
	}
	
	/**
	 * Appends fetched articles to the first top-level entry that already has a key equal to catId.
	 * When none has it, putJsonArray matches by cid, including one level of subcats. Any failure,
	 * including a body that is not a JSON array, is logged and leaves the data unchanged past that
	 * point.
	 */
	public void addIncrementalFetchData(String catId, String response){
		JSONObject object = null;
		try {
			int pos = -1;
			for (int i = 0; i < mJsonArray.length(); i++){
				object = (JSONObject) mJsonArray.get(i);
				if (object.has(catId)){
					pos = i;
					break;
				}
			}
			mIncrementallyFetchedJson = new JSONArray(response);
			if (pos == -1){
				putJsonArray(mIncrementallyFetchedJson, mJsonArray, catId);
			}
			else{
				for (int i = 0; i < mIncrementallyFetchedJson.length(); i++){
					((JSONObject) mJsonArray.get(pos)).getJSONArray(catId).put(mIncrementallyFetchedJson.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void downloadData(Activity activity, Handler handler, final String url, final int requestId, final HttpTask.HttpCallback callback){
		// Each call rebinds the manager to the given activity, so later callbacks use the most
		// recent caller.
		mActivity = new WeakReference<Activity>(activity);
		// With no live activity nothing is sent, and the callback never runs.
		if (mActivity == null || mActivity.get() == null)
			return ;
		
		HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
		httpRequest.url = url;
		
		HttpTask httpTask = new HttpTask(requestId, callback, Utility.getUserAgent(mActivity.get()), handler, mActivity.get());
		// The shared thread pool lets several downloads run at once; each task is tracked in
		// mAsyncTasks.
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
		mAsyncTasks.add(httpTask);
	}

	
	/**
	 * Callback for one category. The response's "json" may be a single object, which is wrapped,
	 * or an array, which is used directly. A background task saves it to a file named after the
	 * first element's cid, and the UI thread then sends MSG_CAT_FETCH_SUCCESS with the callback
	 * name and cid. It does not merge into mJsonArray; the file is read back by restoreFromCache.
	 */
	private HttpTask.HttpCallback jsonCatDownlodCallback(final Handler handler, final String catCallback) {
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
			String cid = null;
			JSONArray tempArray = new JSONArray();
			
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						JSONObject tempJsonObject = new JSONObject(response.response);
						try{
							tempArray.put(tempJsonObject.getJSONObject("json"));
						} catch (JSONException e){
							// getJSONObject throws when "json" is an array, and that array then
							// replaces tempArray; a missing "json" key throws from get into the
							// outer catch, so nothing is saved or sent.
							tempArray = (JSONArray) tempJsonObject.get("json");
						}
						new AsyncTask<Void, Void, Void>(){

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// An empty array writes no file and leaves cid null, but the
									// success message is still sent, with a null catid.
									if (tempArray != null && tempArray.length() != 0) {
										JSONObject jsonObject = (JSONObject) tempArray.get(0);
											cid = Integer.toString(jsonObject.getInt("cid"));
										FileManager.saveJsonIncrementalDataFile(tempArray.toString(), mActivity.get(), cid);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
							    // Category downloads started from startJsonDownload pass a null
							    // handler, so those only save files.
							    if (handler != null) {
								    Message message = new Message();
								    message.what = MSG_CAT_FETCH_SUCCESS;
								    Bundle bundle = new Bundle();
									  bundle.putString("callback", catCallback);
								    bundle.putString("catid", cid);
								    message.setData(bundle);
								    handler.sendMessage(message);							
							    }
							};
							
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
			} 
			}
		};
		return httpcallback;
	}

	
	public void startJsonDownload(Handler handler){
		// Reloads user settings and takes the home category from the home page URL.
		// contentOnLaunch decides the scope: null, "none" or "latest" downloads the home category;
		// any other string downloads every category; a list downloads home plus each listed id not
		// equal to it. Any other type downloads nothing, and all exceptions are logged.
		Log.d("REFRESHED", "startJsonDownload() is called");
		try{ 
			
		UserSettingManager.getInstance(mActivity.get()).restoreFromCache(null);
			
		UserSettings mUserSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();

		String catId = Utility.getCatIDfromURL(PreferencesManager.instance(mActivity.get()).getHomePageUrl());
		boolean cacheImages = Utility.shouldCacheImages(PreferencesManager.instance(mActivity.get()).getHomePageUrl());
		JsonDownloadParams downloadParams = new JsonDownloadParams(catId, null, MSG_JSON_OBJECT_DOWNLOADED, cacheImages);
		
		// A non-empty preload list marks the download as multi-category and makes that same list
		// the set of ids startPreloadImages caches.
		if (mUserSettings.preloadImages != null && mUserSettings.preloadImages.size() > 0){
			downloadParams.setMultiCatDownload(true);
			mAllDownloadCatIds = mUserSettings.preloadImages;
		}
		
		if (mUserSettings.contentOnLaunch == null){
			ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), handler, downloadParams);
		}else if (mUserSettings.contentOnLaunch instanceof java.lang.String){
			String contentOnLaunch = (String) mUserSettings.contentOnLaunch;
			if (contentOnLaunch.equalsIgnoreCase("none") || contentOnLaunch.equalsIgnoreCase("latest")){
				ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), handler, downloadParams);
			}else{
				// setCategory returns the params, so the same object now asks for "-1", meaning
				// all categories.
				ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), handler, downloadParams.setCategory(FileSystemJsonManager.DOWNLOAD_ALL_JSONS));
			}
		}else if (mUserSettings.contentOnLaunch instanceof java.util.ArrayList<?>){
			ArrayList<String> launchCatIds = (ArrayList<String>) mUserSettings.contentOnLaunch;
			// for home category
			ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), handler, downloadParams);
			// Extra launch categories go through the single-category path with no handler, so they
			// are only written to files.
			for (int i = 0; i < launchCatIds.size(); i++){
				if (!catId.equalsIgnoreCase(launchCatIds.get(i))){
					ModelFactory.getModelInstance().downloadSaveSpecifiedCatJsonData(mActivity.get(), launchCatIds.get(i), null, null);
				}
			}
		}
		
		
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Callback for the main download; it does nothing when the activity is gone or finishing. A
	 * body with "skeleton" and "json" replaces the skeleton and appends the "json" entries, an
	 * array or a single object, to mJsonArray, so repeated downloads accumulate entries. Both
	 * arrays then go to the model and to disk, and the caller is either sent into image preloading
	 * or notified.
	 */
	private HttpTask.HttpCallback jsonObjectDownlodCallback(final Handler handler, final JsonDownloadParams downloadParams) {
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				if (response != null && response.response != null
						&& mActivity.get() != null
						&& !mActivity.get().isFinishing()) {
					try {
						mJsonArray = mJsonArray == null ? new JSONArray(): mJsonArray;
						JSONArray tempJsonArray = null;
						try {
							mJsonObject = new JSONObject(response.response);
							mJSONSkeletonArray = mJsonObject.getJSONArray(SKELETON);
							try{
								tempJsonArray = mJsonObject.getJSONArray(JSON);
							} catch (JSONException e){
								tempJsonArray = new JSONArray();
								tempJsonArray.put(mJsonObject.get(JSON));
							}
							
							if (mJsonArray != null) {
								for (int i = 0; i < tempJsonArray.length(); i++){
									mJsonArray.put(tempJsonArray.get(i));
								}
							}
						} catch (JSONException e) {
							// Used when the body has no skeleton array, as for the skeleton-only
							// URL. If the body is not an array either, the exception goes to the
							// outer catch and the model is left unchanged.
							mJSONSkeletonArray = new JSONArray(response.response);
						}

						ModelFactory.getModelInstance().setJsonArray(mJsonArray);
						ModelFactory.getModelInstance().setJSONSkeletonArray(mJSONSkeletonArray);

						// Writes to disk on a plain thread so the callback does not block; the
						// thread reads mActivity and both arrays when it runs.
						new Thread(new Runnable() {
							public void run() {
								FileManager.saveJsonIncrementalDataFile(mJSONSkeletonArray.toString(),
										mActivity.get(), SKELETON);
								Utility.saveJsonArray(mActivity.get(), mJsonArray);

							}
						}).start();

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// With the progress bar flag set, notification waits for the preload caching
					// path; otherwise the caller is notified at once.
					if (downloadParams.isDisplayProgressBar()) {
						try {
							startPreloadImages(handler, downloadParams);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						notifyJsonObjectDownloaded(handler, downloadParams);
					}
				}
			}

		};

		return httpcallback;
	}
	
	
	private void cacheCategoriesData(final Handler handler, final JsonDownloadParams downloadParams, final JSONArray curJsonArray) {
		// Setting the flag first makes concurrent startPreloadImages and cacheJsonImages calls
		// skip caching.
		setCachingInProgress(true);
		// Created on the calling thread, which must have a Looper. It forwards
		// MSG_CAT_IMAGES_DOWNLOADED to the caller only when background caching is off.
		final Handler cachingHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_CAT_IMAGES_DOWNLOADED && !downloadParams.isBackgroundImageCaching())
					notifyJsonObjectDownloaded(handler, downloadParams);
			}
		};
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			protected Void doInBackground(Void... arg0) {
				Log.d("APPLAUNCHTIME","JSON Downloaded");
				// Without image caching the notification goes out directly from the background
				// thread.
				if (downloadParams.isCacheImages())
					startCachingImages(curJsonArray, cachingHandler, downloadParams);
				else
					notifyJsonObjectDownloaded(handler, downloadParams);
				
				return null;
			}
			
			protected void onPostExecute(Void result) {
				Log.d("JSON Caching","Caching complete");
			}
			
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void restoreCats(){
		// Rebuilds the id list from the comma-separated preference, trimming spaces around commas:
		// "12, 15 ,skeleton" gives ["12","15","skeleton"]. Arrays.asList returns a fixed-size
		// list.
		mAllDownloadCatIds = new ArrayList<String>();
		String allDownloadedCats = PreferencesManager.instance(mActivity.get()).getAllCatsDownloaded();
		
		if (allDownloadedCats != null && !TextUtils.isEmpty(allDownloadedCats))
			mAllDownloadCatIds = Arrays.asList(allDownloadedCats.split("\\s*,\\s*"));
		
		if (mAllDownloadCatIds != null && mAllDownloadCatIds.size() > 0) {
			for (int i = 0; i < mAllDownloadCatIds.size(); i++) {
				// An id whose root category is in the skeleton gets its backup file copied into
				// the JSON data directory; any other id is removed from the downloaded list. A
				// failed copy is logged and the loop goes on.
				String catId = Utility.getRootCatOfJSONArray(mAllDownloadCatIds.get(i),
				    ModelFactory.getModelInstance().getJSONSkeletonArray());
				if (catId != null) {
					if(FileManager.getBackupJsonDataDirectory(mActivity.get())!=null && FileManager.getBackupJsonDataDirectory(mActivity.get()).exists()){
						File srcFile = new java.io.File(
				            FileManager.getBackupJsonDataDirectory(mActivity.get()).getPath()
				                + java.io.File.separator + mAllDownloadCatIds.get(i));
						File destFile = new java.io.File(FileManager.getJsonDataDirectory(mActivity.get()).getPath()
				          + java.io.File.separator + mAllDownloadCatIds.get(i));
						try {
							FileUtils.copyFile(srcFile, destFile);
				    } catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					Utility.removeDowloadedCat(mActivity.get(), mAllDownloadCatIds.get(i));
				}
			}
		}
	}
	
	/**
	 * The listener takes priority over the handler. The handler message carries the params'
	 * message code as what, the category as obj and the URL under JSONURL.
	 */
	private void notifyJsonObjectDownloaded(Handler handler, JsonDownloadParams downloadParams) {
		if (mDownloadListner != null)
			mDownloadListner.onDownload(3, 0, null);
		else {
			Message message = new Message();
			message.what = downloadParams.getMessage();
			message.obj = downloadParams.getCategory();
			Bundle bundle = new Bundle();
			bundle.putString(JSONURL, downloadParams.getUrl());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	public String getCategoryJsonData(int itemCount){
		// Pages through mJsonArray from the cursor. With 8 entries, the cursor at 5 and itemCount
		// 10, entries 5 to 7 are returned and the cursor ends at 8, so the next call returns "[]".
		JSONArray temp = new JSONArray();
		try {
			for (int i = 0; i < itemCount; i++){
				if (mCategoriesJsonCount < mJsonArray.length()){
					temp.put(mJsonArray.get(mCategoriesJsonCount));
					mCategoriesJsonCount = mCategoriesJsonCount+1;
					
				}else{
					break;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return temp.toString();
	}
	
	/**
	 * mJsonArray must be loaded before this is called.
	 */
	public int getJsonArraySize(){
		return mJsonArray.length();
	}
	
	/**
	 * Top-level lookup by article key. As a side effect it writes the found article array to temp
	 * storage before returning it.
	 */
	public JSONArray getCategoryBy(String catId){
		JSONObject temp = null;
		try {
			for (int i = 0; i < mJsonArray.length(); i++){
				temp = (JSONObject) mJsonArray.get(i);
				if (temp.has(catId)){
					FileManager.saveDataToTemp(catId, temp.getJSONArray(catId).toString(), mActivity.get());
					return temp.getJSONArray(catId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns a one-element array holding the matching category, searching subcats depth-first; it
	 * gives an empty array when nothing matches or on any exception, such as a non-numeric catId
	 * or an entry without "cid". A hit inside subcats is searched for twice, once to test and once
	 * to take the result.
	 */
	public JSONArray getCategoryJSONByCatID(JSONArray jsonArray, String catId){
		JSONArray tempArray = new JSONArray();
		JSONObject object;
		try {
		    for (int i = 0; i < jsonArray.length(); i++) {
				object = (JSONObject) jsonArray.get(i);
				int key = object.getInt("cid");
				if (key == Integer.parseInt(catId)) {
					object = (JSONObject) jsonArray.get(i);
					tempArray = tempArray.put(object);
					return tempArray;
				} else {
					if (object.optJSONArray("subcats") != null && getCategoryJSONByCatID(object.optJSONArray("subcats"), catId).length() > 0){
						tempArray = getCategoryJSONByCatID(object.optJSONArray("subcats"), catId);
						return tempArray;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return tempArray;
	}
	
	
	/**
	 * Same traversal as getCategoryJSONByCatID, but it only reports whether the cid exists; errors
	 * give false.
	 */
	public boolean isCatExist(JSONArray jsonArray, String catId){
		JSONObject object;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				object = (JSONObject) jsonArray.get(i);
				int key = object.getInt("cid");
				if (key == Integer.parseInt(catId)) {
					return true;
				} else {
					if (object.optJSONArray("subcats") != null && isCatExist(object.optJSONArray("subcats"), catId))
						return true;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the data from disk. A file named "skeleton" (any case) becomes the skeleton array,
	 * and every other file, stored as an array, contributes its first element as one category
	 * entry, in listFiles order. A file that fails to parse is skipped.
	 */
	public void restoreFromCache(Handler handler){
		File jsonDir = FileManager.getJsonDataDirectory(mActivity.get());
		File[] files = jsonDir.listFiles();
		JSONArray tempArray = new JSONArray();
		
		for (int i = 0; i < files.length; i++){
			try {
				if (files[i].getName().equalsIgnoreCase(SKELETON)){
					mJSONSkeletonArray = new JSONArray(FileManager.getJsonFile(files[i]));
					ModelFactory.getModelInstance().setJSONSkeletonArray(mJSONSkeletonArray);
				}else{
					tempArray.put((new JSONArray(FileManager.getJsonFile(files[i]))).get(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The old array is replaced wholesale, and the downloaded flag is set even when no
		// category files were read.
		mJsonArray = tempArray;
		
		ModelFactory.getModelInstance().setJsonArray(mJsonArray);
		setJsonArrayDownloaded(true);
		
		if (handler != null)
			handler.sendEmptyMessage(MSG_JSON_ARRAY_RESTORED);
	}
	
	public void cacheJsonImages(Activity activity, Handler handler) {
		// Rebinds the activity only when the current reference is lost.
		if (mActivity == null || mActivity.get() == null)
			mActivity = new WeakReference<Activity>(activity);
		
		// Does nothing when offline, while caching runs, or when preferences say the JSON images
		// are already cached.
		if (!Utility.isNetworkAvailable(activity) || isCachingInProgress() || PreferencesManager.instance(activity).isJsonImagesCached())
			return;
		
		UserSettings mUserSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
		// Caches the user's preload categories with params for all categories, image caching and
		// multi-category on; the preload list becomes mAllDownloadCatIds.
		if (mUserSettings.preloadImages != null && mUserSettings.preloadImages.size() > 0) {
			final JsonDownloadParams downloadParams = new JsonDownloadParams(FileSystemJsonManager.DOWNLOAD_ALL_JSONS,
			    null, FileSystemJsonManager.MSG_JSON_OBJECT_DOWNLOADED, true).setMultiCatDownload(true);
			mAllDownloadCatIds = mUserSettings.preloadImages;
			try {
				startPreloadImages(handler, downloadParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches one category's articles and replaces its article array wherever it sits in the tree.
	 * It then sends MSG_REFRESH_CAT_SUCCESS with catId as obj and tells the listener (5, 1,
	 * catId); a missing body sends MSG_REFRESH_CAT_FAILED.
	 */
	public void refreshCategory(final Activity activity, final Handler handler, final String catId){
		Log.d("REFRESHED", "refreshCategory() got called");
		mUrlManager = UrlManager.getInstance(activity);
		final String url = ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.refresh_cat_url, mUrlManager.getNetId(), catId);
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					addCategory(catId, response.response);
					Message message = new Message();
					message.obj = catId;
					message.what = MSG_REFRESH_CAT_SUCCESS;
					handler.sendMessage(message);
					if (mDownloadListner != null)
						mDownloadListner.onDownload(5, 1, catId);
				} else {
					handler.sendEmptyMessage(MSG_REFRESH_CAT_FAILED);
				}
			}
		};
		downloadData(activity, handler, url, MSG_REFRESH_CATEGORY, httpcallback);
	}

	
	/**
	 * Same as refreshCategory, but it reports MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH and then calls
	 * cacheJsonImages, which re-caches preload images unless they are cached already or caching is
	 * running.
	 */
	public void refreshCategoryUponRefresh(final Activity activity, final Handler handler, final String catId){
		Log.d("REFRESHED", "refreshCategoryUponRefresh() got called");
		mUrlManager = UrlManager.getInstance(activity);
		final String url = ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.refresh_cat_url, mUrlManager.getNetId(), catId);
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
	  	@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					addCategory(catId, response.response);
					Message message = new Message();
					message.obj = catId;
					message.what = MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH;
					handler.sendMessage(message);
				  if (mDownloadListner != null)
					  mDownloadListner.onDownload(5, 1, catId);
				  
          cacheJsonImages(activity,handler);
         
        } else {
					handler.sendEmptyMessage(MSG_REFRESH_CAT_FAILED);
				}
			}
		};
		downloadData(activity, handler, url, MSG_REFRESH_CATEGORY, httpcallback);
	}
	
	private void addCategory(String catId, String response){
	  Log.d("REFRESHED", "addCategory() got called");
		try {
			// Fills the model from disk first when it has no array, so the lookup below has data.
			if (ModelFactory.getModelInstance().getJsonArray() == null)
				restoreFromCache(null);
			
			JSONObject jsonObj = getJsonDataForMerging(ModelFactory.getModelInstance().getJsonArray(), Integer.valueOf(catId), true);
			JSONArray tempArray = new JSONArray(response);
			// put replaces the whole article array rather than appending; when no category
			// matches, the response is dropped.
			if (jsonObj != null)
				jsonObj.put(catId, tempArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The latest listener replaces the one set before.
	 */
	public void setDownloadListener(DownloadManager.DownloadListener downloadListener){
			mDownloadListner = downloadListener;
	}
	
	/**
	 * Returns the first article's template. "articles" (any case) reads "articles_tmpl" and
	 * "article" reads "article_tmpl"; other keys, catId -1, a missing category or a missing
	 * template key give null. With jsonArray null, the category is looked up in the model tree.
	 */
	public String getZerothTemplate(int catId, String key, JSONArray jsonArray, String msg){
		if (catId == -1)
			return null;
		try {
			if (jsonArray == null){
				JSONObject jsonObj = getJsonDataForMerging(ModelFactory.getModelInstance().getJsonArray(), catId, true);
				if (jsonObj != null){
					int catID = jsonObj.getInt("cid");
					if (catID == catId)
						jsonArray = jsonObj.getJSONArray(""+catId);
				}
			}
			if (jsonArray != null && jsonArray.length() > 0){
					JSONObject jsonObject = jsonArray.optJSONObject(0);
					if (jsonObject != null){
						if (key.equalsIgnoreCase("articles")){
							return jsonObject.getString("articles_tmpl");
						}
						if (key.equalsIgnoreCase("article")){
							return jsonObject.getString("article_tmpl");
						}
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return null;
	}
	
	/**
	 * Throws when the object has no "article_tmpl".
	 */
	public String getArticleTemplateName (JSONObject tempJsonObject) throws JSONException{
	return tempJsonObject.getString("article_tmpl");
	}
	
	/**
	 * Unlike getZerothTemplate, the lookup uses this manager's mJsonArray and reads the article at
	 * selectedItemIndex. An out-of-range index throws inside the try and gives null, and an
	 * unknown category leaves temptable null.
	 */
	public String getTemplateName(int catId, String key, JSONArray jsonArray, int selectedItemIndex){
		if (catId == -1)
			return null;
		JSONArray temptable = jsonArray;
		try {
			if (jsonArray == null){
				JSONObject jsonObj = getJsonDataForMerging(mJsonArray, catId, true);
				if (jsonObj != null){
					int catID = jsonObj.getInt("cid");
					if (catID == catId)
						temptable = jsonObj.getJSONArray(""+catId);
					else
						temptable = jsonArray;
				}
			}
			if (temptable != null){
					JSONObject jsonObject = (JSONObject) temptable.get(selectedItemIndex);
					return (String) jsonObject.get("article_tmpl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A category not found gives null. Position must fall inside its article array; otherwise the
	 * JSONException is logged and null is returned.
	 */
	public String getArticleIDFromPosition(int position, int catId){
		String id = null;
		JSONArray temptable;
		JSONObject object;
		try {
			JSONObject jsonObj = getJsonDataForMerging(mJsonArray, catId, true);
			// The article array is keyed by the found object's own cid.
			temptable = jsonObj != null ? jsonObj.getJSONArray(""+jsonObj.getInt("cid")) : null;
			if (temptable != null && temptable.length() > 0){
				object = (JSONObject) temptable.get(position);
				id = object.getString("item_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Builds the download URL. With a category and a user "fetch" setting, the resource argument
	 * becomes "<cat>/0/<fetch>"; for example, category "12" with fetch "30" gives "12/0/30".
	 * Without a category the skeleton URL is used, and preview mode appends "?preview=true". The
	 * category goes through parseInt, so "-1" stays -1.
	 */
	@Override
	public void downloadSaveJsonData(final Activity activity, final Handler handler, final JsonDownloadParams downloadParams) {
		String queryString = "";
		if (Utility.isPreviewMode(activity))
			queryString = "?preview=true";
		
		final String baseAppUrl = ConfigurationManager.getBaseAppUrl(activity);
		String url;
		UserSettings mUserSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
		
		if (downloadParams.getCategory() != null) {
			if (mUserSettings != null && mUserSettings.fetch != null)
				url = baseAppUrl
				    + mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(),
				        Integer.parseInt(downloadParams.getCategory()) + File.separator + 0 + File.separator
				            + mUserSettings.fetch) + queryString;
			else
				url = baseAppUrl
				    + mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(),
				        Integer.parseInt(downloadParams.getCategory())) + queryString;
			
		} else {
			url = baseAppUrl + mActivity.get().getString(R.string.json_skeleton_url, mUrlManager.getNetId())
			    + queryString;
		}
		
		downloadData(activity, handler, url, JSON_DATA_DOWNLOAD_REQUEST_ID, jsonObjectDownlodCallback(handler, downloadParams));
	}
	
	/**
	 * Single-category URL without the fetch suffix; HttpTask gets a null handler, and messaging is
	 * left to jsonCatDownlodCallback with the given handler.
	 */
	@Override
	public void downloadSaveSpecifiedCatJsonData(final Activity activity, final String catId, final Handler handler, final String catCallback) {
		String queryString = "";
		if (Utility.isPreviewMode(activity))
			queryString = "?preview=true";
		final String baseAppUrl = ConfigurationManager.getBaseAppUrl(activity);
		final String url = baseAppUrl + mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(), Integer.parseInt(catId))+ queryString;
		downloadData(activity, null, url, JSON_DATA_CAT_DOWNLOAD_REQUEST_ID, jsonCatDownlodCallback(handler, catCallback));
	}
	
	/**
	 * Removes disk data, then runs cleanup, which also drops the singleton.
	 */
	@Override
	public void deleteAll() {
		FileManager.deleteJsonData(mActivity.get());
		FileManager.deleteTempData(mActivity.get());
		cleanup();
	}

	/**
	 * These accessors let the model read and replace this manager's arrays; the setters assign
	 * references as given.
	 */
	@Override
	public JSONArray getJsonArray() {
		return mJsonArray;
	}

	@Override
	public void setJsonArray(JSONArray jsonArray) {
		mJsonArray = jsonArray;
	}

	@Override
	public JSONArray getJSONSkeletonArray() {
		return mJSONSkeletonArray;
	}

	@Override
	public void setJSONSkeletonArray(JSONArray mJSONSkeletonArray) {
		this.mJSONSkeletonArray = mJSONSkeletonArray;
	}

	@Override
	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	@Override
	public void setJsonObject(JSONObject jsonObject) {
		this.mJsonObject = jsonObject;
	}


	/**
	 * Flag kept only for callers; nothing else in this class reads it.
	 */
	public boolean isSwipePagePreparing() {
		return swipePagePreparing;
	}

	public void setSwipePagePreparing(boolean swipePagePreparing) {
		this.swipePagePreparing = swipePagePreparing;
	}
	
	/**
	 * Cache category and json skeleton data.
	 * @param curJsonArray JSON array that needs to be cached.
	 * @param cachingHandler Message handler that will handle the json caching messages.
	 * @param downloadParams JSON downloading parameters.
	 */
	private void startCachingImages(final JSONArray curJsonArray, final Handler cachingHandler, final JsonDownloadParams downloadParams){
		Runnable cachingTask = new Runnable()
		{
			public void run()
			{
				 GarlalixCruzActivity.mInvokeCatDownloadCallback = true;
				 boolean displayProgress = downloadParams.isDisplayProgressBar();
				// With categories, the skeleton is cached first using a cloned params object with
				// the progress bar off and no handler, so only the category cacher reports to
				// cachingHandler.
				if (curJsonArray != null && curJsonArray.length() > 0) {
					mSkeletonJsonDataCacher = new JsonDataCacher(mActivity.get());
					mSkeletonJsonDataCacher.startJsonDataCache(mJSONSkeletonArray, null, downloadParams.getClone()
					    .setDisplayProgressBar(false), true);
					mCatJsonDataCacher = new JsonDataCacher(mActivity.get());
					mCatJsonDataCacher.startJsonDataCache(curJsonArray, cachingHandler, downloadParams.setDisplayProgressBar(displayProgress), false);
				} else {
					// Skeleton-only preloads restore backed-up category files and release the
					// caller at once unless caching runs in the background, then cache the
					// skeleton with the original params.
					restoreCats();
					if ( !downloadParams.isBackgroundImageCaching())
						cachingHandler.sendEmptyMessage(MSG_CAT_IMAGES_DOWNLOADED);
					mSkeletonJsonDataCacher = new JsonDataCacher(mActivity.get());
					mSkeletonJsonDataCacher.startJsonDataCache(mJSONSkeletonArray, null, downloadParams, true);
				}
			}
		};
		
		// In background mode the caller is released at once through MSG_CAT_IMAGES_DOWNLOADED, and caching
		// starts after a 3 second delay on a single-thread scheduler. Otherwise caching runs on
		// the UI thread.
		if (downloadParams.isBackgroundImageCaching()){
			cachingHandler.sendEmptyMessage(MSG_CAT_IMAGES_DOWNLOADED);
			try {
				// A one-thread scheduler is created on each call; exceptions from scheduling are
				// swallowed.
				ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
				Thread thread = new Thread(cachingTask);
				thread.setPriority(Thread.MIN_PRIORITY);
				scheduler.schedule(thread, 3, TimeUnit.SECONDS);
			} catch (Exception e) {
			}
		} else {
			GarlalixCruzActivity.sConsumeEvent = true;
			mActivity.get().runOnUiThread(cachingTask);
		}
	}

	public boolean isCachingInProgress() {
		return mCachingInProgress;
	}

	public void setCachingInProgress(boolean mCachingInProgress) {
		this.mCachingInProgress = mCachingInProgress;
	}
	
	/**
	 * Collects the category object, found at any depth, for each preload id present in mJsonArray,
	 * and an id of "skeleton" sets a flag. In foreground mode, an id that is neither makes it
	 * return with no caching and no notification; in background mode that id is skipped. Example:
	 * ["12","skeleton"] with 12 present caches [cat12] plus the skeleton, unless caching is
	 * already running, in which case the caller is just notified.
	 */
	public void startPreloadImages(Handler handler, JsonDownloadParams downloadParams) throws JSONException{
		JSONArray tempArray = new JSONArray();
		boolean downloadSkeleton=false;
		for (int i = 0; i < mAllDownloadCatIds.size(); i++){
			if (mJsonArray != null  && isCatExist(mJsonArray, mAllDownloadCatIds.get(i)))
				tempArray.put(getCategoryJSONByCatID(mJsonArray, mAllDownloadCatIds.get(i)).get(0));
			else if ("skeleton".equalsIgnoreCase(mAllDownloadCatIds.get(i)))
        downloadSkeleton=true;
			else if (!downloadParams.isBackgroundImageCaching())
				return;
		}
		if ((tempArray.length() > 0 || downloadSkeleton) && ! isCachingInProgress())
			cacheCategoriesData(handler, downloadParams, tempArray);
		else
			notifyJsonObjectDownloaded(handler, downloadParams);
	}
	


	/**
	 * Flattens each listed category with its subcategories into swipeArtilces. One duplicate map
	 * is shared across all categories, so the filter key can apply between categories. A failing
	 * category is logged and the rest continue, and the result is sorted only when a sorting key
	 * is set.
	 */
	public void getSwipeArticlesFor(SwipeCategoryInfo swipeCategoriesInfo, List<JSONObject> swipeArtilces) throws Exception {
		Map<String, Boolean> duplicateMap = new HashMap<String, Boolean>();
		for(int i=0;i<swipeCategoriesInfo.categoryIdArray.size();i++) {
			try {
				List<JSONObject> catJsonArray = getMergerdJsonArray(swipeCategoriesInfo.categoryIdArray.get(i));
				if (catJsonArray != null && catJsonArray.size()>0) {
					Utility.appendToJsonArray(swipeArtilces, catJsonArray, swipeCategoriesInfo.duplicateFilterKey, duplicateMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (swipeCategoriesInfo.sortingKey != null) {
			sortJSONArticles(swipeArtilces, swipeCategoriesInfo);
		}
	}
	
	private void sortJSONArticles(List<JSONObject> swipeArtilces, SwipeCategoryInfo swipeCategoriesInfo) {
		Collections.sort(swipeArtilces, new SortingComparator(swipeCategoriesInfo.sortingKey, swipeCategoriesInfo.sortingKeyType, swipeCategoriesInfo.sortingOrder));
	}


	/**
	 * Only a null or "string" type compares values; any other type returns 0, so Collections.sort,
	 * being stable, keeps the merged order. Comparison is lexicographic, so "10" sorts before "9".
	 */
	private class SortingComparator implements Comparator<JSONObject> {

		private String mKey, mType, mOrder;
		
		SortingComparator(String key, String type, String order) {
			mKey = key;
			mType = type;
			mOrder = order;
		}
		
		private int compareString(JSONObject object, JSONObject object2) {
			// "desc" in any case reverses the order; any other value sorts ascending. optString
			// gives "" for a missing key, so such entries come first in ascending order.
			int orderFactor = mOrder.equalsIgnoreCase("desc") ? -1 : 1;
			return orderFactor * object.optString(mKey).compareTo(object2.optString(mKey));
		}

		@Override
		public int compare(JSONObject object1, JSONObject object2) {
			if (mType == null || mType.equalsIgnoreCase("string"))
				return compareString(object1, object2);
			
			return 0;
		}
		
	}

}
