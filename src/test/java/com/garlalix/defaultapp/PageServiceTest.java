/*
 * Robolectric tests of the appsurl requests a page makes and the JavaScript the app evaluates in
 * reply. setUp launches home, marks it loaded and keeps it as mPage. ask clicks a request URL on
 * that page and waits until the last evaluated script is a call to the named callback, and tests
 * check the text of that call. Other tests check the stub server's request log for article
 * fetches, the toolbars' last scripts for published events and context, a started scan activity
 * and its result, and the content resolver's calendar inserts. swipeToNext drives the pager with
 * raw touch events and manual scroll frames while it advances the main looper's clock.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.WebViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** What pages ask of the app: more articles, JSON, device info, hashes, publish/subscribe, context, the calendar. */
@RunWith(RobolectricTestRunner.class)
public class PageServiceTest {
    private AppDriver mApp;
    private PagerWebView mPage;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        // The home page, which is the target of every ask.
        mPage = mApp.page();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    private static String js(WebView view) {
        // The shadow records the last script passed to evaluateJavascript; it is null until the
        // first one.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** A link the page's script follows, then the answer it waits for. */
    private String ask(String url, String callback) {
        AppDriver.click(mPage, url);
        // Matching callback plus "(" waits for a call to that exact function, for example gotHash(
        // and not an earlier gotDevice(.
        AppDriver.waitFor(() -> js(mPage) != null && js(mPage).startsWith(callback + "("));
        return js(mPage);
    }

    private static void touch(WebViewPager pager, int action, long down, float x) {
        // Events run at a fixed y of 200, are recycled after dispatch, and each one advances the
        // looper 20 ms.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200, 0);
        pager.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A finger swipe to the next page, once that page reports itself loaded. */
    private static void swipeToNext(WebViewPager pager) {
        // The next page is found by its tag, the current item plus one, and marked loaded first,
        // because a swipe onto an unloaded page does not move the pager.
        View next = pager.findViewWithTag(pager.getCurrentItem() + 1);
        AppDriver.finishLoading((PagerWebView) next.findViewById(R.id.pagerWebView1));
        long down = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, down, 300);
        // Drags from x 300 to 20 in 40-pixel steps: seven MOVEs from 260 down to 20, then UP at
        // 20.
        for (int x = 260; x >= 20; x -= 40) {
            touch(pager, MotionEvent.ACTION_MOVE, down, x);
        }
        touch(pager, MotionEvent.ACTION_UP, down, 20);
        // Fifty frames of computeScroll, each 20 ms apart, give the settle animation one second to
        // finish.
        for (int frame = 0; frame < 50; frame++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void swipingToTheLastArticleLoadsTheNextArticlesOfTheCategory() {
        // Opens article 10201 of category 102, whose pager starts with 5 pages.
        AppDriver.click(mPage, mApp.activity.getString(R.string.base_url) + "article/1234/102/10201");
        AppDriver.waitFor(() -> mApp.page() != mPage);
        WebViewPager pager = (WebViewPager) mApp.activity.mPagerFragment.getView().findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            swipeToNext(pager);
        }
        // Reaching the last of the 5 pages must trigger a fetch of /more/1234/102/5/7, growing the
        // adapter to 12 = 5 + 7, with article 10206 on the page tagged 5.
        assertEquals(4, pager.getCurrentItem());
        AppDriver.waitFor(() -> pager.getAdapter().getCount() == 12);
        assertTrue(mApp.server.requests().contains("GET /more/1234/102/5/7"));
        assertTrue(AppDriver.html((WebView) pager.findViewWithTag(5).findViewById(R.id.pagerWebView1)).contains("\"10206\""));
    }

    @Test
    public void aPageAskingForMoreArticlesGetsTheNextOnesInItsCallback() {
        // With cnt=3 the server is asked for /more/1234/102/5/3; the answer must hold exactly
        // 10206 to 10208.
        String answer = ask("http://appsurl/getjson/articles/102?cnt=3&callback=gotArticles", "gotArticles");
        assertTrue(mApp.server.requests().contains("GET /more/1234/102/5/3"));
        assertTrue(answer.contains("\"10206\"") && answer.contains("\"10208\"") && !answer.contains("\"10209\""));
    }

    @Test
    public void aPageGetsTheSkeletonSettingsAndAdsItAsksFor() {
        // Both spellings, getJson and getjson, and both parameter names, cb and callback, are used
        // across these tests.
        assertTrue(ask("http://appsurl/getJson/skeleton?cb=gotSkeleton", "gotSkeleton").contains("\"title\":\"Sports\""));
        assertTrue(ask("http://appsurl/getJson/settings/?cb=gotSettings", "gotSettings").contains("\"maxArticles\":\"100\""));
        assertTrue(ask("http://appsurl/getJson/ads/?cb=gotAds", "gotAds").contains("\"id\":\"ad-1\""));
    }

    @Test
    public void deviceInfoAStoredHashAndAPublishedEventReachTheirCallbacks() {
        // The device answer must contain GarlalixCruzActivity.uniqueId; a value stored with
        // addhash comes back from gethash as the string "18".
        assertTrue(ask("http://appsurl/deviceinfo?callback=gotDevice", "gotDevice").contains(GarlalixCruzActivity.uniqueId));
        ask("http://appsurl/addhash?key=fontSize&value=18&callback=added", "added");
        assertEquals("gotHash(\"18\");", ask("http://appsurl/gethash?key=fontSize&callback=gotHash", "gotHash"));

        WebView top = mApp.activity.findViewById(R.id.top_webview);
        // The event JSON is URL-encoded {"title":"Goal"}; the top toolbar must receive it as a
        // showRead publish for the articleRead event.
        AppDriver.click(mPage, "http://appsurl/publish?event=articleRead&json=%7B%22title%22%3A%22Goal%22%7D&callback=published");
        AppDriver.waitFor(() -> "oTmpl.publish('showRead', {\"title\":\"Goal\"});".equals(js(top)));
    }

    @Test
    public void theContextAPageGivesOnItsBridgeThreadReachesTheToolbars() throws Exception {
        // After loading, the page was last asked for its context through oTmpl.getContext().
        assertEquals("oTmpl.getContext();", js(mPage));
        // The answer comes from a separate thread, as a JavaScript bridge call would; the main
        // looper is then idled 100 ms per poll until the bottom toolbar gets the same JSON through
        // setContext.
        Thread bridge = new Thread(() -> mPage.getJsInterface().getContextCall("{\"title\":\"News\"}"));
        bridge.start();
        bridge.join();
        WebView bottom = mApp.activity.findViewById(R.id.bottom_webview);
        AppDriver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "oTmpl.setContext({\"title\":\"News\"});".equals(js(bottom));
        });
    }

    @Test
    public void aScannedQrCodeReachesThePagesCallback() {
        AppDriver.click(mPage, "http://appsurl/QRReader?callback=gotCode");
        AppDriver.waitFor(() -> shadowOf(mApp.activity).peekNextStartedActivityForResult() != null);
        // The scan request must be started for a result with the SCAN action; the SCAN_RESULT
        // returned with RESULT_OK reaches the page as gotCode("ticket-7").
        Intent scan = shadowOf(mApp.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(mApp.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ticket-7"));
        assertEquals("gotCode(\"ticket-7\");", js(mPage));
    }

    @Test
    public void anEventAddedToTheCalendarReportsSuccessToThePage() {
        // Start and end are sent as date and time with an encoded space; a successful insert
        // answers calAdded(true), and the first insert's TITLE is Match.
        assertEquals("calAdded(true);", ask("http://appsurl/addToCal?startDate=2024-05-01%2010:00"
                + "&endDate=2024-05-01%2012:00&title=Match&callback=calAdded", "calAdded"));
        assertEquals("Match", shadowOf(mApp.activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(CalendarContract.Events.TITLE));
    }
}
