/*
 * Launches the home page in setUp and taps PDF links on it, expecting a chooser whose inner intent
 * views application/pdf data from a local file. tapAndOpen waits for the started intent and
 * returns that file. requests counts how often the server served the PDF, so a second tap can be
 * checked to reuse the file already downloaded.
 */
package com.garlalix.defaultapp.io.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** PDF links tapped on a page: FileDownloader fetches the file and offers it to a PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private AppDriver mApp;
    /**
     * A field rather than a local, because it is assigned inside the waitFor lambda.
     */
    private Intent mStarted;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
        mApp.launchHome();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** Taps the link and waits for the viewer chooser; gives the PDF it offers. */
    private File tapAndOpen(String url) {
        AppDriver.click(mApp.page(), url);
        AppDriver.waitFor(() -> (mStarted = shadowOf(mApp.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, mStarted.getAction());
        Intent view = mStarted.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        return new File(view.getData().getPath());
    }

    private int requests() {
        return Collections.frequency(mApp.server.requests(), "GET /resources/programme.pdf");
    }

    @Test
    public void aPdfLinkDownloadsTheFileOnceAndOffersItToAPdfViewer() throws Exception {
        String pdf = mApp.activity.getString(R.string.base_resources_url) + "programme.pdf";
        File file = tapAndOpen(pdf);
        assertEquals("programme.pdf", file.getName());
        // The saved file must match the server's data file byte for byte; the path is resolved
        // against the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/resources/programme.pdf")), Files.readAllBytes(file.toPath()));
        int fetched = requests();

        // A second tap must offer the same file without any new request for the PDF.
        assertEquals(file, tapAndOpen(pdf));
        assertEquals(fetched, requests());
    }

    @Test
    public void anAppsurlPdfLinkDownloadsItsPdfLinkUnderItsName() throws Exception {
        String pdf = mApp.activity.getString(R.string.base_resources_url) + "programme.pdf";
        File file = tapAndOpen("http://appsurl/pdf?name=Programme&pdfLink=" + pdf);
        // The name parameter plus .pdf names the saved file, instead of the file name in the URL.
        assertEquals("Programme.pdf", file.getName());
        assertEquals(new File("stubs/server/data/resources/programme.pdf").length(), file.length());
    }
}
