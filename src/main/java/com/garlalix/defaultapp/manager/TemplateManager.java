/*
 * Loads the app's HTML page templates, keeps them in memory by kind and turns them into pages for
 * a web view. Templates come either from one active-templates JSON, which constructTemplates wraps
 * in a shared header and footer, or from one request per template through restoreTemplate, which
 * tries a cached file before the network. Each template passes through addTemplate, which parses
 * the settings embedded in its text and files it in the map for its type.
 * checkAllTemplatesDownloaded compares each map's size with an expected count set beforehand, then
 * posts progress and completion messages to the handler stored by setTheHandler. getMergedData
 * fills a template's placeholders and injects scripts, and cacheTemplates hands every loaded
 * template to a TemplateDataCacher.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.TemplateDataCacher;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Held as one static instance until cleanup drops it. Templates sit in insertion-ordered maps, so
 * every "first template" lookup follows the order in which templates were added, and a re-added
 * name keeps its first position.
 */
public class TemplateManager extends BaseManager {
    /**
     * Keys of the active-templates JSON: HEADER, FOOTER and TEMPLATES at the top level, the group
     * names inside TEMPLATES. getTemplateBy also accepts the group names as type names, in any
     * case, and ACTIVE_TEMPLATE is the cache key of the stored response.
     */
    public static final String ARTICLE = "article";
    public static final String ARTICLES = "articles";
    public static final String CATEGORIES = "categories";
    public static final String SECTIONS = "sections";
    public static final String FAVORITES = "favorites";
    public static final String SEARCH = "search";
    public static final String TOOLBARS = "toolbars";
    public static final String TEMPLATES = "templates";
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";
    public static final String ACTIVE_TEMPLATE = "activeTemplate";
    /**
     * Type codes used as switch labels, as HttpTask ids and as Template.type. TOOLBAR_TEMPLATE and
     * INTERSTITIAL_TEMPLATE share the value 6, so every switch here treats an interstitial code as
     * a toolbar.
     */
    public static final int ARTICLE_TEMPLATE = 1;
    public static final int ARTICLES_TEMPLATE = 2;
    public static final int CATEGORIES_TEMPLATE = 3;
    public static final int SECTION_TEMPLATE = 4;
    public static final int FAVOURITE_TEMPLATE = 5;
    public static final int TOOLBAR_TEMPLATE = 6;
    public static final int INTERSTITIAL_TEMPLATE = 6;
    public static final int SEARCH_TEMPLATE = 7;
    /**
     * Key of the default SharedPreferences string set that getMergedData injects as offline
     * category ids.
     */
    public static final String OFFLINE_DOWNLOADED_CATS = "OFFLINE_DOWNLOADED_CATS";

    /**
     * Pattern that getToolbarSettings hands to Utility.performPaternMatch. It starts with
     * registerSettings(' and ends with ').
     */
    public static final String TOOLBAR_REGX = "registerSettings[(]['][{][',\"][[{',\"][[_]a-zA-Z0-9]*[:][ ][',\"][a-zA-Z0-9]*[\",'}]]*['][)]";
    /**
     * Codes sent to the handler: 112 reports that all expected templates are present or that the
     * active set was built, and 114 goes out on each template arrival.
     */
    public static final int MSG_ALL_TEMPLATES_DOWNLOADED = 112;
    public static final int MSG_ALL_TEMPLATES_CACHED = 113;
    public static final int MSG_ALL_INVOKE_DISPLAY_PAGE = 114;

    public static final String QUERY_PARAM_SEPARATOR = "?";

    /**
     * Set back to null by cleanup, so the next getInstance builds a manager with empty maps.
     */
    private static TemplateManager sTemplateManager;

    /**
     * The start marker is 22 characters long, the offset getSectionSettings adds to reach the text
     * after the opening quote. The end marker closes the call.
     */
    private static final String SECTION_SETTINGS_KEY_WORD_START = "oIP.registerSettings('";
    private static final String SECTION_SETTINGS_KEY_WORD_END = "')";

    /**
     * HTML comment that carries control settings; getTemplateSettings passes the text between
     * these two markers to TemplateSetting.
     */
    private static final String CONTROL_SETTINGS_KEY_WORD_START = "<!-- CONTROL_SETTINGS";
    private static final String CONTROL_SETTINGS_KEY_WORD_END = "-->";
    private static final String AUTO = "auto";
    public static final String DEV = "dev";
    public static final String SMARTPHONE = "smartphone";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Held weakly so the singleton does not keep an activity alive. get() can return null once the
     * activity is collected; only restoreTemplate and storeTemplate check for that.
     */
    private WeakReference<Activity> mActivity;

    private static final String TAG = TemplateManager.class.getSimpleName();

    /**
     * Shared header after the ad and appSettings substitutions. Each group template is this
     * header, then its body, then mFooter.
     */
    public String mHeader;
    protected String mFooter;
    /**
     * Raw active-templates JSON last read from the network or the cache.
     */
    public String activeTemplate;
    /**
     * Expected template count per type, stored by setNumberOfTemplates and compared with the map
     * sizes in checkAllTemplatesDownloaded. Section and favourite counts are 1 when that type is
     * loaded, and search has no count.
     */
    public int mCategoriesTemplates;
    public int mArticlesTemplates;
    public int mArticleTemplates;
    public int mSectionTemplates;
    public int mToolbarTemplates;
    public int mFaveroteTemplates;
    public JSONObject mTemplateJsonObject;
    /**
     * Set when every expected template is present, or directly after an active download that has a
     * listener. It changes how getTemplateFrom and getArticleWebview treat a null key.
     */
    public boolean mIsAllTemplatesDownloaded;
    LinkedHashMap<String, PagerWebView> mArticleWebviewsHashMap;

    /**
     * Name of the current section template, the last one added; getSectionTemplate looks it up.
     * mFavoriteTemplate plays the same part for favourites.
     */
    private String mSectionTemplaterName;
    private String mFavoriteTemplate;
    private JSONObject mTemplatesObject;
    private Handler mHandler;
    /**
     * One map per template type, keyed by template name. addTemplate fills them, and the cache
     * listener fills them again with cached copies.
     */
    LinkedHashMap<String, Template> mCategoriesHashMap;
    LinkedHashMap<String, Template> mArticleHashMap;
    LinkedHashMap<String, Template> mArticlesHashMap;
    LinkedHashMap<String, Template> mToolbarHashMap;
    LinkedHashMap<String, Template> mFavouriteTemplate;
    LinkedHashMap<String, Template> mSearchTemplates;
    /**
     * Maps each per-template request URL to true once its result has arrived, from the cache or
     * from the network.
     */
    LinkedHashMap<String, Boolean> mTemplateCacheMap;
    LinkedHashMap<String, Template> mSectionTemplate;
    List<String> mArticlesList;
    /**
     * The toolbar template added most recently.
     */
    Template mToolbarTemplate;
    Template mTopToolbarTemplate;
    Template mBottomToolbarTemplate;
    /**
     * Created anew by each cacheTemplates call; cleanup clears it.
     */
    private TemplateDataCacher mTemplateDataCacher;
    private int mRequestId;
    /**
     * When set, both the active-templates download and the per-template downloads report progress
     * through it and through DownloadManager.mTemplateProgress.
     */
    private DownloadManager.DownloadListener mDownloadListner;
    private UserSettingManager mUserSettingsManager;
    private UrlManager mUrlManager;
    private DownloadManager.FileDeleteListneter mFileDeleteListneter;

