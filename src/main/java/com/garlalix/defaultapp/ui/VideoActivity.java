package com.garlalix.defaultapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

	public static final String VIDEO_URL = "video_url";

	private String mPath = "";
	private VideoView mVideoView;
	private ProgressBar mProgressBar;
	private Date startTime;

	/**
	 * Sets up playback from the "video_url" extra. Analytics use startTime and the final mPath, so
	 * both must be set before any finish path can run.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.video_layout);
		initViews();

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// A missing extra gives null. new URL(null) throws MalformedURLException, so mPath stays
		// null and playVideo only shows the toast.
		mPath = getIntent().getStringExtra(VIDEO_URL);
		// Check if uri is in http embedded format then fetch the mp4 link and
		// replace mPath with it.
		try {
			URL url = new URL(mPath);
			if (url.getQuery() != null) {
				Map<String, String> videoLinks = Utility.parseUrl(url.getQuery());
				mPath = (videoLinks.get("link") != null) ? videoLinks
						.get("link") : mPath;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		startTime= new Date();
		// Start playing the video through mPath.
		playVideo();
		Utility.setActivity(VideoActivity.class);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utility.restoreHomeActivity(this)) {
			// super.finish() skips this class's finish(), so no back callback or video-view report
			// is sent on this path.
			super.finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utility.restoreHomeActivity(this);
	}

	/**
	 * Every normal exit (dialog OK, click) comes through here, so the view is reported once with
	 * the start time taken in onCreate.
	 */
	@Override
	public void finish() {
		PagerFragment.callCallbackOnBackShow(this);
		if (AnalyticsFactory.getAnalyticsInstance() != null) AnalyticsFactory.getAnalyticsInstance().reportVideoView(startTime,mPath);
		super.finish();
	}
	/**
	 * Method to find view by ID
	 */
	private void initViews() {
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mProgressBar = (ProgressBar) findViewById(R.id.video_progressbar);
	}

	/**
	 * Play video through mPath using VideoView. The loader is hidden once
	 * the video's onPrepared callback is called.
	 */
	private void playVideo() {
		// With an empty path nothing plays. The progress bar stays visible and the activity stays
		// open.
		if (TextUtils.isEmpty(mPath)) {
			Toast.makeText(this, "Video Path is null", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Listeners are attached before setVideoPath so the prepare and error callbacks reach
			// this activity.
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setVideoPath(mPath);
			MediaController mc = new MediaController(this);
			mVideoView.setMediaController(mc);
			mVideoView.requestFocus();
			mVideoView.start();
			mVideoView.requestFocus();
		}
	}

	/**
	 * onError on video playing. Show alert dialog and finish the activity.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("Video", "Video Playing Error: " + what + " " + mPath);

		// The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
		new AlertDialog.Builder(this)
				.setTitle("Video")
				.setMessage("Cannot play the Video")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								finish();
							}
						}).setCancelable(false).create().show();

		setProgressBar(false);

		// Returning true marks the error handled. VideoView then shows no dialog of its own and
		// skips the completion callback.
		return true;
	}

	/**
	 * 
	 * Video on playing complete callback
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Video on prepared callback. Loader set as invisible.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setProgressBar(false);
	}

	/**
	 * Method to set progress bar visibility
	 * 
	 * @param visibility true to show the progress bar, false to hide it
	 */
	private void setProgressBar(boolean visibility) {
		if (visibility) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		finish();
	}
}
