/*
 * Robolectric tests of app start-up, each using a fresh AppDriver created in setUp and stopped in
 * tearDown, whose activity, controller and stub server the tests read directly. Before launching,
 * a test may set manifest meta-data, stored preferences and files, the server's data and settings,
 * or a null active network. The tests then check the shown page's HTML, the server's request log,
 * preferences, cached files, and messages collected by a recording Handler. The offline cases need
 * a first online launch to have finished writing the cache and the template before the process is
 * replaced.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.HomePageManager;
import com.garlalix.stubserver.StubServer;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Start of the app: launch routing, the first run against the server, and the start from the cache. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Rebuilt before each test so that no activity or server carries over between tests; a test
     * may replace its server or stop it part way.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that already stopped the driver or launched again
        // after stopping it.
        mApp.stop();
    }

    @Test
    public void withoutANetworkIdTheLauncherSaysSoAndStartsNothing() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Sets net_id to 0 in the package info that Robolectric serves, so the launcher reads zero
        // as the network id.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putInt("net_id", 0);
        // instanceof is also false for null, so this holds whether the launch returns nothing or
        // some other activity.
        assertFalse(mApp.launch() instanceof GarlalixCruzActivity);
        assertEquals("Network ID is not available", AppDriver.alertMessage());
    }

    @Test
    public void aChangedAppVersionWipesFilesAndPreferencesBeforeTheStart() throws Exception {
        PreferencesManager prefs = PreferencesManager.instance(RuntimeEnvironment.getApplication());
        // Stores version 0.9 for id 1234, which differs from the installed versionName, so the
        // launch sees a changed version; the old home URL and the stale file below are what it
        // must wipe.
        prefs.setAppVersion("1234", "0.9");
        prefs.setHomePageUrl("http://old/home");
        File stale = new File(FileManager.getBaseDirectory(RuntimeEnvironment.getApplication()), "stale");
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // the set-up from failing in that case.
        assertTrue(stale.getParentFile().mkdirs() || stale.getParentFile().isDirectory());
        assertTrue(stale.createNewFile());

        mApp.launchHome();
        assertFalse(stale.exists());
        // After the wipe, the stored version must match the installed versionName and the old home
        // URL must be gone.
        assertTrue(PreferencesManager.instance(mApp.activity).isAppVersion("1234",
                mApp.activity.getPackageManager().getPackageInfo(mApp.activity.getPackageName(), 0).versionName));
        assertFalse("http://old/home".equals(PreferencesManager.instance(mApp.activity).getHomePageUrl()));
    }

    @Test
    public void firstRunShowsTheHomeCategoryPageWithItsToolbars() throws Exception {
        mApp.launchHome();
        String home = AppDriver.html(mApp.page());
        assertTrue(home.contains("\"category_id\""));
        assertTrue(home.contains("News"));
        // The request log must include the JSON fetch for id 1234, which shows the first run went
        // to the server.
        assertTrue(mApp.server.requests().toString().contains("/json/1234/"));
        assertNotNull(AppDriver.html(mApp.activity.findViewById(R.id.top_webview)));
        assertNotNull(AppDriver.html(mApp.activity.findViewById(R.id.bottom_webview)));
    }

    @Test
    public void withTheLatestCategoryOnLaunchButNoAddedDatesTheFirstRunShowsTheHomePage() throws Exception {
        // Stops the default server so that an edited copy of its data can be served on the same
        // port.
        mApp.server.stop();
        File data = Files.createTempDirectory("stubserver").toFile();
        FileUtils.copyDirectory(new File(StubServer.DEFAULT_DATA), data);
        for (File cat : new File(data, "1234/categories").listFiles()) {
            // Removes every "added" field and its trailing comma from each category file, so that
            // no category has an added date.
            Files.writeString(cat.toPath(), Files.readString(cat.toPath()).replaceAll("\"added\": \"[^\"]*\",", ""));
        }
        mApp.server = StubServer.start(AppDriver.PORT, data);
        // With contentOnLaunch set to latest and no dates to compare, the launch is still expected
        // to show the home page with News.
        mApp.server.putSetting("1234", "contentOnLaunch", "\"latest\"");
        mApp.launchHome();
        assertTrue(AppDriver.html(mApp.page()).contains("News"));
    }

    @Test
    public void aSecondLaunchOfflineShowsTheHomePageFromDiskWithTheStoredTemplateResources() throws Exception {
        mApp.launchHome();
        String home = AppDriver.html(mApp.page());
        // The files are written in the background; the user leaves once they are.
        AppDriver.waitFor(() -> FileManager.isCacheDataExist(mApp.activity)
                && PreferencesManager.instance(mApp.activity).isTemplateCached());
        // The activity goes through pause, stop and destroy before the driver stops; then the
        // network is removed and newProcess is called before the second launch.
        mApp.controller.pause().stop().destroy();
        mApp.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppDriver.newProcess();

        mApp.launchHome();
        // Compared after withoutResources, because the cached page points its resources at local
        // files; the loop below checks that for the page and for both toolbars.
        assertEquals(AppDriver.withoutResources(home), AppDriver.withoutResources(AppDriver.html(mApp.page())));
        // The style sheet URL is base_url plus resources/style.css; getLocalPathInAssets gives its
        // stored copy, which must not be empty.
        String sheet = mApp.activity.getString(R.string.base_url) + "resources/style.css";
        String local = FileManager.getLocalPathInAssets(mApp.activity, sheet);
        assertTrue(new File(local).length() > 0);
        for (WebView view : new WebView[] {mApp.page(), mApp.activity.findViewById(R.id.top_webview),
                mApp.activity.findViewById(R.id.bottom_webview)}) {
            assertTrue(AppDriver.html(view).contains("file://" + local));
            assertFalse(AppDriver.html(view).contains(sheet));
        }
    }

    /** A main-thread handler keeping the data of the last message of each code. */
    private static Handler recorder(Map<Integer, Bundle> received) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A later message with the same code replaces the earlier bundle; the map is
                // concurrent because tests poll it through waitFor.
                received.put(msg.what, msg.getData());
            }
        };
    }

    @Test
    public void offlineTheHomePageManagerSendsTheStoredHomePage() throws Exception {
        mApp.launchHome();
        // The network is removed after an online launch, so downloadHomePageUrl has to answer from
        // storage, and the success bundle's pageName must be home.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Map<Integer, Bundle> received = new ConcurrentHashMap<>();
        HomePageManager.getInstance(mApp.activity).downloadHomePageUrl(recorder(received), false);
        AppDriver.waitFor(() -> received.containsKey(HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS));
        assertEquals("home", received.get(HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS).getString("pageName"));
    }

    @Test
    public void theLoadedCategoriesAnswerLookupsAndAFetchOfAllCategoriesIsSaved() throws Exception {
        mApp.launchHome();
        FileSystemJsonManager json = FileSystemJsonManager.getInstance(mApp.activity);
        // Category 999 is not in the stub data, so these lookups return null instead of throwing;
        // category 0 with a null array also gives null.
        assertNull(json.getZerothTemplate(999, "articles", null, null));
        assertNull(json.getArticleIDFromPosition(0, 999));
        // For category 102, the first array entry's article_tmpl is "detail", and index 0 selects
        // it.
        assertEquals("detail", json.getTemplateName(102, "article", new JSONArray("[{\"article_tmpl\": \"detail\"}]"), 0));
        assertNull(json.getTemplateName(0, "article", null, 0));

        Map<Integer, Bundle> received = new ConcurrentHashMap<>();
        // Fetches with id -1 and mode all; the success message's catid is expected to be 101.
        json.downloadSaveSpecifiedCatJsonData(mApp.activity, "-1", recorder(received), "all");
        AppDriver.waitFor(() -> received.containsKey(FileSystemJsonManager.MSG_CAT_FETCH_SUCCESS));
        assertEquals("101", received.get(FileSystemJsonManager.MSG_CAT_FETCH_SUCCESS).getString("catid"));
    }

    @Test
    public void withNoCacheAndNoServerTheNoInternetAlertShows() throws Exception {
        // The server is stopped and the network removed before the first launch, so neither the
        // cache nor the server can supply a page; the test waits for the alert to appear.
        mApp.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        mApp.launch();
        AppDriver.waitFor(() -> AppDriver.alertMessage() != null);
        assertEquals(mApp.activity.getString(R.string.no_internet_msg), AppDriver.alertMessage());
        assertNull(mApp.page());
    }
}
