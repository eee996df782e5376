package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.apache.commons.io.FileUtils;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite articles: the list the server keeps for this device (favourite_json_url), cached in a file
 * under the app's base directory, merged into the favourites template (page type 5) for the merge and fetch listeners.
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
        mFile = new File(FileManager.getBaseDirectory(activity), FAVORITES_FILE);
        restoreFromCache();
    }

    public static FavoriteHtmlJsonManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new FavoriteHtmlJsonManager(activity);
        }
        return sInstance;
    }

    public boolean isFavoriteCacheExists() {
        return mFile.exists();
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
        for (int i = 0; i < mJsonData.length(); i++) {
            JSONObject article = mJsonData.optJSONObject(i);
            if (article != null && article.optString(ITEM_ID).equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the server's list (after the query's change) and stores it; without an answer the cached list stays. */
    private void fetch(Activity activity, String query) {
        try {
            URL url = new URL(ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.favourite_json_url,
                    UrlManager.getInstance(activity).getNetId(), GarlalixCruzActivity.uniqueId) + query);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(HttpTask.getTimeout(activity));
            conn.setReadTimeout(HttpTask.getTimeout(activity));
            if (conn.getResponseCode() == 200) {
                String json = Utility.convertStreamToString(conn.getInputStream());
                mJsonData = new JSONArray(json);
                FileUtils.writeStringToFile(mFile, json, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /** Asks the server to "add" or "remove" an article, then sends the reply (the new list is then in memory). */
    public void changeFavorite(final String operation, final String itemId, final Handler handler, final Message reply) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Activity activity = mActivity.get();
                if (activity != null) {
                    fetch(activity, "?" + operation + "=" + itemId);
                    handler.sendMessage(reply);
                }
                return null;
            }
        };
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
        mAsyncTasks.add(task);
    }

    /**
     * Fetches the favourites (the cached list when the server can't be reached), merges them into the favourites
     * template and reports the page as merge type 5 to a listener, or onMergeFaild without a template. flag,
     * savedState and handler change nothing.
     */
    public void constructFavoritesTemplate(MergerManager.MergeListener listener, boolean flag, Bundle savedState, Handler handler) {
        start(new MergeTask(listener, null, true));
    }

    /** Merges the favourites in memory again and hands the page to the listener (nothing without a template). */
    public void refreshFavorites(MergerManager.FetchListener listener) {
        start(new MergeTask(null, listener, false));
    }

    private void start(MergeTask task) {
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
        mAsyncTasks.add(task);
    }

    public void onDestroy() {
        cleanup();
        sInstance = null;
    }

    /** Builds the favourites page (after fetching the list, if asked) off the UI thread; reports on the UI thread. */
    class MergeTask extends AsyncTask<Void, Void, WebviewDto> {
        private MergerManager.MergeListener mMergeListener;
        private MergerManager.FetchListener mFetchListener;
        private boolean mFetch;

        MergeTask(MergerManager.MergeListener mergeListener, MergerManager.FetchListener fetchListener, boolean fetch) {
            mMergeListener = mergeListener;
            mFetchListener = fetchListener;
            mFetch = fetch;
        }

        @Override
        protected WebviewDto doInBackground(Void... params) {
            Activity activity = mActivity.get();
            if (activity == null) {
                return null;
            }
            if (mFetch) {
                fetch(activity, "");
            }
            // An activity that went away during the fetch gets no page.
            if (activity.isDestroyed()) {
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
                    mMergeListener.onMergeFaild("No favorites page");
                } else {
                    mMergeListener.onMergeFinished(TemplateManager.FAVOURITE_TEMPLATE, dtos);
                }
            } else if (dto != null && mFetchListener != null) {
                mFetchListener.onFetch(TemplateManager.FAVOURITE_TEMPLATE, dtos);
            }
        }
    }
}
