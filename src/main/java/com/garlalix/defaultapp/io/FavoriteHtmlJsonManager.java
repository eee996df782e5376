package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's favourite articles in a file under the app's base directory and merges them into
 * the favourites template (page type 5) for the merge and fetch listeners.
 */
public class FavoriteHtmlJsonManager extends BaseManager {

    private static final String TAG = FavoriteHtmlJsonManager.class.getSimpleName();
    private static final String FAVORITES_FILE = "favorites.json";
    private static final String ITEM_ID = "item_id";
    private static FavoriteHtmlJsonManager sInstance;
    private WeakReference<Activity> mActivity;
    private File mFile;
    private JSONArray mJsonData;

    private FavoriteHtmlJsonManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        File base = FileManager.getBaseDirectory(activity);
        mFile = base == null ? null : new File(base, FAVORITES_FILE);
        restoreFromCache();
    }

    public static FavoriteHtmlJsonManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new FavoriteHtmlJsonManager(activity);
        }
        return sInstance;
    }

    public boolean isFavoriteCacheExists() {
        return mFile != null && mFile.exists();
    }

    /** The favourite article objects (each with item_id, article_tmpl, ...); never null. */
    public JSONArray getmJsonData() {
        return mJsonData;
    }

    /** Reads the stored favourites; no file (or an unreadable one) gives an empty list. */
    public void restoreFromCache() {
        mJsonData = new JSONArray();
        if (isFavoriteCacheExists()) {
            try {
                mJsonData = new JSONArray(FileManager.getJsonFile(mFile));
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    public boolean isFavorite(String itemId) {
        return indexOf(itemId) >= 0;
    }

    /** Adds the article (an object of the category JSON) unless its item_id is already stored. */
    public void addFavorite(JSONObject article) {
        if (!isFavorite(article.optString(ITEM_ID))) {
            mJsonData.put(article);
            save();
        }
    }

    public void removeFavorite(String itemId) {
        int index = indexOf(itemId);
        if (index >= 0) {
            mJsonData.remove(index);
            save();
        }
    }

    private int indexOf(String itemId) {
        for (int i = 0; i < mJsonData.length(); i++) {
            JSONObject article = mJsonData.optJSONObject(i);
            if (article != null && article.optString(ITEM_ID).equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        if (mFile == null) {
            return;
        }
        try {
            mFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(mFile);
            out.write(mJsonData.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Merges the stored favourites into the favourites template and reports the page as merge type
     * 5, or onMergeFaild when there is no favourites template. The page is always built from the
     * stored list, so flag, savedState and handler change nothing.
     */
    public void constructFavoritesTemplate(MergerManager.MergeListener listener, boolean flag, Bundle savedState, Handler handler) {
        MergeTask task = new MergeTask(listener, null);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
        mAsyncTasks.add(task);
    }

    /** Merges the favourites page again and hands it to the listener (nothing without a template). */
    public void refreshFavorites(MergerManager.FetchListener listener) {
        MergeTask task = new MergeTask(null, listener);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
        mAsyncTasks.add(task);
    }

    public void onDestroy() {
        cleanup();
        sInstance = null;
    }

    /** Builds the favourites page off the UI thread and reports it on the UI thread. */
    class MergeTask extends AsyncTask<Void, Void, WebviewDto> {
        private MergerManager.MergeListener mMergeListener;
        private MergerManager.FetchListener mFetchListener;

        MergeTask(MergerManager.MergeListener mergeListener, MergerManager.FetchListener fetchListener) {
            mMergeListener = mergeListener;
            mFetchListener = fetchListener;
        }

        @Override
        protected WebviewDto doInBackground(Void... params) {
            Activity activity = mActivity.get();
            if (activity == null) {
                return null;
            }
            TemplateManager templateManager = TemplateManager.getInstance(activity);
            Template template = templateManager.getFavoriteTempalte();
            if (template == null) {
                return null;
            }
            WebviewDto dto = new WebviewDto();
            dto.jsonData = mJsonData.toString();
            dto.mergedTemplateData = templateManager.getMergedData(template, dto.jsonData);
            dto.templateName = template.name;
            dto.templateType = template.type;
            return dto;
        }

        @Override
        protected void onPostExecute(WebviewDto dto) {
            List<WebviewDto> dtos = new ArrayList<WebviewDto>();
            if (dto != null) {
                dtos.add(dto);
            }
            if (mMergeListener != null) {
                if (dto == null) {
                    mMergeListener.onMergeFaild("No favorites template");
                } else {
                    mMergeListener.onMergeFinished(TemplateManager.FAVOURITE_TEMPLATE, dtos);
                }
            } else if (dto != null) {
                mFetchListener.onFetch(TemplateManager.FAVOURITE_TEMPLATE, dtos);
            }
        }
    }
}
