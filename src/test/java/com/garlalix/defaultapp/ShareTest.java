package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.share.LinkedInShareActivity;
import com.garlalix.defaultapp.ui.FBLoginActivity;
import com.garlalix.defaultapp.ui.PdfWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Sharing: the share sheet from a page's link, its own entries, and the toolbar's Facebook, Twitter and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String LINK = "http://news.example/a1";
    /**
     * Subject, message and the encoded link. Tests append flags such as enableLinkedIn, enablePdf
     * or pdfLink to this string.
     */
    private static final String SHARE = "http://appsurl/nativesharepopup?shareSubj=Headline&shareMesg=Read%20this"
            + "&shareLink=" + Uri.encode(LINK);
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** A fake app that takes ACTION_SEND of any type. */
    private static void install(String pkg, String label) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Send";
        info.nonLocalizedLabel = label;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    /** Taps the share link through the page's WebViewClient and waits for the sheet. */
    private GridView openSheet(String url) {
        // Remembers the current dialog so the wait ends only on a new one; otherwise, reopening
        // the sheet would return the previous sheet at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.click(mApp.page(), url);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_expandable_grid_view);
    }

    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        // Each cell is built fresh from the adapter with a null convertView, so the labels follow
        // the adapter's current contents, for example after See more adds entries.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) cell(grid, i).findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    private Intent choose(GridView grid, String label) {
        // Returns null when the click starts no activity, as the clipboard entry does.
        cell(grid, labels(grid).indexOf(label)).performClick();
        return shadowOf(mApp.activity).getNextStartedActivity();
    }

    @Test
    public void aPageShareLinkListsTheSendersAndEmailGetsSubjectHtmlBodyAndLink() throws Exception {
        // Two senders are installed: the mail app appears in the first list, while Notes shows up
        // only after See more.
        install("com.google.android.gm", "Gmail");
        install("com.example.notes", "Notes");
        mApp.launchHome();

        GridView grid = openSheet(SHARE + "&enableLinkedIn=true&enablePdf=true&shareImage="
                + Uri.encode("http://127.0.0.1:" + AppDriver.PORT + "/resources/img/gray.png"));
        // Built-in entries and the mail app, in this order; the other installed app is left off
        // until See more is clicked.
        assertEquals(List.of("Clipboard", "Gmail", "LinkedIn", "Print"), labels(grid));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_see_more).performClick();
        assertTrue(labels(grid).contains("Notes"));

        Intent mail = choose(grid, "Gmail");
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("text/html", mail.getType());
        assertEquals("Headline", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body starts with the message and carries the link with e-mail tracking parameters
        // appended.
        assertTrue(body, body.startsWith("Read this") && body.contains(LINK + "?utm_medium=Email&utm_source="));
        // The image named in shareImage is attached as a stream whose URI ends in share.png.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("share.png"));
    }

    @Test
    public void clipboardLinkedInAndPrintDoTheirJobs() throws Exception {
        install("com.linkedin.android", "LinkedIn");
        mApp.launchHome();
        String share = SHARE + "&enableLinkedIn=true&enablePdf=true&pdfLink=" + Uri.encode(LINK + ".pdf");

        GridView grid = openSheet(share);
        assertEquals("the app is left out for the own entry", List.of("Clipboard", "LinkedIn", "Print"), labels(grid));
        // Clipboard starts no activity. It puts the message on the clipboard, and the wait below
        // checks that a share record request reached the server.
        assertEquals(null, choose(grid, "Clipboard"));
        ClipboardManager clipboard = mApp.activity.getSystemService(ClipboardManager.class);
        assertEquals("Read this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppDriver.waitFor(() -> mApp.server.requests().toString().contains("recordShare/1234/null/8/"));

        Intent linkedIn = choose(openSheet(share), "LinkedIn");
        String page = linkedIn.getStringExtra("external_webview_url");
        // The LinkedIn entry opens a web share page inside the app, with the encoded link, instead
        // of starting the installed app.
        assertTrue(page, page.startsWith("http://www.linkedin.com/shareArticle?mini=true&url=" + Uri.encode(LINK)));
        Activity browser = Robolectric.buildActivity(LinkedInShareActivity.class, linkedIn).setup().get();
        // In this activity's layout, the WebView is the second child of the content view's first
        // child.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        Intent print = choose(openSheet(share), "Print");
        // Print opens PdfWebviewActivity, which must load the pdfLink given in the share URL.
        assertEquals(PdfWebviewActivity.class.getName(), print.getComponent().getClassName());
        Activity printView = Robolectric.buildActivity(PdfWebviewActivity.class, print).setup().get();
        assertEquals(LINK + ".pdf", shadowOf((WebView) printView.findViewById(R.id.pdf_friendly_webview)).getLastLoadedUrl());
    }

    @Test
    public void aShareWithoutALinkStillOpensWithoutNullInItsTexts() throws Exception {
        install("com.twitter.android", "Twitter");
        mApp.launchHome();
        Intent tweet = choose(openSheet("http://appsurl/nativesharepopup?shareSubj=Headline"), "Twitter");
        // With no shareMesg or shareLink in the link, the tweet text must not contain the word
        // null.
        assertFalse(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("null"));
    }

    @Test
    public void toolbarSharesThePageContentAndTheWebSignInGoesOn() throws Exception {
        install("com.android.email", "Email");
        install("com.facebook.katana", "Facebook");
        install("com.twitter.android", "Twitter");
        mApp.launchHome();
        // Feeds the page's JavaScript interface the subject, body, link and Facebook text that the
        // toolbar shares read later.
        JavaScriptInterface page = mApp.page().getJsInterface();
        page.getEmailSubject("Headline");
        page.getEmailBody("<b>Body</b>");
        page.getSourceLink(LINK);
        page.getFacebookText("Look");
        PagerWebView toolbar = mApp.activity.findViewById(R.id.top_webview);
        ShadowActivity gca = shadowOf(mApp.activity);

        AppDriver.click(toolbar, "http://appsurl/email");
        AppDriver.waitFor(() -> gca.peekNextStartedActivity() != null);
        Intent mail = gca.getNextStartedActivity();
        assertEquals("com.android.email", mail.getPackage());
        assertEquals("Headline", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Body"));
        AppDriver.click(toolbar, "http://appsurl/fb");
        AppDriver.waitFor(() -> gca.peekNextStartedActivity() != null);
        // The Facebook share text starts with the link, followed by FB tracking parameters.
        assertTrue(gca.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(LINK + "?utm_medium=FB"));

        gca.clearNextStartedActivities();
        // An authorize URL makes the app start the sign-in activity for a result; the request code
        // it uses is asserted as 1001.
        page.postToTwitter("https://api.twitter.com/oauth/authorize?oauth_token=t");
        ShadowActivity.IntentForResult login = gca.getNextStartedActivityForResult();
        assertEquals(1001, login.requestCode);
        gca.clearNextStartedActivities();
        FBLoginActivity signIn = Robolectric.buildActivity(FBLoginActivity.class, login.intent).setup().get();
        WebView web = signIn.findViewById(R.id.fb_login_webview);
        // Robolectric loads no page, so the WebViewClient is called directly with a callback URL
        // that carries oauth_verifier. The sign-in activity is then expected to finish with
        // RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/tw/done?oauth_token=t&oauth_verifier=v");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The result is handed back to the main activity by hand. The activity then starts the
        // Twitter send, whose text is the Facebook text followed by the link.
        gca.receiveResult(login.intent, Activity.RESULT_OK, null);
        AppDriver.waitFor(() -> gca.peekNextStartedActivity() != null);
        Intent tweet = gca.getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Look\n" + LINK));

        // Passing the string success instead of a URL makes the app show a dialog with the success
        // message.
        page.postToTwitter("success");
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message));
        assertEquals(mApp.activity.getString(R.string.tw_success_msg), ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
