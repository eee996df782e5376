package com.garlalix.defaultapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.DefaultAnalyticsConnector;
import com.garlalix.analytics.impl.OmnitureConnector;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.HomePageManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.stubserver.StubServer;
import com.garlalix.workspace.LoadingOverlay;
import com.garlalix.workspace.WorkspaceLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would under Robolectric: the stand-in server, the launcher, the main activity, link taps
 * through a page's WebViewClient, and a "new process" between launches (the app's singletons and statics dropped).
 */
public class AppDriver {
    public static final int PORT = 8765;
    public static final int PUSH_PORT = 8766;
    private static final Class<?>[] PROCESS_STATE = {TemplateManager.class, FileSystemJsonManager.class,
            MergerManager.class, UserSettingManager.class, HomePageManager.class, TimeStampChecker.class,
            PreferencesManager.class, UrlManager.class, ToolBarController.class, FavoriteHtmlJsonManager.class,
            SearchHtmlJSONMerger.class, DefaultAnalyticsConnector.class, OmnitureConnector.class,
            GarlalixCruzActivity.class, WorkspaceManager.class, LoadingOverlay.class, WorkspaceLoginActivity.class};

    public StubServer server;
    public StubServer push;
    public ActivityController<GarlalixCruzActivity> controller;
    public GarlalixCruzActivity activity;

    public AppDriver() throws Exception {
        newProcess();
        server = StubServer.start(PORT);
        push = StubServer.start(PUSH_PORT);
    }

    /** Stops the servers and lets the app's background work end, so none of it reaches the next test. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (push != null) {
            push.stop();
            push = null;
        }
        settle();
    }

    /** Waits until the app's background tasks have ended. */
    private static void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BaseApplication.MAIN_THREAD_EXECUTOR;
        waitFor(() -> executor.getActiveCount() == 0);
    }

    /** Drops what a process holds in memory, as when the app is killed and started again. */
    public static void newProcess() throws Exception {
        settle();
        AnalyticsFactory.destroy();
        for (Class<?> c : PROCESS_STATE) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.getType().isPrimitive()
                        && (f.getType() == c || c == GarlalixCruzActivity.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                } else if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.getType() == boolean.class
                        && (c == GarlalixCruzActivity.class || c == WorkspaceLoginActivity.class)) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        }
    }

    /** Starts the launcher and follows it into the activity it starts. */
    public Activity launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivityFactory.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null || !GarlalixCruzActivity.class.getName().equals(next.getComponent().getClassName())) {
            return launcher;
        }
        controller = Robolectric.buildActivity(GarlalixCruzActivity.class, next).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits for the home page in the pager. */
    public GarlalixCruzActivity launchHome() {
        launch();
        waitFor(() -> page() != null && html(page()) != null);
        return activity;
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the alert on screen, if any. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The page on screen. */
    public PagerWebView page() {
        return activity == null || activity.mPagerFragment == null ? null : activity.mPagerFragment.getMainWebView();
    }

    /** The HTML a web view was given: what the user sees once its script runs. */
    public static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The HTML without the templates' resource URLs: on the server before they are cached, local copies after. */
    public static String withoutResources(String html) {
        return html.replaceAll("(http://[^/]+/resources/|file://\\S+?/assets/)[\\w/]+\\.(css|png)", "");
    }

    /** A tap on a link of the web view, as the page's WebViewClient gets it. */
    public static void click(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page's "loaded" report (GarlalixAndroid.appsurlFinish), which Robolectric's web views never run. */
    public static void finishLoading(PagerWebView webView) {
        webView.getJsInterface().appsurlFinish();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
