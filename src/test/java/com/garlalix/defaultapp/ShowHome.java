package com.garlalix.defaultapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garlalix.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start command: starts the stand-in server, runs the app from its launcher under Robolectric until the
 * home page is loaded, prints what the screen shows and stops what it started. As the viewer, the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowHome {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    /** Text the page's script puts on screen first: a link's text in its markup, else the first title in its data. */
    private static final Pattern SCRIPT_TEXT = Pattern.compile(">([^<>'\"+]+)</a>|\"(?:item_)?title\"\\s*:\\s*\"([^\"]+)\"");

    @Test
    public void show() throws Exception {
        // -Dqualifiers=mcc001 selects the viewer's resources (the workspace on); the viewer has no net_id
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        AppDriver app = new AppDriver();
        if (RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.enable_workspace_app)) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                    .applicationInfo.metaData.putInt("net_id", 0);
            Intent next = shadowOf(Robolectric.buildActivity(LauncherActivityFactory.class).setup().get())
                    .getNextStartedActivity();
            System.out.println("Screen: " + next.getComponent().getShortClassName());
            app.stop();
            return;
        }
        try {
            app.launchHome();
            System.out.println("Screen: " + app.activity.getClass().getSimpleName());
            print("Top toolbar", app.activity.findViewById(R.id.top_webview));
            print("Page", app.page());
            print("Bottom toolbar", app.activity.findViewById(R.id.bottom_webview));
            System.out.println("Pages in the pager: " + app.activity.mPagerFragment.mPagerAdapter.getCount());
        } finally {
            app.controller.pause().stop().destroy();
            app.stop();
        }
    }

    private static void print(String name, WebView webView) {
        String html = AppDriver.html(webView);
        if (html == null) {
            System.out.println(name + ": (empty)");
            return;
        }
        Matcher title = TITLE.matcher(html);
        String text = html.replaceAll("(?s)<(script|style|title)[^>]*>.*?</\\1>", " ").replaceAll("(?s)<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
        Matcher scripted = SCRIPT_TEXT.matcher(html);
        if (text.isEmpty() && scripted.find()) {
            text = scripted.group(1) != null ? scripted.group(1) : scripted.group(2);
        }
        System.out.println(name + ": title \"" + (title.find() ? title.group(1).trim() : "") + "\", first text \""
                + (text.length() > 80 ? text.substring(0, 80) : text) + "\"");
    }
}
