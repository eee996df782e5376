/*
 * Collects image URLs from a nested JSON category tree and stores each image locally, reporting
 * progress through notifications or a shared progress view and a Handler message.
 * startJsonDataCache parses on a background AsyncTask into per-category URL-to-path maps; back on
 * the main thread, startImageDownload merges them into one deduplicated set of http URLs and
 * queues one DownloadResourceAsyncTask each on a 20-thread pool. Each task's onPostExecute bumps
 * the shared finished counter, updates progress and, when it equals the expected total, stops the
 * pool and reports completion. If the activity is gone, finishing or offline when a task reports,
 * the whole run is abandoned.
 */
package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class JsonDataCacher {

    private static final String TAG = JsonDataCacher.class.getSimpleName();
    /**
     * Keys read from category and item JSON objects; FILE is the prefix put in front of a resolved
     * local path.
     */
    private static final String ITEM_DESCRIPTION = "item_description";
    private static final String FILE = "file://";
    private static final String IMAGE_URL = "image_url";
    private static final String PHOTO_VIEWER = "photoviewer";
    private static final String CAT_IMAGE = "category_image_url";
    private static final String IMG_DET = "img_det";
    private static final String CATTR = "cattr";
    private static final String IMG_DET_LINK = "link";
    private JSONArray mArray;
    /**
     * Maps each category cid to its own remote URL to local path pairs; a later category with the
     * same cid replaces the earlier map.
     */
    private HashMap<Integer, HashMap<String, String>> mImageUrlHashMap;
    /**
     * Finished-task count and expected total; the count changes only in onPostExecute, which runs
     * on the main thread.
     */
    private int mResourcesDownload = 0;
    private int mResourceToBeDownloaded = 0;
    /**
     * Held weakly so a finished activity can be collected; steps check get() for null or
     * isFinishing before doing work.
     */
    private WeakReference<Activity> mActivity;
    private List<Future<String>> mFutureList = new ArrayList<>();
    private AsyncTask mJsonImagesChacheTask;
    private ExecutorService mExecutor;
    private boolean mSaveSkeleton = false;
    private Handler mNotifyHandler;
    /**
     * All categories' URLs merged into one map, so a URL found in several categories is downloaded
     * once and its size is the expected total.
     */
    private Map<String, String> mUrlsHashMap;
    private JsonDownloadParams mJsonparams;
    private static final int JSON_TIMER_TIMEOUT = 2009;

    /**
     * Matches http or https image URLs ending in jpg, jpeg, gif or png with at least one path
     * segment; host labels allow only lowercase letters and hyphens, so a host with digits does
     * not match.
     */
    private static final String ITEM_DESC_REGX = "https?://(?:[a-z\\-]+\\.)+[a-z]{2,6}(?:/[^/#?]+)+\\.(?:jpg|jpeg|gif|png)";

    /**
     * Up to 20 download tasks run at once on this pool; the rest wait in its queue.
     */
    public JsonDataCacher(Activity activity) {
        mImageUrlHashMap = new HashMap<>();
        mActivity = new WeakReference<>(activity);
        // After clear or clearExecutor shut it down this pool rejects new tasks, so one instance
        // serves one download run.
        mExecutor = Executors.newFixedThreadPool(20);
        mUrlsHashMap = new HashMap<>();
    }

    /**
     * Cache Json data in separate thread
     *
     * @param array json array
     */
    public synchronized void startJsonDataCache(final JSONArray array, final Handler notifyHandler, final JsonDownloadParams jsonDownloadParams,
                                                final boolean isSaveSkeleton) {
        // Stored before the task starts because the notify methods read them later on the main
        // thread.
        mNotifyHandler = notifyHandler;
        mArray = array;
        mSaveSkeleton = isSaveSkeleton;
        mJsonparams = jsonDownloadParams;
        // Parsing runs on the shared AsyncTask pool; onPostExecute runs on the main thread
        // afterwards, so downloads and every task callback start from there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // When the activity is gone or finishing, nothing is parsed; onPostExecute
                    // repeats the check and then starts nothing.
                    if (mActivity.get() == null || mActivity.get().isFinishing()) {
                        return null;
                    }
                    // Fills mImageUrlHashMap on this background thread; it is read only in
                    // onPostExecute, which follows doInBackground.
                    extractImageUrlsFromJson(array);
                } catch (Exception e) {
                    // Any failure is printed and swallowed; onPostExecute still downloads the URLs
                    // collected before it.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    if (mActivity.get() == null || mActivity.get().isFinishing()) {
                        return;
                    }
                    // Called before startImageDownload so that, on an empty run, the start notice
                    // comes before the completion notice sent from inside it.
                    notifyDownloadStart();
                    startImageDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cache Json images
     *
     */
    public void startImageDownload() {
        // A URL shared by several categories keeps the local path of the last category iterated.
        Set<Map.Entry<Integer, HashMap<String, String>>> entries = mImageUrlHashMap.entrySet();
        Iterator<Map.Entry<Integer, HashMap<String, String>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, HashMap<String, String>> entry = iterator.next();
            Integer key = entry.getKey();
            HashMap<String, String> map = entry.getValue();
            Set<Map.Entry<String, String>> urlEntries = map.entrySet();
            Iterator<Map.Entry<String, String>> urlIterator = urlEntries.iterator();
            while (urlIterator.hasNext()) {
                Map.Entry<String, String> urlEntry = urlIterator.next();
                String url = urlEntry.getKey();
                String filePath = urlEntry.getValue();
                // Keeps only URLs starting with http, which includes https; others are neither
                // downloaded nor counted.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    continue;
                }
                mUrlsHashMap.put(url, filePath);
            }
        }
        // Total is fixed before any task starts; e.g. 3 unique http URLs set it to 3, and the
        // third finished task ends the run.
        mResourceToBeDownloaded = mUrlsHashMap.size();
        // With nothing to fetch, completion is reported at once and the loop below starts no
        // tasks.
        if (mResourceToBeDownloaded == 0) {
            notifyDownloadComplete();
        }
        Set<Map.Entry<String, String>> downloadEntries = mUrlsHashMap.entrySet();
        Iterator<Map.Entry<String, String>> downloadIterator = downloadEntries.iterator();

        while (downloadIterator.hasNext()) {
            Map.Entry<String, String> entry = downloadIterator.next();
            // One task per unique URL, given the local path chosen for it during extraction.
            DownloadResourceAsyncTask downloadResourceAsyncTask = new DownloadResourceAsyncTask(entry.getKey(), entry.getValue());
            downloadResourceAsyncTask.executeOnExecutor(mExecutor);
        }
    }

    /**
     * Clear the json objects form memory
     */
    public void clearResources() {
        // Frees the parsed array and per-category maps; mUrlsHashMap and the counters stay, so
        // running tasks still compare against the same total.
        mArray = null;
        mImageUrlHashMap.clear();
    }

    /**
     * mExecutor clean up
     */
    private void clearExecutor() {
        // Shuts the pool down and waits up to one second for it to end, then interrupts workers
        // with shutdownNow and waits one more second. It runs on the main thread from the last
        // task's onPostExecute, when no task is left, so the pool ends at once.
        if (mExecutor != null) {
            Log.d(TAG, "FileManager CleanUp");
            try {
                mExecutor.shutdown();
                if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    mExecutor.shutdownNow();
                    if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                        Log.d(TAG, "mExecutor did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                // Preserve interrupt status
                mExecutor.shutdownNow();
                Thread.currentThread().interrupt();
                ie.printStackTrace();
                Log.d(TAG, "mExecutor.awaitTermination caught exception:" + ie.getMessage());
            }
        }
    }

    /**
     * Extract Image URL's from Json and generate local Url's
     *
     * @param jsonArray
     */
    @SuppressWarnings("unchecked")
    public void extractImageUrlsFromJson(JSONArray jsonArray) {
        // Gathers URLs from six places: category_image_url, keys listed in the category's cattr
        // array, each item's image_url, img_det links, keys in the item's cattr array, and image
        // URLs in item_description.
        int cid;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                // A missing or non-numeric cid throws JSONException, and the catch at the end of
                // the loop skips the whole category.
                cid = Integer.parseInt(jsonObject.getInt("cid") + "");
                // Caching Category Image
                String catImageUrl = jsonObject.optString(CAT_IMAGE);
                if (!TextUtils.isEmpty(catImageUrl)) {
                    Log.d("CAT_IMG", "(Extract URL)" + catImageUrl);
                    // Keys are URLs, so a URL repeated within a category is stored once.
                    map.put(catImageUrl, FileManager.getLocalPathInSplashData(mActivity.get(), catImageUrl));
                }

                // Saving category attr images from the category
                JSONArray cattrRootJsonArray = jsonObject.optJSONArray(CATTR);
                if (cattrRootJsonArray != null && cattrRootJsonArray.length() > 0) {
                    for (int p = 0; p < cattrRootJsonArray.length(); p++) {
                        // each entry is the key of an image inside jsonObject
                        String attrRootURL = jsonObject.optString(cattrRootJsonArray.optString(p));
                        if (!TextUtils.isEmpty(attrRootURL)) {
                            Log.d("CATTR", "(Extract URL) CATTR   - " + cattrRootJsonArray.optString(p) + " Link :"
                                    + attrRootURL);
                            map.put(attrRootURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrRootURL));
                        }
                    }
                }

                JSONArray itemJsonArray = null;
                try {
                    // Items sit under a key equal to the category's cid as text; e.g. cid 12 reads
                    // the array at key "12".
                    itemJsonArray = jsonObject.getJSONArray(cid + "");
                } catch (JSONException e) {
                    // The category may have no item array
                    itemJsonArray = new JSONArray();
                }

                for (int j = 0; j < itemJsonArray.length(); j++) {
                    // A non-object entry raises ClassCastException, which this method's catch does
                    // not handle, so extraction stops there and doInBackground prints it.
                    JSONObject itemJsonObject = (JSONObject) itemJsonArray.get(j);
                    String url = itemJsonObject.optString(IMAGE_URL);
                    if (!TextUtils.isEmpty(url)) {
                        map.put(url, FileManager.getLocalPathInSplashData(mActivity.get(), url));
                    }

                    // Caching image in JSON array from key=img_det
                    JSONArray imgDetJsonArray = itemJsonObject.optJSONArray(IMG_DET);
                    if (imgDetJsonArray != null && imgDetJsonArray.length() > 0) {
                        for (int k = 0; k < imgDetJsonArray.length(); k++) {
                            JSONObject imgDetJsonObject = (JSONObject) imgDetJsonArray.get(k);
                            String imgDetLink = imgDetJsonObject.optString(IMG_DET_LINK);
                            if (!TextUtils.isEmpty(imgDetLink)) {
                                Log.d("IMG_DET", "(Extract URL) imgDetLink :" + imgDetLink);
                                map.put(imgDetLink, FileManager.getLocalPathInSplashData(mActivity.get(), imgDetLink));
                            }
                        }
                    }

                    // Caching image in JSON array from key cattr
                    JSONArray cattrJsonArray = itemJsonObject.optJSONArray(CATTR);
                    if (cattrJsonArray != null && cattrJsonArray.length() > 0) {
                        for (int x = 0; x < cattrJsonArray.length(); x++) {
                            // As at category level, each cattr entry names a key in the item whose
                            // value is the image URL.
                            String attrURL = itemJsonObject.optString(cattrJsonArray.optString(x));
                            if (!TextUtils.isEmpty(attrURL)) {
                                Log.d("CATTR", "(Extract URL) CATTR   - " + cattrJsonArray.optString(x) + " Link :"
                                        + attrURL);
                                map.put(attrURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrURL));
                            }
                        }
                    }

                    // Adds image URLs found in the item's HTML description to the same category
                    // map.
                    startItemDesc(itemJsonObject, ITEM_DESCRIPTION, map);
                }

                // Stored before recursing, so subcategories add their own cid entries; a
                // subcategory with the same cid overwrites this one.
                mImageUrlHashMap.put(cid, map);
                // Check for subcats in this category
                JSONArray subcatsJsonArray = jsonObject.optJSONArray("subcats");

                // Subcategories go through this same method depth-first, one stack frame per
                // nesting level.
                if (subcatsJsonArray != null && subcatsJsonArray.length() > 0) {
                    // Recursion
                    extractImageUrlsFromJson(subcatsJsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one URL to its local path unless the file is already stored, then reports back on
     * the main thread.
     */
    private class DownloadResourceAsyncTask extends AsyncTask<Void, Integer, Void> {

        private final String url;
        private String filePath;

        public DownloadResourceAsyncTask(String urlString, String dest) {
            url = urlString;
            filePath = dest;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Skips work when offline or the activity is gone; onPostExecute checks again and,
                // if the condition still holds, abandons the run.
                if (mActivity == null || mActivity.get() == null || mActivity.get().isFinishing() || !Utility.isNetworkAvailable(mActivity.get())) {
                    return null;
                }
                // A non-null result means the file is already stored, so no request is made and
                // that path is reused.
                String localPath = FileManager.getFilePath(mActivity.get(), filePath);

                if (localPath == null) {
                    URL urlBitmap = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlBitmap.openConnection();
                    urlConnection.setAllowUserInteraction(false);
                    urlConnection.setDoOutput(false);
                    // Five-second connect and read limits; a timeout throws, is caught below, and
                    // the task still counts as finished.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.connect();

                    try {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        // The returned stored path replaces the requested destination.
                        filePath = FileManager.saveAssetFile(mActivity.get(), in, filePath);
                        Log.d("SD", ":" + " " + url + ": " + filePath);
                    } finally {
                        // Disconnects whether saving succeeds or throws.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } else {
                    filePath = localPath;
                }
                filePath = FILE + filePath;
            } catch (Exception e) {
                // Failures are only printed; onPostExecute counts them like successes, so progress
                // still reaches 100%.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Counted first, for success and failure alike.
            mResourcesDownload++;
            // Any one task finding the activity gone, finishing or offline abandons the whole run,
            // not just its URL.
            if (mActivity.get() == null || !Utility.isNetworkAvailable(mActivity.get()) || mActivity.get().isFinishing()) {
                if (GarlalixCruzActivity.mInvokeCatDownloadCallback) {
                    GarlalixCruzActivity.sConsumeEvent = false;
                }
                Log.d("PRELOAD", "IMAGES_DOWNLOADED" + " : " + "Network Interrupted");
                // The first task to find the run abandoned reports its end as the last task does,
                // and the line below marks the images not cached again.
                if (mActivity.get() != null && !mExecutor.isShutdown()) {
                    notifyDownloadComplete();
                }
                PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                clearResources();
                // shutdownNow drops queued downloads, which then never report, so the counter
                // never reaches the total.
                clear();
                super.onPostExecute(aVoid);
                return;
            }

            // Progress uses the count just incremented.
            notifyDownloadProgress();
            // Holds only on the last task's callback, since each callback raises the count by one
            // on the main thread.
            if (mResourceToBeDownloaded == mResourcesDownload) {
                Log.d("LOCALPATH", " done : ");
                try {
                    // Stops the pool, frees the maps, then tells the handler and marks the images
                    // cached.
                    clearExecutor();
                    clearResources();
                    notifyDownloadComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Clear All Objects
     */
    public void clear() {
        // Frees the maps, cancels the cache task if set, interrupts running downloads and drops
        // queued ones; the pool cannot be used again afterwards.
        clearResources();
        try {
            if (mJsonImagesChacheTask != null) {
                mJsonImagesChacheTask.cancel(true);
            }
            if (mExecutor != null && !mExecutor.isShutdown()) {
                mExecutor.shutdownNow();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mUrlsHashMap != null) {
            mUrlsHashMap.clear();
        }
    }

    /**
     * Converts the HTML description to plain text and adds every regex match as a URL key; a
     * missing key gives empty text and no matches, and any exception is swallowed without stopping
     * the item.
     */
    public void startItemDesc(JSONObject jsonObject, String key, HashMap<String, String> map) {
        try {

            // Collect image urls from the item description
            String itemDescription = jsonObject.optString(key);
            // Only the rendered text is searched, so a URL that appears only inside a tag
            // attribute is not found.
            Spanned spanned = Html.fromHtml(itemDescription);
            itemDescription = spanned.toString();
            Matcher matcher = Utility.performPaternMatch(itemDescription, ITEM_DESC_REGX);
            String itemDescurl = "";
            while (matcher.find()) {
                itemDescurl = matcher.group();
                Log.d(TAG, "itemDescurl : " + itemDescurl);
                map.put(itemDescurl, FileManager.getLocalPathInSplashData(mActivity.get(), itemDescurl));
            }
        } catch (Exception e) {

        }
    }

    /**
     * show progress bar on notification bar and category download progress view
     */
    private void notifyDownloadStart() {
        // Shows the notification and progress button when background caching and the user's
        // sync-icon setting are both on, otherwise the shared progress view if the params ask for
        // a bar, otherwise nothing; exceptions are swallowed so display problems never stop
        // downloads.
        try {
            UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
            if (mJsonparams != null && mJsonparams.isBackgroundImageCaching() && userSettings != null && userSettings.preloadImagesSyncIcon) {
                ((BaseApplication) mActivity.get().getApplication()).showProgressButton();
                ((BaseApplication) mActivity.get().getApplication()).showNotification("Images Caching", "Download in progress", R.drawable.launcher);
            } else if (mJsonparams != null && mJsonparams.isDisplayProgressBar()) {
                // sCategoryDownloadProgress is reached through the activity class, not through
                // this instance's activity.
                GarlalixCruzActivity.sCategoryDownloadProgress.setVisibility(View.VISIBLE);
                GarlalixCruzActivity.sCategoryDownloadProgress.setActivated(true);
                GarlalixCruzActivity.sCategoryDownloadProgress.invalidate();
                GarlalixCruzActivity.sCategoryDownloadProgress.bringToFront();
            }
        } catch (Exception e) {
        }
    }

    /**
     * show progress of caching on notification bar and category download progress view
     */
    private void notifyDownloadProgress() {
        try {
            UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
            Log.d("LOCALPATHCOUNT", mResourcesDownload + ":" + mResourceToBeDownloaded);
            // Percent done, truncated: 1 of 3 gives 33, 2 of 3 gives 66, 3 of 3 gives 100; float
            // division keeps early steps from becoming 0.
            int progress = (int) (((float) mResourcesDownload / (float) mResourceToBeDownloaded) * 100);
            if (mJsonparams != null && mJsonparams.isBackgroundImageCaching() && userSettings != null && userSettings.preloadImagesSyncIcon) {
                ((BaseApplication) mActivity.get().getApplication()).setProgress(progress);
                ((BaseApplication) mActivity.get().getApplication()).setNotificationProgress(progress);
            } else if (mJsonparams != null && mJsonparams.isDisplayProgressBar()) {
                Log.d("Download Progress", "Setting progress bar to " + progress + "%");
                GarlalixCruzActivity.sCategoryDownloadProgress.setVisibility(View.VISIBLE);
                GarlalixCruzActivity.sCategoryDownloadProgress.setActivated(true);
                GarlalixCruzActivity.sCategoryDownloadProgress.setProgress(progress);
                GarlalixCruzActivity.sCategoryDownloadProgress.invalidate();
                GarlalixCruzActivity.sCategoryDownloadProgress.bringToFront();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Remove progress bar from notification and category download progress view
     */
    private void notifyDownloadComplete() {

        try {
            // The lines after the try run even when a step inside it throws, so the cached and
            // in-progress flags are always updated.
            UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
            if (mJsonparams != null && mJsonparams.isBackgroundImageCaching() && userSettings != null && userSettings.preloadImagesSyncIcon) {
                ((BaseApplication) mActivity.get().getApplication()).removeAllNotification();
                ((BaseApplication) mActivity.get().getApplication()).removeProgressButton();
            }
            if (mNotifyHandler != null) {
                // Sent on the zero-download path, after the last task and when a run is abandoned.
                mNotifyHandler.sendEmptyMessage(FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED);
            }
            // Only for runs without background caching: merges the static set of downloaded
            // category ids into the stored set.
            if (mJsonparams != null && !mJsonparams.isBackgroundImageCaching()) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
                // The stored set is read, the key removed, ids added and the set written back;
                // e.g. stored {1,2} plus downloaded {2,3} stores {1,2,3}.
                Set<String> downloadedCatIds = pref.getStringSet("OFFLINE_DOWNLOADED_CATS", new HashSet<String>());
                pref.edit().remove("OFFLINE_DOWNLOADED_CATS").apply();
                downloadedCatIds.addAll(FileSystemJsonManager.mAllDownloadCatIds);
                pref.edit().putStringSet("OFFLINE_DOWNLOADED_CATS", downloadedCatIds).apply();
            }
        } catch (Exception e) {
        }
        PreferencesManager prefMan = PreferencesManager.instance(mActivity.get());
        prefMan.setJsonImagesCached(true);
        FileSystemJsonManager.getInstance(mActivity.get()).setCachingInProgress(false);
    }

}
