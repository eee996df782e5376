package com.garlalix.defaultapp.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.util.Constants;

/**
 * Singleton over the private "GarlalixApp" preferences file. One shared editor does all writes. They
 * are asynchronous apply() calls, except clearData.
 */
public class PreferencesManager implements Constants.JsonFileWritingState {

    private final String TAG = PreferencesManager.class.getSimpleName();
    private static PreferencesManager sInstance;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private static String PREF_FILE_NAME = "GarlalixApp";
    private WorkspaceApps mCurrSelectedWorkSpaceApp;

    private PreferencesManager(Context ctx) {
        super();
        mPreferences = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Every apply() on this shared editor also writes any other edits still pending on it.
        mEditor = mPreferences.edit();

    }

    /**
     * Passing null discards the singleton and returns null. Otherwise the first non-null context
     * builds the instance, and later contexts are ignored until that reset. The context itself is
     * not kept.
     */
    public static PreferencesManager instance(Context ctx) {
        if (ctx == null) {
            sInstance = null;
        } else if (sInstance == null) {
            sInstance = new PreferencesManager(ctx);
        }
        return sInstance;
    }

    /**
     * @return returns true if all the templates are already cached in file
     * system.
     */
    public boolean isTemplateCached() {
        return mPreferences.getBoolean(Keys.TEMPLATE_CACHED, false);
    }

    /**
     * Sets a flag whenever file system operations completes all templates are
     * updated in file system,
     * 
     * @param cached update templates caching state in SharedPreferences.
     */
    public void setTemplateCached(boolean cached) {
        // apply() writes to disk in the background, but later reads through mPreferences already
        // see the new value.
        mEditor.putBoolean(Keys.TEMPLATE_CACHED, cached).apply();
    }

    /**
     * @return returns true if site json data images are cached in file system.
     */
    public boolean isJsonImagesCached() {
        return mPreferences.getBoolean(Keys.JSON_IMAGES_CACHED, false);
    }

    /**
     * Sets a flag whenever file system operations completes all json data
     * images are updated in file system,
     * 
     * @param cached update images caching state in SharedPreferences.
     */
    public void setJsonImagesCached(boolean cached) {
        mEditor.putBoolean(Keys.JSON_IMAGES_CACHED, cached).apply();
    }

    /**
     * Indicates app first launch at install time.
     * 
     * @param launch first launch state to store in SharedPreferences.
     */
    public void setFirstLaunch(boolean launch) {
        mEditor.putBoolean(Keys.APP_FIRST_LAUNCH, launch).apply();
    }

