/*
 * Keeps one shared instance that routes page-building requests to merger objects of several kinds
 * (category, article list, single article, search, favorites) and hands each request's listener on
 * to the merger. Each merger is given the activity held weakly in mActivity, which comes from the
 * first getInstance call. The record-count getters and setters go to whichever article merger
 * exists, checking the articles merger first. The sendRequestFor* methods store the page listener
 * and then start a FilesPathsTask, which copies that listener when it is built, looks up file
 * paths in the background, and delivers them on completion. cleanup detaches the shared instance,
 * while clear only drops the mergers.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.ArticlesHTMLJSONMerger;
import com.garlalix.defaultapp.io.CatHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.ui.BaseApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MergerManager extends BaseManager {

    private static final String TAG = MergerManager.class.getSimpleName();
    /**
     * Lists of WebviewDto keyed by string; cleanup empties it but keeps the map object.
     */
    public HashMap<String, ArrayList<WebviewDto>> mAllMergedTemplates;
    private MergeListener mMergeListener;
    public static final String ARTICLES_COUNT = "articlesCount";
    public static final String CURRENT_INDEX = "currentIndex";
    /**
     * Shared instance; cleanup sets it to null, so the next getInstance builds a new manager bound
     * to that call's activity.
     */
    private static MergerManager sMergerManager;

    private SearchHtmlJSONMerger mSearchHtmlJSONMerger;
    public ArticleHTMLJSONMerger mArticleHTMLJSONMerger;
    public CatHTMLJSONMerger mCatHTMLJSONMerger;
    public ArticlesHTMLJSONMerger mArticlesHTMLJSONMerger;
    public FavoriteHtmlJsonManager mFavoriteHtmlJsonManager;
    /**
     * Held weakly so the manager does not keep an activity alive; once it is collected,
     * mActivity.get() returns null and that null is what gets passed to new mergers.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Listener from the latest sendRequestFor* call, read by each FilesPathsTask when it is
     * constructed.
     */
    private PageListener mPageListener;

    private MergeAllPagesListener mAllPagesListener;

    private MergerManager(Activity activity) {
        mActivity = new WeakReference<>(activity);
        mAllMergedTemplates = new HashMap<String, ArrayList<WebviewDto>>();
    }

    /**
     * The activity argument is used only when no instance exists; later calls return the existing
     * manager still bound to the earlier activity.
     */
    public static MergerManager getInstance(Activity activity) {
        if (sMergerManager == null) {
            sMergerManager = new MergerManager(activity);
        }
        return sMergerManager;
    }


    /**
     * Creates the category pages and returns them in the listener callback.
     */
    public void createCatPages(String tmplatePageName, MergeListener listener, String catHTMLJID, String sourceurl) {
        mMergeListener = listener;
        // A new category merger is built on every call and replaces the previous one, always
        // starting at index 0.
        mCatHTMLJSONMerger = new CatHTMLJSONMerger(mActivity.get());
        mCatHTMLJSONMerger.createCatPages(tmplatePageName, 0, mMergeListener, catHTMLJID, sourceurl);
    }

    public void createSectionPages(String tmplateName, MergeListener listener, String catHTMLJID) {


    }

    /**
     * Creates the articles pages and returns them in the listener callback.
     */
    public void createArticlesPages(String catJsonId, MergeListener listener, int offset, int count, String templateName, String url) {
        mMergeListener = listener;
        // Replacing this merger changes what getTotalRecordsCount and
        // getCurrentlyavailableRecordCount report, because they consult it first.
        mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
        mArticlesHTMLJSONMerger.createArticlesPages(catJsonId, mMergeListener, offset, count, templateName, url);
    }

    /**
     * @param currentIndex  : Index of the article record from which the articles should be fetched.
     * @param url           : url to fetch the article from.
     */
    public void createArticlePages(String articleJsonId, String catJsonId, int currentIndex,
                                   MergeListener listener, MergeAllPagesListener mergeAllPagesListener, String url,String templateName,
                                   boolean isFavoritesFragment) {
        mMergeListener = listener;
        mAllPagesListener = mergeAllPagesListener;
        // Unlike the other create methods, the article merger is reused across calls, so its state
        // carries over until clear, cleanup or createArticleSectionPages replaces it.
        if (mArticleHTMLJSONMerger == null) {
            mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
        }
        mArticleHTMLJSONMerger.createArticlePages(articleJsonId, catJsonId, currentIndex,
                mMergeListener, mAllPagesListener, url, templateName, isFavoritesFragment);
    }

    public void createSearchPage(MergeListener listener, String Url, Handler mHandler) {
        // Kept in a field so that clear, cleanup and getSearchHtmlJSONMerger can reach the same
        // merger.
        mSearchHtmlJSONMerger = SearchHtmlJSONMerger.getInstance(mActivity.get());
        mSearchHtmlJSONMerger.prepareSearchPage(listener, Url, mHandler);
    }

    public void createFavoritePage(MergeListener listener, boolean flag, Bundle mSavedInstanceState, Handler handler) {
        // refreshFavoritesList dereferences this field, so this method must have run before it.
        mFavoriteHtmlJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
        mFavoriteHtmlJsonManager.constructFavoritesTemplate(listener, flag, mSavedInstanceState, handler);
    }

    /**
     * Returns total number of records
     *
     * @return -1 if neither the articles nor the article merger exists
     */
    public int getTotalRecordsCount() {
        // When both mergers exist, the articles merger wins, and the single-article merger's count
        // is never read.
        if (mArticlesHTMLJSONMerger != null) {
            return mArticlesHTMLJSONMerger.getTotalRecordCount();
        } else if (mArticleHTMLJSONMerger != null) {
            return mArticleHTMLJSONMerger.getTotalRecordCount();
        }

        return -1;
    }

    /**
     * @param templateType : articles or article or categories
     * @return : total available record counts, -1 if unknown.
     */
    public int getAvailableRecordsCount(String templateType) {
        // templateType must match exactly; for example "Articles", a "categories" request, or a
        // null merger all reach the final -1.
        if (mArticlesHTMLJSONMerger != null && "articles".equals(templateType)) {
            return mArticlesHTMLJSONMerger.getAvailableRecordCount();
        } else if (mArticleHTMLJSONMerger != null && "article".equals(templateType)) {
            return mArticleHTMLJSONMerger.getAvailableRecordCount();
        } else if (mCatHTMLJSONMerger != null && "categories".equals(templateType)) {
        }
        return -1;
    }

    /**
     * Set the available articles records count
     *
     * @param templateType          : articles /article / categories
     * @param availableRecorsCount: total available record count
     */
    public void setAvailableRecordsCount(String templateType, int availableRecorsCount) {
        // For the same mismatches as in the getter, nothing is stored.
        if (mArticlesHTMLJSONMerger != null && "articles".equals(templateType)) {
            mArticlesHTMLJSONMerger.setAvailableRecordCount(availableRecorsCount);
        } else if (mArticleHTMLJSONMerger != null && "article".equals(templateType)) {
            mArticleHTMLJSONMerger.setAvailableRecordCount(availableRecorsCount);
        } else if (mCatHTMLJSONMerger != null && "categories".equals(templateType)) {
        }
    }

    /**
     * Facilities to fetch file URLs on non-UI thread
     *
     * @param orientation  portrait OR landscape
     */
    public void sendRequestForCategories(String orientation, PageListener pageListener, String JsonId, String PageTemplateName) {
        // Each task keeps the listener set here when it is built, so a later request's listener
        // does not get the pages of a task still running.
        mPageListener = pageListener;
        FilesPathsTask task = new FilesPathsTask(orientation, JsonId, PageTemplateName);
        // The template constant becomes the task's only parameter and selects the lookup in
        // doInBackground.
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, TemplateManager.CATEGORIES_TEMPLATE);
        mAsyncTasks.add(task);
    }

    /**
     * Facilities to fetch file URLs on non-UI thread
     *
     * @param orientation  portrait OR landscape
     */
    public void sendRequestForArticles(String orientation, PageListener pageListener, String jsonId) {
        mPageListener = pageListener;
        FilesPathsTask task = new FilesPathsTask(orientation, jsonId, null);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, TemplateManager.ARTICLES_TEMPLATE);
        mAsyncTasks.add(task);
    }

    /**
     * Facilities to fetch file URLs on non-UI thread
     *
     * @param orientation  portrait OR landscape
     */
    public void sendRequestForArticle(String orientation, PageListener pageListener, String jsonId) {
        mPageListener = pageListener;
        FilesPathsTask task = new FilesPathsTask(orientation, jsonId, null);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, TemplateManager.ARTICLE_TEMPLATE);
        mAsyncTasks.add(task);
    }


    /**
     * PageListener
     */

    public interface PageListener {
        public void onPagesReceived(CopyOnWriteArrayList<String> pages);

        public void onErrorReceived(String errorMessage);
    }

    /**
     * The single Integer parameter, a template type, selects the lookup: article, articles or
     * categories. Any other value, or a collected activity, leaves the result null.
     */
    class FilesPathsTask extends AsyncTask<Integer, Void, CopyOnWriteArrayList<String>> {
        private String mJsonId;
        private String mOrientation;
        private String mPageName;
        /**
         * Copied from the outer field when the task is created, so the caller must set
         * mPageListener before building the task.
         */
        private PageListener mListener = mPageListener;

        FilesPathsTask(String orientation, String JsonId, String PageName) {
            mOrientation = orientation;
            mJsonId = JsonId;
            mPageName = PageName;
        }

        @Override
        protected CopyOnWriteArrayList<String> doInBackground(Integer... params) {
            // Stays null when the activity is gone or the template type has no case.
            CopyOnWriteArrayList<String> webviewPaths = null;
            if (mActivity != null && mActivity.get() != null) {
                switch (params[0]) {

                    case TemplateManager.ARTICLE_TEMPLATE:
                        webviewPaths = FileManager.getArticlePaths(mActivity.get(), mOrientation, mJsonId);
                        break;
                    case TemplateManager.ARTICLES_TEMPLATE:
                        webviewPaths = FileManager.getArticlesPaths(mActivity.get(), mOrientation, mJsonId);
                        break;
                    case TemplateManager.CATEGORIES_TEMPLATE:
                        webviewPaths = FileManager.getCategoriesPaths(mActivity.get(), mOrientation, mJsonId, mPageName);
                        break;
                }
            }
            return webviewPaths;
        }

        @Override
        protected void onPostExecute(CopyOnWriteArrayList<String> result) {
            super.onPostExecute(result);
            // Runs on the UI thread and passes the result even when it is null, so listeners must
            // accept a null list; onErrorReceived is not called from here.
            mListener.onPagesReceived(result);
        }
    }


    /**
     * Merge Listener
     */
    public interface MergeListener {
        public void onMergeFinished(int currentIndex, List<WebviewDto> dtos);

        public void onMergeFaild(String error);
    }

    public interface FetchListener {
        public void onFetch(int clickedItemIndex, List<WebviewDto> webvewDtos);

        public void onFetch(int Tag, String SectionName);

    }
    public interface FavoriteMergeListener {
        public void onMergeFinished(String error);
        public void onMergeFaild(String error);
    }

    /**
     * Passed with createArticlePages and handed to the article merger together with the
     * MergeListener.
     */
    public interface MergeAllPagesListener {

        public void onMergingcomplete(int startoffset, List<WebviewDto> mWebvewDtos);
    }

    @Override
    public void cleanup() {
        // Clears the map and detaches the singleton first. After that, the favorites manager is
        // destroyed, the search and category mergers are cleared but left in their fields, and the
        // article merger is cleared and nulled.
        mAllMergedTemplates.clear();
        sMergerManager = null;
        if (mFavoriteHtmlJsonManager != null)
            mFavoriteHtmlJsonManager.onDestroy();

        if (mSearchHtmlJSONMerger != null)
            mSearchHtmlJSONMerger.clear();
        if (mArticleHTMLJSONMerger != null) {
            mArticleHTMLJSONMerger.clear();
            mArticleHTMLJSONMerger = null;
        }
        if (mCatHTMLJSONMerger != null) {
            mCatHTMLJSONMerger.clear();
        }
    }

    public void createArticlesSectionPages(
            String catJsonId, FetchListener listener,
            int offset, int count, String templateName, String url, String mArticleJSONID) {
        // Replaces the articles merger and reports through a FetchListener; mMergeListener is left
        // unchanged.
        mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
        mArticlesHTMLJSONMerger.createArticlesSectionPage(catJsonId, listener, offset, count, templateName, url, mArticleJSONID);
    }


    public void createArticleSectionPages(
            String catJsonId, FetchListener listener,
            int offset, int count, String templateName, String url, String mArticleJSONID) {
        // Always builds a new article merger, which discards any state createArticlePages was
        // reusing.
        mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
        mArticleHTMLJSONMerger.createArticleSectionPage(catJsonId, listener, offset, count, templateName, url, mArticleJSONID);
    }

    public void createCategoriesSectionPages(String catJSONID, FetchListener listener,
                                             int offset, int count, String templateName, String url) {
        mCatHTMLJSONMerger= new CatHTMLJSONMerger(mActivity.get());
        mCatHTMLJSONMerger.createCateorySectionPage(catJSONID, listener, offset, count, templateName, url);
    }


    /**
     * Unlike cleanup, keeps the singleton and mAllMergedTemplates and leaves the favorites manager
     * alone, so the next create call builds fresh mergers.
     */
    public void clear() {
        Log.d(TAG, "clear in MergeManger");

        if (mArticleHTMLJSONMerger != null) {

            mArticleHTMLJSONMerger.clear();
            mArticleHTMLJSONMerger = null;
        }

        if (mArticlesHTMLJSONMerger != null) {

            if (mArticlesHTMLJSONMerger.mWebviewDtos != null) {
                mArticlesHTMLJSONMerger.mWebviewDtos.clear();
                mArticlesHTMLJSONMerger = null;
            }
        }

        if (mCatHTMLJSONMerger != null) {

            if (mCatHTMLJSONMerger.mWebviewDtos != null) {
                mCatHTMLJSONMerger.mWebviewDtos.clear();
                mCatHTMLJSONMerger = null;
            }
        }

        if (mSearchHtmlJSONMerger != null) {

            mSearchHtmlJSONMerger.clear();
            mSearchHtmlJSONMerger = null;
        }
    }


    public int getCurrentlyavailableRecordCount() {

        // Uses the same precedence as getTotalRecordsCount but returns 0 rather than -1 when
        // neither merger exists. The article merger has one available count, which serves both
        // this method and the setter below.
        if (mArticlesHTMLJSONMerger != null) {
            return mArticlesHTMLJSONMerger.getCurrentlyAvailableRecordCount();
        } else if (mArticleHTMLJSONMerger != null) {
            return mArticleHTMLJSONMerger.getAvailableRecordCount();
        }
        return 0;
    }


    /**
     * When neither merger exists, the count is silently dropped.
     */
    public void setCurrentlyAvailableRecordsCount(int count) {
        if (mArticlesHTMLJSONMerger != null) {
            mArticlesHTMLJSONMerger.setCurrentlyAvailableRecordCount(count);
        } else if (mArticleHTMLJSONMerger != null) {
            mArticleHTMLJSONMerger.setAvailableRecordCount(count);
        }
    }



    public void refreshFavoritesList(FetchListener fetchListener) {
        mFavoriteHtmlJsonManager.refreshFavorites(fetchListener);
    }

    public SearchHtmlJSONMerger getSearchHtmlJSONMerger() {
        return mSearchHtmlJSONMerger;
    }

    /**
     * Whatever is set here is what clear, cleanup and the getter act on.
     */
    public void setSearchHtmlJSONMerger(SearchHtmlJSONMerger SearchMerger) {
        this.mSearchHtmlJSONMerger = SearchMerger;
    }

}
