/*
 * Builds HTML pages for a category view by merging a categories template with JSON from the shared
 * model, then delivers the resulting WebviewDto list to a MergerManager listener. createCatPages
 * and createCateorySectionPage both run createAndSaveCategoriesPages on an AsyncTask and differ in
 * which listener is called and when. A template without paging yields one page, holding either a
 * single category's data or the whole skeleton merged with the loaded entries. A paged template is
 * split into pages of its portrait or landscape object count. Orientation, template and listeners
 * live in fields set per call, and mWebviewDtos is cleared and refilled by each build and passed
 * to listeners by reference.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class CatHTMLJSONMerger extends BaseManager {

	private int mLandScapePageCount;
	private int mPotraitPageCount;
	private WeakReference<Activity> mActivity;
	private TemplateManager mTemplateManager;
	private FileSystemJsonManager mJsonManager;
	private JsonDataCacher mJsonDataCacher;
	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();

	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();

	private String mMergedTemplate;
	/**
	 * 0 selects portrait path lists and object counts; any other value selects landscape.
	 */
	private int mOrientation;

	private MergerManager.MergeListener mMergeListener;
	private MergerManager.FetchListener mFetchListener;

	private Template mTemplate;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private String mCatId;

	public CatHTMLJSONMerger(Activity activity) {
		super();
		mActivity = new WeakReference<Activity>(activity);
		mTemplateManager = TemplateManager.getInstance(activity);
		mTemplateManager.setActivity(activity);
		mJsonManager = FileSystemJsonManager.getInstance(activity);
		mJsonDataCacher = new JsonDataCacher(activity);
		mJsonManager.setActivity(activity);
	}

	public ArrayList<String> getPortraitPathList() {
		return mPortraitFilePaths;
	}

	public ArrayList<String> getLandScapePathList() {
		return mLandScapePaths;
	}

	/**
	 * An empty page name falls back to the default categories page name. Orientation and listener
	 * are stored in fields the task reads later, so a second call before the first finishes
	 * changes what the first one uses.
	 */
	public void createCatPages(String tmplPageName, int orientation,
			MergerManager.MergeListener mergeListener, String jsonId, String soureUrl) {
		if (TextUtils.isEmpty(tmplPageName))
			tmplPageName = mTemplateManager.getDefalutPageName("categories");

		mOrientation = orientation;
		mMergeListener = mergeListener;

		MergeTask mergeTask = new MergeTask();
		mergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				new String[] { tmplPageName, jsonId, soureUrl });
		mAsyncTasks.add(mergeTask);
	}

	/**
	 * A null template throws at the setting check; both tasks catch and log it, leaving
	 * mWebviewDtos empty.
	 */
	private void createAndSaveCategoriesPages(String tmplPageName, String jsonId,
			String sourceUrl) {

		mWebviewDtos.clear();
		this.mCatId = jsonId;

		mTemplate = mTemplateManager.getTemplateBy("categories", tmplPageName);

		// A missing setting is treated as non-paged; on that path orientation only decides which
		// path list is passed.
		if (mTemplate.setting == null || !mTemplate.setting.isPaging) {
			if (mOrientation == 0) {
				mergeAndSaveTemplate("", mPortraitFilePaths, jsonId, sourceUrl);
			} else {
				mergeAndSaveTemplate("", mLandScapePaths, jsonId, sourceUrl);
			}
		} else {
			if (mOrientation == 0) {
				mPotraitPageCount = calculatePageCount(0);
				mergeAndSaveTemplates(mPotraitPageCount, "",
						mTemplate.setting.portraitObjCount, mPortraitFilePaths, sourceUrl);
			} else {
				mLandScapePageCount = calculatePageCount(1);
				mergeAndSaveTemplates(mLandScapePageCount, "",
						mTemplate.setting.landScapeObjCount, mLandScapePaths, sourceUrl);
			}
		}
	}

	/**
	 * Unlike the paged path, a malformed source URL here is only logged and leaves
	 * oipParameterJSON null; the page is still built.
	 */
	private void mergeAndSaveTemplate(String fileExt, ArrayList<String> pathList,
			String jsonId, String sourceUrl) {
		Log.d("PRELOAD", "mergeAndSaveTemplate() got called");

		String oipParameterJSON = null;
		try {
			URL url = new URL(sourceUrl);
			Map<String, String> oipParameterMap = Utility.parseUrl(url.getQuery());
			Gson gson = new Gson();
			oipParameterJSON = gson.toJson(oipParameterMap);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String jsonData;

		// Nothing is added when the model has no loaded array.
		if (ModelFactory.getModelInstance().getJsonArray() != null) {
			// A non-empty id other than "0" selects that category's merged object; an empty or "0"
			// id builds the zeroth page from the whole skeleton. A non-numeric id throws
			// NumberFormatException, which the calling task catches.
			if (!TextUtils.isEmpty(jsonId)
					&& !(Integer.parseInt(jsonId) == 0)) {
				JSONArray objectArray = ModelFactory.getModelInstance()
						.getJsonArray();

				JSONObject object = mJsonManager.getJsonDataForMerging(
						objectArray, Integer.parseInt(jsonId), true);
				// If the lookup returns null this throws; the calling task catches it and no page
				// is added.
				jsonData = object.toString();
			} else {// for zeroth template
				JSONArray objectArray = ModelFactory.getModelInstance()
						.getJsonArray();
				JSONArray mergedSkeleton = getMergedSkeleton(objectArray);
						
				jsonData = mergedSkeleton.toString();
			}
			String mergedTemplateData = mTemplateManager.getMergedData(
					mTemplate, jsonData);

			mergedTemplateData = mTemplateManager.setOIPParams(oipParameterJSON,
					mergedTemplateData);

			WebviewDto webviewDto = new WebviewDto();
			webviewDto.mergedTemplateData = mergedTemplateData;
			webviewDto.jsonData = jsonData;
			webviewDto.templateName = mTemplate.name;
			webviewDto.templateType = mTemplate.type;
			webviewDto.url = sourceUrl;

			// The category title analytics param is always set to an empty string on this path.
			addAnalyticsParamsForCategoriesPage(webviewDto, jsonId, "");
			mWebviewDtos.add(webviewDto);
		}
	}

	private void addAnalyticsParamsForCategoriesPage(WebviewDto webviewDto,
			String jsonId, String analyticsValue) {
		webviewDto.analyticsInfo.setParam("GarlalixEventCategoryId", jsonId);
		webviewDto.analyticsInfo.setParam("GarlalixEventCategoryTitle",
				analyticsValue);
		webviewDto.analyticsInfo.setType("GarlalixCategoryDisplay");
	}

	/**
	 * Works on a fresh copy, re-parsed from the skeleton's string form, so the model's skeleton is
	 * left untouched. Each skeleton slot is replaced by a loaded entry with the same cid, and if
	 * several loaded entries share a cid the last one wins. Example: skeleton [{cid:1},{cid:2}]
	 * with loaded [{cid:2,...}] gives [{cid:1},{cid:2,...}]. An entry without a cid throws, and
	 * null is returned.
	 */
	public JSONArray getMergedSkeleton(JSONArray objectArray) {

		try {
			JSONArray skeletonMergedJson = new JSONArray(ModelFactory
					.getModelInstance().getJSONSkeletonArray().toString());
			for (int i = 0; i < skeletonMergedJson.length(); i++) {
				for (int j = 0; j < objectArray.length(); j++) {
					JSONObject skeletonEntry = (JSONObject) skeletonMergedJson.get(i);
					JSONObject loadedEntry = (JSONObject) objectArray.get(j);
					if (skeletonEntry.getInt("cid") == loadedEntry.getInt("cid")) {
						skeletonMergedJson.put(i, loadedEntry);
					}
				}

			}

			return skeletonMergedJson;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * When images are to be cached for the home page URL, restoreFromCache(null) runs first,
	 * before the model array is read.
	 */
	private void mergeAndSaveTemplates(int noOfPages, String fileExt, int objectCount,
			ArrayList<String> pathList, String sourceURL) {

		if (Utility
				.shouldCacheImages((PreferencesManager.instance(mActivity.get())
						.getHomePageUrl()))) {
			FileSystemJsonManager.getInstance(mActivity.get()).restoreFromCache(
					null);
		}

		// All steps share one try, so a malformed URL or a JSON error stops paging and keeps only
		// the pages already added.
		try {
			URL url = new URL(sourceURL);
			Map<String, String> oipParameterMap = Utility.parseUrl(url.getQuery());
			Gson gson = new Gson();
			String oipParameterJSON = gson.toJson(oipParameterMap);

			// Get the data.
			JSONArray jsonArray = ModelFactory.getModelInstance().getJsonArray();

			for (int p = 0; p < noOfPages; p++) {
				JSONArray tempArray = new JSONArray();
				// Page p holds indices p*objectCount through (p+1)*objectCount-1, clipped to the
				// array length; with 7 records at 3 per page, the pages hold 0-2, 3-5 and 6. A
				// page past the end of the array gets empty data.
				for (int k = p * objectCount; k < jsonArray.length() && k < (p + 1) * objectCount; k++) {
					tempArray.put(jsonArray.get(k));
				}

				String jsonData = tempArray.toString();

				String mergedTemplateData = mTemplateManager.getMergedData(
						mTemplate, jsonData);

				mergedTemplateData = mTemplateManager.setOIPParams(oipParameterJSON,
						mergedTemplateData);

				WebviewDto webviewDto = new WebviewDto();
				webviewDto.mergedTemplateData = mergedTemplateData;
				webviewDto.jsonData = jsonData;
				webviewDto.templateName = mTemplate.name;
				webviewDto.templateType = mTemplate.type;
				webviewDto.url = sourceURL;
				mWebviewDtos.add(webviewDto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ceiling division of the JSON manager's array size by the template's object count for the
	 * orientation: 7 records at 3 per page give 2 with remainder 1, so 3 pages. The count comes
	 * from the JSON manager, while pages are sliced from the model's array. An object count of 0
	 * throws ArithmeticException, which the calling task catches.
	 */
	private int calculatePageCount(int orientation) {
		int count = mJsonManager.getJsonArraySize();
		int objCount;

		if (orientation == 0) {
			objCount = mTemplate.setting.portraitObjCount;
		} else {
			objCount = mTemplate.setting.landScapeObjCount;
		}
		int remainder = count % objCount;
		count /= objCount;
		if (remainder > 0)
			count++;
		return count;
	}

	/**
	 * Also clears the DTO list, so a list already handed to a listener becomes empty.
	 */
	public void clear() {
		cleanup();

		mWebviewDtos.clear();
	}

	/**
	 * Starts the same build as createCatPages but reports through a FetchListener. Orientation is
	 * whatever the last createCatPages call stored, or 0 if there was none. An empty page name is
	 * passed on as is, without the default.
	 */
	public void createCateorySectionPage(String catJsonId,
			MergerManager.FetchListener mFetchListener, int categoryOffset, int currentSize,
			String pageName, String url) {

		// The parameter shares the field's name, so this. is what stores it in the field.
		this.mFetchListener = mFetchListener;
		FetchTask fetchTask = new FetchTask();

		fetchTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				new String[] { pageName, catJsonId, url });

		mAsyncTasks.add(fetchTask);

	}

	private class FetchTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Errors are logged, and the listener still gets whatever pages were built, possibly
			// none.
			try {
				createAndSaveCategoriesPages(params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The listener is called even when the list is empty.
			mFetchListener.onFetch(TemplateManager.CATEGORIES_TEMPLATE, mWebviewDtos);
			super.onPostExecute(result);
		}
	}

	class MergeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				createAndSaveCategoriesPages(params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The listener is skipped when no page was built, so a failed build gives no callback
			// at all.
			if (!isCancelled() && mWebviewDtos.size() > 0) {
				mMergeListener.onMergeFinished(TemplateManager.CATEGORIES_TEMPLATE, mWebviewDtos);
			}
		}

	}

}
