/*
 * Fetches search results as JSON and merges them into the search template, producing one
 * WebviewDto for a listener. prepareSearchPage stores the listener and starts a MergerTask. The
 * task fetches the ajax form of the URL and, on a 200 response, records it as the last search and
 * builds the DTO from the template and the query parameters. onPostExecute publishes the task's
 * list as the merged template and calls the listener. getInstance hands out a shared instance
 * until clear drops it.
 */
package com.garlalix.defaultapp.io.merger.impl;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.douglascrockford.JSONArray;

public class SearchHtmlJSONMerger extends BaseManager {

	private String mLastSearchUrl;

	private String mLastSearchResponse;

	private DownloadManager mDownloadManager;

	private ArrayList<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();

	private WeakReference<Activity> mActivity;

	private MergerManager.MergeListener mMergeListener;

	private static SearchHtmlJSONMerger instance = null;

	public SearchHtmlJSONMerger(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public static SearchHtmlJSONMerger getInstance(Activity activity) {
		if (instance == null) {
			instance = new SearchHtmlJSONMerger(activity);
		}
		return instance;
	}

	/**
	 * Parses the last stored response. Before any successful search, or when the body is not a
	 * JSON array, an empty array is returned instead of an exception.
	 */
	public JSONArray getData() {
		JSONArray jsonData = null;
		try {
			jsonData = new JSONArray(mLastSearchResponse);
		} catch (Exception e) {
			e.printStackTrace();
			jsonData = new JSONArray();
		}
		return jsonData;
	}

	/**
	 * After this call, getInstance builds a new merger. Callers holding the old object still see
	 * its fields.
	 */
	public void clear() {
		mWebviewDtos.clear();
		instance = null;
	}

	/**
	 * The listener must be stored before the task is built, because the task's final field copies
	 * mMergeListener at construction.
	 */
	public void prepareSearchPage(MergerManager.MergeListener mergeListener, String url, Handler handler) {
		mMergeListener = mergeListener;
		MergerTask mergetask = new MergerTask(url);
		mergetask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
	}

	class MergerTask extends AsyncTask<Void, Void, Void> {
		// This search's own URL, list and listener, so the listener only sees this search's
		// result, whatever other search runs meanwhile.
		private final String mSearchUrl;
		private final ArrayList<WebviewDto> mDtos = new ArrayList<WebviewDto>();
		private final MergerManager.MergeListener mListener = mMergeListener;

		MergerTask(String searchUrl) {
			mSearchUrl = searchUrl;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// fetch the search results as json
			if (!TextUtils.isEmpty(mSearchUrl)) {
				HttpURLConnection conn = null;
				try {

					// Example: a URL ending in search/shoes is fetched from ajax/search/shoes.
					// String.replace changes every occurrence of search/ in the string.
					URL url = new URL(mSearchUrl.replace("search/", "ajax/search/"));

					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(HttpTask.getTimeout(mActivity.get()));
					conn.setReadTimeout(HttpTask.getTimeout(mActivity.get()));
					conn.setRequestMethod("GET");
					conn.connect();
					// Only a 200 response is recorded. Any other code or an exception leaves mDtos
					// empty, and the last-search fields keep their earlier values.
					if (conn.getResponseCode() == 200) {
						String response = Utility.convertStreamToString(conn.getInputStream());
						// The last search's URL and response are set and read together.
						synchronized (SearchHtmlJSONMerger.this) {
							mLastSearchUrl = mSearchUrl;
							mLastSearchResponse = response;
							// getWebviewDto reads mLastSearchUrl and mLastSearchResponse, so it
							// runs inside the same lock, right after they are set.
							WebviewDto  webviewDto = getWebviewDto(url);
							mDtos.add(webviewDto);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 7 is the id this merger reports. The list is empty when the fetch failed, and
			// getMergedTemplate returns it from now on.
			mWebviewDtos = mDtos;
			mListener.onMergeFinished(TemplateManager.SEARCH_TEMPLATE, mDtos);
		}

	}

	public ArrayList<WebviewDto> getMergedTemplate() {
		return mWebviewDtos;
	}

	/***
	 * Get all values from last network call and create a WebviewDto.
	 * 
	 * @param url
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private WebviewDto getWebviewDto(URL url) throws UnsupportedEncodingException {
		WebviewDto webviewDto = null;
		TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
		Template template = templateManager.getSearchTemplate();

		webviewDto = new WebviewDto();
		String html = templateManager.getMergedData(template, mLastSearchResponse);
		// The query parameters plus the last path segment, as searchterm, are serialized with Gson
		// and set as the OIP params. Example: for ajax/search/shoes?page=2, the JSON holds page
		// and searchterm "shoes".
		Map<String, String> queryMap = Utility.parseUrl(url.getQuery());
		String[] splitPath = url.getPath().split("/");
		queryMap.put("searchterm", splitPath[splitPath.length - 1]);
		Gson gson = new Gson();
		String jsonstring = gson.toJson(queryMap);
		html = templateManager.setOIPParams(jsonstring, html);
		webviewDto.mergedTemplateData = html;
		webviewDto.jsonData = mLastSearchResponse;
		// This holds the search URL as given, not the ajax URL used for the fetch.
		webviewDto.url = mLastSearchUrl;
		webviewDto.templateName = template.name;
		webviewDto.templateType = template.type;
		return webviewDto;
	}

}
