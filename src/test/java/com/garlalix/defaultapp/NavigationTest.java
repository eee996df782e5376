/*
 * Robolectric tests of moving between pages, each starting from the home page launched through a
 * fresh AppDriver and its stub server. Navigation is driven by clicking URLs in web views: server
 * URLs built from BASE open pages, and appsurl URLs ask the app for actions such as back, next,
 * prev, a pop-over, an error, or toggling toolbars. Robolectric draws nothing and fires no page
 * events, so the helpers mark pages loaded with AppDriver.finishLoading, send raw MotionEvents for
 * swipes and taps, and call computeScroll while waiting so that scrollers advance. Checks read the
 * pager's current item and scroll offset, the shown page's HTML, the merger's merged templates,
 * and activity fields read directly or through reflection.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PopUpWindowController;
import com.garlalix.defaultapp.ui.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Moving around the app: links between pages, back, home, swiping, the sections menu, pop-overs and toolbars. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Root of the stub server on the loopback address at AppDriver.PORT; page URLs take the form
     * type/1234/…, for example BASE plus articles/1234/101 for the list of category 101.
     */
    private static final String BASE = "http://127.0.0.1:" + AppDriver.PORT + "/";
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** Taps a link on a page and waits until another page is shown, then lets it report itself loaded. */
    private PagerWebView open(PagerWebView from, String url) {
        AppDriver.click(from, url);
        // Requiring a page other than from keeps this from returning at once while the tapped page
        // is still current.
        AppDriver.waitFor(() -> mApp.page() != null && mApp.page() != from && mApp.page().isShown());
        AppDriver.finishLoading(mApp.page());
        return mApp.page();
    }

    /** Waits while the view is drawn: a scrolling view moves only when drawn, and Robolectric draws nothing itself. */
    private static void drawUntil(View view, BooleanSupplier condition) {
        AppDriver.waitFor(() -> {
            // The condition is sampled before the scroll step, so each poll advances the animation
            // one frame until the condition holds.
            boolean done = condition.getAsBoolean();
            view.computeScroll();
            return done;
        });
    }

    private WebViewPager pager() {
        return mApp.activity.mPagerFragment.mViewPager;
    }

    /** The pager rests on a page, and that page is the one shown. */
    private boolean settled() {
        // Resting means scrollX equals current item times width; for example, item 1 on a
        // 480-pixel pager rests at 480. A pager still animating fails this, and the second test
        // makes sure the shown page is the one in that slot.
        return pager().getScrollX() == pager().getCurrentItem() * pager().getWidth() && mApp.page() == pageAt(pager().getCurrentItem());
    }

    private PagerWebView pageAt(int index) {
        // Finds the pager's child at this index and returns the web view inside it.
        return (PagerWebView) pager().getViewAt(index).findViewById(R.id.pagerWebView1);
    }

    /** A quick drag from right to left across the pager, as a finger would. */
    private void swipeLeft() {
        View pager = pager();
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The drag runs at mid-height and starts at 90% of the width.
        float y = at[1] + pager.getHeight() / 2f;
        float x = at[0] + pager.getWidth() * 0.9f;
        float step = pager.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        // Nine events 30 ms apart, each 10% of the width further left: DOWN at 0.9w, seven MOVEs,
        // then UP at 0.1w, so the finger crosses 80% of the pager in 240 ms.
        for (int i = 0; i <= 8; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Sent through the activity's dispatchTouchEvent rather than to the pager, so views
            // above the pager, such as the sliding panel, can intercept them as they would a real
            // finger.
            mApp.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, action, x - i * step, y, 0));
        }
        drawUntil(pager, this::settled);
    }

    @Test
    public void aListAndAnArticleOpenFromHomeAndBackReturnsThroughThem() {
        mApp.launchHome();
        PagerWebView home = mApp.page();
        String homeHtml = AppDriver.html(home);
        AppDriver.finishLoading(home);

        PagerWebView list = open(home, BASE + "articles/1234/101");
        assertTrue(AppDriver.html(list).contains("Council approves new park"));
        PagerWebView article = open(list, BASE + "article/1234/101/10102");
        assertTrue(AppDriver.html(article).contains("A new park with a playground"));
        // After home, list and article, the article 10102 is current at pager item 1.
        assertEquals(1, pager().getCurrentItem());

        // The back action on the bottom toolbar returns to the list; the system back then returns
        // to home, and one more back finishes the activity.
        AppDriver.click(mApp.activity.findViewById(R.id.bottom_webview), "http://appsurl/back");
        AppDriver.waitFor(() -> mApp.page() == list && list.isShown());
        mApp.activity.onBackPressed();
        AppDriver.waitFor(() -> mApp.page() != null && mApp.page().isShown());
        // Resource links are removed before comparing, so only the page content has to match the
        // first home page.
        assertEquals(AppDriver.withoutResources(homeHtml), AppDriver.withoutResources(AppDriver.html(mApp.page())));
        mApp.activity.onBackPressed();
        assertTrue(mApp.activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aSwipeEntersTheNextPageOnceItIsLoadedAndTheCountFollows() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        PagerWebView first = open(mApp.page(), BASE + "article/1234/101/10101");
        TextView count = mApp.activity.mPagerFragment.mCurrentPageText;
        assertEquals("<1 of 3>", count.getText().toString());

        // This swipe comes before page 1 reports itself loaded, so the pager stays on item 0 and
        // the count is unchanged; after finishLoading, the same swipe moves to item 1 and the
        // count reads <2 of 3>.
        swipeLeft();
        assertEquals(0, pager().getCurrentItem());
        assertEquals("<1 of 3>", count.getText().toString());

        AppDriver.finishLoading(pageAt(1));
        swipeLeft();
        assertEquals(1, pager().getCurrentItem());
        assertNotSame(first, mApp.page());
        assertEquals("<2 of 3>", count.getText().toString());
    }

    /** A finger put down at x across the pager and lifted again. */
    private void tap(float x) {
        int[] at = new int[2];
        pager().getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP are both sent at the same point, each stamped 50 ms after the down time.
            mApp.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, at[0] + x, at[1] + pager().getHeight() / 2f, 0));
        }
    }

    @Test
    public void aTapAtTheLeftEdgeThatOpensNoPanelLeavesLaterTouchesToThePager() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        // SlidingPanel's flags are read through static methods, so they show the panel's state
        // before and after the two taps.
        assertTrue(SlidingPanel.isTouchHandled());
        // A tap 10 pixels from the left edge opens no panel; the following tap in the middle must
        // then not count as a started swipe.
        tap(10);
        tap(pager().getWidth() / 2f);
        assertFalse(SlidingPanel.isSwipeStarted());
    }

    @Test
    public void withDotsTheFragmentStillFollowsTheSwipe() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        open(mApp.page(), BASE + "article/1234/101/10101");
        // The dot indicator is visible for this article, and the fragment's mCurrentPage must
        // still reach 1 after the swipe.
        assertEquals(View.VISIBLE, mApp.activity.findViewById(R.id.dot_indicator_layout).getVisibility());
        AppDriver.finishLoading(pageAt(1));
        swipeLeft();
        assertEquals(1, mApp.activity.mPagerFragment.mCurrentPage);
    }

    @Test
    public void theSectionsMenuOpensAndOpensAPickedSectionAndAPopOverOpensAndCloses() throws Exception {
        mApp.launchHome();
        PagerWebView home = mApp.page();
        AppDriver.finishLoading(home);
        PagerWebView top = mApp.activity.findViewById(R.id.top_webview);
        SlidingPanel panel = mApp.activity.findViewById(R.id.parent_layout);

        // A sections link with cat=101 on the top toolbar slides the panel open, and the menu web
        // view then lists Local; opening a section from it slides the panel shut again.
        AppDriver.click(top, BASE + "sections/1234?cat=101");
        drawUntil(panel, panel::isOpen);
        PagerWebView menu = mApp.activity.findViewById(R.id.webview1);
        assertTrue(AppDriver.html(menu).contains("\"Local\""));
        PagerWebView local = open(menu, BASE + "articles/1234/111");
        assertTrue(AppDriver.html(local).contains("Farmers market"));
        drawUntil(panel, () -> !panel.isOpen());

        // The pop-over request carries y=44, autoclose=true and the encoded URL of the sections
        // page to show.
        AppDriver.click(top, "http://appsurl/popover/?y=44&autoclose=true&url="
                + java.net.URLEncoder.encode(BASE + "sections/1234?cat=101", "UTF-8"));
        // The pop-over's web view is read through reflection and is only usable once it has HTML.
        AppDriver.waitFor(() -> popoverPage() != null && AppDriver.html(popoverPage()) != null);
        PagerWebView popover = popoverPage();
        assertTrue(AppDriver.html(popover).contains("\"Local\""));
        // Robolectric fires no load callbacks, so onPageFinished is called by hand; after it, the
        // latest popup window must be showing, and the close action hides it.
        shadowOf(popover).getWebViewClient().onPageFinished(popover, null);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        AppDriver.click(popover, "http://appsurl/close");
        assertFalse(window.isShowing());

        // A pop-over of an outside page, from the pop-over and from a toolbar, opens in the in-app browser instead.
        String story = "http://news.example/story";
        String link = "http://appsurl/popover/?y=44&url=" + java.net.URLEncoder.encode(story, "UTF-8");
        // Clears the earlier started activities so that the next two come from the two clicks
        // below.
        shadowOf(mApp.activity).clearNextStartedActivities();
        AppDriver.click(popover, link);
        AppDriver.click(top, link);
        // A condition that already holds, used only to let waitFor give queued work a turn before
        // the started activities are read.
        AppDriver.waitFor(() -> true);
        for (int i = 0; i < 2; i++) {
            assertEquals(WebviewActivity.class.getName(), shadowOf(mApp.activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The pop-over's own web view must not have loaded the outside story.
        assertNotEquals(story, shadowOf(popover).getLastLoadedUrl());
    }

    @Test
    public void aPagingCategoriesTemplateSpreadsTheCategoriesOverItsPages() throws Exception {
        // Reads the stub home template from disk and serves it with isPaging turned on and
        // portraitObjCount cut from 10 to 2, so the categories are split over several pages.
        String home = new String(Files.readAllBytes(Paths.get("stubs/server/data/1234/templates/categories/home.html")), "UTF-8");
        mApp.server.putTemplate("1234", "categories", "home",
                home.replace("\"isPaging\": false, \"portraitObjCount\": 10", "\"isPaging\": true, \"portraitObjCount\": 2"));
        mApp.launchHome();
        // mAllMergedTemplates maps a page URL to its list of merged pages; this one must hold two,
        // with News and Sports on the first and Culture on the second.
        List<WebviewDto> pages = mApp.activity.mMergerManager.mAllMergedTemplates.get(BASE + "categories/1234?tmpl=home");
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).jsonData.contains("\"News\"") && pages.get(0).jsonData.contains("\"Sports\""));
        assertTrue(pages.get(1).jsonData.contains("\"Culture\"") && !pages.get(1).jsonData.contains("\"News\""));
    }

    @Test
    public void aListLinkNamingATemplateTheAppLacksEndsItsMergeWithNoPages() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        // tmpl=missing names a template the stub data lacks; the test waits until the merge
        // records an entry for the URL, and that entry must be an empty list, not an absent one.
        String url = BASE + "articles/1234/101?tmpl=missing";
        AppDriver.click(mApp.page(), url);
        AppDriver.waitFor(() -> mApp.activity.mMergerManager.mAllMergedTemplates.get(url) != null);
        assertTrue(mApp.activity.mMergerManager.mAllMergedTemplates.get(url).isEmpty());
    }

    @Test
    public void aSectionsMenuOfOneCategoryShowsItAndStaysEmptyForACategoryNotAtTheTopOfTheData() throws Exception {
        String menu = new String(Files.readAllBytes(Paths.get("stubs/server/data/1234/templates/sections/menu.html")), "UTF-8");
        // Serves the sections menu template with ignoreCategory set to false.
        mApp.server.putTemplate("1234", "sections", "menu", menu.replace("\"ignoreCategory\": \"true\"", "\"ignoreCategory\": \"false\""));
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        PagerWebView top = mApp.activity.findViewById(R.id.top_webview);
        SlidingPanel panel = mApp.activity.findViewById(R.id.parent_layout);
        AppDriver.click(top, BASE + "sections/1234/101");
        drawUntil(panel, panel::isOpen);
        PagerWebView sections = mApp.activity.findViewById(R.id.webview1);
        assertTrue(AppDriver.html(sections).contains("\"Local\""));
        // slide toggles the panel shut so that it can open again for the second category.
        mApp.activity.slide();
        drawUntil(panel, () -> !panel.isOpen());
        AppDriver.click(top, BASE + "sections/1234/111");
        drawUntil(panel, panel::isOpen);
        // Category 111 is not at the top of the data, so the same menu web view now holds an empty
        // page.
        assertEquals("", AppDriver.html(sections));
    }

    /** The pop-over's web view, which is off screen until its page has loaded. */
    private PagerWebView popoverPage() {
        try {
            // Reads BaseActivity's mPopUpWindowController, then that controller's mWebView,
            // through reflection; a missing field fails the test as an AssertionError with the
            // cause attached.
            Field controller = BaseActivity.class.getDeclaredField("mPopUpWindowController");
            controller.setAccessible(true);
            Field webView = PopUpWindowController.class.getDeclaredField("mWebView");
            webView.setAccessible(true);
            return (PagerWebView) webView.get(controller.get(mApp.activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theToolbarsToggle() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        PagerWebView article = open(mApp.page(), BASE + "article/1234/101/10101");
        View top = mApp.activity.findViewById(R.id.top_webview);
        View bottom = mApp.activity.findViewById(R.id.bottom_webview);

        // toggle_toolbar twice hides both bars and then shows both; toggle_top_toolbar hides only
        // the top bar, and toggle_bottom_toolbar then hides the bottom one.
        AppDriver.click(article, "http://appsurl/toggle_toolbar");
        AppDriver.waitFor(() -> !top.isShown() && !bottom.isShown());
        AppDriver.click(article, "http://appsurl/toggle_toolbar");
        AppDriver.waitFor(() -> top.isShown() && bottom.isShown());
        AppDriver.click(article, "http://appsurl/toggle_top_toolbar");
        AppDriver.waitFor(() -> !top.isShown() && bottom.isShown());
        AppDriver.click(article, "http://appsurl/toggle_bottom_toolbar");
        AppDriver.waitFor(() -> !bottom.isShown());
    }

    @Test
    public void nextAndPreviousMoveBetweenLoadedPages() {
        mApp.launchHome();
        AppDriver.finishLoading(mApp.page());
        open(mApp.page(), BASE + "article/1234/101/10101");
        PagerWebView bottom = mApp.activity.findViewById(R.id.bottom_webview);

        // next before page 1 has loaded leaves the pager on item 0; after finishLoading, next
        // settles on item 1 and prev settles back on item 0.
        AppDriver.click(bottom, "http://appsurl/next");
        AppDriver.waitFor(() -> true);
        assertEquals(0, pager().getCurrentItem());
        AppDriver.finishLoading(pageAt(1));
        AppDriver.click(bottom, "http://appsurl/next");
        drawUntil(pager(), () -> settled() && pager().getCurrentItem() == 1);
        AppDriver.click(bottom, "http://appsurl/prev");
        drawUntil(pager(), () -> settled() && pager().getCurrentItem() == 0);
    }

    @Test
    public void homeFromADeepPageReturnsToTheFirstPage() {
        mApp.launchHome();
        PagerWebView home = mApp.page();
        String homeHtml = AppDriver.html(home);
        AppDriver.finishLoading(home);
        PagerWebView list = open(home, BASE + "articles/1234/101");
        open(list, BASE + "article/1234/101/10102");

        // The home page URL clicked on the top toolbar from two levels deep must show the home
        // content and empty the fragment back stack.
        AppDriver.click(mApp.activity.findViewById(R.id.top_webview), BASE + "categories/1234?tmpl=home");
        AppDriver.waitFor(() -> mApp.page() != null && mApp.page().isShown());
        assertEquals(AppDriver.withoutResources(homeHtml), AppDriver.withoutResources(AppDriver.html(mApp.page())));
        assertEquals(0, mApp.activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void anErrorPageGoesBackOrHomeWhenThereIsNothingToGoBackTo() {
        mApp.launchHome();
        PagerWebView home = mApp.page();
        String homeHtml = AppDriver.html(home);
        AppDriver.finishLoading(home);
        PagerWebView list = open(home, BASE + "articles/1234/101");

        // The error action shows an alert; its positive button goes back from the list to home.
        AppDriver.click(list, "http://appsurl/error");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> mApp.page() != null && mApp.page() != list && mApp.page().isShown());
        assertEquals(AppDriver.withoutResources(homeHtml), AppDriver.withoutResources(AppDriver.html(mApp.page())));

        PagerWebView shown = mApp.page();
        // On home there is nothing to go back to, so the same steps show home again and the
        // activity stays open.
        AppDriver.click(shown, "http://appsurl/error");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> mApp.page() != null && mApp.page() != shown && mApp.page().isShown());
        assertEquals(AppDriver.withoutResources(homeHtml), AppDriver.withoutResources(AppDriver.html(mApp.page())));
        assertFalse(mApp.activity.isFinishing());
    }
}
