/*
 * Drives the whole app under Robolectric through AppDriver, against local stub servers whose
 * per-app settings each test sets before launching. Every test starts from a fresh simulated
 * process in setUp and stops both servers in tearDown, so requests and state do not carry between
 * tests. The checks reach into activity fields such as mPagerFragment, mMergerManager and
 * mHandler, and into Robolectric shadows of web views, dialogs and connectivity, to see what the
 * user would see or what the servers received.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;

import org.json.douglascrockford.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ads, analytics, push, in-app billing and the offline download of categories, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * New for each test; its constructor resets process state and starts both stub servers.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        // Stopping the servers and waiting for background tasks keeps one test's requests from
        // reaching the next.
        mApp.stop();
    }

    private String base() {
        // Reads from the launched activity, so it is only usable after a launch.
        return mApp.activity.getString(R.string.base_url);
    }

    @Test
    public void aPageThatShowsAdsGetsTheBannerAndAdPagesStandBetweenArticles() throws Exception {
        // Inline ads are turned on with displayCounter 2, and the ad page links to the server's
        // own resources so the tap at the end can be checked against base().
        mApp.server.putSetting("1234", "interstitialAd",
                "{\"enableInline\": true, \"displayCounter\": 2, \"adPage\": \"<a href='${BASE}resources/img/ad.png'>Ad</a>\"}");
        mApp.launchHome();
        // The home page HTML already carries the ad slot before any loading report.
        assertTrue(AppDriver.html(mApp.page()).contains("\"ad-1\""));
        // The banner is checked only after the page reports it has loaded and two seconds of
        // main-looper time have passed.
        AppDriver.finishLoading(mApp.page());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup adLayout = mApp.activity.mPagerFragment.getView().findViewById(R.id.adview_layout);
        assertEquals("banner-phone", ((AdView) adLayout.getChildAt(0)).getAdUnitId());

        String article = base() + "article/1234/101/10101";
        AppDriver.click(mApp.page(), article);
        // The merge runs in the background, so this waits for the article's merged pages and for a
        // page on screen.
        AppDriver.waitFor(() -> mApp.activity.mMergerManager.mAllMergedTemplates.get(article) != null && mApp.page() != null);
        StringBuilder types = new StringBuilder();
        for (WebviewDto page : mApp.activity.mMergerManager.mAllMergedTemplates.get(article)) {
            types.append(page.templateType).append(' ');
        }
        // With displayCounter 2 an ad page (type 6) follows every two articles: three articles
        // give 1 1 6 1, putting the ad at position 2.
        assertEquals("1 1 6 1 ", types.toString());
        ((ViewPager) mApp.activity.mPagerFragment.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
        // Interstitial is the tag the pager's ad page carries once it is shown.
        AppDriver.waitFor(() -> "Interstitial".equals(mApp.page().getTag()));
        // A link tapped in the ad page opens outside the pager, as the started activity's
        // external_webview_url shows.
        AppDriver.click(mApp.page(), base() + "resources/img/ad.png");
        Intent opened = shadowOf(mApp.activity).getNextStartedActivity();
        assertEquals(base() + "resources/img/ad.png", opened.getStringExtra("external_webview_url"));
    }

    @Test
    public void anAdPageFromAnotherServerGetsNoNativeBridgeAndTheAppsOwnPagesKeepIt() throws Exception {
        // The ad page here is a URL on another host, so it is loaded by URL rather than merged
        // into HTML.
        openArticleWithInlineAds("http://ads.example.com/ad", "101/10101");
        assertNotNull(shadowOf(mApp.page()).getJavascriptInterface("GarlalixAndroid"));
        ((ViewPager) mApp.activity.mPagerFragment.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
        AppDriver.waitFor(() -> "Interstitial".equals(mApp.page().getTag()));
        assertEquals("http://ads.example.com/ad", shadowOf(mApp.page()).getLastLoadedUrl());
        // The foreign ad page must not get the bridge that the app's own page had above.
        assertNull(shadowOf(mApp.page()).getJavascriptInterface("GarlalixAndroid"));
    }

    @Test
    public void adPagesKeepTheirSpacingInArticlesLoadedLater() throws Exception {
        List<WebviewDto> first = openArticleWithInlineAds("<p>Ad</p>", "102/10201");
        ViewPager pager = mApp.activity.mPagerFragment.getView().findViewById(R.id.viewpager);
        // The appsurl fetch link asks for the next batch of articles, which grows the adapter past
        // the first list.
        AppDriver.click(mApp.page(), "http://appsurl/fetch");
        AppDriver.waitFor(() -> pager.getAdapter().getCount() > first.size());
        StringBuilder types = new StringBuilder();
        StringBuilder reports = new StringBuilder();
        List<WebviewDto> pages = new ArrayList<>(first);
        // Pages of the later batch come from the article merger's list and are appended after the
        // first batch.
        pages.addAll(mApp.activity.mMergerManager.mArticleHTMLJSONMerger.mWebviewDtos);
        for (WebviewDto page : pages) {
            // A marks an ad page (type 6) and a marks an article.
            types.append(page.templateType == 6 ? 'A' : 'a');
            Matcher report = Pattern.compile("Match report (\\d+)").matcher(page.mergedTemplateData);
            // Only articles' report numbers are collected, so their order shows none was lost or
            // repeated across batches.
            reports.append(page.templateType != 6 && report.find() ? report.group(1) + " " : "");
        }
        // The spacing holds across both batches: every third page is an ad and up to two articles
        // end the list, e.g. aaAaaAaa.
        assertTrue(types.toString(), types.toString().matches("(aaA)+a{0,2}"));
        // Reports 1 to 7 in order show the second batch continued the first without a gap.
        assertTrue(reports.toString(), reports.toString().startsWith("1 2 3 4 5 6 7 "));
    }

    /** Turns inline ads on (one after every two articles), then opens an article from home; gives its pages. */
    private List<WebviewDto> openArticleWithInlineAds(String adPage, String catAndArticle) throws Exception {
        // adPage is spliced in unescaped, so it must contain no double quote.
        mApp.server.putSetting("1234", "interstitialAd", "{\"enableInline\": true, \"displayCounter\": 2, \"adPage\": \"" + adPage + "\"}");
        mApp.launchHome();
        // Reports the home page loaded, as a real web view would, before the article link is
        // tapped.
        AppDriver.finishLoading(mApp.page());
        String article = base() + "article/1234/" + catAndArticle;
        AppDriver.click(mApp.page(), article);
        AppDriver.waitFor(() -> mApp.activity.mMergerManager.mAllMergedTemplates.get(article) != null && mApp.page() != null);
        // The pages merged for that article URL, ad pages included.
        return mApp.activity.mMergerManager.mAllMergedTemplates.get(article);
    }

    private boolean asked(String request) {
        // True only when exactly one request starts with the given text, so a repeated report
        // fails as well as a missing one.
        return mApp.server.requests().stream().filter(r -> r.startsWith(request)).count() == 1;
    }

    @Test
    public void openingPagesReportsTheInstallAndThePageViewsAndAShareItsChannel() throws Exception {
        mApp.launchHome();
        String article = base() + "article/1234/101/10101";
        AppDriver.click(mApp.page(), article);
        // The first view report names article 0 and the activity's unique id; the device must also
        // have been registered once.
        AppDriver.waitFor(() -> asked("GET /ajax/recordArticleView/1234/0/" + GarlalixCruzActivity.uniqueId + "/"));
        assertTrue(asked("GET /device/1234/"));
        assertNotEquals("the device's ID, not this app's", UniqueID.getGobalUniqueAppID(mApp.activity), GarlalixCruzActivity.uniqueId);

        // The share link carries the message and the article URL, encoded so the URL stays one
        // query value.
        AppDriver.click(mApp.page(), "http://appsurl/nativesharepopup?shareMesg=Read&shareLink=" + Uri.encode(article));
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        GridView sheet = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_expandable_grid_view);
        sheet.getAdapter().getView(0, null, sheet).performClick(); // Clipboard
        // The share is reported as a POST naming article 10101 and the chosen channel.
        AppDriver.waitFor(() -> asked("POST /ajax/recordShare/1234/10101/8/"));

        // Closing the activity sends the last view report, now naming article 10101 and category
        // 101.
        mApp.activity.finish();
        mApp.controller.pause().stop().destroy();
        AppDriver.waitFor(() -> asked("GET /ajax/recordArticleView/1234/10101/" + GarlalixCruzActivity.uniqueId + "/101/"));
    }

    @Test
    public void pushOnInTheSettingsRegistersAndOffUnregisters() throws Exception {
        mApp.launchHome();
        // Registration with the push server runs in the background after launch.
        AppDriver.waitFor(() -> GCMRegistrar.isRegisteredOnServer(mApp.activity));
        String regId = GCMRegistrar.getRegistrationId(mApp.activity);
        // The push stub recorded the registration under its id with the app's netId.
        assertEquals("1234", mApp.push.pushRegistrations().get(regId).get("netId"));
        mApp.controller.pause().stop().destroy();
        // Push is switched off in the settings before the next launch.
        mApp.server.putSetting("1234", "isPushNotificationEnabled", "\"false\"");
        PreferencesManager.instance(mApp.activity).setAppVersion("1234", "0.9"); // an app update: a fresh start
        AppDriver.newProcess();
        mApp.launchHome();
        // With push off, the device is unregistered both on the server and locally.
        assertFalse(GCMRegistrar.isRegisteredOnServer(mApp.activity));
        assertEquals("", GCMRegistrar.getRegistrationId(mApp.activity));
    }

    @Test
    public void withThePushServerUnreachableTheDeviceIsNotRegisteredOnItAndTheAppStarts() throws Exception {
        // Nulled so that tearDown does not stop it a second time.
        mApp.push.stop();
        mApp.push = null;
        mApp.launchHome();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // AppDriver.settle only watches BaseApplication.MAIN_THREAD_EXECUTOR, so AsyncTask's pool
        // is drained here too before checking.
        AppDriver.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The local registration id is kept even though registering on the server failed.
        assertFalse(GCMRegistrar.getRegistrationId(mApp.activity).isEmpty());
        assertFalse(GCMRegistrar.isRegisteredOnServer(mApp.activity));
    }

    @Test
    public void aPurchaseAskedByAPageAnswersNotPurchasedToItsCallback() throws Exception {
        mApp.server.putSetting("1234", "inAppBilling", "{\"enabled\": \"true\"}");
        mApp.launchHome();
        AppDriver.click(mApp.page(), "http://appsurl/inAppBilling?type=purchase&productId=premium&callback=bought");
        assertFalse(mApp.activity.mHandler.hasMessages(WebViewHelper.WEBVIEW_HELPER_MSG)); // the page stays
        // The answer arrives as JavaScript calling the callback named in the link.
        AppDriver.waitFor(() -> shadowOf(mApp.page()).getLastEvaluatedJavascript() != null);
        String answer = shadowOf(mApp.page()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("bought({") && answer.contains("\"productId\":\"premium\"")
                && answer.contains("\"purchased\":false"));
    }

    @Test
    public void aDownloadLinkForTwoCategoriesSavesThemForOfflineUseAndCallsThePageBack() throws Exception {
        mApp.launchHome();
        // The link names two categories and asks for image preloading and a progress bar at x 0, y
        // 40, 200 by 8.
        AppDriver.click(mApp.page(), "http://appsurl/download/201,202?preloadImages=true&displayProgressBar=true&x=0&y=40&w=200&h=8");
        // The bar is shown at once, before the download has run.
        assertEquals(View.VISIBLE, GarlalixCruzActivity.sCategoryDownloadProgress.getVisibility());
        // The page is called back with the category ids as strings once both are saved.
        AppDriver.waitFor(() -> "oTmpl.catDownloaded([\"201\",\"202\"]);".equals(shadowOf(mApp.page()).getLastEvaluatedJavascript()));
        assertEquals(View.GONE, GarlalixCruzActivity.sCategoryDownloadProgress.getVisibility());
        // A second download without options is answered the same way.
        AppDriver.click(mApp.page(), "http://appsurl/download/103");
        AppDriver.waitFor(() -> "oTmpl.catDownloaded([\"103\"]);".equals(shadowOf(mApp.page()).getLastEvaluatedJavascript()));

        mApp.controller.pause().stop().destroy();
        // With the servers stopped before the new process, the next launch is offline, so category
        // 202 and its images must come from what was saved.
        mApp.stop();
        AppDriver.newProcess();
        mApp.launchHome();
        AppDriver.click(mApp.page(), base() + "articles/1234/202");
        AppDriver.waitFor(() -> AppDriver.html(mApp.page()).contains("Bakery wins the bread prize"));
        // A non-null response from shouldInterceptRequest means the image is served from the local
        // copy.
        assertNotNull(shadowOf(mApp.page()).getWebViewClient().shouldInterceptRequest(mApp.page(), base() + "resources/img/yellow.png"));
    }

    @Test
    public void onceAPageHasLoadedTheSettingsPreloadCategoriesGetTheirImagesCachedInTheBackground() throws Exception {
        // preloadImages lists category 103 as one whose images are cached in the background.
        mApp.server.putSetting("1234", "preloadImages", "[\"103\"]");
        mApp.launchHome();
        WebViewClient client = shadowOf(mApp.page()).getWebViewClient();
        List<String> images = List.of("orange", "blue", "red");
        // Nothing is cached before the page reports it has loaded.
        assertNull(client.shouldInterceptRequest(mApp.page(), base() + "resources/img/orange.png"));
        AppDriver.finishLoading(mApp.page());
        // All three images of category 103 must become interceptable.
        AppDriver.waitFor(() -> images.stream().allMatch(
                i -> client.shouldInterceptRequest(mApp.page(), base() + "resources/img/" + i + ".png") != null));
    }

    @Test
    public void aCategoryWhoseItemsHaveNoDetailImagesStillGetsItsImagesCached() throws Exception {
        mApp.launchHome();
        WebViewClient client = shadowOf(mApp.page()).getWebViewClient();
        // The category holds one item with an image_url and no detail images; both the category
        // image and the item image must still be cached.
        new JsonDataCacher(mApp.activity).startJsonDataCache(new JSONArray("[{\"cid\": 103, \"category_image_url\": \"" + base()
                + "resources/img/orange.png\", \"103\": [{\"image_url\": \"" + base() + "resources/img/blue.png\"}]}]"), null, null, false);
        AppDriver.waitFor(() -> client.shouldInterceptRequest(mApp.page(), base() + "resources/img/orange.png") != null
                && client.shouldInterceptRequest(mApp.page(), base() + "resources/img/blue.png") != null);
    }

    @Test
    public void whenTheNetworkDropsWhileADownloadLinkCachesImagesTheRunEndsAndCallsThePageBack() throws Exception {
        mApp.launchHome();
        AppDriver.click(mApp.page(), "http://appsurl/download/103?preloadImages=true&displayProgressBar=true&x=0&y=40&w=200&h=8");
        // The network is dropped right after the download starts, while images are being cached.
        shadowOf(mApp.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The page is still called back and the progress bar hidden.
        AppDriver.waitFor(() -> "oTmpl.catDownloaded([\"103\"]);".equals(shadowOf(mApp.page()).getLastEvaluatedJavascript()));
        assertEquals(View.GONE, GarlalixCruzActivity.sCategoryDownloadProgress.getVisibility());
        // Caching is no longer in progress and the images are not marked as cached.
        assertFalse(FileSystemJsonManager.getInstance(mApp.activity).isCachingInProgress());
        assertFalse(PreferencesManager.instance(mApp.activity).isJsonImagesCached());
    }

    @Test
    public void withOmnitureAnalyticsThePagesGoToTheMeasurementLibrary() throws Exception {
        // Switches analytics to the omniture type before launching.
        mApp.server.putSetting("1234", "analytics", "{\"type\": \"omniture\", \"trackingServer\": \"stats\", \"trackingRSID\": \"rs\"}");
        mApp.launchHome();
        AppDriver.click(mApp.page(), base() + "article/1234/101/10101");
        // GarlalixCategoryDisplay must be the last event the measurement library got, after the
        // article page opened.
        AppDriver.waitFor(() -> ADMS_Measurement.sharedInstance() != null
                && "GarlalixCategoryDisplay".equals(ADMS_Measurement.sharedInstance().getLastEvents()));
    }
}
