/*
 * Signs a user into the workspace, fetches either that user's list of apps or the featured list
 * through WorkspaceManager, and shows one button per app; tapping a button opens that app behind
 * LoadingOverlay. WorkspaceManager answers by posting messages to mHandler, which first closes any
 * LoadingOverlay and then shows the list or an alert. The static flags mFromWSLogin and
 * mIsFeaturedApps are public and shared beyond this activity. Saved credentials in
 * PreferencesManager decide at start whether the list is fetched at once, and onRestart rereads
 * the list from a saved file instead of fetching it again.
 */
package com.garlalix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

/**
 * Workspace sign-in, forgotten password and list of apps; a chosen app opens behind LoadingOverlay.
 */
public class WorkspaceLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = WorkspaceLoginActivity.class.getSimpleName();
    /** An app was opened from this screen (the app then shows no loading dialogs). */
    public static boolean mFromWSLogin;
    /** The list being fetched is the featured apps, not the signed-in user's. */
    public static boolean mIsFeaturedApps;
    /**
     * Receives WorkspaceManager's replies; it is created in onCreate before any request can be
     * sent.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply that arrives after finish is dropped, so no layout or alert is set on a
                // closing activity.
                if (!isFinishing()) {
                    handleWorkspaceMessage(msg);
                }
            }
        };
        // The sign-in form is shown first even when credentials are saved; the list replaces it
        // only when the download message arrives.
        showLogin();
        PreferencesManager prefs = PreferencesManager.instance(this);
        // A saved user name means an earlier sign-in, so the list is fetched at once with the
        // saved password.
        if (!TextUtils.isEmpty(prefs.getWorkspaceUname())) {
            downloadListOfApps(prefs.getWorkspaceUname(), prefs.getWorkspacePass());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the list from an app: the list as last saved (the app may have refreshed it), or the sign-in
        // when the app signed out.
        if (findViewById(R.id.logout_btn) == null) {
            // Only the list layout has logout_btn, so on the sign-in or forgotten-password screens
            // nothing is redrawn.
            return;
        }
        // Featured apps need no sign-in, so only a user's own list falls back to the sign-in form
        // when the saved user name has been cleared.
        if (!mIsFeaturedApps && TextUtils.isEmpty(PreferencesManager.instance(this).getWorkspaceUname())) {
            showLogin();
        } else {
            showListOfApps(FileManager.readDataFromFile(mIsFeaturedApps ? "WorkSpaceFeatured.json" : "WorkspaceData.json", this));
        }
    }

    private void showLogin() {
        // Replaces the whole content view, so the three buttons' listeners must be set again on
        // every call.
        setContentView(R.layout.workspacelogin);
        findViewById(R.id.ws_submit).setOnClickListener(this);
        findViewById(R.id.ws_fortgotpass).setOnClickListener(this);
        findViewById(R.id.ws_featuredapps).setOnClickListener(this);
    }

    private void downloadListOfApps(String user, String pass) {
        // The overlay starts before the request, and handleWorkspaceMessage finishes it whatever
        // the reply is.
        startActivity(new Intent(this, LoadingOverlay.class).putExtra("FOR_REFRESH", true));
        WorkspaceManager.getInstance(this).downloadListOfApps(user, pass, mHandler);
    }

    private void handleWorkspaceMessage(Message msg) {
        // The overlay's static instance may be null if it never started or has already finished.
        if (LoadingOverlay.instance != null) {
            LoadingOverlay.instance.finish();
        }
        switch (msg.what) {
            case WorkspaceManager.MSG_WORKSPACE_APPS_DOWNLOADED:
                showListOfApps(msg.getData().getString("ResponseData"));
                break;
            case WorkspaceManager.MSG_WORKSPACE_INVALID_LOGIN:
                Utility.displayAlert(this, R.string.login_err_title, R.string.login_err_msg, android.R.string.ok, null);
                break;
            case TimeStampChecker.BAD_NETWORK:
            case WorkspaceManager.DOWNLOAD_LIST_OF_APPS_ID: // the apps request failed
            case WorkspaceManager.MSG_FORGOT_SERVER_ERR:
                Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                break;
            case WorkspaceManager.MSG_FORGOT_PASS_SUCCESS:
                Utility.displayAlert(this, "", "An e-mail has been sent containing instructions to reset your password.", android.R.string.ok, null);
                break;
            case WorkspaceManager.MSG_FORGOT_PASS_INVALID:
                Utility.displayAlert(this, "", "There is no account registered with this e-mail address.", android.R.string.ok, null);
                break;
            default:
                break;
        }
    }

    /** Shows one button per application of every network in the list-of-apps reply. */
    private void showListOfApps(String response) {
        // Each call inflates a fresh listofapps layout, so buttons from an earlier list are not
        // kept.
        setContentView(R.layout.listofapps);
        ((TextView) findViewById(R.id.account_id)).setText(PreferencesManager.instance(this).getWorkspaceUname());
        findViewById(R.id.logout_btn).setOnClickListener(this);
        ViewGroup grid = (ViewGroup) findViewById(R.id.appsgridlayout);
        try {
            // The reply is read as an array of networks, each holding an applications array; an
            // app with no name is labelled with its network_id.
            JSONArray networks = new JSONArray(response);
            for (int i = 0; i < networks.length(); i++) {
                JSONArray apps = networks.getJSONObject(i).getJSONArray("applications");
                for (int j = 0; j < apps.length(); j++) {
                    JSONObject app = apps.getJSONObject(j);
                    Button button = new Button(this);
                    // The fallback is read even when name is present, so an app without network_id
                    // throws and ends both loops; buttons added before it stay.
                    button.setText(app.optString("name", app.getString("network_id")));
                    // The tag holds the app's JSON so that onClick's default branch can hand it to
                    // openApp.
                    button.setTag(app.toString());
                    button.setOnClickListener(this);
                    grid.addView(button);
                }
            }
        } catch (Exception e) {
            // A malformed reply is only logged, leaving the list empty or partial.
            Log.w(TAG, e);
        }
    }

    /** Opens an app (its list entry as JSON) behind the loading overlay; also used by an app to open another. */
    public static void openApp(Activity activity, String appJson) {
        WorkspaceApps app = new Gson().fromJson(appJson, WorkspaceApps.class);
        PreferencesManager prefs = PreferencesManager.instance(activity);
        if (!app.getNetworkId().equals(prefs.getNetid())) {
            // Another app than the last one opened starts afresh; the workspace sign-in and lists stay.
            String user = prefs.getWorkspaceUname(), pass = prefs.getWorkspacePass();
            FileManager.deleteAppData(activity);
            // clearData is followed by writing back the credentials read just above, which would
            // otherwise be lost with the rest.
            prefs.clearData();
            prefs.setWorkspaceUname(user);
            prefs.setWorkspacePass(pass);
            // Storing the new network id makes a later openApp of the same app skip this reset.
            prefs.setNetid(app.getNetworkId());
        }
        prefs.setCurrSelectedWorkSpaceApp(app);
        // Set before the overlay starts, so the opened app sees it was launched from this screen.
        mFromWSLogin = true;
        activity.startActivity(new Intent(activity, LoadingOverlay.class).putExtra("APP_JSON", appJson));
    }

    @Override
    public void onClick(View v) {
        // Buttons made in showListOfApps get no id, so they fall to the default branch.
        switch (v.getId()) {
            case R.id.ws_submit:
                EditText user = (EditText) findViewById(R.id.ws_uname);
                EditText pass = (EditText) findViewById(R.id.ws_pass);
                // Both fields are trimmed before the check and before sending, so whitespace alone
                // counts as empty.
                if (TextUtils.isEmpty(user.getText().toString().trim())) {
                    user.setError("Email cannot be empty.");
                } else if (TextUtils.isEmpty(pass.getText().toString().trim())) {
                    pass.setError("Password cannot be empty.");
                } else {
                    // Cleared so that onRestart treats the list as the user's own.
                    mIsFeaturedApps = false;
                    downloadListOfApps(user.getText().toString().trim(), pass.getText().toString().trim());
                }
                break;
            case R.id.ws_featuredapps:
                mIsFeaturedApps = true;
                // The featured list is requested with empty credentials.
                downloadListOfApps("", "");
                break;
            case R.id.ws_fortgotpass:
                setContentView(R.layout.workspacefortgotpass);
                findViewById(R.id.ws_retrievepass_btn).setOnClickListener(this);
                findViewById(R.id.ws_forgot_back_btn).setOnClickListener(this);
                break;
            case R.id.ws_retrievepass_btn:
                // Reads ws_uname from the forgotten-password layout now on screen.
                EditText email = (EditText) findViewById(R.id.ws_uname);
                if (TextUtils.isEmpty(email.getText().toString().trim())) {
                    email.setError("Email cannot be empty.");
                } else {
                    // No overlay is shown for this request; its reply reaches mHandler like the
                    // list download's.
                    WorkspaceManager.getInstance(this).forgotPassword(email.getText().toString().trim(), mHandler);
                }
                break;
            case R.id.ws_forgot_back_btn:
                showLogin();
                break;
            case R.id.logout_btn:
                // Clearing the saved credentials keeps the next onCreate from fetching the list by
                // itself.
                PreferencesManager.instance(this).setWorkspaceUname(null);
                PreferencesManager.instance(this).setWorkspacePass(null);
                mIsFeaturedApps = false;
                showLogin();
                break;
            default:
                // Any view whose id is not handled above is taken as an app button, whose tag must
                // be its JSON.
                openApp(this, (String) v.getTag());
                break;
        }
    }
}
