/*
 * Drives the app through Robolectric against a local StubServer and checks how new content reaches
 * the screen: on a relaunch, through a page's pull-down refresh, and when a refresh fails and the
 * user cancels or retries from the connection-error dialog. Each test gets a new AppDriver in
 * setUp and stops it in tearDown. Tests change server data with putArticle or putTemplate, then
 * trigger the update. Where the request log is checked, it is cut at a count taken just before the
 * action, so only the requests that action caused are examined.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Updates: on relaunch, by a pull-down on a page, and failed ones the user cancels or retries. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Driver used by every test and helper; setUp replaces it for each test, and the retry tests
     * reassign its server field once the first server has been stopped.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** Ends the process and starts the app again against the same server. */
    private void relaunch() throws Exception {
        // The activity goes through pause, stop and destroy in lifecycle order before
        // AppDriver.newProcess, so the next launch starts after a full teardown.
        mApp.controller.pause().stop().destroy();
        AppDriver.newProcess();
        mApp.launchHome();
    }

    @Test
    public void aRelaunchFetchesOnlyTheChangedCategoryAndShowsIt() throws Exception {
        mApp.launchHome();
        mApp.server.putArticle("1234", "102", "10201", "Stadium roof finished", "<p>Done.</p>");
        // Requests logged so far. The subList below keeps only what the relaunch asked for: with
        // 40 entries logged here, entries 40 onward belong to the relaunch.
        int before = mApp.server.requests().size();

        relaunch();
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Stadium roof finished"));
        List<String> asked = mApp.server.requests().subList(before, mApp.server.requests().size());
        assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.startsWith("GET /refresh/1234/102")));
        // No request may go to the JSON, template, settings or ads paths, so the relaunch must use
        // only the refresh path of the changed category.
        assertFalse(asked.toString(), asked.stream().anyMatch(r -> r.matches("GET /(json|templates|settings|ads)/.*")));
    }

    @Test
    public void aPullDownOnThePageShowsTheServersNewData() throws Exception {
        PagerWebView home = mApp.launchHome().mPagerFragment.getMainWebView();
        AppDriver.click(home, mApp.activity.getString(R.string.base_url) + "articles/1234/103");
        AppDriver.waitFor(() -> mApp.page() != home && AppDriver.html(mApp.page()) != null);
        PagerWebView page = mApp.page();
        assertTrue(AppDriver.html(page).contains("Museum shows a century of posters"));
        mApp.server.putArticle("1234", "103", "10301", "Museum opens a new wing", "<p>New.</p>");

        // Calls the pull-down callback directly instead of performing a swipe; the page should
        // respond only by evaluating oTmpl.refresh() in its script, which the next line checks.
        page.onRefreshStarted(page);
        assertEquals("oTmpl.refresh();", shadowOf(page).getLastEvaluatedJavascript());
        // The page script's answer is simulated by clicking this appsurl link, and that click
        // starts the fetch; the type value is passed as it stands.
        AppDriver.click(page, "http://appsurl/refresh?type=3");
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Museum opens a new wing"));
        assertFalse(AppDriver.html(mApp.page()).contains("Museum shows a century of posters"));
        // The static pull-down flag is expected to be back to false once the refreshed page is
        // shown.
        assertFalse(GarlalixCruzActivity.mIsPullDownRefresh);
    }

    @Test
    public void aPullDownOfOneCategoryFetchesOnlyItAndShowsItsNewArticle() throws Exception {
        PagerWebView home = mApp.launchHome().mPagerFragment.getMainWebView();
        AppDriver.click(home, mApp.activity.getString(R.string.base_url) + "articles/1234/111");
        AppDriver.waitFor(() -> mApp.page() != home && AppDriver.html(mApp.page()) != null);
        mApp.server.putArticle("1234", "111", "11109", "Market stays on the quay", "<p>Stays.</p>");
        // Log size before the category refresh, so the check below sees only requests made after
        // the click.
        int before = mApp.server.requests().size();

        AppDriver.click(mApp.page(), "http://appsurl/refresh?type=5");
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Market stays on the quay"));
        // Waits for both the flag and Utility's dialog to clear, so the refresh has ended before
        // the request log is read.
        AppDriver.waitFor(() -> !GarlalixCruzActivity.mIsPullDownRefresh && Utility.sDialog == null);
        List<String> asked = mApp.server.requests().subList(before, mApp.server.requests().size());
        // Requests under /ajax/record are ignored, and every other request must be for category
        // 111, so no other category is fetched again.
        assertTrue(asked.toString(), asked.stream().filter(r -> !r.startsWith("GET /ajax/record"))
                .allMatch(r -> r.startsWith("GET /refresh/1234/111")));
    }

    /** Pulls down on the page while the server is gone and waits for the connection-error dialog. */
    private AlertDialog failedRefresh(PagerWebView page) {
        // Stopping the driver's server makes the refresh fail. The wait matches the dialog by its
        // message, so an unrelated dialog does not end it.
        mApp.stop();
        AppDriver.click(page, "http://appsurl/refresh?type=3");
        String error = mApp.activity.getString(R.string.connection_error_msg);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aFailedRefreshTheUserCancelsLeavesThePreviousData() throws Exception {
        mApp.launchHome();
        PagerWebView page = mApp.page();
        String shown = AppDriver.html(page);

        // The negative button cancels the refresh. The app then shows a new page whose markup,
        // with resource references stripped, must equal the markup shown before.
        failedRefresh(page).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> mApp.page() != page && AppDriver.html(mApp.page()) != null);
        assertEquals(AppDriver.withoutResources(shown), AppDriver.withoutResources(AppDriver.html(mApp.page())));
    }

    @Test
    public void aFailedRefreshRetriedOnceTheServerIsBackShowsItsData() throws Exception {
        mApp.launchHome();
        PagerWebView page = mApp.page();
        AlertDialog dialog = failedRefresh(page);
        // A new server on the same port takes the place of the stopped one, so the positive
        // (retry) button reaches it and finds the changed article.
        mApp.server = StubServer.start(AppDriver.PORT);
        mApp.server.putArticle("1234", "102", "10201", "Stadium roof finished", "<p>Done.</p>");

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Stadium roof finished"));
    }

    @Test
    public void categoriesUpdatedOnRelaunchUnderTwoRootsAreKeptForTheNextStart() throws Exception {
        mApp.launchHome();
        mApp.server.putArticle("1234", "102", "10201", "Stadium roof finished", "<p>Done.</p>");
        mApp.server.putArticle("1234", "111", "11101", "Market stays on the quay", "<p>Stays.</p>");
        relaunch();
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Market stays on the quay")
                && AppDriver.html(mApp.page()).contains("Stadium roof finished"));

        // The server is stopped before the second relaunch, so both updated categories must be
        // shown without any request reaching it.
        mApp.stop();
        relaunch();
        assertTrue(AppDriver.html(mApp.page()).contains("Market stays on the quay"));
        assertTrue(AppDriver.html(mApp.page()).contains("Stadium roof finished"));
    }

    /** Changes an article and the home page's template on the server. */
    private void changeArticleAndTemplate() throws Exception {
        mApp.server.putArticle("1234", "102", "10201", "Stadium roof finished", "<p>Done.</p>");
        // Reads the default home template from the server's data folder and stores a copy with a
        // changed title, so a fetched template can be told apart by <title>Home, new</title>.
        String home = new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA, "1234/templates/categories/home.html")));
        mApp.server.putTemplate("1234", "categories", "home", home.replace("<title>Home</title>", "<title>Home, new</title>"));
    }

    /** After a first run, a relaunch finds both changed, and the connection fails right after the status check. */
    private AlertDialog failedUpdateOnRelaunch() throws Exception {
        mApp.launchHome();
        // Waits until the template cache is marked, so the relaunch below starts from a cached
        // template.
        AppDriver.waitFor(() -> PreferencesManager.instance(mApp.activity).isTemplateCached());
        changeArticleAndTemplate();
        // stopAfter places the failure between the status request and the downloads that follow
        // it.
        mApp.server.stopAfter("/status/");
        mApp.controller.pause().stop().destroy();
        AppDriver.newProcess();
        // Uses launch rather than launchHome, because this helper waits for the error dialog
        // instead of the home page.
        mApp.launch();
        String error = mApp.activity.getString(R.string.connection_error_msg);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aFailedUpdateOnRelaunchTheUserCancelsShowsTheCopyFromBefore() throws Exception {
        failedUpdateOnRelaunch().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> mApp.page() != null && AppDriver.html(mApp.page()) != null);
        String html = AppDriver.html(mApp.page());
        // After a cancel, the earlier copy is expected: the old title and the News content, but
        // not the changed article.
        assertTrue(html.contains("News") && html.contains("<title>Home</title>"));
        assertFalse(html.contains("Stadium roof finished"));
    }

    @Test
    public void aFailedUpdateOnRelaunchRetriedFetchesTheUpdate() throws Exception {
        AlertDialog dialog = failedUpdateOnRelaunch();
        mApp.server = StubServer.start(AppDriver.PORT);
        // The changes are applied again on the new server instance, since the earlier putArticle
        // and putTemplate calls went to the stopped one.
        changeArticleAndTemplate();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> mApp.page() != null && AppDriver.html(mApp.page()) != null
                && AppDriver.html(mApp.page()).contains("Stadium roof finished"));
        assertTrue(AppDriver.html(mApp.page()).contains("<title>Home, new</title>"));
        String sheet = mApp.activity.getString(R.string.base_url) + "resources/style.css";
        // The stylesheet must also be stored locally, so a retried update fetches resources as
        // well as data and templates.
        AppDriver.waitFor(() -> new File(FileManager.getLocalPathInAssets(mApp.activity, sheet)).isFile());
    }
}
