/*
 * Drives the settings screen the way a user would. AppDriver launches the home activity against
 * the server, the options menu starts SettingsActivity, and a header click opens its preference
 * fragment. A preference is tapped through its row in the fragment's ListView. The
 * LoginOrEmailActivity a tap starts for a result is built from the captured intent, filled in, and
 * its result code is fed back to the paused settings. The reset and the preview-mode grant end in
 * System.exit, which untilExit intercepts so the JVM keeps running and the later asserts can check
 * files, preferences and the restart intent.
 */
package com.garlalix.defaultapp.settings.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.AppDriver;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.LauncherActivityFactory;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.security.Permission;

/** The settings from the main screen's options menu: about, preview mode, sending the logs, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDriver mApp;
    private ActivityController<SettingsActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        mApp = new AppDriver();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** System.exit, stopped before it ends the test JVM. */
    private static class ExitCalled extends SecurityException {
    }

    /** Runs the action, which must end in System.exit (SettingsActivity's reset); the JVM goes on. */
    private static void untilExit(Runnable action) {
        // The previous manager is saved so finally can restore it even when the action throws.
        // Leaving this one installed would turn every later System.exit into an exception.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is blocked; checkExit throws ExitCalled
        // instead of letting the JVM halt.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // ExitCalled may arrive wrapped by the code between the action and System.exit, so the
            // cause chain is walked. If the chain ends without it, the original exception is
            // rethrown unchanged.
            for (Throwable t = e; !(t instanceof ExitCalled); t = t.getCause()) {
                if (t.getCause() == null) {
                    throw e;
                }
            }
            return;
        } finally {
            System.setSecurityManager(before);
        }
        // Reached only when the action returned normally, meaning no exit happened, which fails
        // the test.
        throw new AssertionError("no exit");
    }

    /** From the home page's options menu, Settings, then a header (0 Developer, 1 About). */
    private void openSettings(int header) {
        GarlalixCruzActivity home = mApp.launchHome();
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_settings, 0));
        // The intent the home activity started for the Settings menu item is taken and run through
        // create, start and resume by setup.
        mSettings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        shadowOf(mSettings.get().getListView()).performItemClick(header);
        // Idling lets the fragment for the clicked header settle before callers read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // com.android.internal.R.id.prefs is the container where the platform's PreferenceActivity
        // places the header's fragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs);
    }

    /** A tap on the preference's row. */
    private void tap(String key) {
        ListView list = fragment(mSettings.get()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the key's Preference object; a key with no row
            // clicks nothing.
            if (list.getAdapter().getItem(i) == fragment(mSettings.get()).findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** The sign-in or address screen that the settings opened for a result, the settings paused behind it. */
    private LoginOrEmailActivity loginScreen() {
        // peek leaves the intent queued so returnResult can take it later with
        // getNextStartedActivityForResult; the settings are paused as if covered by the new
        // screen.
        Intent intent = shadowOf(mSettings.get()).peekNextStartedActivityForResult().intent;
        mSettings.pause();
        return Robolectric.buildActivity(LoginOrEmailActivity.class, intent).setup().get();
    }

    private static void submit(Activity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passEditText)).setText(pass);
        login.findViewById(R.id.login_submit).performClick();
    }

    private void returnResult(Activity login) {
        // Passes the login screen's result code, with no data intent, to the settings as the
        // answer to the request that started that screen.
        shadowOf(mSettings.get()).receiveResult(shadowOf(mSettings.get()).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), null);
    }

    private boolean previewMode() {
        // Reads preview_mode straight from the default SharedPreferences, false if it was never
        // written.
        return PreferenceManager.getDefaultSharedPreferences(mApp.activity).getBoolean("preview_mode", false);
    }

    @Test
    public void aboutShowsTheNetworkIdAndTheVersion() throws Exception {
        openSettings(1);
        PreferenceFragment about = fragment(mSettings.get());
        // Exact summary strings: the package with the netid in brackets, then the app's version
        // values.
        assertEquals("com.garlalix.instaapp (1234)", about.findPreference("garlalix_about_network").getSummary());
        assertEquals("1 (1.0)", about.findPreference("garlalix_about_revision").getSummary());
    }

    @Test
    public void previewModeStaysOnOnlyForAUserWithThisAppAndThenAsksForPreviewContent() throws Exception {
        openSettings(0);
        tap("preview_mode");
        LoginOrEmailActivity login = loginScreen();
        // A wrong password gets the login error alert. The right password of an account without
        // access to this app gets the no-access alert instead.
        submit(login, "reader@example.com", "wrong");
        AppDriver.waitFor(() -> AppDriver.alertMessage() != null);
        assertEquals(login.getString(R.string.login_err_msg), AppDriver.alertMessage());

        submit(login, "coach@example.com", "secret2");
        AppDriver.waitFor(() -> login.getString(R.string.login_err_no_access).equals(AppDriver.alertMessage()));
        login.onBackPressed();
        returnResult(login);
        // Backing out leaves preview mode off, and the settings finish while starting a fresh copy
        // of themselves.
        assertFalse(previewMode());
        assertTrue(mSettings.get().isFinishing());
        Intent reopen = shadowOf(mSettings.get()).getNextStartedActivity();
        mSettings.stop().destroy();
        // The restart intent is built into a new settings activity to check the switch shows
        // unchecked.
        mSettings = Robolectric.buildActivity(SettingsActivity.class, reopen).setup();
        assertFalse(((SwitchPreference) fragment(mSettings.get()).findPreference("preview_mode")).isChecked());

        tap("preview_mode");
        LoginOrEmailActivity granted = loginScreen();
        submit(granted, "reader@example.com", "secret1");
        AppDriver.waitFor(granted::isFinishing);
        // A granted result ends in System.exit, so it runs inside untilExit; afterwards
        // preview_mode is on and the workspace user name is the account that signed in.
        untilExit(() -> returnResult(granted));
        assertTrue(previewMode());
        assertEquals("reader@example.com", PreferencesManager.instance(mApp.activity).getWorkspaceUname());

        // The home activity is torn down and newProcess called so the next launch behaves like a
        // fresh start. Only requests from that launch on are searched, counted from the size taken
        // before it.
        mApp.controller.pause().stop().destroy();
        AppDriver.newProcess();
        int before = mApp.server.requests().size();
        GarlalixCruzActivity home = mApp.launchHome();
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_preview_mode, 0));
        // The preview-mode menu item must request the home JSON for 1234 with preview=true.
        assertTrue(mApp.server.requests().subList(before, mApp.server.requests().size()).toString()
                .contains("/json/1234/-1?preview=true"));
    }

    @Test
    public void sendLogsAsksForAnAddressThenSendsTheLog() throws Exception {
        openSettings(0);
        tap("send_logs");
        LoginOrEmailActivity login = loginScreen();
        submit(login, "", "");
        // An empty address is refused with an alert, and the screen stays open.
        assertEquals("Email cannot be empty.", AppDriver.alertMessage());

        // A filled-in address finishes the screen and starts a chooser. The chooser wraps an
        // ACTION_SEND email to that address with the logs subject; the password field is not
        // needed here.
        submit(login, "dev@example.com", "");
        assertTrue(login.isFinishing());
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"dev@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Garlalix App Logs", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void resetWipesTheDataAndRestartsAtTheLauncher() throws Exception {
        openSettings(0);
        // The json directory and a home page URL must exist first, so the reset is seen to remove
        // them.
        File json = new File(FileManager.getBaseDirectory(mApp.activity), "json");
        assertTrue(json.isDirectory());
        assertTrue(PreferencesManager.instance(mApp.activity).getHomePageUrl() != null);
        // The reset tap ends in System.exit, so it runs inside untilExit.
        untilExit(() -> tap("reset_app"));
        assertFalse(json.exists());
        assertNull(PreferencesManager.instance(mApp.activity).getHomePageUrl());
        Intent restart = shadowOf(mSettings.get()).getNextStartedActivity();
        assertEquals(LauncherActivityFactory.class.getName(), restart.getComponent().getClassName());
        // The launcher is started with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays in the
        // task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
