package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the templates work offline: downloads the images, style sheets and scripts each template
 * references into the assets folder, caches the template rewritten to those local copies under its
 * key (and the names of each type's cached templates), hands each rewritten template to the
 * listener, rewrites the cached active-templates file the same way (a later start builds its
 * templates from it), then sends TemplateManager.MSG_ALL_TEMPLATES_CACHED to the handler.
 */
public class TemplateDataCacher {

    private static final String TAG = TemplateDataCacher.class.getSimpleName();
    private static final String FILE = "file://";
    private static final int TIMEOUT = 5000;
    private static final Pattern RESOURCE_URL = Pattern.compile("https?://[^\\s\"'()<>]+\\.(?:png|jpe?g|gif|css|js)");

    private final WeakReference<Activity> mActivity;
    private AsyncTask<Void, Template, Void> mCachingTask;

    public interface TemplateCacheListener {
        void onTemplateDataCached(Template template);
    }

    public TemplateDataCacher(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * The lists are index-aligned: templatePaths.get(i) is the cache key of templates.get(i); a
     * template with a null key is rewritten and reported but not stored.
     */
    public void startTemplateCaching(final ArrayList<String> templatePaths, final ArrayList<Template> templates,
            final Handler handler, final TemplateCacheListener listener) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        mCachingTask = new AsyncTask<Void, Template, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> localPaths = new HashMap<>();
                Map<Integer, List<String>> names = new HashMap<>();
                for (int i = 0; i < templates.size() && !isCancelled(); i++) {
                    Template template = toLocalCopies(context, templates.get(i), localPaths);
                    String key = templatePaths.get(i);
                    // A cancelled run (templates deleted or the manager cleaned up) writes nothing more.
                    if (key != null && !isCancelled()) {
                        FileManager.catcheTemplateFile(key, template.data, context);
                        if (!names.containsKey(template.type)) {
                            names.put(template.type, new ArrayList<String>());
                        }
                        names.get(template.type).add(template.name);
                    }
                    publishProgress(template);
                }
                if (isCancelled()) {
                    return null;
                }
                for (Map.Entry<Integer, List<String>> entry : names.entrySet()) {
                    FileManager.saveTemplateNames(context, entry.getKey(), new Gson().toJson(entry.getValue()));
                }
                String active = FileManager.getTemplateFile(TemplateManager.ACTIVE_TEMPLATE, context);
                if (active != null) {
                    FileManager.catcheTemplateFile(TemplateManager.ACTIVE_TEMPLATE, toLocalCopies(context, active, localPaths), context);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Template... values) {
                listener.onTemplateDataCached(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                handler.sendEmptyMessage(TemplateManager.MSG_ALL_TEMPLATES_CACHED);
            }
        }.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    public void cancelPreviousAsynctasks() {
        if (mCachingTask != null) {
            // Not interrupted: an interrupted write would leave an empty file behind.
            mCachingTask.cancel(false);
        }
    }

    public void clear() {
        cancelPreviousAsynctasks();
    }

    /**
     * A copy of the template whose resource URLs point at local copies; a resource that cannot be
     * fetched keeps its URL. localPaths remembers each URL's outcome across templates.
     */
    private Template toLocalCopies(Context context, Template template, Map<String, String> localPaths) {
        Template copy = new Template();
        copy.data = toLocalCopies(context, template.data, localPaths);
        copy.name = template.name;
        copy.type = template.type;
        copy.sectionSetting = template.sectionSetting;
        copy.toolbarSetting = template.toolbarSetting;
        copy.setting = template.setting;
        return copy;
    }

    /**
     * The text with each resource URL it names replaced by the local copy's file URL.
     */
    private String toLocalCopies(Context context, String data, Map<String, String> localPaths) {
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = RESOURCE_URL.matcher(data);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        for (String url : urls) {
            if (!localPaths.containsKey(url)) {
                localPaths.put(url, fetch(context, url));
            }
            if (localPaths.get(url) != null) {
                data = data.replace(url, FILE + localPaths.get(url));
            }
        }
        return data;
    }

    /**
     * The local path of the resource, downloading it unless already there; null if it failed.
     */
    private String fetch(Context context, String url) {
        String path = FileManager.getLocalPathInAssets(context, url);
        if (FileManager.getFilePath(context, path) != null) {
            return path;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                return FileManager.saveAssetFile(context, connection.getInputStream(), path);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not cache " + url + ": " + e.getMessage());
            return null;
        }
    }
}
