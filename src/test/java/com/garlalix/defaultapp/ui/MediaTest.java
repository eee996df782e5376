/*
 * Clicks links on the home page AppDriver loads and checks the screen each one starts. A
 * videoviewer link opens VideoActivity, an embed link opens YouTubePlayerActivity, and other
 * outside addresses open WebviewActivity. The WebView here only records calls, so the browser test
 * drives its client by hand through loaded. That lets it check the back, forward, refresh and
 * close controls.
 */
package com.garlalix.defaultapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Video, YouTube and outside links tapped on a page: the player screens and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
        mApp.launchHome();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** Taps the link on the page and shows the screen it starts. */
    private <T extends Activity> T open(String url, Class<T> screen) {
        AppDriver.click(mApp.page(), url);
        // The started intent is taken off the queue, checked against the expected class and built
        // through setup so its views exist.
        Intent next = shadowOf(mApp.activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Searches only the direct children of the content view's root layout, returning null when
        // none is a WebView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        return null;
    }

    /** What the web engine does once a page has loaded: it enters the history, then the client hears of it. */
    private static void loaded(WebView web, String url) {
        // Confirms the screen asked for this URL before its load is marked finished.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void aVideoLinkPlaysItsLinkAndAYouTubeEmbedLinkOpensThePlayer() {
        String clip = mApp.activity.getString(R.string.base_resources_url) + "clip.mp4";
        VideoActivity video = open("http://appsurl/videoviewer?link=" + clip, VideoActivity.class);
        VideoView view = video.findViewById(R.id.surface_view);
        // The link parameter of the videoviewer URL becomes the VideoView's path, and playback is
        // started.
        assertEquals(clip, shadowOf(view).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        YouTubePlayerActivity youTube = open("http://www.youtube.com/embed/M7lc1UVf-VE", YouTubePlayerActivity.class);
        WebView player = youTube.findViewById(R.id.youtube_view);
        // The embed link is loaded over https with autoplay=1 added.
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE?autoplay=1", shadowOf(player).getLastLoadedUrl());
    }

    @Test
    public void anOutsideLinkOpensTheThemedInAppBrowserWhoseToolbarsWorkAndCloseLinkClosesIt() {
        WebviewActivity browser = open("http://news.example/story", WebviewActivity.class);
        WebView web = webView(browser);
        assertEquals("http://news.example/story", web.getUrl());
        View top = browser.findViewById(R.id.www_browser_top_layout);
        // The same light gray top bar as the gallery's.
        assertEquals(Color.argb(255, 240, 240, 240), ((ColorDrawable) top.getBackground()).getColor());

        WebViewClient client = shadowOf(web).getWebViewClient();
        loaded(web, "http://news.example/story");
        // On the first page prev is disabled; a link followed and loaded inside the browser adds
        // history and enables it.
        assertFalse(browser.findViewById(R.id.footer_prev_btn).isEnabled());
        client.shouldOverrideUrlLoading(web, "http://news.example/next");
        loaded(web, "http://news.example/next");
        assertTrue(browser.findViewById(R.id.footer_prev_btn).isEnabled());
        browser.findViewById(R.id.footer_prev_btn).performClick();
        assertEquals("http://news.example/story", web.getUrl());
        // After going back, onPageFinished is called again so the client reads the history and
        // enables next.
        client.onPageFinished(web, web.getUrl());
        assertTrue(browser.findViewById(R.id.footer_next_btn).isEnabled());
        browser.findViewById(R.id.footer_next_btn).performClick();
        assertEquals("http://news.example/next", web.getUrl());
        browser.findViewById(R.id.footer_refresh_btn).performClick();
        // Refresh reloads the page once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        assertFalse(browser.isFinishing());
        // A link to appsurl/close, passed through the client, finishes the browser.
        client.shouldOverrideUrlLoading(web, "http://appsurl/close");
        assertTrue(browser.isFinishing());
    }
}
