package com.garlalix.defaultapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.workspace.WorkspaceLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start command: starts the stand-in server, runs the app from its launcher under Robolectric until the
 * home page is loaded, prints what the screen shows and stops what it started. As the viewer, the workspace's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowHome {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    /** Text the page's script puts on screen first: a link's text in its markup, else the first title in its data. */
    private static final Pattern SCRIPT_TEXT = Pattern.compile(">([^<>'\"+]+)</a>|\"(?:item_)?title\"\\s*:\\s*\"([^\"]+)\"");

    @Test
    public void show() throws Exception {
        AppDriver app = new AppDriver();
        // the viewer build (-Pviewer): the workspace's sign-in
        if (RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.enable_workspace_app)) {
            Intent next = shadowOf(Robolectric.buildActivity(LauncherActivityFactory.class).setup().get())
                    .getNextStartedActivity();
            Activity signIn = Robolectric.buildActivity(WorkspaceLoginActivity.class, next).setup().get();
            System.out.println("Screen: " + signIn.getClass().getSimpleName());
            for (int id : new int[] {R.id.ws_uname, R.id.ws_pass, R.id.ws_submit, R.id.ws_fortgotpass, R.id.ws_featuredapps}) {
                TextView view = signIn.findViewById(id);
                System.out.println(view instanceof EditText ? "Field: " + view.getHint() : "Button: " + view.getText());
            }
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
