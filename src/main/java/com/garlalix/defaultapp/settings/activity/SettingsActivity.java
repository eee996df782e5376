/*
 * Hosts the app's preference screens and turns three developer switches into actions through a
 * shared-preference listener that is registered only while the activity is resumed. Turning
 * preview mode on opens LoginOrEmailActivity for a result. A successful sign-in, or turning
 * preview mode off, wipes the app data and restarts the process, while a failed sign-in sets the
 * switch back off. The send-logs switch opens the same screen in email mode, and the reset switch
 * wipes the data and all default preferences. After a result comes back, the developer screen is
 * reopened as a fresh activity so the switches show the stored values.
 */
package com.garlalix.defaultapp.settings.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes that tell onActivityResult which LoginOrEmailActivity launch has returned.
     */
    private final static int AUTHORIZE = 1;
    private final static int EMAIL = 2;

    @Override
    public void onBuildHeaders(List<Header> target) {

        // Building the headers puts both one-shot flags back to false, so switching one on later
        // is a real change that reaches the listener.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("reset_app", false).putBoolean("send_logs", false).apply();

        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so its writes to preview_mode and send_logs reach
        // no listener and cannot start a second login screen or a reset.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed sign-in leaves preview mode off; pressing back in the login screen
        // gives RESULT_CANCELED.
        if (requestCode == AUTHORIZE && resultCode != RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("preview_mode", false).apply();
            refreshDeveloperFragment();
        } else if (requestCode == AUTHORIZE) {
            resetApp(false);
        } else if (requestCode == EMAIL) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("send_logs",false).apply();
            refreshDeveloperFragment();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshDeveloperFragment() {
        // The new instance opens straight on DeveloperFragment with no header list. Finishing this
        // one leaves only the fresh screen, which reads the rewritten values.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DeveloperFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
        finish();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch fires on every change of its key, whichever value it now holds. The reset's clear() reports
        // no key (Android 11+): nothing to start then.
        if (key == null) {
            return;
        } else if (key.equalsIgnoreCase("preview_mode")) {
            boolean isPreviewMode = sharedPreferences.getBoolean("preview_mode", false);
            if (isPreviewMode) {
                Intent intent = new Intent(this, LoginOrEmailActivity.class);
                startActivityForResult(intent, AUTHORIZE);
            } else {
                resetApp(false);
            }
        } else if (key.equalsIgnoreCase("send_logs")) {
            Intent intent = new Intent(this, LoginOrEmailActivity.class);
            intent.putExtra("email", true);
            startActivityForResult(intent, EMAIL);
        } else if (key.equalsIgnoreCase("reset_app")) {
            resetApp(true);
        }
    }

    private void resetApp(boolean clearPreferences) {
        // The workspace user name and password are read before clearData so they can be written
        // back below.
        PreferencesManager prefs = PreferencesManager.instance(this);
        String wsUser = prefs.getWorkspaceUname(), wsPass = prefs.getWorkspacePass();
        prefs.clearData();
        // The workspace sign-in survives the preview-mode resets (commit: the process ends below).
        if (!clearPreferences)
            getSharedPreferences("GarlalixApp", MODE_PRIVATE).edit().putString("wUname", wsUser).putString("wPass", wsPass).commit();
        if (clearPreferences)
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        // Order matters here: the data and files are removed, then the launcher activity is
        // started, and only after that does System.exit end this process.
        FileManager.deleteBaseDirectory(this);
        restartApplication();
        System.exit(0);
    }

    private void restartApplication() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
    }


    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three class names may be shown through EXTRA_SHOW_FRAGMENT, and
        // refreshDeveloperFragment relies on DeveloperFragment being listed.
        return SettingsActivity.class.getName().equals(fragmentName)
                || AboutFragment.class.getName().equals(fragmentName)
                || DeveloperFragment.class.getName().equals(fragmentName);
    }

    public static class DeveloperFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.developer_settings);
        }
    }

    public static class AboutFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.about_settings);
            populateMenuAbout();
        }

        /**
         * Fills the About entries' summaries with the package name and network id, the version
         * code and name (for example 12 (1.4)), and the first install time as day-month-year with
         * a 24-hour clock. If the package info cannot be found, the summaries keep their XML
         * values.
         */
        public void populateMenuAbout() {
            final String packageName = getActivity().getApplicationContext().getPackageName();
            try {

                PackageInfo packageInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                final String strInstallTime = dateFormat.format(new Date(packageInfo.firstInstallTime));

                final String versionName = packageInfo.versionName;

                final String versionCode = Integer.toString(packageInfo.versionCode);

                setText("garlalix_about_network", packageName + " (" + UrlManager.getInstance(getActivity()).getNetId() + ")");
                setText("garlalix_about_revision", versionCode + " (" + versionName + ")");
                setText("garlalix_about_install", strInstallTime);
                setText("garlalix_about_legal", getString(R.string.app_copyright));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each key must name an EditTextPreference in about_settings; a missing key or another
         * preference type makes this call throw.
         */
        private void setText(String key, String text) {
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummary(text);
        }
    }
    
}
