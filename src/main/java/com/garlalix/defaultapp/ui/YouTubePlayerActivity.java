package com.garlalix.defaultapp.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Utility;

/**
 * Plays the YouTube video of the "youtube_url" extra (an embed URL or a bare link) through
 * YouTube's embed page in a web view; says R.string.error_player when it cannot.
 */
public class YouTubePlayerActivity extends BaseActivity {

    public static final String YOUTUBE_URL = "youtube_url";
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView mPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerview_demo);
        mPlayerView = (WebView) findViewById(R.id.youtube_view);
        String videoId = getVideoId(getIntent().getStringExtra(YOUTUBE_URL));
        if (TextUtils.isEmpty(videoId)) {
            showError();
            return;
        }
        mPlayerView.getSettings().setJavaScriptEnabled(true);
        mPlayerView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mPlayerView.setWebChromeClient(new WebChromeClient());
        mPlayerView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showError();
            }
        });
        mPlayerView.loadUrl(EMBED_URL + videoId + "?autoplay=1");
        Utility.setActivity(YouTubePlayerActivity.class);
    }

    @Override
    protected void onDestroy() {
        // Stops the playback with the screen.
        mPlayerView.destroy();
        super.onDestroy();
    }

    /**
     * The id of ".../embed/<id>", ".../watch?v=<id>" or "youtu.be/<id>"; null if the URL has none.
     */
    private String getVideoId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return null;
        }
        String id = uri.getQueryParameter("v");
        return id != null ? id : uri.getLastPathSegment();
    }

    private void showError() {
        Toast.makeText(this, R.string.error_player, Toast.LENGTH_LONG).show();
        finish();
    }
}
