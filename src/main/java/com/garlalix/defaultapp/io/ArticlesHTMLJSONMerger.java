/*
 * Turns a category's article records into HTML pages for web views. A caller starts a build
 * through createArticlesPages or createArticlesSectionPage, an AsyncTask runs
 * createAndSaveArticlesPages, and the finished WebviewDto list goes to a MergerManager listener.
 * The build looks up the category's article array in the shared model and picks a template, either
 * by page name or through the JSON manager. It then slices the records into pages of the
 * template's object count for the current screen orientation. Each page is merged with the
 * template, given the source URL's query parameters and analytics tags, and appended to
 * mWebviewDtos. That list is cleared at the start of every build and handed to listeners by
 * reference, so a later build changes a list a listener already holds.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;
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

public class ArticlesHTMLJSONMerger extends BaseManager {

	private static final String TAG = ArticlesHTMLJSONMerger.class
			.getSimpleName();
	/**
	 * Page counter used to number paged output; it is seeded from the caller's currentSize and
	 * incremented once per page built.
	 */
	private int mPotraitPageCount;
	/**
	 * Holds the last value set: first the article array length after lookup, then the requested
	 * row count of each page merged. The empty-data branch reads it to decide on the no-content
	 * template.
	 */
	private int mAvailableRecordCount;
	private WeakReference<Activity> mActivity;
	private TemplateManager mTemplateManager;
	private FileSystemJsonManager mJsonManager;

	private UserSettingManager mUserSettingManager;

	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();

	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();;

	private int mTotalRecordCount;
	/**
	 * Static, so it outlives this instance; it is set to the category id on each MergeTask run but
	 * not by FetchTask.
	 */
	public static String sPreviousJsonId;
	private int mCurrentlyAvailableRecordCount;

	private MergerManager.MergeListener mMergeListener;
	private MergerManager.FetchListener mFetchListener;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public ArticlesHTMLJSONMerger(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mTemplateManager = TemplateManager.getInstance(activity);
		mTemplateManager.setActivity(activity);
		mJsonManager = FileSystemJsonManager.getInstance(activity);
		
		new JsonDataCacher(activity);
		new DownloadManager(activity);
		
		mJsonManager.setActivity(activity);
		mUserSettingManager = UserSettingManager.getInstance(activity);

	}

	public void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public ArrayList<String> getPortraitPathList() {
		return mPortraitFilePaths;
	}

	public ArrayList<String> getLandScapePathList() {
		return mLandScapePaths;
	}

	private void setTotalRecordCount(int count) {
		mTotalRecordCount = count;
	}

	public int getTotalRecordCount() {
		return mTotalRecordCount;
	}

	public void setAvailableRecordCount(int count) {
		mAvailableRecordCount = count;
	}

	public int getAvailableRecordCount() {
		return mAvailableRecordCount;
	}

	/**
	 * Shows a progress dialog unless either workspace flag is set, then runs MergeTask with the
	 * category id as its only execute parameter and registers it in mAsyncTasks. The listener is
	 * stored in a field and read when the task finishes, so a second call before the first
	 * completes redirects the first task's callback too.
	 */
	public void createArticlesPages(String catJsonId, MergerManager.MergeListener listener,
			int articleOffset, int currentSize, String pageName,
			String soureUrl) {
		if (!WorkspaceLoginActivity.mFromWSLogin
				&& !GarlalixCruzActivity.mFromWorkspace) {
			Utility.displayProgressDailog(mActivity.get());
		}
		mMergeListener = listener;
		MergeTask mergeTask = new MergeTask(articleOffset, currentSize,
				pageName, soureUrl);

		mergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				new String[] { catJsonId });
		mAsyncTasks.add(mergeTask);
	}

	/**
	 * Results land only in mWebviewDtos. A JSONException is logged and keeps whatever pages were
	 * added before it.
	 */
	private void createAndSaveArticlesPages(String jsonId, int offset,
			int currrentSize, String pageName, String url) {
		mWebviewDtos.clear();

		String oipParameterJSON = null;
		// If the URL is malformed or cannot be decoded, oipParameterJSON stays null and pages are
		// still built with that null passed to setOIPParams.
		try {
			Map<String, String> oipParameterMap = Utility
					.parseUrl(new URL(url).getQuery());
			Gson gson = new Gson();
			oipParameterJSON = gson.toJson(oipParameterMap);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			JSONObject mergingJsonObject = null;

			// A non-numeric id makes Integer.valueOf throw NumberFormatException, which is not
			// caught here and propagates out of this method.
			mergingJsonObject = mJsonManager.getJsonDataForMerging(
					ModelFactory.getModelInstance().getJsonArray(),
					Integer.valueOf(jsonId), true);

			// The article list sits under a key equal to the object's own cid written as a string,
			// e.g. cid 12 gives key "12". A null lookup result leaves this empty array, which
			// takes the no-content branch.
			JSONArray jsonArray = new JSONArray();
			if (mergingJsonObject != null)
				jsonArray = mergingJsonObject.getJSONArray(""
						+ mergingJsonObject.getInt("cid"));

			mPotraitPageCount = currrentSize;
			if (jsonArray != null && jsonArray.length() > 0) {
				setAvailableRecordCount(jsonArray.length());
				setCurrentlyAvailableRecordCount(jsonArray.length());
				// The total is read from the first record only.
				setTotalRecordCount(jsonArray.getJSONObject(0).getInt(
						"total_records"));
				// Example for portrait paging with offset 0, currentSize 2, 10 records and
				// portraitObjCount 4: pages start at p = 0, 4 and 8, get keys id_1002, id_1003 and
				// id_1004, and the last page holds only records 8 and 9.
				Template template = null;
				// p advances by the number of objects placed on each page
				for (int p = offset; p < jsonArray.length();) {
					// An explicit page name wins; otherwise the JSON manager picks the template
					// name from the id and the records.
					if (!TextUtils.isEmpty(pageName)) {
						template = mTemplateManager.getTemplateBy("articles",
								pageName);
					} else {
						String templatePageName = mJsonManager
								.getZerothTemplate(Integer.valueOf(jsonId), "articles",
										jsonArray, null);
						Log.d("tmple_name", templatePageName);
						template = mTemplateManager.getTemplateBy("articles",
								templatePageName);
					}
					if (template != null) {
						// A non-paged template gets one page holding up to objCount records from
						// index 0, ignoring offset, and the loop stops at once; both orientations
						// do the same.
						if (!template.setting.isPaging) {

							if (mActivity.get().getResources()
									.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

								mergeAndSaveTemplates(url, template, jsonArray,
										jsonId + "_"
												+ (jsonArray.length() + 1000),
										0, template.setting.objCount,
										mPortraitFilePaths, oipParameterJSON);
								break;
							} else {

								mergeAndSaveTemplates(url, template, jsonArray,
										jsonId + "_"
												+ (jsonArray.length() + 1000),
										0, template.setting.objCount,
										mPortraitFilePaths, oipParameterJSON);
								break;
							}
						} else {

							// A paged template takes landScapeObjCount or portraitObjCount records
							// per page, depending on the activity's orientation at this moment.
							// The weak reference is dereferenced directly, so the activity must
							// still be alive.
							if (mActivity.get().getResources()
									.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								Log.d(TAG, "*****Article Template******"
										+ template.setting.landScapeObjCount);
								mergeAndSaveTemplates(
										url,
										template,
										jsonArray,
										jsonId
												+ "_"
												+ (mPotraitPageCount + 1000),
										p, template.setting.landScapeObjCount,
										mPortraitFilePaths, oipParameterJSON);
								p += template.setting.landScapeObjCount;
								mPotraitPageCount++;
							} else {
								Log.d(TAG, "*****Article Template******"
										+ template.setting.portraitObjCount);
								mergeAndSaveTemplates(url, template, jsonArray,
										jsonId + "_"
												+ (mPotraitPageCount + 1000), p,
										template.setting.portraitObjCount,
										mPortraitFilePaths, oipParameterJSON);
								p += template.setting.portraitObjCount;
								mPotraitPageCount++;
							}
						}
					} else {
						// No template for the page name: nothing can be built.
						break;
					}
				}
			} else {
				// No records: the no-content template is used only when the available count is 0
				// and that setting is non-empty; otherwise the lookup gets a null page name.
				String templatePageName = null;
				if (mAvailableRecordCount == 0
						&& !TextUtils.isEmpty(mUserSettingManager
								.getUserSettings().noContentTemplate)) {
					templatePageName = mUserSettingManager.getUserSettings().noContentTemplate;
				}
				Template template = mTemplateManager.getTemplateBy("articles",
						templatePageName);
				if (template != null) {

					WebviewDto webviewDto = new WebviewDto();
					// The array is empty here, so reading element 0 throws. The catch leaves the
					// page without analytics params or type, and the template's data is used
					// unmerged.
					try {
						addAnalyticsParamsForArticlesPage(webviewDto, jsonArray.getJSONObject(0));
					} catch (Exception e) {
						e.printStackTrace();
					}
					webviewDto.mergedTemplateData = template.data;
					webviewDto.url = url;
					mWebviewDtos.add(webviewDto);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing category_id also skips category_title, since both sit in one try; the display type
	 * is set either way.
	 */
	private void addAnalyticsParamsForArticlesPage(WebviewDto webviewDto,
			JSONObject jsonObject) {
		try {
			webviewDto.analyticsInfo.setParam("GarlalixEventCategoryId",
					jsonObject.getString("category_id"));
			webviewDto.analyticsInfo.setParam("GarlalixEventCategoryTitle",
					jsonObject.getString("category_title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		webviewDto.analyticsInfo.setType("GarlalixArticlesDisplay");
	}

	/**
	 * Copies records from startOffset up to rowCount or to the end of the array, whichever comes
	 * first; e.g. startOffset 8 and rowCount 4 on 10 records copies records 8 and 9.
	 * setAvailableRecordCount stores the requested rowCount, not the number actually copied.
	 */
	private void mergeAndSaveTemplates(String sourceURL, Template template,
			JSONArray jsonArray, String fileExt, int startOffset, int rowCount,
			ArrayList<String> pathList, String oipParameterJSON) {
		try {
			setAvailableRecordCount(rowCount);
			int k = startOffset;
			JSONArray tempArray = new JSONArray();
			for (int count = 0; k < jsonArray.length() && count < rowCount; k++, count++) {
				tempArray.put(jsonArray.get(k));
			}
			// The regex matches "<br" plus any two characters and ">", so "<br />" becomes "<br>",
			// while "<br/>" has only one character in between and is left alone.
			String jsonData = tempArray.toString().replaceAll("<br..>", "<br>");

			String mergedTemplateData = mTemplateManager.getMergedData(
					template, jsonData);

			mergedTemplateData = mTemplateManager.setOIPParams(oipParameterJSON,
					mergedTemplateData);

			WebviewDto webviewDto = new WebviewDto();
			
			// The page's analytics come from the first record of this slice; an empty slice throws
			// here and no DTO is added.
			addAnalyticsParamsForArticlesPage(webviewDto, tempArray.getJSONObject(0));
			

			webviewDto.mergedTemplateData = mergedTemplateData;
			webviewDto.jsonData = jsonData;
			webviewDto.templateName = template.name;
			webviewDto.templateType = template.type;
			webviewDto.url = sourceURL;
			mWebviewDtos.add(webviewDto);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to BaseManager.cleanup; unlike the category merger, it leaves mWebviewDtos as it
	 * is.
	 */
	public void clear() {
		cleanup();
	}

	/**
	 * Builds through FetchTask from offset 0, with page numbering starting at 0, using the id,
	 * page name and URL. No progress dialog is shown.
	 */
	public void createArticlesSectionPage(String catJsonId,
			MergerManager.FetchListener listener, int articleOffset, int currentSize,
			String pageName, String soureUrl, String articleId) {
		mFetchListener = listener;
		FetchTask fetchTask = new FetchTask();

		fetchTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				new String[] { catJsonId, pageName, soureUrl, articleId });
		mAsyncTasks.add(fetchTask);
	}

	private class FetchTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			createAndSaveArticlesPages(params[0], 0, 0, params[1], params[2]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mFetchListener.onFetch(TemplateManager.ARTICLES_TEMPLATE, mWebviewDtos);
			super.onPostExecute(result);
		}

	}

	public int getCurrentlyAvailableRecordCount() {

		return mCurrentlyAvailableRecordCount;
	}

	public void setCurrentlyAvailableRecordCount(
			int currentlyAvailableRecordCount) {
		mCurrentlyAvailableRecordCount = currentlyAvailableRecordCount;
	}

	/**
	 * Carries the build arguments in fields, since only the category id travels as an execute
	 * parameter.
	 */
	class MergeTask extends AsyncTask<String, Void, String> {
		private int mArticleOffset;
		private int mCurrentSize;
		private String mPageName;
		private String mSoureUrl;

		public MergeTask(int articleOffset, int currentSize, String pageName,
				String soureUrl) {
			mArticleOffset = articleOffset;
			mCurrentSize = currentSize;
			mPageName = pageName;
			mSoureUrl = soureUrl;
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonId = params[0];
			sPreviousJsonId = jsonId;
			createAndSaveArticlesPages(jsonId, mArticleOffset, mCurrentSize,
					mPageName, mSoureUrl);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				mMergeListener.onMergeFinished(TemplateManager.ARTICLES_TEMPLATE, mWebviewDtos);
			}
		}

	}

}
