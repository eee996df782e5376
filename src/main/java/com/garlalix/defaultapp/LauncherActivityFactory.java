/*
 * Entry activity that reads the integer "net_id" from the app's manifest meta-data together with
 * the enable_workspace_app flag and picks where to go. Workspace login opens when there is no net
 * id and the flag is set. A dialog that closes the app on OK shows when both are set or both are
 * missing. Otherwise stale local data is cleared and GarlalixCruzActivity starts.
 */
package com.garlalix.defaultapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.workspace.WorkspaceLoginActivity;

/**
 * Activity used to get network details and launch {@link GarlalixCruzActivity}
 */
public class LauncherActivityFactory extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // getInt returns 0 when the key is absent, so a missing net_id counts as "not
            // available".
            int netId = ai.metaData.getInt("net_id");

            if (netId == 0 && getResources().getBoolean(R.bool.enable_workspace_app)) {

                Intent lWorkspaceLoginIntent = new Intent(this,WorkspaceLoginActivity.class);
                startActivity(lWorkspaceLoginIntent);
                finish();

            }
            else if(netId != 0 && getResources().getBoolean(R.bool.enable_workspace_app)){

                // A net id together with the workspace flag is a config conflict; OK dismisses the
                // dialog and finishes the activity.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Network ID is available, please disable viewer settings in config");
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        LauncherActivityFactory.this.finish();
                    }});
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

            }
            else if(netId == 0){

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Network ID is not available");
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        LauncherActivityFactory.this.finish();
                    }});
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

            }else{

                // Cleanup runs before GarlalixCruzActivity starts, so it opens on files and
                // preferences that match this version.
                preLaunchCleanup(netId);

                Intent lGarlalixCruzActivityIntent = new Intent(this,GarlalixCruzActivity.class);
                startActivity(lGarlalixCruzActivityIntent);
                finish();

            }

        } catch (PackageManager.NameNotFoundException e) {
            // On this error no branch runs: nothing is launched and the activity is not finished.
            e.printStackTrace();
        }

    }

    private void preLaunchCleanup(int mNetID){
        // Starts as true, so if the version check throws, no data is cleared.
        boolean isSameVersion = true;
        PreferencesManager mPreferencesManager = PreferencesManager.instance(LauncherActivityFactory.this);
        try {
            // The stored version is kept per net id, passed as a string.
            isSameVersion = mPreferencesManager.isAppVersion("" + mNetID, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
        }

        if (!isSameVersion) {
            Log.d("AppLaunch", "Version names doesnt match. Initiating fresh launch.");
            try {
                // Clearing preferences must come before the writes below, or it would erase the
                // version, first-launch flag and net id just written back.
                FileManager.deleteBaseDirectory(LauncherActivityFactory.this); // delete files
                mPreferencesManager.clearData(); // clear preferences
                mPreferencesManager.setAppVersion("" + mNetID, getPackageManager().getPackageInfo(getPackageName(), 0).versionName); // reset appversion
                mPreferencesManager.setFirstLaunch(true);
                mPreferencesManager.setNetid("" + mNetID); // reset netid

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
