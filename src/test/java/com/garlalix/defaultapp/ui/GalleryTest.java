/*
 * Opens the photo gallery by clicking imageviewer links on the home page AppDriver loads, then
 * checks AlbumsActivity's pager, grid, share sheet and the interstitial it starts. album builds
 * each link from image URLs separated by a size token, followed by query parameters. The
 * parameters choose the starting index, title, captions, grid view or sharing. Image loading is
 * checked through the server's request log by counting GET lines for a resource path. The main
 * looper is idled for fixed spans so posted view work and timers run before the asserts.
 */
package com.garlalix.defaultapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.AppDriver;
import com.garlalix.defaultapp.adapter.AlbumsPagerAdapter;
import com.garlalix.defaultapp.manager.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

/** The photo gallery opened from a page's imageviewer link: pager, grid, sharing and the gallery interstitial. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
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

    /** A served image; the query keeps the URL out of anything the app cached before. */
    private String photo(String name) {
        // Because of the query, requests() counts only fetches made for the gallery.
        return mApp.activity.getString(R.string.base_resources_url) + "img/" + name + "?album";
    }

    private String album(String params) {
        // Each photo URL is followed by the ##320*420## token before the next one, and params are
        // appended after the last, as in &index=1&title=Harbour.
        return "http://appsurl/imageviewer?list=" + photo("red.png") + "##320*420##" + photo("green.png")
                + "##320*420##" + photo("blue.png") + params;
    }

    /** Taps the album link on the page and shows the gallery it starts. */
    private AlbumsActivity open(String url) {
        AppDriver.click(mApp.page(), url);
        // The click must start AlbumsActivity. Its intent is built into a running activity, and
        // 400 ms of looper time lets posted work run.
        Intent next = shadowOf(mApp.activity).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(), next.getComponent().getClassName());
        AlbumsActivity gallery = Robolectric.buildActivity(AlbumsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return gallery;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View page(AlbumsActivity gallery, int position) {
        // getViewAt returns the page view the adapter holds for a position, used to read that
        // page's title and caption.
        return ((AlbumsPagerAdapter) gallery.getViewPager().getAdapter()).getViewAt(position);
    }

    private int requests(String url) {
        // Keeps the path from /resources/ on, so photo("red.png") is counted as entries equal to
        // GET followed by /resources/img/red.png?album.
        return Collections.frequency(mApp.server.requests(), "GET " + url.substring(url.indexOf("/resources/")));
    }

    @Test
    public void anAlbumOpensAtItsIndexSwipesAndTakesCachedPhotosFromDisk() throws Exception {
        try (FileInputStream red = new FileInputStream("stubs/server/data/resources/img/red.png")) {
            // Red is saved under its gallery URL beforehand, so the gallery must take it from
            // disk. At the end, green and blue are fetched but red never is.
            FileManager.saveJsonAssets(mApp.activity, red, photo("red.png"));
        }
        // index=1 opens at the second photo, giving 2 of 3 and the caption two; without
        // enableShare the share button stays invisible.
        AlbumsActivity gallery = open(album("&index=1&title=Harbour&captions=one,two,three"));

        assertEquals(1, gallery.getViewPager().getCurrentItem());
        View top = gallery.getGalleryCustomView().getTopToolbar();
        assertEquals("2 of 3", text(top, R.id.www_gallery_image_count));
        assertEquals("Harbour", text(page(gallery, 1), R.id.title));
        assertEquals("two", text(page(gallery, 1), R.id.caption));
        assertEquals(View.INVISIBLE, top.findViewById(R.id.www_gallery_share).getVisibility());

        gallery.getViewPager().setCurrentItem(2);
        // The counter only changes to 3 of 3 after another 400 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("3 of 3", text(top, R.id.www_gallery_image_count));
        assertEquals("three", text(page(gallery, 2), R.id.caption));

        AppDriver.waitFor(() -> requests(photo("green.png")) > 0 && requests(photo("blue.png")) > 0);
        assertEquals(0, requests(photo("red.png")));
    }

    @Test
    public void theAlbumViewShowsAGridWhoseThumbnailOpensThePhotoAndBackReturnsToIt() {
        // albumView=true opens the grid first, with one cell per photo, under a light gray top
        // bar.
        AlbumsActivity gallery = open(album("&albumView=true&title=Harbour"));
        GridView grid = gallery.findViewById(R.id.albumgrid);
        assertEquals(Color.argb(255, 240, 240, 240),
                ((ColorDrawable) gallery.findViewById(R.id.album_top_layout).getBackground()).getColor());
        assertEquals(3, grid.getChildCount());
        AppDriver.waitFor(() -> requests(photo("blue.png")) > 0);

        // Tapping the third thumbnail removes the grid and shows the pager at item 2.
        grid.getChildAt(2).findViewById(R.id.album_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(gallery.findViewById(R.id.albumgrid));
        assertEquals(2, gallery.getViewPager().getCurrentItem());
        assertEquals("3 of 3", text(gallery.getGalleryCustomView().getTopToolbar(), R.id.www_gallery_image_count));

        // Back brings the grid back instead of finishing, and the same thumbnail then opens the
        // pager again.
        gallery.onBackPressed();
        assertNotNull(gallery.findViewById(R.id.albumgrid));
        assertFalse(gallery.isFinishing());

        grid.getChildAt(2).findViewById(R.id.album_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("3 of 3", text(gallery.getGalleryCustomView().getTopToolbar(), R.id.www_gallery_image_count));
    }

    @Test
    public void sharingGivesTheShareSheetWithTheCurrentPhotoAndItsCaption() throws Exception {
        // With enableShare=true and index=1, share opens a dialog whose first entry is Clipboard.
        AlbumsActivity gallery = open(album("&index=1&captions=one,two,three&enableShare=true"));
        gallery.getGalleryCustomView().getTopToolbar().findViewById(R.id.www_gallery_share).performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        GridView sheet = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_expandable_grid_view);
        View clipboard = sheet.getAdapter().getView(0, null, sheet);
        assertEquals("Clipboard", text(clipboard, R.id.text));
        clipboard.performClick();
        // The clipboard gets the current caption, two. The current photo, green.png, is written as
        // share.png in the splash directory with the served file's exact bytes.
        assertEquals("two", gallery.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/resources/img/green.png")),
                Files.readAllBytes(new File(FileManager.getSplashDirectory(gallery), "share.png").toPath()));
    }

    @Test
    public void theGalleryInterstitialAdPageShowsAfterTheConfiguredNumberOfPhotos() {
        // Each photo is held for a second of looper time with nothing started; after the third,
        // another second starts NativeAdsActivity.
        AlbumsActivity gallery = open(album("&index=0"));
        for (int page = 1; page < 3; page++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf(gallery).getNextStartedActivity());
            gallery.getViewPager().setCurrentItem(page);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ad = shadowOf(gallery).getNextStartedActivity();
        assertEquals(NativeAdsActivity.class.getName(), ad.getComponent().getClassName());
        NativeAdsActivity page = Robolectric.buildActivity(NativeAdsActivity.class, ad).setup().get();
        // The ad's WebView is the first child of the first child of the content view, and its HTML
        // must include the ad image.
        WebView adView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(AppDriver.html(adView).contains("resources/img/ad.png"));
    }
}
