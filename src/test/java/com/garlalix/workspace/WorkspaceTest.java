/*
 * Runs the workspace from its launcher: LauncherActivityFactory starts WorkspaceLoginActivity, and
 * sign-in fills a grid of app buttons. Tapping a button goes through LoadingOverlay into
 * GarlalixCruzActivity for that network. Each step takes the intent the current screen started and
 * builds the next activity from it. The workspace controller is paused, stopped and later
 * restarted, as when the screen goes behind an app and comes back. Whenever an app opens, its
 * controller and activity replace mApp's, and the server's request log and alert texts are checked
 * along the way.
 */
package com.garlalix.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.AppDriver;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.LauncherActivityFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

/** The viewer build (-Pviewer: the workspace on, net_id 0): sign-in, the list of apps, opening an app and its menu. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    private AppDriver mApp;
    private ActivityController<WorkspaceLoginActivity> mWorkspace;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** The viewer's launcher: it opens the workspace's sign-in. */
    private void startViewer() {
        // The launcher is built only to capture the intent it starts, which must be the sign-in.
        // The sign-in is kept as a controller so it can be paused, stopped and restarted later.
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivityFactory.class).setup().get()).getNextStartedActivity();
        assertEquals(WorkspaceLoginActivity.class.getName(), next.getComponent().getClassName());
        mWorkspace = Robolectric.buildActivity(WorkspaceLoginActivity.class, next).setup();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void signIn(String user, String pass) {
        type(mWorkspace.get(), R.id.ws_uname, user);
        type(mWorkspace.get(), R.id.ws_pass, pass);
        mWorkspace.get().findViewById(R.id.ws_submit).performClick();
        // A submit may start a refresh overlay, and building it lets the reply close it.
        showRefreshOverlay(mWorkspace.get());
    }

    /** The "Reloading Applications..." overlay that `from` started, if any; the reply closes it. */
    private void showRefreshOverlay(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent is accepted for submits that start no overlay; one that was started must
        // carry FOR_REFRESH set to true.
        if (intent != null) {
            assertTrue(intent.getBooleanExtra("FOR_REFRESH", false));
            Robolectric.buildActivity(LoadingOverlay.class, intent).setup();
        }
    }

    private ViewGroup appsGrid() {
        return (ViewGroup) mWorkspace.get().findViewById(R.id.appsgridlayout);
    }

    /** Follows the loading overlay that `from` started into the app it opens; the overlay's text is returned. */
    private String openThroughOverlay(Activity from) {
        Intent overlayIntent = shadowOf(from).getNextStartedActivity();
        // The overlay intent carries the chosen app in APP_JSON; its text and progress bar are
        // read before waiting for it to start the app.
        assertNotNull(overlayIntent.getStringExtra("APP_JSON"));
        LoadingOverlay overlay = Robolectric.buildActivity(LoadingOverlay.class, overlayIntent).setup().get();
        String text = ((TextView) overlay.findViewById(R.id.loadtext)).getText().toString();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.applaunch_progressbar).getVisibility());
        AppDriver.waitFor(() -> shadowOf(overlay).peekNextStartedActivity() != null);
        // The opened app replaces AppDriver's controller and activity, so mApp.page() reads the
        // new app from here on.
        mApp.controller = Robolectric.buildActivity(GarlalixCruzActivity.class, shadowOf(overlay).getNextStartedActivity())
                .setup();
        mApp.activity = mApp.controller.get();
        // Waits until the app's page exists and has HTML, meaning its home page loaded.
        AppDriver.waitFor(() -> mApp.page() != null && AppDriver.html(mApp.page()) != null);
        return text;
    }

    /** Taps the app in the list; the loading overlay's text is returned once the app shows its home page. */
    private String openApp(String name) {
        for (int i = 0; i < appsGrid().getChildCount(); i++) {
            // Clicks every button whose label equals name.
            if (name.equals(((Button) appsGrid().getChildAt(i)).getText().toString())) {
                appsGrid().getChildAt(i).performClick();
            }
        }
        // The workspace is paused and stopped as the overlay covers it.
        mWorkspace.pause().stop();
        return openThroughOverlay(mWorkspace.get());
    }

    /** The app closed itself (finish): it goes, and the workspace screen below shows again unless another app opens. */
    private void appClosed(boolean backOnTheWorkspace) {
        assertTrue(mApp.activity.isFinishing());
        mApp.controller.pause().stop().destroy();
        if (backOnTheWorkspace) {
            // restart().resume() brings the stopped workspace back to the front, showing the
            // refreshed list or the sign-in form.
            mWorkspace.restart().resume();
        }
    }

    @Test
    public void signInShowsTheListOfAppsOrTheErrorOfTheInput() throws Exception {
        startViewer();
        signIn("", "secret1");
        // Empty fields show as errors on the field itself, not as alerts.
        assertEquals("Email cannot be empty.", ((EditText) mWorkspace.get().findViewById(R.id.ws_uname)).getError());
        signIn("reader@example.com", "");
        assertEquals("Password cannot be empty.", ((EditText) mWorkspace.get().findViewById(R.id.ws_pass)).getError());

        // A wrong password gets the login error alert; the right one lists the account's two apps
        // in order and shows its address.
        signIn("reader@example.com", "wrong");
        AppDriver.waitFor(() -> AppDriver.alertMessage() != null);
        assertEquals(mWorkspace.get().getString(R.string.login_err_msg), AppDriver.alertMessage());

        signIn("reader@example.com", "secret1");
        AppDriver.waitFor(() -> appsGrid() != null);
        assertEquals("Garlalix demo", ((Button) appsGrid().getChildAt(0)).getText().toString());
        assertEquals("Garlalix sport", ((Button) appsGrid().getChildAt(1)).getText().toString());
        assertEquals("reader@example.com", ((TextView) mWorkspace.get().findViewById(R.id.account_id)).getText().toString());
    }

    @Test
    public void forgotPasswordShowsTheServersReply() throws Exception {
        startViewer();
        // Forgot password reuses the email field, and the alert shows the server's reply as is.
        mWorkspace.get().findViewById(R.id.ws_fortgotpass).performClick();
        type(mWorkspace.get(), R.id.ws_uname, "reader@example.com");
        mWorkspace.get().findViewById(R.id.ws_retrievepass_btn).performClick();
        AppDriver.waitFor(() -> AppDriver.alertMessage() != null);
        assertEquals("An e-mail has been sent containing instructions to reset your password.", AppDriver.alertMessage());
    }

    @Test
    public void aChosenAppOpensBehindTheLoadingOverlayAtItsHomePage() throws Exception {
        startViewer();
        signIn("reader@example.com", "secret1");
        AppDriver.waitFor(() -> appsGrid() != null);
        assertEquals("Loading your application...", openApp("Garlalix demo"));
        // Opening the demo app sets the static mNetID to 1234, loads a home page containing News
        // and fetches the gray image.
        assertEquals("1234", GarlalixCruzActivity.mNetID);
        assertTrue(AppDriver.html(mApp.page()).contains("News"));
        assertTrue(mApp.server.requests().toString().contains("/resources/img/gray.png"));
    }

    @Test
    public void theWorkspaceMenuRefreshesTheListOpensAnotherAppShowsTermsAndFeedbackAndLogsOut() throws Exception {
        startViewer();
        signIn("reader@example.com", "secret1");
        AppDriver.waitFor(() -> appsGrid() != null);
        openApp("Garlalix demo");

        // quick access to a network id not in the list: no access; a link to one in the list opens it
        AppDriver.click(mApp.page(), "http://appsurl/workspace/quickAccess");
        // Quick access asks for a network id; 9999 is not among the account's apps, so the
        // no-access alert appears.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) quick.findViewById(R.id.net_id_txt)).setText("9999");
        quick.findViewById(R.id.net_id_done_btn).performClick();
        assertEquals(mApp.activity.getString(R.string.login_err_no_access), AppDriver.alertMessage());
        // A navigate link for 5678 finishes the current app and starts the overlay for the other
        // one. The finished activity is kept in first because the overlay intent is read from it.
        AppDriver.click(mApp.page(), "http://appsurl/workspace/navigate?netid=5678");
        shadowOf(Looper.getMainLooper()).idle();
        GarlalixCruzActivity first = mApp.activity;
        appClosed(false);
        openThroughOverlay(first);
        assertEquals("5678", GarlalixCruzActivity.mNetID);
        assertTrue(AppDriver.html(mApp.page()).contains("Sport"));

        // terms and feedback: the server's pages in a dialog that closes
        for (int button : new int[] {R.id.ws_terms_btn, R.id.ws_feedback_btn}) {
            mApp.activity.findViewById(button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's WebView was given a server URL. The page is fetched directly with
            // URL.openStream, and the \A delimiter reads the whole response as one token.
            String url = shadowOf((WebView) dialog.findViewById(R.id.ws_webview)).getLastLoadedUrl();
            try (Scanner page = new Scanner(new URL(url).openStream())) {
                assertTrue(page.useDelimiter("\\A").next().contains(button == R.id.ws_terms_btn ? "Terms of use" : "Feedback"));
            }
            dialog.findViewById(R.id.ws_close_dlg_btn).performClick();
            assertFalse(dialog.isShowing());
        }

        // refresh: the list is fetched again and shown
        int before = mApp.server.requests().size();
        // The refresh button sits in the sliding drawer, which is opened first.
        GarlalixCruzActivity.mSlidingDrawer.open();
        mApp.activity.findViewById(R.id.ws_refresh_btn).performClick();
        showRefreshOverlay(mApp.activity);
        AppDriver.waitFor(() -> mApp.activity.isFinishing());
        // Refresh sends a new workspace login with the stored user name URL-encoded and finishes
        // the app, so the workspace shows both apps again.
        assertTrue(mApp.server.requests().subList(before, mApp.server.requests().size()).toString()
                .contains("workspace/login?username=reader%40example.com"));
        appClosed(true);
        assertEquals(2, appsGrid().getChildCount());

        // log out in the app, exit: the sign-in
        openApp("Garlalix demo");
        AppDriver.click(mApp.page(), "http://appsurl/workspace/logout");
        // The logout link asks for confirmation; after the positive button, exit closes the app
        // and the workspace shows the sign-in form with no apps grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mApp.activity.findViewById(R.id.ws_exit_btn).performClick();
        appClosed(true);
        assertNull(appsGrid());
        assertNotNull(mWorkspace.get().findViewById(R.id.ws_submit));
    }
}
