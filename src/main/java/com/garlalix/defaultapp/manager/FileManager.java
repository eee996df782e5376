package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Context;
import android.webkit.MimeTypeMap;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the app keeps on disk, in one base directory under the app's files dir: user settings,
 * ads, templates with their per-type names, template resources (assets), JSON data and its backup,
 * temp data, timestamps, the splash/resource cache, merged article pages, themes and workspace
 * files. Files named after a URL or key use AQUtility.getMD5Hex of it, as the managers do.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    private static final int STORAGE_WRITABLE = 2;
    private static final String BASE_DIR = "appdata";
    private static final String USER_SETTINGS_DIR = "usersettings";
    private static final String ADS_DIR = "ads";
    private static final String TEMPLATES_DIR = "templates";
    private static final String TEMPLATE_NAMES_FILE = "names_";
    private static final String ASSETS_DIR = "assets";
    private static final String JSON_DIR = "json";
    private static final String JSON_BACKUP_DIR = "json_backup";
    private static final String TEMP_DIR = "temp";
    private static final String TIMESTAMPS_DIR = "timestamps";
    private static final String SPLASH_DIR = "splash";
    private static final String ARTICLES_DIR = "articles";
    private static final String THEMES_DIR = "themes";
    private static final String WORKSPACE_DIR = "workspace";

    public static File getBaseDirectory(Context context) {
        File dir = new File(context.getFilesDir(), BASE_DIR);
        dir.mkdirs();
        return dir;
    }

    public static void deleteBaseDirectory(Context context) {
        Utility.deleteDir(getBaseDirectory(context));
    }

    public static void deleteDirectory(File dir) {
        Utility.deleteDir(dir);
    }

    /**
     * Storage state; 2 means writable, which the app's files dir always is.
     */
    public static int getSDcardInfo() {
        return STORAGE_WRITABLE;
    }

    public static File getUserSettingDirectory(Context context) {
        return dir(context, USER_SETTINGS_DIR);
    }

    /**
     * The settings UserSettingManager saved for this endpoint URL, or null.
     */
    public static String getUserSettingsFile(String endpointUrl, Context context) {
        return read(new File(getUserSettingDirectory(context), AQUtility.getMD5Hex(endpointUrl)));
    }

    public static File getGarlalixAdsDirectory(Context context) {
        return dir(context, ADS_DIR);
    }

    /**
     * The ads GarlalixAdsManager saved for this URL, or null.
     */
    public static String getGarlalixAdsFile(String url, Context context) {
        return read(new File(getGarlalixAdsDirectory(context), AQUtility.getMD5Hex(url)));
    }

    public static void saveJsonFile(File dir, String fileName, JSONObject json) {
        write(new File(dir, fileName), json.toString());
    }

    /**
     * Caches a template under its key ("activeTemplate" or the template's URL).
     */
    public static void catcheTemplateFile(String key, String data, Context context) {
        write(new File(dir(context, TEMPLATES_DIR), AQUtility.getMD5Hex(key)), data);
    }

    /**
     * The template cached under the key, or null.
     */
    public static String getTemplateFile(String key, Context context) {
        return read(new File(dir(context, TEMPLATES_DIR), AQUtility.getMD5Hex(key)));
    }

    /**
     * Records the names of the cached templates of one type, as JSON-array text.
     */
    public static void saveTemplateNames(Context context, int templateType, String names) {
        write(new File(dir(context, TEMPLATES_DIR), TEMPLATE_NAMES_FILE + templateType), names);
    }

    /**
     * The names saveTemplateNames recorded for the type, or null.
     */
    public static String getTemplateNamesBy(Context context, int templateType) {
        return read(new File(dir(context, TEMPLATES_DIR), TEMPLATE_NAMES_FILE + templateType));
    }

    /**
     * Deletes the cached templates and their names, then tells the listener if one is given.
     */
    public static void deleteTemplates(Context context, DownloadManager.FileDeleteListneter listener) {
        Utility.deleteDir(dir(context, TEMPLATES_DIR));
        if (listener != null) {
            listener.onDelete();
        }
    }

    /**
     * The number of template downloads (and so of download callbacks) a template refresh makes:
     * one for the active templates; none otherwise, as only that mode downloads on refresh.
     */
    public static int getFileCountForTemplates(Activity activity) {
        UserSettings settings = UserSettingManager.getInstance(activity).getUserSettings();
        return settings != null && Boolean.valueOf(settings.enableGetAllActiveTemplates) ? 1 : 0;
    }

    /**
     * Where the template resource at this URL is or would be kept; the URL's extension is kept so
     * the web view can tell its type.
     */
    public static String getLocalPathInAssets(Context context, String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = AQUtility.getMD5Hex(url) + (extension.isEmpty() ? "" : "." + extension);
        return new File(dir(context, ASSETS_DIR), name).getPath();
    }

    public static void deleteAssetsFolder(Context context) {
        Utility.deleteDir(dir(context, ASSETS_DIR));
    }

    public static File getJsonDataDirectory(Context context) {
        return dir(context, JSON_DIR);
    }

    /**
     * The backup copy of the JSON data directory; it exists only once a backup was made.
     */
    public static File getBackupJsonDataDirectory(Context context) {
        return new File(getBaseDirectory(context), JSON_BACKUP_DIR);
    }

    /**
     * Writes one JSON data file, named "skeleton" or after a root category id.
     */
    public static void saveJsonIncrementalDataFile(String data, Context context, String fileName) {
        write(new File(getJsonDataDirectory(context), fileName), data);
    }

    public static String getJsonFile(File file) {
        return read(file);
    }

    public static int getFileCountForJsonData(Context context) {
        return getJsonDataDirectory(context).list().length;
    }

    public static void deleteJsonData(Context context) {
        Utility.deleteDir(getJsonDataDirectory(context));
    }

    /**
     * Whether user settings, templates and the JSON skeleton are all cached.
     */
    public static boolean isCacheDataExist(Context context) {
        return getUserSettingDirectory(context).list().length > 0
                && dir(context, TEMPLATES_DIR).list().length > 0
                && new File(getJsonDataDirectory(context), FileSystemJsonManager.SKELETON).exists();
    }

    /**
     * Whether any category's JSON file is cached.
     */
    public static boolean isCatCacheDataExist(Context context) {
        for (String name : getJsonDataDirectory(context).list()) {
            if (!FileSystemJsonManager.SKELETON.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void saveDataToTemp(String catId, String data, Context context) {
        write(new File(dir(context, TEMP_DIR), catId), data);
    }

    public static void deleteTempData(Context context) {
        Utility.deleteDir(dir(context, TEMP_DIR));
    }

    public static String getTimstampFile(Context context, String fileName) {
        return read(new File(dir(context, TIMESTAMPS_DIR), fileName));
    }

    public static void saveTimestamp(Context context, String data, String fileName) {
        write(new File(dir(context, TIMESTAMPS_DIR), fileName), data);
    }

    public static File getSplashDirectory(Context context) {
        return dir(context, SPLASH_DIR);
    }

    /**
     * Where the resource at this URL is or would be cached. Image caching writes it there and the
     * web views serve it from there.
     */
    public static String getLocalPathInSplashData(Context context, String url) {
        return new File(getSplashDirectory(context), AQUtility.getMD5Hex(url)).getPath();
    }

    /**
     * The path if a file exists there, else null.
     */
    public static String getFilePath(Context context, String path) {
        return new File(path).exists() ? path : null;
    }

    /**
     * Saves the stream to the path and returns the path. A failed save leaves no file behind, so
     * it is not taken for a cached copy.
     */
    public static String saveAssetFile(Context context, InputStream in, String path) throws IOException {
        File file = new File(path);
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return path;
    }

    /**
     * Saves the stream as the cached copy of the URL and returns its path.
     */
    public static String saveJsonAssets(Context context, InputStream in, String url) throws IOException {
        return saveAssetFile(context, in, getLocalPathInSplashData(context, url));
    }

    /**
     * The path of the merged article page if it was saved, else null.
     */
    public static String getArticleFilePath(Context context, String fileName) {
        File file = new File(dir(context, ARTICLES_DIR), fileName);
        return file.exists() ? file.getPath() : null;
    }

    /**
     * Saves a merged article page; returns its path, or null if it could not be written.
     */
    public static String saveDataToArticle(String fileName, String html, Context context) {
        File file = new File(dir(context, ARTICLES_DIR), fileName);
        return write(file, html) ? file.getPath() : null;
    }

    /**
     * The saved article pages, by name. Pages are not kept per orientation or category.
     */
    public static CopyOnWriteArrayList<String> getArticlePaths(Context context, String orientation, String jsonId) {
        File dir = dir(context, ARTICLES_DIR);
        String[] names = dir.list();
        Arrays.sort(names);
        CopyOnWriteArrayList<String> paths = new CopyOnWriteArrayList<>();
        for (String name : names) {
            paths.add(new File(dir, name).getPath());
        }
        return paths;
    }

    /**
     * Articles pages are never saved, so there are none.
     */
    public static CopyOnWriteArrayList<String> getArticlesPaths(Context context, String orientation, String jsonId) {
        return new CopyOnWriteArrayList<>();
    }

    /**
     * Categories pages are never saved, so there are none.
     */
    public static CopyOnWriteArrayList<String> getCategoriesPaths(Context context, String orientation, String jsonId,
            String pageName) {
        return new CopyOnWriteArrayList<>();
    }

    /**
     * The theme file's text, or null.
     */
    public static String getTheme(Context context, String fileName) {
        return read(new File(dir(context, THEMES_DIR), fileName));
    }

    /**
     * Downloads the theme file from the server's resources into the themes folder (off the UI thread); a failure
     * keeps the copy already there.
     */
    public static void downloadTheme(Context context, String fileName) {
        try {
            FileUtils.copyURLToFile(new URL(context.getString(R.string.base_resources_url) + fileName),
                    new File(dir(context, THEMES_DIR), fileName), 10000, 10000);
        } catch (IOException e) {
            Log.e(TAG, "Could not download the theme " + fileName + ": " + e.getMessage());
        }
    }

    public static void saveDataToFile(String fileName, String data, Context context) {
        write(new File(dir(context, WORKSPACE_DIR), fileName), data);
    }

    /** Deletes the app's data and files but keeps the workspace files (the lists of apps). */
    public static void deleteAppData(Context context) {
        for (File f : getBaseDirectory(context).listFiles()) {
            if (!f.getName().equals(WORKSPACE_DIR)) {
                Utility.deleteDir(f);
            }
        }
    }

    /** A workspace file's text, or null. */
    public static String readDataFromFile(String fileName, Context context) {
        return read(new File(dir(context, WORKSPACE_DIR), fileName));
    }

    private static File dir(Context context, String name) {
        File dir = new File(getBaseDirectory(context), name);
        dir.mkdirs();
        return dir;
    }

    private static boolean write(File file, String data) {
        try {
            FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + file + ": " + e.getMessage());
            return false;
        }
    }

    private static String read(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + file + ": " + e.getMessage());
            return null;
        }
    }
}
