/*
 * Drives TemplateManager against a StubServer on the port of the configured base app URL.
 * Preferences, user settings and the template singleton are reset before each test, so every case
 * starts with no templates. Most tests write an active-templates JSON into the cache through
 * FileManager and let downloadAllTemplates build templates from it. They then either read the
 * parsed settings, or call cacheTemplates, cleanup and restoreTemplatesFromCache in that order.
 * Asynchronous results arrive as message codes on a main-looper Handler, and Messages.await runs
 * that looper until the code appears or about 500 polls of 20 ms pass.
 */
package com.garlalix.defaultapp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.stubserver.StubServer;

import org.json.douglascrockford.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Templates built from the cached active templates: their CONTROL_SETTINGS, the offline copy
 * TemplateDataCacher makes of them and the per-type restore of it, and an active-templates answer
 * or cached file that is no JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateManagerTest {
    private StubServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // A plain Activity is the Context used for preferences, cached files and the base app URL.
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        // The server must listen on the base URL's port so requests built from that URL reach it;
        // Uri.getPort gives -1 when the URL names no port.
        mServer = StubServer.start(Uri.parse(ConfigurationManager.getBaseAppUrl(mActivity)).getPort());
        PreferencesManager.instance(null);
        // The netid 1234 is the network the server knows; the error-page test later switches to
        // 4321.
        PreferencesManager.instance(mActivity).setNetid("1234");
        // These singletons keep state between tests, so they are reset here before each one.
        UserSettingManager.destroy();
        UserSettingManager.getInstance(mActivity).setUserSettings(new UserSettings(), false);
        TemplateManager.getInstance(mActivity).cleanup();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next setUp, which starts a new server on the
        // same port.
        mServer.stop();
    }

    /**
     * Wraps the given map of template type to name and HTML in a header and footer, stores it
     * under ACTIVE_TEMPLATE and has downloadAllTemplates build the manager's templates from it.
     * The handler comes from a fresh Messages whose codes are never checked.
     */
    private TemplateManager constructFromCache(JSONObject templates) throws Exception {
        JSONObject active = new JSONObject().put("header", "<html><head></head><body>").put("footer", "</body></html>")
                .put("templates", templates);
        FileManager.catcheTemplateFile(TemplateManager.ACTIVE_TEMPLATE, active.toString(), mActivity);
        TemplateManager templateManager = TemplateManager.getInstance(mActivity);
        templateManager.downloadAllTemplates(new Messages().handler);
        return templateManager;
    }

    @Test
    public void controlSettingsAreReadAndOtherTextKeepsTheDefaults() throws Exception {
        // The paged template starts with a CONTROL_SETTINGS comment holding JSON settings, while
        // plain has an ordinary HTML comment, so its setting must keep the defaults.
        TemplateManager templateManager = constructFromCache(new JSONObject().put(TemplateManager.ARTICLES, new JSONObject()
                .put("paged", "<!-- CONTROL_SETTINGS {\"isPaging\": true, \"portraitObjCount\": 4, \"landScapeObjCount\": 6} --><div></div>")
                .put("plain", "<!-- no settings --><div></div>")));

        TemplateSetting paged = templateManager.getTemplateBy(TemplateManager.ARTICLES, "paged").setting;
        assertTrue(paged.isPaging);
        assertEquals(4, paged.portraitObjCount);
        assertEquals(6, paged.landScapeObjCount);
        TemplateSetting plain = templateManager.getTemplateBy(TemplateManager.ARTICLES, "plain").setting;
        assertFalse(plain.isPaging);
        // The defaults are only required to be positive; their exact values are not pinned.
        assertTrue(plain.portraitObjCount > 0 && plain.landScapeObjCount > 0 && plain.objCount > 0);
    }

    @Test
    public void cachingRewritesTemplatesToLocalCopiesThatThePerTypeRestoreReads() throws Exception {
        // An image the server serves from its resources, so caching has something real to
        // download.
        String image = ConfigurationManager.getBaseAppUrl(mActivity) + "resources/img/red.png";
        TemplateManager templateManager = constructFromCache(new JSONObject().put(TemplateManager.ARTICLES,
                new JSONObject().put("pictured", "<img src=\"" + image + "\">")));

        Messages messages = new Messages();
        // cacheTemplates works in the background; await runs the main looper until
        // MSG_ALL_TEMPLATES_CACHED is posted.
        templateManager.cacheTemplates(mActivity, messages.handler);
        assertTrue(messages.await(TemplateManager.MSG_ALL_TEMPLATES_CACHED));
        String data = templateManager.getTemplateBy(TemplateManager.ARTICLES, "pictured").data;
        Matcher local = Pattern.compile("file://([^\"]+)").matcher(data);
        assertTrue(local.find());
        assertTrue(new File(local.group(1)).length() > 0);
        assertFalse(data.contains(image));

        // The in-memory templates are dropped, so the final comparison checks data read back
        // through the restore.
        templateManager.cleanup();
        UserSettings perType = new UserSettings();
        // Turning off the all-active-templates path and listing only ARTICLES sends the restore
        // down the per-type route.
        perType.enableGetAllActiveTemplates = "false";
        perType.includeTemplateTypes = Collections.singletonList(TemplateManager.ARTICLES);
        UserSettingManager.getInstance(mActivity).setUserSettings(perType, false);
        TemplateManager restored = TemplateManager.getInstance(mActivity);
        messages = new Messages();
        restored.restoreTemplatesFromCache(messages.handler);
        assertTrue(messages.await(TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED));
        // The restored data must equal the cached data exactly, local file URL included.
        assertEquals(data, restored.getTemplateBy(TemplateManager.ARTICLES, "pictured").data);
    }

    @Test
    public void aPerTypeRestoreGivesEachTabletCategoryTemplateItsOwnDataAndFindsSectionsAndFavorites() throws Exception {
        // IS_TABLET is a static flag seen by every later test, so the finally block sets it back
        // to false.
        BaseActivity.IS_TABLET = true;
        try {
            // Two CATEGORIES templates with different bodies show that each keeps its own data
            // after the restore.
            TemplateManager templateManager = constructFromCache(new JSONObject()
                    .put(TemplateManager.CATEGORIES, new JSONObject().put("home", "<p>home</p>").put("other", "<p>other</p>"))
                    .put(TemplateManager.SECTIONS, new JSONObject().put("menu", "<p>menu</p>"))
                    .put(TemplateManager.FAVORITES, new JSONObject().put("favorites", "<p>favorites</p>")));
            Messages messages = new Messages();
            templateManager.cacheTemplates(mActivity, messages.handler);
            assertTrue(messages.await(TemplateManager.MSG_ALL_TEMPLATES_CACHED));

            templateManager.cleanup();
            UserSettings perType = new UserSettings();
            // Unlike the previous test, includeTemplateTypes is left unset; the restore must still
            // find the categories, the section and the favorites template.
            perType.enableGetAllActiveTemplates = "false";
            UserSettingManager.getInstance(mActivity).setUserSettings(perType, false);
            TemplateManager restored = TemplateManager.getInstance(mActivity);
            messages = new Messages();
            restored.restoreTemplatesFromCache(messages.handler);
            assertTrue(messages.await(TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED));
            assertTrue(restored.getTemplateBy(TemplateManager.CATEGORIES, "home").data.contains("<p>home</p>"));
            assertTrue(restored.getTemplateBy(TemplateManager.CATEGORIES, "other").data.contains("<p>other</p>"));
            assertTrue(restored.getSectionTemplate().data.contains("<p>menu</p>"));
            assertTrue(restored.getFavoriteTempalte().data.contains("<p>favorites</p>"));
        } finally {
            BaseActivity.IS_TABLET = false;
        }
    }

    @Test
    public void anErrorPageForTheActiveTemplatesIsReportedAndNotCached() throws Exception {
        // A network the server does not know: it answers with an error page.
        GarlalixCruzActivity.mNetID = null;
        // Both the static mNetID and the stored netid change before the download, so the request
        // goes out for 4321.
        PreferencesManager.instance(mActivity).setNetid("4321");
        Messages messages = new Messages();
        TemplateManager.getInstance(mActivity).downloadAllTemplates(messages.handler);
        // The error page must be reported as BAD_NETWORK, and no ACTIVE_TEMPLATE file may be left
        // in the cache for a later start to read as templates.
        assertTrue(messages.await(TimeStampChecker.BAD_NETWORK));
        assertNull(FileManager.getTemplateFile(TemplateManager.ACTIVE_TEMPLATE, mActivity));
    }

    @Test
    public void aPartlyWrittenCachedActiveTemplatesFileIsReadAgainFromTheServer() throws Exception {
        // The cached text stops inside a JSON string, so it cannot parse. The restore must still
        // post MSG_ALL_TEMPLATES_DOWNLOADED and end up with the server's templates, which include
        // a CATEGORIES template named home.
        FileManager.catcheTemplateFile(TemplateManager.ACTIVE_TEMPLATE, "{\"header\": \"<html><head>", mActivity);
        TemplateManager templateManager = TemplateManager.getInstance(mActivity);
        Messages messages = new Messages();
        templateManager.restoreTemplatesFromCache(messages.handler);
        assertTrue(messages.await(TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED));
        assertNotNull(templateManager.getTemplateBy(TemplateManager.CATEGORIES, "home"));
    }
}