    /**
     * Returns true if the app is launched first time after install.
     */
    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunch(false) is stored.
        return mPreferences.getBoolean(Keys.APP_FIRST_LAUNCH, true);
    }

    /**
     * Stores the app installed timestamp.
     * 
     * @param timeStamp
     */
    public void setAppInstalledTimeStamp(String timeStamp) {
        mEditor.putString(Keys.APP_INSTALLED_TIMESTAMP, timeStamp).apply();
    }

    /**
     * Returns the stored app installed timestamp.
     */
    public String getAppInstalledTimeStamp() {
        // Returns null until a timestamp has been stored.
        return mPreferences.getString(Keys.APP_INSTALLED_TIMESTAMP, null);
    }

    /**
     * Returns all categories which are downloaded for an app.
     */
    public String getAllCatsDownloaded() {
        return mPreferences.getString(Keys.ALL_CATS_DOWNLOADED, null);
    }

    /**
     * Set all categories which are downloaded for an app.
     * 
     * @param cats
     */
    public void setAllCatsDownloaded(String cats) {
        android.util.Log.d("ALLCATS", "All downloaded Cats :" + cats);
        mEditor.putString(Keys.ALL_CATS_DOWNLOADED, cats).apply();
    }

    public void setHomePageUrl(String url) {
        mEditor.putString(Keys.HOME_PAGE_URL, url).apply();
    }

    public void setOriginalHomeurl(String url) {
        mEditor.putString(Keys.ORIGINAL_HOME_PAGE_URL, url).apply();
    }

    /**
     * Fetch the homePage url from SharedPreference.
     */
    public String getHomePageUrl() {
        return mPreferences.getString(Keys.HOME_PAGE_URL, null);
    }

    /**
     * Fetch the Original homePage url from SharedPreference.
     */
    public String getOriginalHomePageUrl() {
        return mPreferences.getString(Keys.ORIGINAL_HOME_PAGE_URL, null);
    }

    /**
     * Stores whether the app is waiting for json to be written.
     * 
     * @param waiting
     */
    public void setWaitingForjsonToWrite(boolean waiting) {
        mEditor.putBoolean(Keys.WAITING_FOR_JSON_WRITING, waiting).apply();
    }

    /**
     * To check whether user reached the app or in library screen.
     * 
     * @param insideTheApp
     */
    public void setInsideTheApp(boolean insideTheApp) {
        mEditor.putBoolean(Keys.INSIDE_THE_APP, insideTheApp).apply();
    }

    public boolean getInsidetheApp() {
        return mPreferences.getBoolean(Keys.INSIDE_THE_APP, false);
    }

    /**
     * Stores the hash value of json data with the corresponding catID as key.
     * {catID : hash value}
     * 
     * @param catID
     * @param hashValue
     */
    public void addHash(String catID, String hashValue) {
        // catID is used as the raw key in the same file as the Keys entries. A catID equal to one
        // of those key strings would overwrite that entry.
        mEditor.putString(catID, hashValue).apply();
    }

    /**
     * Fetch the hash for corresponding catID.
     * 
     * @param catID
     */
    public String getHash(String catID) {
        // Returns "" rather than null for an unknown catID.
        return mPreferences.getString(catID, "");
    }

    /**
     * Stores the netId.
     * 
     * @param netId
     */
    public void setNetid(String netId) {
        mEditor.putString(Keys.NET_ID, netId).apply();
    }

    /**
     * Returns the stored netId.
     */
    public String getNetid() {
        return mPreferences.getString(Keys.NET_ID, null);
    }

    public String getWorkspaceUname() {
        return mPreferences.getString(Keys.WORKSPACE_UNAME, null);
    }

    public void setWorkspaceUname(String uname) {
        mEditor.putString(Keys.WORKSPACE_UNAME, uname).apply();
    }

    public String getWorkspacePass() {
        return mPreferences.getString(Keys.WORKSPACE_PASS, null);
    }

    public void setWorkspacePass(String pass) {
        mEditor.putString(Keys.WORKSPACE_PASS, pass).apply();
    }

    /**
     * Saves the section menu style.
     * 
     * @param sectionMenuStyle
     */
    public void setSectionMenustyle(String sectionMenuStyle) {
        mEditor.putString(Keys.SECTION_MENU_STYLE, sectionMenuStyle).apply();
    }

    /**
     * Returns the section menu style.
     */
    public String getSectionMenustyle() {
        return mPreferences.getString(Keys.SECTION_MENU_STYLE, null);
    }

    /**
     * Saves the section width.
     * 
     * @param sectionWidth
     */
    public void setSectionWidth(String sectionWidth) {
        mEditor.putString(Keys.SECTION_WIDTH, sectionWidth).apply();
    }

    /**
     * Returns the section width.
     */
    public String getSectionWidth() {
        return mPreferences.getString(Keys.SECTION_WIDTH, null);
    }

    /**
     * Saves the section height.
     * 
     * @param sectionHeight
     */
    public void setSectionHeight(String sectionHeight) {
        mEditor.putString(Keys.SECTION_HEIGHT, sectionHeight).apply();
    }

    /**
     * Returns the section height.
     */
    public String getSectionHeight() {
        return mPreferences.getString(Keys.SECTION_HEIGHT, null);
    }

    /**
     * set json is saved flag.
     * 
     * @param status
     */
    public void setJsonSaved(boolean status) {
        mEditor.putBoolean(Keys.JSON_STORED, status).apply();
    }

    /**
     * to check json is saved or not.
     */
    public boolean isJsonSaved() {
        return mPreferences.getBoolean(Keys.JSON_STORED, false);
    }

    public void setSubscriptionActivated(boolean subscriptionActivated) {
        mEditor.putBoolean(Keys.SUBSCRIPTION_ACTIVATED, subscriptionActivated).apply();
    }

    public boolean getSubscriptionActivated() {
        return mPreferences.getBoolean(Keys.SUBSCRIPTION_ACTIVATED, false);
    }

    /**
     * Clear all the shared preferences data.
     */
    public void clearData() {
        // Runs synchronously, unlike the apply() writes. It removes every key, including
        // per-category hashes and APP_VERSION. mCurrSelectedWorkSpaceApp is kept in memory and is
        // not cleared.
        mEditor.clear();
        mEditor.commit();
    }

    /**
     * @return curr selected workspaceApp
     */
    public WorkspaceApps getCurrSelectedWorkSpaceApp() {
        // Held only in memory, so it is lost when the process ends and is not restored from
        // preferences.
        return mCurrSelectedWorkSpaceApp;
    }

    public void setCurrSelectedWorkSpaceApp(WorkspaceApps mCurrSelectedWorkSpaceApp) {
        this.mCurrSelectedWorkSpaceApp = mCurrSelectedWorkSpaceApp;
    }

    public void setWorkspacePreviewMsgDisplayed(boolean displayed) {
        mEditor.putBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, displayed).apply();
    }

    public boolean getWorkspacePreviewMsgDisplayed() {
        return mPreferences.getBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, false);
    }

    private static String APP_VERSION = "APP_VERSION";

    /**
     * Stores the app version as "netid_version".
     * 
     * @param netid
     * @param version
     */
    public void setAppVersion(String netid, String version) {
        // Stores e.g. netid "12", version "3.1" as "12_3.1". The joined form is not unique:
        // "1_2"+"3" and "1"+"2_3" both give "1_2_3".
        mEditor.putString(APP_VERSION, netid + "_" + version).apply();
    }

    /**
     * @param netid
     * @param version
     * @return true if the stored app version matches "netid_version"
     */
    public boolean isAppVersion(String netid, String version) {
        netid = netid + "_" + version;
        // Returns false when nothing was stored or the joined string differs in any character.
        if (netid.equals(mPreferences.getString(APP_VERSION, null))) {
            return true;
        }
        return false;
    }

    /**
     * These strings are the keys already on disk. Renaming one orphans previously stored values.
     */
    private static class Keys {

        static final String APP_FIRST_LAUNCH = "app_first_launch";
        public static final String APP_INSTALLED_TIMESTAMP = "installed_timestamp";
        static final String TEMPLATE_CACHED = "template_cached";
        static final String JSON_IMAGES_CACHED = "json_images_cached";
        static final String HOME_PAGE_URL = "home_page_url";
        static final String WAITING_FOR_JSON_WRITING = "writing_for_json";
        static final String ALL_CATS_DOWNLOADED = "all_cats_downloaded";
        static final String INSIDE_THE_APP = "inside_the_app";
        static final String ORIGINAL_HOME_PAGE_URL = "original_home_page_url";
        static final String JSON_SAVING_STATE = "json_saving_state";
        static final String NET_ID = "net_id";
        static final String WORKSPACE_UNAME = "wUname";
        static final String WORKSPACE_PASS = "wPass";
        static final String SECTION_MENU_STYLE = "section_menu_style";
        public static final String SECTION_WIDTH = "section_width";
        public static final String SECTION_HEIGHT = "section_height";
        public static final String JSON_STORED = "json_stored";
        public static final String SUBSCRIPTION_ACTIVATED = "subscription_activated";
        static final String WORKSPACE_PREVIEW_MESSAGE = "workspacePreviewMsgDisplayed";

    }

}
