package com.garlalix.defaultapp.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

/**
 * The Class LoginOrEmailActivity.
 */
public class LoginOrEmailActivity extends BaseActivity implements View.OnClickListener {

    private EditText mUnameEditText;
    private EditText mPassEditText;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        mUnameEditText = (EditText) findViewById(R.id.usernameEditText);
        mPassEditText = (EditText) findViewById(R.id.passEditText);

        // Download results arrive here. The isFinishing check stops alerts or finish() from
        // running on an activity that is already closing, for example after back was pressed
        // during a request.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (!LoginOrEmailActivity.this.isFinishing()) {
                    handleLoginMessage(msg);
                }
            }

        };
        // With the "email" extra the screen only asks for an address. invokeLogin branches on this
        // field's visibility, so hiding it switches to the log-sending path.
        if (getIntent().getBooleanExtra("email", false)) {
            mPassEditText.setVisibility(View.GONE);
        }
        bindEvents();
    }

    @Override
    public void onBackPressed() {
        // SettingsActivity treats any result other than RESULT_OK as a cancel and undoes the
        // toggle that opened this screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Handles the login results.
     */
    protected void handleLoginMessage(Message msg) {

        final Bundle bundle = msg.getData();
        switch (msg.what) {
            // Code 505 (no network) and 4020 (the request failed; HttpTask also sends 506 when
            // offline) show the network alert. The progress view is hidden first so it does not
            // stay visible behind the dialog.
            case TimeStampChecker.BAD_NETWORK:
            case WorkspaceManager.DOWNLOAD_LIST_OF_APPS_ID:
                findViewById(R.id.login_progress_dialog).setVisibility(View.INVISIBLE);

                Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                break;
            // Code 981 carries the response under "ResponseData". Login succeeds only if that
            // response grants this app's network.
            case WorkspaceManager.MSG_WORKSPACE_APPS_DOWNLOADED:
                String response = bundle.getString("ResponseData");
                if (verifyAccessToNetwork(response)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    findViewById(R.id.login_progress_dialog).setVisibility(View.INVISIBLE);

                    Utility.displayAlert(this, R.string.login_err_title, R.string.login_err_no_access, android.R.string.ok, null);
                }
                break;
            case WorkspaceManager.MSG_WORKSPACE_INVALID_LOGIN:
                findViewById(R.id.login_progress_dialog).setVisibility(View.GONE);

                Utility.displayAlert(this, R.string.login_err_title, R.string.login_err_msg, android.R.string.ok, null);
                break;

            default:
                break;
        }

    }

    /**
     * Returns true if any entry under "applications" in any network has a network_id equal,
     * ignoring case, to GarlalixCruzActivity.mNetID. Malformed JSON, missing keys or wrong types are
     * caught and count as no access.
     */
    private boolean verifyAccessToNetwork(final String response) {
        try {
            JSONArray listOfNets = new JSONArray(response);
            for (int i = 0; i < listOfNets.length(); i++) {
                JSONObject jsonObject = (JSONObject) listOfNets.get(i);
                JSONArray jsonArray = (JSONArray) jsonObject.get("applications");
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jObj = jsonArray.getJSONObject(j);
                    if (jObj.getString("network_id").equalsIgnoreCase(GarlalixCruzActivity.mNetID)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void bindEvents() {
        mPassEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Both a hardware Enter and IME_ACTION_DONE submit. Returning false keeps the editor's
                // default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    invokeLogin();
                }
                return false;
            }
        });

        findViewById(R.id.login_submit).setOnClickListener(this);
    }

    /**
     * Validates the user input and notifies the result of the validation. If
     * the validation is successful code proceeds to the actual login
     */
    protected void invokeLogin() {
        // Both values are trimmed, so input made only of spaces counts as empty.
        final String mUnameVal = mUnameEditText.getText().toString().trim();
        final String mPassVal = mPassEditText.getText().toString().trim();
        if ("".equals(mUnameVal)) {
            Utility.displayAlert(this, "", "Email cannot be empty.", android.R.string.ok, null);
        } else if (!Utility.isValidEmail(mUnameVal)) {
            Utility.displayAlert(this, "", "Invalid Email ID.", android.R.string.ok, null);
        } else if (mPassEditText.getVisibility() == View.VISIBLE && "".equals(mPassVal)) {
            Utility.displayAlert(this, "", "Password cannot be empty.", android.R.string.ok, null);
        } else {
            // The result is set and the activity finished before the chooser starts, so
            // SettingsActivity gets RESULT_OK whether or not an email is sent.
            if (mPassEditText.getVisibility() != View.VISIBLE) {// Send logs

                setResult(RESULT_OK);
                finish();
                sendLog(mUnameVal);
            } else {
                // The progress view is shown only once a request actually starts.
                // handleLoginMessage hides it again.
                if (Utility.isNetworkAvailable(this)) {
                    findViewById(R.id.login_progress_dialog).setVisibility(View.VISIBLE);
                    WorkspaceManager mWorkspaceManager = WorkspaceManager.getInstance(this);
                    mWorkspaceManager.downloadListOfApps(mUnameVal, mPassVal, mHandler);
                } else {
                    Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                }
            }
        }
    }

    /**
     * Sends the device log as the plain-text body to the entered address. The message/rfc822 type
     * limits the chooser to apps that accept email.
     */
    private void sendLog(String pEmailId) {

        String deviceLogs = Utility.getDeviceLog();

        //opens available third-party application choosers and the email client is one of them
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");

        //Sets an array of e-mail addresses to place in the "To" field for your message
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pEmailId});

        //sets the subject, which is usually filled in by the user
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utility.getAppLable(this) + " App Logs");

        //attach logs
        emailIntent.putExtra(Intent.EXTRA_TEXT, deviceLogs);

        //Sets the chooser title for the application chooser. 
        startActivity(Intent.createChooser(emailIntent, "Sending logs to " + pEmailId));

    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.login_submit) {
            invokeLogin();
        }
    }

}
