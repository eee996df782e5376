/*
 * Builds the list of WebviewDto pages for an article pager and hands it to a listener. Each page
 * comes from merging one article's JSON into an HTML template, and interstitial ad pages can be
 * inserted between articles. MergeTask and FetchTask run on BaseApplication.MAIN_THREAD_EXECUTOR.
 * Their doInBackground calls createAndSaveArticlePages, or the favorites variant, which fills the
 * shared mWebviewDtos field. Their onPostExecute then passes that field to the merge or fetch
 * listener. The activity is held weakly, and the tasks are recorded so that clear() and
 * cancelPreviousAsynctasks can cancel them.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class ArticleHTMLJSONMerger extends BaseManager {

	protected static final String TAG = ArticleHTMLJSONMerger.class.getSimpleName();

	private static final String DEFAULT_DIR = "/user/ipad/";

	/**
	 * Receives file paths from the file-saving mergeAndSaveTemplate overload, which only the
	 * favorites flow calls; getPortraitPathList exposes it.
	 */
	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
	
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();
	
	/**
	 * Reassigned per article inside the paging loop, so after a merge it holds the template of the
	 * last article processed.
	 */
	private Template mTemplate;
	
	/**
	 * Static, so it is shared by all instances; each MergeTask writes its category id here before
	 * merging.
	 */
	public static String sPreviousJsonId;

	private MergerManager.MergeListener mMergeListener;

	private WeakReference<Activity> mActivity;

	/**
	 * Filled on the background thread and read in onPostExecute. The paging path replaces the
	 * reference with new lists, so a list handed to a listener earlier is not the one filled
	 * later.
	 */
	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();

	/**
	 * Keyed by the task's hashCode; MergeTask removes its own entry in onPostExecute, and
	 * FetchTask is never added here.
	 */
	private Map<Integer, AsyncTask> mAsyncTasksMap = new HashMap<Integer, AsyncTask>();

	private JsonDataCacher mJsonDataCacher;

	DownloadManager mDownloadManager;

	private String mMergedTemplate;

	private int mTotalRecordCount;

	private int mAvailableRecordCount;

	/**
	 * Static index of the opened article within the final page list. Once ad pages are inserted,
	 * it can differ from the article's index in the JSON.
	 */
	public static int mArticleFinalPosition = 0;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Set by createArticlePages; clear() resets only the article id.
	 */
	public Object mCurrentArticleJsonId = null;
	public Object mCurrentCatJsonId = null;

	/**
	 * Static and filled only while empty, so the first interstitial template built is reused by
	 * every later merge in the process.
	 */
	public static String mInterstitialTemplate = "";

	private UserSettingManager mUserSettingManager;

	private MergerManager.MergeAllPagesListener mAllPagesListener;

	/**
	 * When true, the total record count is not read from "total_records".
	 */
	private boolean mIsFavorites;
	
	private int mCurrentOffset = 0;

	/**
	 * Most methods dereference mActivity.get() directly, so the activity given here must still be
	 * alive while merges run.
	 */
	public void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Builds the cacher, download manager and settings manager from the same activity that is held
	 * weakly.
	 */
	public ArticleHTMLJSONMerger(Activity context) {
		mActivity = new WeakReference<Activity>(context);
		mJsonDataCacher = new JsonDataCacher(context);
		mDownloadManager = new DownloadManager(context);
		mUserSettingManager = UserSettingManager.getInstance(context);
	}
	
	/**
	 * With a non-null categoryIdArray, getJsonArrayForCategory gathers articles across these swipe
	 * categories instead of reading a single category.
	 */
	public void setSwipeCategories(SwipeCategoryInfo swipeCats) {
		swipeCategoriesInfo = swipeCats;
	}
	
	private SwipeCategoryInfo swipeCategoriesInfo;
	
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
	 * Stores the listeners and ids, then starts a MergeTask whose only execute parameter is
	 * catJsonId ("-1" selects favorites). postion becomes the offset from which articles are
	 * merged. The merge listener later receives ARTICLE_TEMPLATE and mWebviewDtos unless the task
	 * was cancelled.
	 */
	public void createArticlePages(String articleJsonId, String catJsonId, int postion, MergerManager.MergeListener mergeListener,
			MergerManager.MergeAllPagesListener allPagesCompleteListener, String sourceUrl, String tmpl, boolean IsFavourites) {

		mMergeListener = mergeListener;
		mAllPagesListener = allPagesCompleteListener;
		mIsFavorites = IsFavourites;
		mCurrentArticleJsonId = articleJsonId;
		mCurrentCatJsonId = catJsonId;
		mCurrentOffset = postion;
		MergeTask mergeTask = new MergeTask(postion, articleJsonId, sourceUrl, tmpl);
		mAsyncTasksMap.put(mergeTask.hashCode(), mergeTask);
		mergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, catJsonId);
		 mAsyncTasks.add(mergeTask);
	}

	/**
	 * Returns allDtos unchanged when inline interstitials are off, leaving mArticleFinalPosition
	 * equal to articlePosition. Otherwise it builds a new list and records where the opened
	 * article lands. displayCounter must parse as a positive integer, since it is used as a
	 * modulus.
	 */
	private List<WebviewDto> getInterstitialAddedDtos(String sourceUrl, List<WebviewDto> allDtos, int articlePosition) {
		TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
		UserSettings mUserSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
		int articleCount=allDtos.size();

		List<WebviewDto> newAdDtos = new ArrayList<WebviewDto>();
		// The ad template is built once: from interstitialad.html with an empty JSON array and the
		// current ad JSON when no adPage is configured, else taken from adPage.
		if (mUserSettings.interstitialAd != null && mUserSettings.interstitialAd.adPage==null && TextUtils.isEmpty(mInterstitialTemplate)
				&& mUserSettings.interstitialAd.enableInline) {
			Template adTemplate = mTemplateManager.getTemplateBy("article", "interstitialad.html");	
			mInterstitialTemplate = adTemplate.data.replace("{jsonStr}", "[]");
			mInterstitialTemplate = mInterstitialTemplate.replace("{adStr}", GarlalixAdsManager.sAdJson.toString());
		}
		else if (mUserSettings.interstitialAd != null && TextUtils.isEmpty(mInterstitialTemplate)
				&& mUserSettings.interstitialAd.enableInline) {
			mInterstitialTemplate=mUserSettings.interstitialAd.adPage;
		}
		mArticleFinalPosition = articlePosition;
		if (mUserSettings.interstitialAd != null && mUserSettings.interstitialAd.enableInline) {
			int adSwipePosition = Integer.valueOf(mUserSettings.interstitialAd.displayCounter);

			// insert an ad page after every displayCounter articles, counted from the opened article
			for (int i = 0; i < allDtos.size(); i++) {
				newAdDtos.add(allDtos.get(i));
				if (  
						Math.abs(i-articlePosition) != 0 && 
						Math.abs(i+1-articlePosition) % adSwipePosition == 0 && 
						mUserSettings.interstitialAd != null && 
						mUserSettings.interstitialAd.enableInline) {
					WebviewDto adsDto = new WebviewDto();
					adsDto.templateType = TemplateManager.INTERSTITIAL_TEMPLATE;
					adsDto.url = sourceUrl;
					// A configured adPage always wins over the cached mInterstitialTemplate for
					// the ad page body.
					if(mUserSettings.interstitialAd.adPage!=null){
						adsDto.mergedTemplateData = mUserSettings.interstitialAd.adPage;
					}else {
						adsDto.mergedTemplateData = mInterstitialTemplate;
					}
					newAdDtos.add(adsDto);
				}else if(i == articlePosition) {
					mArticleFinalPosition = newAdDtos.size()-1;
				}
			}
		} else
			newAdDtos = allDtos;
		return newAdDtos;
	}

	/**
	 * Finds the entry whose "cid" equals jsonID_tag. When subCategoryArray is given, it appends
	 * each subcategory's array (read under that subcategory's own cid) to it and returns it. It
	 * returns null when nothing matches or subCategoryArray is null. A JSONException skips to the
	 * next entry.
	 */
	JSONArray getDataFromArray(JSONArray myJsonArray, String jsonID_tag, JSONArray subCategoryArray) {
		JSONArray jsonarray = null;

		int length = myJsonArray.length();
		if (myJsonArray instanceof JSONArray && length > 0) {
			JSONObject jo = null;
			for (int i = 0; i < myJsonArray.length(); i++) {
				try {
					jo = (JSONObject) myJsonArray.get(i);
					String sid = jo.getString("cid");
					if (String.valueOf(sid).equals(jsonID_tag)) {
						if (subCategoryArray != null) {
							JSONArray subCatArray = jo.getJSONArray("subcats");
							for (int j = 0; j < subCatArray.length(); j++) {
								jo = (JSONObject) subCatArray.get(j);
								JSONArray jsonArray = jo.getJSONArray(jo.getString("cid"));
								subCategoryArray.put(jsonArray);
								Log.d("array", "" + jsonArray.toString());
							}
							return subCategoryArray;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return jsonarray;
	}

	/**
	 * Reading stops at the first missing key, so earlier params stay set. The event type is set
	 * even when jo is null or a key is missing.
	 */
	private void addAnalyticsParamsForArticlePage(WebviewDto webDto, JSONObject jo) {
		if (jo != null) {
			try {
				webDto.analyticsInfo.setParam("GarlalixEventCategoryTitle", jo.getString("category_title"));
				webDto.analyticsInfo.setParam("GarlalixEventArticleTitle", jo.getString("item_title"));
				webDto.analyticsInfo.setParam("GarlalixEventArticleId", jo.getString("item_id"));
				webDto.analyticsInfo.setParam("GarlalixEventCategoryId", jo.getString("category_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webDto.analyticsInfo.setType("GarlalixArticleDisplay");
	}

	/**
	 * Swipe categories, when set, take priority over jsonId. Otherwise jsonId is parsed as an int
	 * to look up the category object, and that object's array is read under the same string key.
	 * Any exception, or no match, yields an empty array. An exception partway through the swipe
	 * path yields whatever had been gathered.
	 */
	private JSONArray getJsonArrayForCategory(String jsonId) {
		List<JSONObject> swipedCategoriesJsonArray = new ArrayList<JSONObject>();
		FileSystemJsonManager mJsonManager = (FileSystemJsonManager) ModelFactory.getModelInstance();
		try {
			if(swipeCategoriesInfo != null && swipeCategoriesInfo.categoryIdArray != null) {
				mJsonManager.getSwipeArticlesFor(swipeCategoriesInfo, swipedCategoriesJsonArray);
			} else {
				JSONObject articleJsonObject = mJsonManager.getJsonDataForMerging(mJsonManager.getJsonArray(), Integer.parseInt(jsonId), true);
				if (articleJsonObject != null) {
					return articleJsonObject.getJSONArray(jsonId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray(swipedCategoriesJsonArray);
	}

	private WebviewDto getCurDto() {

		// A current page exists only when the activity is a GarlalixCruzActivity with a pager
		// fragment. Otherwise this returns null and the category branch is used.
		if (mActivity.get() instanceof GarlalixCruzActivity) {
			GarlalixCruzActivity mGarlalixCruzActivity = (GarlalixCruzActivity) mActivity.get();
			if (mGarlalixCruzActivity.mPagerFragment != null)
				return mGarlalixCruzActivity.mPagerFragment.getCurDto();
		}
		return null;
	}

	/**
	 * Rebuilds mWebviewDtos for the article identified by articleJsonId. It chooses the data
	 * source, finds the article's position, then produces one of four results: a fallback page for
	 * the raw URL, a single merged page, one page per article, or a no-content page.
	 */
	private void createAndSaveArticlePages(String catJsonId, int nOffset, String articleJsonId, String sourceUrl, String tmpl) {
		mWebviewDtos.clear();
		int postion = -1;
		JSONArray subCategoryArray = null;
		String query_ = null;

		TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
		WebviewDto curDto = getCurDto();
		FileSystemJsonManager mJsonManager = (FileSystemJsonManager) ModelFactory.getModelInstance();
		try {
			// The source URL's query parameters become a JSON string that setOIPParams writes into
			// each merged template. A malformed URL leaves query_ null.
			URL sourceUrlObj = new URL(sourceUrl);
			String query = sourceUrlObj.getQuery();
			
			Map<String,String> queryParams = Utility.parseUrl(query);
			Gson gson = new Gson();
			query_ = gson.toJson(queryParams);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// Search and favorites results shown in the current pager page take priority. Category
		// data is loaded only when an article id is given; otherwise subCategoryArray stays null.
		if(curDto != null && curDto.templateType == TemplateManager.SEARCH_TEMPLATE) {
			// case for inner pager search
			SearchHtmlJSONMerger mSearchJsonMerger = SearchHtmlJSONMerger.getInstance(mActivity.get());
			subCategoryArray = mSearchJsonMerger.getData();
		} else if(curDto != null && curDto.templateType == TemplateManager.FAVOURITE_TEMPLATE){
			// case for inner pager favorites
			FavoriteHtmlJsonManager mFavoriteJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
			subCategoryArray = mFavoriteJsonManager.getmJsonData();
		} else {
			if(!TextUtils.isEmpty(articleJsonId)){
				subCategoryArray = getJsonArrayForCategory(catJsonId);
			}
		}
		
		try {
			postion = mJsonManager.getArticlePositionFromArray(articleJsonId, subCategoryArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		// The article was not found, or the lookup threw. In that case the single page carries the
		// source URL itself as mergedTemplateData, with smart_phone_query_param appended on
		// phones.
		if (postion == -1) {
			if(!BaseActivity.IS_TABLET){
				String query = mActivity.get().getString(R.string.smart_phone_query_param);
				sourceUrl = sourceUrl + query;
			}
			WebviewDto mrgDto = new WebviewDto();
			mrgDto.mergedTemplateData = sourceUrl;
			mrgDto.url = sourceUrl;
			addAnalyticsParamsForArticlePage(mrgDto, null);
			mWebviewDtos.add(mrgDto);
		} else {
			try {
				mWebviewDtos = new ArrayList<WebviewDto>();
				int length = 0;
				if(subCategoryArray != null) {
					length = subCategoryArray.length();
				}

				if (length > 0) {
					// Available count is the fetched array length, while the total comes from the
					// first article's "total_records" field.
					setAvailableRecordCount(length);
					if (!mIsFavorites) {
						setTotalRecordCount(subCategoryArray.getJSONObject(0).getInt("total_records"));
					}
				
					// An explicit tmpl overrides the template named by the first article.
					if (tmpl != null) {
						mTemplate = mTemplateManager.getTemplateBy("article", tmpl);
					} else {
						mTemplate = mTemplateManager.getTemplate(mJsonManager.getArticleTemplateName(subCategoryArray.getJSONObject(0)));
					}
					// A template with paging switched off yields one page holding only the opened
					// article at postion.
					if (mTemplate != null && mTemplate.setting != null && !mTemplate.setting.isPaging) {
						mergeAndSaveTemplates(sourceUrl, mTemplate, subCategoryArray, catJsonId + "_" + (subCategoryArray.length() + 1000), 0, subCategoryArray.length(), mPortraitFilePaths, query_, postion);
					} else {
						List<WebviewDto> webDtos = new ArrayList<WebviewDto>();
						// Paging: one page per article from nOffset on, each with its own
						// template, except the opened article, which uses tmpl when given.
						// Example: nOffset 0, length 5, postion 2 gives five pages with tmpl
						// applied to index 2.
						for (int i = nOffset; i < length; i++) {

							JSONObject jo = subCategoryArray.getJSONObject(i);
							addIndexMetaData(jo, i, length);
							if (tmpl != null && (i == postion)) {
								mTemplate = mTemplateManager.getTemplateBy("article", tmpl);
							} else {
								mTemplate = mTemplateManager.getTemplateBy("article", mJsonManager.getArticleTemplateName(jo));
							}
							JSONArray artryNew = new JSONArray();
							artryNew.put(jo);
							mergeAndSaveTemplate(mTemplate, artryNew, catJsonId + "_" + (i + 1000), i, mPortraitFilePaths, webDtos, query_);
						}

						// webDtos starts at article nOffset, so the opened article's index in it is
						// postion - nOffset.
						mWebviewDtos = getInterstitialAddedDtos(sourceUrl, webDtos, postion - nOffset);
					}
				}
				else {
					// The user's noContentTemplate is used only for a non-null empty array and a
					// non-empty setting; otherwise the lookup is made with a null name.
					String noContentTemplate = null;
					if (subCategoryArray != null && subCategoryArray.length() == 0 && !TextUtils.isEmpty(mUserSettingManager.getUserSettings().noContentTemplate)) {
						noContentTemplate = mUserSettingManager.getUserSettings().noContentTemplate;
					}
					Template template_ = mTemplateManager.getTemplateBy("articles", noContentTemplate);
					WebviewDto contentTemplateDto = null;
					if(template_ !=null) {
						contentTemplateDto = new WebviewDto();
						contentTemplateDto.mergedTemplateData = template_.data;
						contentTemplateDto.url = sourceUrl;
						try {
							addAnalyticsParamsForArticlePage(contentTemplateDto, subCategoryArray.getJSONObject(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						mWebviewDtos.add(contentTemplateDto);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Mutates the article JSON in place so the template sees its position. For example, i 2 of 5
	 * gets currentIndex 2 and articlesCount 5.
	 */
	private void addIndexMetaData(JSONObject jo, int i, int length) {
		try {
			jo.put("currentIndex", i);
			jo.put("articlesCount", length);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Merges only the object at articlePosition, wrapped in a one-element array. Tags like "<br
	 * />" are rewritten to "<br>" first. The page url is the source URL, not the article's own
	 * URL. A JSONException, such as a position past the end, adds no page.
	 */
	private void mergeAndSaveTemplates(String sourceUrl, Template mTemplate, JSONArray jsonArray, String fileName, int postion, int length, ArrayList<String> filePaths, String query, int articlePosition) {
		try {
			TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
			JSONObject jo = jsonArray.getJSONObject(articlePosition);
			JSONArray artryNew = new JSONArray();
			artryNew.put(jo);
			String jsonStr = artryNew.toString().replaceAll("<br..>", "<br>");
			String fullTemplate = mTemplateManager.getMergedData(mTemplate, jsonStr);
			fullTemplate = mTemplateManager.setOIPParams(query, fullTemplate);
			WebviewDto mrgDto = new WebviewDto();
			mrgDto.mergedTemplateData = fullTemplate;
			mrgDto.jsonData = jsonStr;
			mrgDto.templateName = mTemplate.name;
			mrgDto.templateType = mTemplate.type;
			mrgDto.url = sourceUrl;
			addAnalyticsParamsForArticlePage(mrgDto, jo);
			mWebviewDtos.add(mrgDto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for category id "-1". It merges each favorite into the template named by its
	 * "article_tmpl" and saves it as fav_1000, fav_1001 and so on. It adds paths to
	 * mPortraitFilePaths but nothing to mWebviewDtos. Total and available counts are both the
	 * favorite count.
	 */
	public void createAndSaveFavoritesArticlePages() {
		JSONArray jsonArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
		TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
		Template articleTemplate;
		int length = jsonArray != null ? jsonArray.length() : 0;
		if (jsonArray != null && jsonArray.length() > 0) {
			setAvailableRecordCount(jsonArray.length());
			setTotalRecordCount(length);
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					articleTemplate = mTemplateManager.getTemplateBy("article", ((JSONObject) jsonArray.get(i)).getString("article_tmpl"));
					JSONArray artryNew = new JSONArray();
					artryNew.put(jsonArray.getJSONObject(i));
					mergeAndSaveTemplate(articleTemplate, artryNew, "fav" + "_" + (i + 1000), i, mPortraitFilePaths);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A file already present under fileName is reused as it is, without re-merging. A failed save
	 * (null path) adds nothing to filePaths.
	 */
	private void mergeAndSaveTemplate(Template mTemplate, JSONArray jsonArray, String fileName, int postion, ArrayList<String> filePaths) {
		String filePath = null;
		String fullTemplate = null;
		filePath = FileManager.getArticleFilePath(mActivity.get(), fileName);

		if (filePath == null) {
			String jsonStr = jsonArray.toString();
			fullTemplate = mTemplate.data.replace("{jsonStr}", jsonStr);
			filePath = FileManager.saveDataToArticle(fileName, fullTemplate, mActivity.get());
			if (filePath != null) {
				filePaths.add(filePath);
			}
		} else {
			filePaths.add(filePath);
		}
	}

	/**
	 * The mWebviewDtos parameter shadows the field; callers pass a local list. If "article_url" is
	 * missing, the page is still added, but without a url or analytics params.
	 */
	private void mergeAndSaveTemplate(Template mTemplate, JSONArray jsonArray, String fileName, int postion, ArrayList<String> filePaths, List<WebviewDto> mWebviewDtos, String query) {
		
		String jsonStr = jsonArray.toString();
		TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
		String fullTemplate = mTemplateManager.getMergedData(mTemplate,jsonStr);
		fullTemplate = mTemplateManager.setOIPParams(query, fullTemplate);
		WebviewDto mrgDto = new WebviewDto();
		mrgDto.mergedTemplateData = fullTemplate;
		mrgDto.jsonData = jsonStr;
		
		try {
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			
			mrgDto.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + jsonObject.getString("article_url");
			addAnalyticsParamsForArticlePage(mrgDto, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mrgDto.templateName = mTemplate.name;
		mrgDto.templateType = mTemplate.type;
		mWebviewDtos.add(mrgDto);
	}

	/**
	 * Execute parameters arrive in the order jsonID, tmpl, sourceUrl, articleJsonID and are
	 * reordered here for createAndSaveArticlePages, always starting at offset 0. The fetch
	 * listener is called with 2 and no cancellation check.
	 */
	private class FetchTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			createAndSaveArticlePages(params[0], 0, params[3], params[2], params[1]);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			mFetchListener.onFetch(2, mWebviewDtos);
			super.onPostExecute(result);
		}
	}

	private MergerManager.FetchListener mFetchListener;

	/**
	 * Cancels only the tasks still in mAsyncTasksMap, that is, MergeTasks that have not yet
	 * reached onPostExecute.
	 */
	public void clear() {
		mCurrentArticleJsonId = null;
		mWebviewDtos.clear();
		cleanup();
		cancelPreviousAsynctasks();
	}

	/**
	 * Merging always starts from the first article; only the listener and the string arguments are
	 * passed on to FetchTask.
	 */
	public void createArticleSectionPage(String jsonID, MergerManager.FetchListener listener, int postion, int perPageDataSize, String tmpl, String sourceUrl, String articleJsonID) {
		mFetchListener = listener;

		FetchTask fetchTask = new FetchTask();
		fetchTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, jsonID, tmpl, sourceUrl, articleJsonID);
		mAsyncTasks.add(fetchTask);
	}

	/**
	 * Carries the offset, article id, source URL and template name into the background merge. The
	 * category id arrives as the execute parameter.
	 */
	class MergeTask extends AsyncTask<String, Void, String> {

		int mOffset;

		private String mPageName;

		private String mSourceUrl = null;

		String mArticlejsonId;

		MergeTask(int postion) {
			mOffset = postion;
		}

		public MergeTask(int postion, String articleJsonId, String gridUrl, String tmpl) {
			mOffset = postion;
			mArticlejsonId = articleJsonId;
			mSourceUrl = gridUrl;
			mPageName = tmpl;
		}

		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			sPreviousJsonId = id;
			// The id "-1" is reserved for favorites, which are read from FavoriteHtmlJsonManager
			// instead of a category.
			if (!id.equals("-1")) {
				createAndSaveArticlePages(id, mOffset, mArticlejsonId, mSourceUrl, mPageName);
			} else {
				createAndSaveFavoritesArticlePages();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The key matches the autoboxed hashCode used in createArticlePages, so the entry is
			// removed before the listener runs.
			mAsyncTasksMap.remove(Integer.valueOf(this.hashCode()));
			if (!isCancelled()) {
				mMergeListener.onMergeFinished(TemplateManager.ARTICLE_TEMPLATE, mWebviewDtos);
			}
		}

	}

	/**
	 * cancel(true) lets running merges be interrupted. Entries are not removed here, so a later
	 * call cancels them again.
	 */
	public void cancelPreviousAsynctasks() {
        Collection<AsyncTask> aListValues = mAsyncTasksMap.values();
        if (aListValues.size() > 0) {
                for (AsyncTask task : aListValues) {
                        task.cancel(true);
                }
        }
	}
}
