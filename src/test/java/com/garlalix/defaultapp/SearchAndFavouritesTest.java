package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.WebviewDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

/** Search results and the favourites, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndFavouritesTest {
    /**
     * Base for the search, article and favourites links. The marker strings the tests wait for
     * come from what the server returns on these paths.
     */
    private static final String BASE = "http://127.0.0.1:8765/";
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** A link tap on a page or toolbar, then the page on screen once it holds the expected text and has loaded. */
    private String follow(PagerWebView from, String url, String expected) {
        AppDriver.click(from, url);
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains(expected));
        AppDriver.finishLoading(mApp.page());
        return AppDriver.html(mApp.page());
    }

    private String openFavourites() {
        return follow(mApp.activity.findViewById(R.id.top_webview), BASE + "favorites/1234", "<h2>Favourites</h2>");
    }

    private PagerWebView openArticle() {
        mApp.launchHome();
        follow(mApp.page(), BASE + "article/1234/101/10101", "\"name\": \"detail\"");
        return mApp.page();
    }

    /**
     * Compares only the last script the page evaluated, so a later evaluation replaces the one
     * being waited for.
     */
    private static void waitForScript(PagerWebView page, String js) {
        AppDriver.waitFor(() -> js.equals(shadowOf(page).getLastEvaluatedJavascript()));
    }

    @Test
    public void aSearchListsTheArticlesHoldingTheWordAndNoneForAnUnknownWord() throws Exception {
        mApp.launchHome();
        String found = follow(mApp.page(), BASE + "search/1234/bridge", "\"searchterm\":\"bridge\"");
        assertTrue(found.contains("Harbour bridge reopens"));
        assertFalse(found.contains("Council approves new park"));
        // The static search flag must be set once a search result page is on screen.
        assertTrue(GarlalixCruzActivity.sDisplayedSearch);

        String none = follow(mApp.page(), BASE + "search/1234/zeppelin", "\"searchterm\":\"zeppelin\"");
        // An unknown word still produces a result page, but with an empty data array.
        assertTrue(none.contains("oIP.data = [];"));
    }

    @Test
    public void twoSearchesStartedTogetherEachGetTheirOwnResult() throws Exception {
        mApp.launchHome();
        String bridge = BASE + "search/1234/bridge", park = BASE + "search/1234/park";
        // Both clicks happen before either result is awaited, so the two searches run at the same
        // time. The app keys merged results by URL in mAllMergedTemplates.
        AppDriver.click(mApp.page(), bridge);
        AppDriver.click(mApp.page(), park);
        Map<String, ArrayList<WebviewDto>> merged = mApp.activity.mMergerManager.mAllMergedTemplates;
        AppDriver.waitFor(() -> merged.get(bridge) != null && merged.get(park) != null);
        // Exactly one merged template per URL, each holding only its own word's article, so
        // neither search overwrote or joined the other.
        assertEquals(1, merged.get(bridge).size());
        assertTrue(merged.get(bridge).get(0).mergedTemplateData.contains("Harbour bridge reopens"));
        assertEquals(1, merged.get(park).size());
        assertTrue(merged.get(park).get(0).mergedTemplateData.contains("Council approves new park"));
    }

    @Test
    public void anAddedFavouriteIsListedUntilRemovedAndSurvivesARestart() throws Exception {
        PagerWebView article = openArticle();
        AppDriver.click(article, "http://appsurl/addFav?item_id=10101&callback=done");
        // The app calls the callback named in the link with the item id and a true result.
        waitForScript(article, "done({\"item_id\":\"10101\",\"result\":true});");

        assertTrue(openFavourites().contains("Harbour bridge reopens"));
        String before = AppDriver.html(mApp.page());
        AppDriver.click(mApp.page(), "http://appsurl/delFav?item_id=10101");
        // Waits for any change to the page, since removing an item reloads the list in place.
        AppDriver.waitFor(() -> !AppDriver.html(mApp.page()).equals(before));
        assertTrue(AppDriver.html(mApp.page()).contains("oIP.data = [];"));

        // Added again, then read back after a restart without the server: from the app's own copy.
        AppDriver.click(mApp.page(), "http://appsurl/addFav?item_id=10102");
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Council approves new park"));
        // Order matters: the activity is torn down and the server stopped before the new process.
        // The list opened afterwards must show 10102, and not 10101, which was removed earlier.
        mApp.controller.pause().stop().destroy();
        mApp.stop();
        AppDriver.newProcess();
        mApp.launchHome();
        String favourites = openFavourites();
        assertTrue(favourites.contains("Council approves new park"));
        assertFalse(favourites.contains("Harbour bridge reopens"));
    }

    @Test
    public void withoutAnItemIdThePageAddsAndRemovesItsArticleThroughItsOwnScript() throws Exception {
        PagerWebView article = openArticle();
        AppDriver.click(article, "http://appsurl/addFav");
        // Without item_id, the app calls the page's oTmpl script with the activity's uniqueId
        // instead of a named callback.
        waitForScript(article, "oTmpl.addFavorite('" + GarlalixCruzActivity.uniqueId + "');");
        AppDriver.click(article, "http://appsurl/delFav");
        waitForScript(article, "oTmpl.removeFavorite('" + GarlalixCruzActivity.uniqueId + "');");
    }
}
