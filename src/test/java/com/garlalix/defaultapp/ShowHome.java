package com.garlalix.defaultapp;

import android.webkit.WebView;

import com.garlalix.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start command: starts the stand-in server, runs the app from its launcher under Robolectric until the
 * home page is loaded, prints what the screen shows and stops what it started.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowHome {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    @Test
    public void show() throws Exception {
        AppDriver app = new AppDriver();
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
        System.out.println(name + ": title \"" + (title.find() ? title.group(1).trim() : "") + "\", first text \""
                + (text.length() > 80 ? text.substring(0, 80) : text) + "\"");
    }
}