    /**
     * Creates every map up front, so no lookup meets a null map. The two helper managers are
     * fetched with the activity given here.
     */
    private TemplateManager(Activity activity) {
        mCategoriesHashMap = new LinkedHashMap<>();
        mArticleHashMap = new LinkedHashMap<>();
        mArticlesHashMap = new LinkedHashMap<>();
        mToolbarHashMap = new LinkedHashMap<>();
        mArticlesList = new ArrayList<>();
        mTemplateCacheMap = new LinkedHashMap<String, Boolean>();
        mArticleWebviewsHashMap = new LinkedHashMap<String, PagerWebView>();
        mFavouriteTemplate = new LinkedHashMap<>();
        mSearchTemplates = new LinkedHashMap<>();
        mSectionTemplate = new LinkedHashMap<>();
        mActivity = new WeakReference<>(activity);
        mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    /**
     * The activity matters only when the first instance is made; later calls ignore it, and
     * callers switch activities with setActivity or cacheTemplates. The method is synchronized so
     * two threads cannot each create an instance.
     */
    public static synchronized TemplateManager getInstance(Activity activity) {
        if (sTemplateManager == null) {
            sTemplateManager = new TemplateManager(activity);
        }
        return sTemplateManager;
    }

    /**
     * Only the weak activity reference changes; the helper managers fetched in the constructor
     * stay as they were.
     */
    public void setActivity(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void setDownloadListener(DownloadManager.DownloadListener linstener) {
        mDownloadListner = linstener;
    }

    /*
        Read all active templates, from the cached copy if present, otherwise from the server
     */
    public void downloadAllTemplates(final Handler handler) {
        // Nothing happens unless user settings exist and enableGetAllActiveTemplates parses as
        // true; in that case no message reaches the handler from this method.
        setTheHandler(handler);
        mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
        UserSettings userSettings = mUserSettingsManager.getUserSettings();
        if (userSettings != null && Boolean.valueOf(userSettings.enableGetAllActiveTemplates)) {
            HttpTask.HttpRequest request = new HttpTask.HttpRequest();
            // The URL is the base app URL plus the active-templates path for the net id. The
            // smartphone suffix is added when the forced type is smartphone, or when it is auto on
            // a non-tablet, so a tablet set to auto gets the default set. Preview mode then adds
            // ?preview=true.
            request.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
            request.url += mActivity.get().getString(R.string.active_templates_url, mUrlManager.getNetId());
            if ((!BaseActivity.IS_TABLET && userSettings.forceTemplates.getTemplateType().equalsIgnoreCase(AUTO)) ||
                    userSettings.forceTemplates.getTemplateType().equalsIgnoreCase(SMARTPHONE)) {
                request.url += mActivity.get().getString(R.string.smartphone_url_string);
            }
            if (Utility.isPreviewMode(mActivity.get())) {
                request.url += "?preview=true";
            }
            HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
                @Override
                public void callback(int id, HttpTask.HttpResponse response) {
                    try {
                        // The response is parsed before it is stored, so a body that is not valid
                        // JSON never reaches the cache.
                        TemplateManager.this.activeTemplate = response.response;
                        constructTemplates(response.response);
                        storeTemplate(ACTIVE_TEMPLATE, response.response);
                        // With a listener, progress is counted and the flag is set before the
                        // check, which then sends the messages. Without one, the handler gets
                        // MSG_ALL_TEMPLATES_DOWNLOADED directly.
                        if (mDownloadListner != null) {
                            DownloadManager.mTemplateProgress += 1;
                            mDownloadListner.onDownload(4, 0, null);
                            mIsAllTemplatesDownloaded = true;
                            checkAllTemplatesDownloaded();
                        } else {
                            Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from downloadAllTemplates");
                            handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The answer is no active-templates JSON: the download failed.
                        handler.sendEmptyMessage(TimeStampChecker.BAD_NETWORK);
                    }
                }
            };
            // The task gets mHandler, which setTheHandler above made the same as the handler
            // passed in.
            HttpTask task = new HttpTask(0, callback, null, mHandler, mActivity.get());
            try {
                // A cached active-templates file is used first; the network request only runs when
                // that file is missing, empty or no JSON.
                String cachedTemplates = FileManager.getTemplateFile(ACTIVE_TEMPLATE, mActivity.get());
                if (!TextUtils.isEmpty(cachedTemplates)) {
                    // The cached copy is rebuilt synchronously and completion is sent at once; no
                    // network request runs on this path.
                    constructTemplates(cachedTemplates);
                    handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
                } else {
                    task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
            }
        }
    }

    /**
     * Every message from checkAllTemplatesDownloaded goes to this handler. With a null handler no
     * messages are sent, but the completion flag is still set.
     */
    public void setTheHandler(Handler handler) {
        mHandler = handler;
    }


    /*
        Construct all returned templates
     */

    private void constructTemplates(String templateResponse) throws JSONException {
        // The header, footer and templates keys are required: getString and getJSONObject throw
        // JSONException when a key is missing, and both callers treat that as a bad response.
        mTemplateJsonObject = new JSONObject(templateResponse);
        mHeader = mTemplateJsonObject.getString(HEADER);
        // Without ad JSON, the header's ad assignment is set to an empty array.
        if (GarlalixAdsManager.sAdJson == null) {
            mHeader = mHeader.replace("oIP.adJson = {adStr};", "oIP.adJson = [];");
        }
        // Gson serializes the user settings, and the JSON replaces the first {appSettings},
        // together with one character before it and two after it. Example: in x='{appSettings}');y
        // the placeholder is at index 3, leftStr is x=, and rightStr starts at 3 + 2 + 13 = 18,
        // giving x=<json>;y. The placeholder must have at least one character before it and two
        // after it.
        if (mHeader.contains("{appSettings}")) {
            Gson gson = new Gson();
            String json = gson.toJson(mUserSettingsManager.getUserSettings());
            int index = mHeader.indexOf("{appSettings}");
            String leftStr = mHeader.substring(0, index - 1);
            String rightStr = mHeader.substring(index + 2 + "{appSettings}".length());
            mHeader = leftStr + json + rightStr;
        }
        mFooter = mTemplateJsonObject.getString(FOOTER);
        mTemplatesObject = mTemplateJsonObject.getJSONObject(TEMPLATES);
        // Groups are matched by exact key, and an unknown group is skipped. MessageFormat with the
        // pattern {0}{1}{2} only inserts its three arguments, so braces inside the header or body
        // are not read as pattern syntax.
        Iterator<?> keys = mTemplatesObject.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            if (CATEGORIES.equals(key)) {
                // The count goes up by one per entry, and setNumberOfTemplates stores the same
                // total; three category entries leave it at 3.
                mCategoriesTemplates = 0;//reset before counting
                JSONObject categoriesTemplateObj = mTemplatesObject.getJSONObject(CATEGORIES);
                Iterator<?> categoriesTemplates = categoriesTemplateObj.keys();
                String categoriesTemplate;
                while (categoriesTemplates.hasNext()) {
                    categoriesTemplate = categoriesTemplates.next().toString();
                    addTemplate(CATEGORIES_TEMPLATE, categoriesTemplate, MessageFormat.format("{0}{1}{2}", mHeader, categoriesTemplateObj.getString(categoriesTemplate), mFooter));
                    Log.d("ActiveTemplates", categoriesTemplate);
                    mCategoriesTemplates++;
                }
                setNumberOfTemplates(CATEGORIES_TEMPLATE, mCategoriesTemplates); //reset mCategoriesTemplates

            } else if (ARTICLES.equals(key)) {
                mArticlesTemplates = 0;
                JSONObject articlesTemplateObj = mTemplatesObject.getJSONObject(ARTICLES);
                Iterator<?> articlesTemplates = articlesTemplateObj.keys();
                String articlesTemplate;
                while (articlesTemplates.hasNext()) {
                    articlesTemplate = articlesTemplates.next().toString();
                    addTemplate(ARTICLES_TEMPLATE, articlesTemplate, MessageFormat.format("{0}{1}{2}", mHeader, articlesTemplateObj.getString(articlesTemplate), mFooter));
                    Log.d("ActiveTemplates", articlesTemplate);
                    mArticlesTemplates++;
                }
                setNumberOfTemplates(ARTICLES_TEMPLATE, mArticlesTemplates);//reset mArticlesTemplates
            } else if (ARTICLE.equals(key)) {
                mArticleTemplates = 0;
                JSONObject articleTemplateObj = mTemplatesObject.getJSONObject(ARTICLE);
                Iterator<?> articleTemplates = articleTemplateObj.keys();
                String articleTemplatesd;
                while (articleTemplates.hasNext()) {
                    articleTemplatesd = articleTemplates.next().toString();
                    addTemplate(ARTICLE_TEMPLATE, articleTemplatesd, MessageFormat.format("{0}{1}{2}", mHeader, articleTemplateObj.getString(articleTemplatesd), mFooter));
                    Log.d("ActiveTemplates", articleTemplatesd);
                    mArticleTemplates++;
                }
                setNumberOfTemplates(ARTICLE_TEMPLATE, mArticleTemplates);//reset mArticleTemplates
            } else if (SECTIONS.equals(key)) {
                // Sections set their expected count to 1 for each entry instead of counting
                // entries, and the last entry's name becomes the current section. An empty
                // sections object leaves the count unchanged.
                JSONObject sectionTemplateObj = mTemplatesObject.getJSONObject(SECTIONS);
                Iterator<?> sectionTemplates = sectionTemplateObj.keys();
                while (sectionTemplates.hasNext()) {
                    String sectionTemplate = sectionTemplates.next().toString();
                    addTemplate(SECTION_TEMPLATE, sectionTemplate, MessageFormat.format("{0}{1}{2}", mHeader, sectionTemplateObj.getString(sectionTemplate), mFooter));
                    mSectionTemplaterName = sectionTemplate;
                    setNumberOfTemplates(SECTION_TEMPLATE, 1);//reset mSectionTemplates
                    Log.d("ActiveTemplates", sectionTemplate);
                }
            } else if (TOOLBARS.equals(key)) {
                mToolbarTemplates = 0;
                JSONObject toolbarTemplateObj = mTemplatesObject.getJSONObject(TOOLBARS);
                Iterator<?> toolbarTemplates = toolbarTemplateObj.keys();
                while (toolbarTemplates.hasNext()) {
                    String toolbarTemplate = toolbarTemplates.next().toString();
                    // Only toolbar pages have {jsonStr} in the header turned into [] before
                    // wrapping; the other groups keep it for getMergedData.
                    addTemplate(TOOLBAR_TEMPLATE, toolbarTemplate, MessageFormat.format("{0}{1}{2}", mHeader.replace("{jsonStr}", "[]"), toolbarTemplateObj.getString(toolbarTemplate), mFooter));
                    Log.d("ActiveTemplates", toolbarTemplate);
                    mToolbarTemplates++;
                }
                setNumberOfTemplates(TOOLBAR_TEMPLATE, mToolbarTemplates); //reset toolbar template
            } else if (FAVORITES.equals(key)) {
                // Favourites follow the same rule as sections: the expected count is 1, and the
                // last entry becomes the current favourite.
                JSONObject favoriteTemplateObj = mTemplatesObject.getJSONObject(FAVORITES);
                Iterator<?> favoriteTemplates = favoriteTemplateObj.keys();
                while (favoriteTemplates.hasNext()) {
                    String favoriteTemplate = favoriteTemplates.next().toString();
                    addTemplate(FAVOURITE_TEMPLATE, favoriteTemplate, MessageFormat.format("{0}{1}{2}", mHeader, favoriteTemplateObj.getString(favoriteTemplate), mFooter));
                    mFavoriteTemplate = favoriteTemplate;
                    Log.d("ActiveTemplates", favoriteTemplate);
                    setNumberOfTemplates(FAVOURITE_TEMPLATE, 1);
                }
            } else if (SEARCH.equals(key)) {
                // Search templates are filed, but no count is set, so checkAllTemplatesDownloaded
                // never waits for them.
                JSONObject searchTemplateObj = mTemplatesObject.getJSONObject(SEARCH);
                Iterator<?> searchTemplates = searchTemplateObj.keys();
                while (searchTemplates.hasNext()) {
                    String searchTemplate = searchTemplates.next().toString();
                    addTemplate(SEARCH_TEMPLATE, searchTemplate, MessageFormat.format("{0}{1}{2}", mHeader, searchTemplateObj.getString(searchTemplate), mFooter));
                    Log.d("ActiveTemplates", searchTemplate);
                }
            }
        }
    }

    /**
     * SEARCH_TEMPLATE and any other code fall to the default case and store nothing.
     */
    private void setNumberOfTemplates(int templateType, int count) {
        switch (templateType) {
            case ARTICLE_TEMPLATE:
                mArticleTemplates = count;
                break;

            case ARTICLES_TEMPLATE:
                mArticlesTemplates = count;
                break;

            case CATEGORIES_TEMPLATE:
                mCategoriesTemplates = count;
                break;

            case SECTION_TEMPLATE:
                mSectionTemplates = count;
                break;
            case TOOLBAR_TEMPLATE:
                mToolbarTemplates = count;
                break;
            case FAVOURITE_TEMPLATE:
                mFaveroteTemplates = count;
                break;
            default:
                break;
        }
    }

    /**
     * Counts template files through FileManager, not the templates held in the maps.
     */
    public int getTotalNoOftemplates() {
        return FileManager.getFileCountForTemplates(mActivity.get());
    }

    /**
     * Parses a stored JSON array of template names. It returns null when the text is not a JSON
     * array, and restore treats that as nothing to load.
     */
    private JSONArray getTemplateName(String templates) {
        JSONArray jsonArr = null;
        try {
            jsonArr = new JSONArray(templates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArr;
    }

    /*
        Read each template data
     */
    public void restoreTemplate(final int templateType, final String templateName) {
        // Returns without a request or a message when the activity is gone.
        if (mActivity == null || mActivity.get() == null) {
            return;
        }
        final HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        // addTemplatesTo builds the same URL for each type and name, and doInBackground below uses
        // this URL as the cache key. Categories carry the name as a query parameter, sections use
        // sectionsLaunchCatId (empty without user settings), and favourites ignore the name. Types
        // without a case here, such as SEARCH_TEMPLATE, set no URL.
        switch (templateType) {
            case ARTICLE_TEMPLATE:
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.article_template_url, mUrlManager.getNetId(), templateName);
                httpRequest.url = Utility.addQueryParams(httpRequest.url);
                mRequestId = ARTICLE_TEMPLATE;
                break;

            case ARTICLES_TEMPLATE:
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.articles_template_url, mUrlManager.getNetId(), templateName);
                httpRequest.url = Utility.addQueryParams(httpRequest.url);
                mRequestId = ARTICLES_TEMPLATE;
                break;

            case CATEGORIES_TEMPLATE:
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.categories_template_url, mUrlManager.getNetId());
                httpRequest.url = addQueryParamsForCategory(httpRequest.url, templateName);
                mRequestId = CATEGORIES_TEMPLATE;
                break;
            case SECTION_TEMPLATE:
                String id = mUserSettingsManager.getUserSettings() != null ? mUserSettingsManager.getUserSettings().sectionsLaunchCatId : "";
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.section_template_url, mUrlManager.getNetId(), (mUserSettingsManager.getUserSettings() == null ? "" : id));
                httpRequest.url = Utility.addQueryParams(httpRequest.url);
                mRequestId = SECTION_TEMPLATE;
                break;
            case FAVOURITE_TEMPLATE:
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.favourite_template_url, mUrlManager.getNetId());
                httpRequest.url = Utility.addQueryParams(httpRequest.url);
                mRequestId = FAVOURITE_TEMPLATE;
                break;
            case TOOLBAR_TEMPLATE:
                httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get());
                httpRequest.url += mActivity.get().getString(R.string.toolbar_template_url, mUrlManager.getNetId(), templateName);
                httpRequest.url = Utility.addQueryParams(httpRequest.url);
                mRequestId = TOOLBAR_TEMPLATE;
                break;
            default:
                break;
        }
        // doInBackground runs on BaseApplication.MAIN_THREAD_EXECUTOR and onPostExecute on the UI
        // thread. A cache hit files the template and returns false, so no download starts.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isDownload = true;
                UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
                // The cache is read only when enableCaching is the text true, in any case. A null
                // file falls through to the download, while an empty but non-null file still
                // counts as a hit.
                if (userSettings != null && userSettings.enableCaching.equalsIgnoreCase("true")) {
                    String catchedResponse = FileManager.getTemplateFile(httpRequest.url, mActivity.get());
                    if (catchedResponse != null) { // add cacher response only when it's available
                        addTemplate(templateType, templateName, catchedResponse);
                        mTemplateCacheMap.put(httpRequest.url, true);
                        checkAllTemplatesDownloaded();
                        isDownload = false;
                    }
                }
                return isDownload;
            }

            @Override
            protected void onPostExecute(Boolean isDownload) {
                // The HttpTask gets templateType as its id, and the callback passes that id to
                // addTemplate as the type, so the two must agree. The task is also added to the
                // inherited mAsyncTasks list.
                if (isDownload && httpRequest.url != null) {
                    httpRequest.method = HttpTask.HttpRequest.METHOD_GET;
                    httpRequest.isResponseBinary = false;
                    HttpTask httpTask = new HttpTask(templateType, templateDownloadCallback(templateName, httpRequest.url), Utility.getUserAgent(mActivity.get()), mHandler, mActivity.get());
                    httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
                    mAsyncTasks.add(httpTask);
                }
                super.onPostExecute(isDownload);
            }
        };
        asyncTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    /**
     * The ? is always added, so the URL passed in must not have a query yet. Pairs are joined with
     * & and form-encoded in UTF-8, so a space in a name is sent as +.
     */
    private String addQueryParamsForCategory(String url, String templateName) {
        List<NameValuePair> parameters = new LinkedList<>();
        // The template name goes as a form-encoded query parameter, and on phones dev=smartphone
        // too, so each category template has its own URL and cache key.
        parameters.add(new BasicNameValuePair(mActivity.get().getString(R.string.tmpl_query_param), templateName));
        if (!BaseActivity.IS_TABLET) {
            parameters.add(new BasicNameValuePair(DEV, SMARTPHONE));
        }
        String paramString = URLEncodedUtils.format(parameters, "UTF-8");
        url += "?" + paramString;
        return url;
    }

    /**
     * A null response or body is ignored: nothing is filed and no message is sent.
     */
    private HttpTask.HttpCallback templateDownloadCallback(final String templateName, final String url) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                if (response != null && response.response != null) {
                    if (GarlalixAdsManager.sAdJson == null) {
                        // replaceAll takes a regex whose dots match any character, so {adStr} with
                        // its braces becomes two quote marks. Example: oIP.adJson = {adStr}; turns
                        // into oIP.adJson = "";.
                        response.response = response.response.replaceAll(".adStr.", "\"\"");
                    }
                    // The template is filed before the check, so the map size already includes it.
                    mTemplateCacheMap.put(url, true);
                    addTemplate(id, templateName, response.response);
                    storeTemplate(response.requestUrl, response.response);
                    if (mDownloadListner != null) {
                        DownloadManager.mTemplateProgress += 1;
                        mDownloadListner.onDownload(4, 0, null);
                    }
                    checkAllTemplatesDownloaded();
                }
            }
        };
        return httpCallback;
    }

    /**
     * All three kinds of settings are parsed from the full page text before filing. A code without
     * a case builds the Template and drops it. Putting a name that is already present replaces
     * that entry and keeps its place, so map sizes count distinct names.
     */
    private void addTemplate(int templateType, String templateName, String templateData) {
        Template template = new Template();
        template.data = templateData;
        template.sectionSetting = getSectionSettings(templateData);
        template.toolbarSetting = getToolbarSettings(templateData);
        template.setting = getTemplateSettings(templateData);
        template.name = templateName;
        switch (templateType) {
            case ARTICLE_TEMPLATE:
                template.type = ARTICLE_TEMPLATE;
                mArticleHashMap.put(templateName, template);
                break;

            case ARTICLES_TEMPLATE:
                template.type = ARTICLES_TEMPLATE;
                mArticlesHashMap.put(templateName, template);
                break;

            case CATEGORIES_TEMPLATE:
                template.type = CATEGORIES_TEMPLATE;
                mCategoriesHashMap.put(templateName, template);
                break;

            case SECTION_TEMPLATE:
                template.type = SECTION_TEMPLATE;
                mSectionTemplate.put(templateName, template);
                mSectionTemplaterName = templateName;
                break;
            case FAVOURITE_TEMPLATE:
                template.type = FAVOURITE_TEMPLATE;
                mFavouriteTemplate.put(templateName, template);
                mFavoriteTemplate = templateName;
                break;
            case TOOLBAR_TEMPLATE:
                template.type = TOOLBAR_TEMPLATE;
                // mToolbarTemplate always follows the toolbar added most recently.
                mToolbarTemplate = template;
                mToolbarHashMap.put(templateName, template);
                break;
            case SEARCH_TEMPLATE:
                template.type = SEARCH_TEMPLATE;
                mSearchTemplates.put(templateName, template);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the page has no oIP.registerSettings text or the span between the markers
     * is empty. Otherwise Gson fills a SectionSetting, and the same text is also parsed into a
     * JSONObject; a parse failure there only logs a stack trace. Example:
     * oIP.registerSettings('{"fetchData":"false"}') yields {"fetchData":"false"}.
     */
    private SectionSetting getSectionSettings(String templateResponse) {
        if (templateResponse.contains("oIP.registerSettings")) {
            int startOfsettings = templateResponse.indexOf(SECTION_SETTINGS_KEY_WORD_START) + 22;
            int endOfSettings = templateResponse.indexOf(SECTION_SETTINGS_KEY_WORD_END, startOfsettings);
            SectionSetting sectionSetting = null;
            if (!(startOfsettings <= -1 || startOfsettings >= endOfSettings)) {
                String jsonSettings = templateResponse.substring(startOfsettings, endOfSettings).trim();
                Gson gson = new Gson();
                sectionSetting = gson.fromJson(jsonSettings, SectionSetting.class);
                try {
                    sectionSetting.jsonObject = new JSONObject(jsonSettings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, jsonSettings);
            }
            return sectionSetting;
        }
        return null;
    }

    /*
        This method merges template with controller
     */
    public String getMergedData(Template template, String jsonData) {
        String data;
        Gson gson = new Gson();
        // template must not be null, because both branches read template.data. {jsonStr} becomes
        // [] when fetchData is set to anything but true (in any case); otherwise, including when
        // there are no settings, it becomes jsonData.
        if (template != null && template.sectionSetting != null && template.sectionSetting.fetchData != null && !template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)) {
            data = template.data.replace("{jsonStr}", "[]");
        } else {
            data = template.data.replace("{jsonStr}", jsonData);
        }
        // && binds tighter than ||, so this means (fetchAd set and not true) or no ad JSON. Either
        // case puts [] in place of {adStr}; otherwise the ad JSON's text is inserted.
        if (template != null && template.sectionSetting != null && template.sectionSetting.fetchAd != null && !template.sectionSetting.fetchAd.equalsIgnoreCase(TRUE) || GarlalixAdsManager.sAdJson == null) {
            data = data.replace("{adStr}", "[]");
        } else {
            data = data.replace("{adStr}", GarlalixAdsManager.sAdJson.toString());
        }
        // Each script goes just before </head>, and each later one lands between the earlier ones
        // and </head>. The page order is therefore skeleton, offline categories, hash values,
        // device id. String.replace acts on every </head> in the text.
        if (template != null && template.sectionSetting != null && template.sectionSetting.fetchSkeleton != null && template.sectionSetting.fetchSkeleton.equalsIgnoreCase(TRUE)) {
            data = data.replace("</head>",
                    mActivity.get().getString(R.string.fetch_skeleton_script, ModelFactory.getModelInstance().getJSONSkeletonArray().toString())
                            + "</head>");
        }
        if (template != null && template.sectionSetting != null && template.sectionSetting.fetchOfflineCatIds) {
            // Offline category ids come from the default SharedPreferences string set; when none
            // are stored, an empty JSON array is injected.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
            data = data.replace("</head>",
                    mActivity.get().getString(R.string.fetch_offlinecats_script, new JSONArray(preferences.getStringSet(OFFLINE_DOWNLOADED_CATS, new HashSet<String>())))
                            + "</head>");
        }
        if (template != null && template.sectionSetting != null && template.sectionSetting.hashValues != null) {
            // Each listed variable name is paired with the hash stored for it in
            // PreferencesManager, and Gson serializes the map into the script.
            List<String> hashVariables = template.sectionSetting.hashValues;
            Map<String, String> hashValues = new HashMap<>();
            PreferencesManager preferences = PreferencesManager.instance(mActivity.get());
            for (String var : hashVariables) {
                hashValues.put(var, preferences.getHash(var));
            }
            data = data.replace("</head>",
                    mActivity.get().getString(R.string.ohash_script, gson.toJson(hashValues))
                            + "</head>");
        }
        // The device id script is added to every page, whatever the settings say.
        data = data.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_script, GarlalixCruzActivity.uniqueId) + "</head>");
        return data;
    }

    /**
     * Once all templates are in, a null key returns the first view in insertion order; before
     * that, a null key returns null. An empty map always returns null.
     */
    public PagerWebView getArticleWebview(String key) {
        PagerWebView article = null;
        if (mIsAllTemplatesDownloaded && !mArticleWebviewsHashMap.isEmpty() && key != null) {
            article = mArticleWebviewsHashMap.get(key);
        } else if (mIsAllTemplatesDownloaded && !mArticleWebviewsHashMap.isEmpty() && key == null) {
            Set<String> tempKeys = mArticleWebviewsHashMap.keySet();
            Iterator<String> it = tempKeys.iterator();
            article = mArticleWebviewsHashMap.get(it.next());
        } else if (!mIsAllTemplatesDownloaded && !mArticleWebviewsHashMap.isEmpty() && key != null) {
            article = mArticleWebviewsHashMap.get(key);
        }
        return article;
    }

    /**
     * The start marker is 21 characters long, and the end index stops one character before -->;
     * the text is then trimmed. Example: <!-- CONTROL_SETTINGS a=1 --> gives a=1. Without a
     * closing --> after the start, the end index is -2 and null is returned.
     */
    private TemplateSetting getTemplateSettings(String templateResponse) {
        int startOfsettings = templateResponse.indexOf(CONTROL_SETTINGS_KEY_WORD_START) + CONTROL_SETTINGS_KEY_WORD_START.length();
        int endOfSettings = templateResponse.indexOf(CONTROL_SETTINGS_KEY_WORD_END, startOfsettings) - 1;
        TemplateSetting templateSetting = null;
        if (!(startOfsettings <= -1 || startOfsettings >= endOfSettings)) {
            String controlSettings = templateResponse.substring(startOfsettings, endOfSettings).trim();
            templateSetting = new TemplateSetting(controlSettings);
        }
        return templateSetting;
    }

    /**
     * Returns null when TOOLBAR_REGX finds nothing. Otherwise Gson fills a ToolbarSetting from the
     * last match, and the same text is also kept as a JSONObject when org.json accepts it.
     */
    private ToolbarSetting getToolbarSettings(String templateResponse) {
        Matcher match = Utility.performPaternMatch(templateResponse, TOOLBAR_REGX);
        String jsonSettings = extractToolbarSettings(match);
        if (jsonSettings == null) {
            return null;
        } else {
            ToolbarSetting toolbarSetting = null;
            Gson gson = new Gson();
            toolbarSetting = gson.fromJson(jsonSettings, ToolbarSetting.class);
            try {
                toolbarSetting.jsonObject = new JSONObject(jsonSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return toolbarSetting;
        }
    }

    /**
     * Every match is visited, but only the last one is kept. Each match has the registersettings
     * and close_with_single_quote resource strings removed by plain text replacement.
     */
    private String extractToolbarSettings(Matcher match) {
        String string = null;
        while (match.find()) {
            string = match.group();
            string = string.replace(mActivity.get().getString(R.string.registersettings), "");
            string = string.replace(mActivity.get().getString(R.string.close_with_single_quote), "");
            Log.d("REGX", ": " + string);
        }
        return string;
    }

    /**
     * Writes only when FileManager.getSDcardInfo() returns 2 and enableCaching is true in any
     * case; otherwise the response exists only in memory.
     */
    private void storeTemplate(String key, String response) {
        if (mActivity == null || mActivity.get() == null) {
            return;
        }
        UserSettingManager userSettingManager = UserSettingManager.getInstance(mActivity.get());
        UserSettings userSettings = userSettingManager.getUserSettings();
        if (FileManager.getSDcardInfo() == 2 && userSettings != null &&
                userSettings.enableCaching.equalsIgnoreCase("true")) {
            FileManager.catcheTemplateFile(key, response, mActivity.get());
        }
    }

    /**
     * MSG_ALL_INVOKE_DISPLAY_PAGE goes out on every call, before the counts are compared.
     * Completion needs all six expected counts to equal their map sizes; search is not compared.
     * Example: with 3 categories expected, the first two arrivals send only the display message,
     * and the third also sets the flag and sends MSG_ALL_TEMPLATES_DOWNLOADED. Once the counts
     * match, every later call sends it again.
     */
    private void checkAllTemplatesDownloaded() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_ALL_INVOKE_DISPLAY_PAGE);
        }
        if (mCategoriesTemplates == mCategoriesHashMap.size() && mArticleTemplates == mArticleHashMap.size()
                && mArticlesTemplates == mArticlesHashMap.size() &&
                (mSectionTemplate.size() == mSectionTemplates) &&
                (mFavouriteTemplate.size() == mFaveroteTemplates)) {
            if (mToolbarHashMap.size() == mToolbarTemplates) {
                mIsAllTemplatesDownloaded = true;
                if (mHandler != null) {
                    Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from checkAllTemplatesDownloaded()");
                    mHandler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
                }
            }
        }
    }

    /**
     * The type name is compared in any case. Favourites ignore the key, and sections, toolbars,
     * search or any other name give null.
     */
    public Template getTemplateBy(String templateType, String key) {
        Template template = null;
        if (CATEGORIES.equalsIgnoreCase(templateType)) {
            template = getTemplateFrom(mCategoriesHashMap, key);
        } else if (ARTICLE.equalsIgnoreCase(templateType)) {
            template = getTemplateFrom(mArticleHashMap, key);
        } else if (ARTICLES.equalsIgnoreCase(templateType)) {
            template = getTemplateFrom(mArticlesHashMap, key);
        } else if (FAVORITES.equalsIgnoreCase(templateType)) {
            template = getFavoriteTempalte();
        }
        return template;
    }

    /**
     * Looks in categories, then articles, then article, and the first map holding the key wins. A
     * key found in none of them returns the current favourite template when there is one, else
     * null.
     */
    public Template getTemplate(String templateKey) {
        Template template = null;
        template = mCategoriesHashMap.get(templateKey);
        if (template != null) {
            return template;
        }
        if (mArticlesHashMap.get(templateKey) != null) {
            template = mArticlesHashMap.get(templateKey);
            return template;
        }
        if (mArticleHashMap.get(templateKey) != null) {
            template = mArticleHashMap.get(templateKey);
            return template;
        }
        if (getFavoriteTempalte() != null) {
            template = getFavoriteTempalte();
            return template;
        }
        return template;
    }

    /**
     * Callers pass LinkedHashMaps, so a null key after all templates are in returns the template
     * inserted first. A null key before that, or an empty map, gives null.
     */
    private Template getTemplateFrom(HashMap<String, Template> hashMap, String key) {

        Template template = null;

        if (mIsAllTemplatesDownloaded && !hashMap.isEmpty() && key != null) {
            template = hashMap.get(key);
        } else if (mIsAllTemplatesDownloaded && !hashMap.isEmpty() && key == null) {
            Set<String> tempKeys = hashMap.keySet();
            Iterator<String> it = tempKeys.iterator();
            template = hashMap.get(it.next());
        } else if (!mIsAllTemplatesDownloaded && !hashMap.isEmpty() && key != null) {
            template = hashMap.get(key);
        }
        return template;
    }

    /**
     * Returns the name inserted first for the matching type. The map must not be empty, since
     * iterator().next() throws NoSuchElementException; any other type name gives null.
     */
    public String getDefalutPageName(String templateType) {
        String templateName = null;
        if (CATEGORIES.equalsIgnoreCase(templateType)) {
            Set<Map.Entry<String, Template>> entries = mCategoriesHashMap.entrySet();
            Map.Entry<String, Template> elem = entries.iterator().next();
            templateName = elem.getKey();
        } else if (ARTICLE.equalsIgnoreCase(templateType)) {
            Set<Map.Entry<String, Template>> entries = mArticleHashMap.entrySet();
            Map.Entry<String, Template> elem = entries.iterator().next();
            templateName = elem.getKey();
        } else if (ARTICLES.equalsIgnoreCase(templateType)) {
            Set<Map.Entry<String, Template>> entries = mArticlesHashMap.entrySet();
            Map.Entry<String, Template> elem = entries.iterator().next();
            templateName = elem.getKey();
        }
        return templateName;
    }

    /**
     * These getters return the live maps, so changes made by a caller change the manager's state.
     */
    public LinkedHashMap<String, Template> getArticlesTemplates() {
        return this.mArticlesHashMap;
    }

    public LinkedHashMap<String, Template> getArticleTemplates() {
        return this.mArticleHashMap;
    }

    public LinkedHashMap<String, Template> getCategoriesTemplates() {
        return this.mCategoriesHashMap;
    }

    public LinkedHashMap<String, Template> getToolbarTemplates() {
        return this.mToolbarHashMap;
    }

    public Template getSectionTemplate() {
        mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
        // The ad assignment is replaced in the stored Template itself, so every later reader,
        // getMergedData included, sees oIP.adJson = []. Returns null when no section name is set
        // or nothing is stored under it. The cache listener files sections under the key sections,
        // the same name restoreTemplatesFromCache gives restoreTemplate.
        Template sectionTemplate = mSectionTemplate.get(mSectionTemplaterName);
        if(sectionTemplate != null ){
            sectionTemplate.data = sectionTemplate.data.replace("oIP.adJson = {adStr};", "oIP.adJson = [];");
        }

        return sectionTemplate;
    }

    public Template getFavoriteTempalte() {
        return mFavouriteTemplate.get(mFavoriteTemplate);
    }

    public Template getSearchTemplate() {
        // Returns the search template added first; with none added, iterator().next() throws
        // NoSuchElementException.
        return mSearchTemplates.entrySet().iterator().next().getValue();
    }

    @Override
    public void cleanup() {
        // Clears the categories, article and articles maps and the cacher, then drops the
        // singleton. The other maps, counts and flags stay on this object, which matters only to
        // code that still holds it, because getInstance builds a new one next time.
        super.cleanup();
        if (mCategoriesHashMap != null) {
            mCategoriesHashMap.clear();
        }

        if (mArticleHashMap != null) {
            mArticleHashMap.clear();
        }

        if (mArticlesHashMap != null) {
            mArticlesHashMap.clear();
        }

        if (mTemplateDataCacher != null) {
            mTemplateDataCacher.clear();
        }
        sTemplateManager = null;
        Log.d(TAG, "Clean up called");
    }

    public void deleteAll(DownloadManager.FileDeleteListneter fileDeleteListneter) {
        // Clears the template-cached preference so that the next cacheTemplates call caches again.
        // cleanup then runs, so later callers get a fresh manager from getInstance.
        mFileDeleteListneter = fileDeleteListneter;
        FileManager.deleteTemplates(mActivity.get(), null);
        FileManager.deleteAssetsFolder(mActivity.get());
        FileManager.deleteTempData(mActivity.get());
        PreferencesManager.instance(mActivity.get()).setTemplateCached(false);
        cleanup();
    }

    public boolean isAllTemplatesDownloaded() {
        return mIsAllTemplatesDownloaded;
    }

    public void setAllTemplatesDownloaded(boolean isAllTemplatesDownloaded) {
        this.mIsAllTemplatesDownloaded = isAllTemplatesDownloaded;
    }

    /*
        This method responsible to
        cache all templates
     */
    public void cacheTemplates(Activity activity, Handler handler) {
        // Builds two parallel lists, URL and template at the same index, over the categories,
        // articles, article, section, favourite, search and toolbar maps in that order. A new
        // cacher is made on every call, but caching starts only when the template-cached
        // preference is false. It then cancels earlier tasks and works on a copy of the list; the
        // Template objects themselves are shared.
        mActivity = new WeakReference<>(activity);
        ArrayList<String> templatePathes = new ArrayList<>();
        ArrayList<Template> templates = new ArrayList<>();
        addTemplatesTo(mCategoriesHashMap, templatePathes, templates, CATEGORIES_TEMPLATE);
        addTemplatesTo(mArticlesHashMap, templatePathes, templates, ARTICLES_TEMPLATE);
        addTemplatesTo(mArticleHashMap, templatePathes, templates, ARTICLE_TEMPLATE);
        addTemplatesTo(mSectionTemplate, templatePathes, templates, SECTION_TEMPLATE);
        addTemplatesTo(mFavouriteTemplate, templatePathes, templates, FAVOURITE_TEMPLATE);
        addTemplatesTo(mSearchTemplates, templatePathes, templates, SEARCH_TEMPLATE);
        addTemplatesTo(mToolbarHashMap, templatePathes, templates, TOOLBAR_TEMPLATE);
        mTemplateDataCacher = new TemplateDataCacher(mActivity.get());
        ArrayList<Template> templatesCopy = new ArrayList<>(templates);
        boolean isTempateCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();
        if (!isTempateCached) {
            mTemplateDataCacher.cancelPreviousAsynctasks();
            mTemplateDataCacher.startTemplateCaching(templatePathes, templatesCopy, handler, getTemplateCacheListener());
        }
    }

    /**
     * Puts each cached template back into the map for its type. Sections and favourites go under
     * the fixed keys sections and favorites rather than template.name, and search templates are
     * not put back.
     */
    private TemplateDataCacher.TemplateCacheListener getTemplateCacheListener() {
        TemplateDataCacher.TemplateCacheListener templateCacheListener = new TemplateDataCacher.TemplateCacheListener() {
            @Override
            public void onTemplateDataCached(Template template) {
                switch (template.type) {
                    case ARTICLE_TEMPLATE:
                        mArticleHashMap.put(template.name, template);
                        break;

                    case ARTICLES_TEMPLATE:
                        mArticlesHashMap.put(template.name, template);
                        break;

                    case CATEGORIES_TEMPLATE:
                        mCategoriesHashMap.put(template.name, template);
                        break;

                    case SECTION_TEMPLATE:
                        mSectionTemplate.put(SECTIONS, template);
                        break;
                    case FAVOURITE_TEMPLATE:
                        mFavouriteTemplate.put(FAVORITES, template);
                        break;
                    case TOOLBAR_TEMPLATE:
                        mToolbarHashMap.put(template.name, template);
                        break;
                    default:
                        break;
                }
            }
        };
        return templateCacheListener;
    }

    /**
     * The loop runs size() times and takes one key per turn, so path i belongs to template i. URLs
     * are built the same way restoreTemplate builds them. SEARCH_TEMPLATE has no case, so its
     * templates are listed with a null path.
     */
    private void addTemplatesTo(LinkedHashMap<String, Template> templateHashMap, ArrayList<String> templatePathes, ArrayList<Template> templates, int templateType) {
        Iterator<String> keys = templateHashMap.keySet().iterator();
        String path;
        String baseAppUrl = ConfigurationManager.getBaseAppUrl(mActivity.get());
        for (int i = 0; i < templateHashMap.size(); i++) {
            if (keys.hasNext()) {
                String key = keys.next();
                path = null;
                switch (templateType) {
                    case ARTICLE_TEMPLATE:
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.article_template_url, mUrlManager.getNetId(), key);
                        path = Utility.addQueryParams(path);
                        break;

                    case ARTICLES_TEMPLATE:
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.articles_template_url, mUrlManager.getNetId(), key);
                        path = Utility.addQueryParams(path);
                        break;

                    case CATEGORIES_TEMPLATE:
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.categories_template_url, mUrlManager.getNetId());
                        path = addQueryParamsForCategory(path, key);
                        break;
                    case SECTION_TEMPLATE:
                        String id = mUserSettingsManager.getUserSettings() != null ? mUserSettingsManager.getUserSettings().sectionsLaunchCatId : "";
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.section_template_url, mUrlManager.getNetId(), (mUserSettingsManager.getUserSettings() == null ? "" : id));
                        path = Utility.addQueryParams(path);
                        break;
                    case FAVOURITE_TEMPLATE:
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.favourite_template_url, mUrlManager.getNetId());
                        path = Utility.addQueryParams(path);
                        break;
                    case TOOLBAR_TEMPLATE:
                        path = baseAppUrl;
                        path += mActivity.get().getString(R.string.toolbar_template_url, mUrlManager.getNetId(), key);
                        path = Utility.addQueryParams(path);
                        break;
                    default:
                        break;
                }
                templatePathes.add(path);
                templates.add(templateHashMap.get(key));
            }
        }
    }

    public void restoreTemplatesFromCache(final Handler handler) {
        // Three branches: all-active-templates mode rebuilds from the stored active file,
        // includeTemplateTypes restores only the listed types, and with neither every type is
        // restored. Search templates are not restored on the last two paths.
        setTheHandler(handler);
        mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
        UserSettings userSettings = mUserSettingsManager.getUserSettings();
        if (userSettings != null && Boolean.valueOf(userSettings.enableGetAllActiveTemplates)) {
            try {
                // On success the method goes on to the final check below, which can send
                // MSG_ALL_TEMPLATES_DOWNLOADED a second time when all counts match.
                activeTemplate = FileManager.getTemplateFile(ACTIVE_TEMPLATE, mActivity.get());
                constructTemplates(activeTemplate);
                Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from restoreTemplatesFromCache");
                handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
            } catch (Exception e) {
                e.printStackTrace();
                // No usable cached file: the templates are read as a download reads them.
                downloadAllTemplates(handler);
                return;
            }
        } else if (userSettings != null && userSettings.includeTemplateTypes != null) {
            if (userSettings.includeTemplateTypes.contains(CATEGORIES)) {
                String templates = FileManager.getTemplateNamesBy(mActivity.get(), CATEGORIES_TEMPLATE);
                restore(CATEGORIES_TEMPLATE, templates);
            }
            if (userSettings.includeTemplateTypes.contains(ARTICLES)) {
                String templates = FileManager.getTemplateNamesBy(mActivity.get(), ARTICLES_TEMPLATE);
                restore(ARTICLES_TEMPLATE, templates);
            }
            if (userSettings.includeTemplateTypes.contains(ARTICLE)) {
                String templates = FileManager.getTemplateNamesBy(mActivity.get(), ARTICLE_TEMPLATE);
                restore(ARTICLE_TEMPLATE, templates);
            }
            if (userSettings.includeTemplateTypes.contains(TOOLBARS)) {
                String templates = FileManager.getTemplateNamesBy(mActivity.get(), TOOLBAR_TEMPLATE);
                restore(TOOLBAR_TEMPLATE, templates);
            }
            if (userSettings.includeTemplateTypes.contains(SECTIONS)) {
                // Sections and favourites set their expected count to 1, then are requested under
                // the fixed names sections and favorites, the keys the cache listener also uses.
                setNumberOfTemplates(SECTION_TEMPLATE, 1);
                restoreTemplate(SECTION_TEMPLATE, SECTIONS);
            }
            if (userSettings.includeTemplateTypes.contains(FAVORITES)) {
                setNumberOfTemplates(FAVOURITE_TEMPLATE, 1);
                restoreTemplate(FAVOURITE_TEMPLATE, FAVORITES);
            }
        } else {
            // Reached when there are no user settings or includeTemplateTypes is null.
            String templates = FileManager.getTemplateNamesBy(mActivity.get(), CATEGORIES_TEMPLATE);
            restore(CATEGORIES_TEMPLATE, templates);
            templates = FileManager.getTemplateNamesBy(mActivity.get(), ARTICLES_TEMPLATE);
            restore(ARTICLES_TEMPLATE, templates);
            templates = FileManager.getTemplateNamesBy(mActivity.get(), ARTICLE_TEMPLATE);
            restore(ARTICLE_TEMPLATE, templates);
            templates = FileManager.getTemplateNamesBy(mActivity.get(), TOOLBAR_TEMPLATE);
            restore(TOOLBAR_TEMPLATE, templates);
            setNumberOfTemplates(SECTION_TEMPLATE, 1);
            restoreTemplate(SECTION_TEMPLATE, SECTIONS);
            setNumberOfTemplates(FAVOURITE_TEMPLATE, 1);
            restoreTemplate(FAVOURITE_TEMPLATE, FAVORITES);
        }
        // Runs as soon as the requests have started. With a fresh manager and nothing expected,
        // for example an empty includeTemplateTypes, all counts already match and completion is
        // sent from here.
        checkAllTemplatesDownloaded();
    }

    /**
     * The expected count is set to the array length before any request starts, so each check
     * compares against the full number. Example: ["home","news"] sets the count to 2 and starts
     * two requests. Empty text, or text that is not a JSON array, leaves the count as it was. An
     * element that fails to read is skipped but still counted.
     */
    private void restore(int templateType, String templates) {
        if (!TextUtils.isEmpty(templates)) {
            JSONArray templateNames = getTemplateName(templates);
            if (templateNames != null && templateNames.length() > 0) {
                setNumberOfTemplates(templateType, templateNames.length());
                for (int i = 0; i < templateNames.length(); i++) {
                    try {
                        String templateName = templateNames.get(i).toString();
                        restoreTemplate(templateType, templateName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Replaces every literal oIP.params = {} with oIP.params = followed by queryParams; text
     * without it comes back unchanged. Example: queryParams {"q":"x"} turns oIP.params = {} into
     * oIP.params = {"q":"x"}.
     */
    public String setOIPParams(String queryParams, String jsonData) {
        String replaceParams = "oIP.params = " + queryParams;
        return jsonData.replace("oIP.params = {}", replaceParams);
    }
}
