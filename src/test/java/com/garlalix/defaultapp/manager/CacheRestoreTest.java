/*
 * Checks that UserSettingManager and GarlalixAdsManager, after downloading from a local
 * StubServer, read the same data back through restoreFromCache. setUp builds a bare Activity,
 * starts the server on the port of the configured base URL, resets PreferencesManager and the
 * settings singleton, and sets the netid. Each test waits for the download message, serializes the
 * result, clears the in-memory copy, restores it and compares the two.
 */
package com.garlalix.defaultapp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.stubserver.StubServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the user-settings and ads managers save after a download is what their cache restore reads
 * back, so a cached launch sees the downloaded data.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRestoreTest {
    private StubServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        // The port comes from the app's base URL, so the managers' requests reach this server.
        mServer = StubServer.start(android.net.Uri.parse(ConfigurationManager.getBaseAppUrl(mActivity)).getPort());
        PreferencesManager.instance(null);
        PreferencesManager.instance(mActivity).setNetid("1234");
        UserSettingManager.destroy();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void downloadedUserSettingsAreRestoredFromCache() throws Exception {
        Messages messages = new Messages();
        UserSettingManager.getInstance(mActivity).downloadUserSettings(messages.handler, false);
        // await is given the handler's message id for the download, and the assertion needs it to
        // return true.
        assertTrue(messages.await(UserSettingManager.USER_SETTING_DOWNLOAD_ID));
        String downloaded = new Gson().toJson(UserSettingManager.getInstance(mActivity).getUserSettings());

        // Destroying the singleton means the restored settings are read by a new instance, not by
        // the one that downloaded them.
        UserSettingManager.destroy();
        UserSettingManager.getInstance(mActivity).restoreFromCache(null);
        assertNotNull(UserSettingManager.getInstance(mActivity).getUserSettings());
        // Comparing the Gson JSON of both objects checks every serialized field rather than object
        // identity.
        assertEquals(downloaded, new Gson().toJson(UserSettingManager.getInstance(mActivity).getUserSettings()));
    }

    @Test
    public void downloadedAdsAreRestoredFromCache() throws Exception {
        Messages messages = new Messages();
        new GarlalixAdsManager(mActivity).downloadGarlalixAdsData(messages.handler, false);
        assertTrue(messages.await(GarlalixAdsManager.MSG_GARLALIX_ADS_DOWNLOADED));
        String downloaded = GarlalixAdsManager.sAdJson.toString();
        assertTrue(GarlalixAdsManager.sAdJson.length() > 0);

        // Clearing the static JSON means only restoreFromCache can make the comparison below pass.
        GarlalixAdsManager.sAdJson = null;
        new GarlalixAdsManager(mActivity).restoreFromCache(messages.handler);
        assertEquals(downloaded, GarlalixAdsManager.sAdJson.toString());
    }
}
