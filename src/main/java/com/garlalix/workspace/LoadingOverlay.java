package com.garlalix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * This class is activity which shows the loading screen when a new Application is
 * selected or the references to Applications are reloaded form the server
 * 
 *
 */
public class LoadingOverlay extends Activity {
	/**
	 * Set at the end of onCreate and cleared in finish. The download task reads it to tell whether
	 * this overlay is still live.
	 */
	public static LoadingOverlay instance = null;
	private WorkspaceApps app;
	public ProgressBar mDownloadProgress;
	boolean isRefresh = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_loadingoverlay);

		// A refresh only shows progress. No splash download starts, so startApplication is not
		// reached from this path.
		isRefresh = getIntent().getBooleanExtra("FOR_REFRESH", false);
		boolean isPreview = Utility.isPreviewMode(LoadingOverlay.this);

		if (isRefresh) {
			findViewById(R.id.refresh_progressbar)
					.setVisibility(View.VISIBLE);
			mDownloadProgress = ((ProgressBar) findViewById(R.id.refresh_progressbar));
			((TextView) findViewById(R.id.loadtext))
					.setText("Reloading Applications...");
		} else {
			// Non-refresh launches need the APP_JSON extra. Without it Gson yields null and
			// app.getNetworkId() below throws.
			String appJson = getIntent().getStringExtra("APP_JSON");
			Gson gson = new Gson();
			app = gson.fromJson(appJson, WorkspaceApps.class);
			findViewById(R.id.applaunch_progressbar)
					.setVisibility(View.VISIBLE);
			mDownloadProgress = ((ProgressBar) findViewById(R.id.applaunch_progressbar));
			findViewById(R.id.applaunch_progressbar)
					.setVisibility(View.VISIBLE);
			if (isPreview) {
				((TextView) findViewById(R.id.loadtext))
						.setText("Loading your application in preview mode...");
			}
			// Arguments are the network id, the portrait splash URL and the landscape splash URL;
			// doInBackground reads only the two URLs.
			new DownloadSpalshImage().execute(app.getNetworkId(),
					app.getPortraitSplashUrl(), app.getLandscapeSplashUrl());
		}

		mDownloadProgress.setProgress(0);
		mDownloadProgress.setMax(100);

		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Cleared before super.finish so the task stops treating this overlay as live as soon as
		// it finishes.
		instance = null;
		super.finish();
	}

	/**
	 * This method launches the currently selected workspace Application
	 */
	private void startApplication() {
		GarlalixCruzActivity.mFromWorkspace = true;
		Intent lGarlalixCruzIntent = new Intent(LoadingOverlay.this,
				GarlalixCruzActivity.class);

		lGarlalixCruzIntent.putExtra(
				"net_id",
				app.getNetworkId());

		startActivity(lGarlalixCruzIntent);
		finish();
		// Must come straight after startActivity/finish to replace the default transition with the
		// fade.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * This task downloads and saves the images of portrait and landscape for
	 * the Application's splash page
	 * 
	 * 
	 */
	class DownloadSpalshImage extends AsyncTask<String, Integer, Void> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mDownloadProgress.setProgress(values[0]);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
		}

		/**
		 * This method saves the image from the given url to a given file
		 * location.
		 * 
		 * @param urlString
		 *            url from which the image is to be downloaded
		 * @param file
		 *            file in which the image is to be saved
		 * @param offset
		 *            offset number(used for progress updation) in case both
		 *            image doesn't exist and we want to show images
		 *            progressiveley
		 * @throws IOException
		 */
		public void saveUrlToFile(String urlString, String file, int offset)
				throws IOException {
			// Only spaces are encoded; other characters pass through unchanged.
			urlString = urlString.replaceAll(" ", "%20");
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			// 5 second limits. A timeout surfaces as SocketTimeoutException, which doInBackground
			// handles by closing the overlay.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);

			urlConnection.connect();
			InputStream input = new BufferedInputStream(
					urlConnection.getInputStream());

			File sdPath = FileManager
					.getBaseDirectory(getApplicationContext());
			// With no base directory nothing is written, but the input stream is still closed.
			if (sdPath != null) {
				File splashDirectory = new File(
						((sdPath.getPath() + File.separator) + "WorkspaceImages"));

				if (!splashDirectory.exists()) {
					splashDirectory.mkdir();
				} else {
					Log.d("Workspace", "splashDirectory not created");
				}

				if (splashDirectory.exists()) {
					OutputStream output = new FileOutputStream(file);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int lenghtOfFile = urlConnection.getContentLength();
					while ((count = input.read(data)) != -1) {
						total += count;
						// Each image fills half of the 0-100 bar, and offset picks the half. E.g.
						// 1024 of 2048 bytes with offset 50 gives 1024*50/2048 + 50 = 75. With no
						// length given (-1) the bar stays at the start of the half.
						int progress_temp = lenghtOfFile > 0 ? (int) (total * 50) / lenghtOfFile
								+ offset : offset;
						publishProgress(progress_temp);
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
				} else {
					Log.d("Workspace", "splashDirectory does not exist");
				}
			}
			input.close();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				if (TextUtils.isEmpty(params[1])
						&& TextUtils.isEmpty(params[2]) && instance != null) {
					// no splash images: just fill the progress bar
					while (mDownloadProgress.getProgress() < mDownloadProgress
							.getMax()) {
						// Adds 5 every 100 ms, so an empty bar fills in 20 steps, about 2 seconds.
						Thread.sleep(100);
						mDownloadProgress.setProgress(mDownloadProgress
								.getProgress() + 5);
					}
				} else {
					java.io.File dir = new java.io.File(
							FileManager.getBaseDirectory(
									getApplicationContext()).getPath()
									+ File.separator + "WorkspaceImages");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Removes images left from a previously opened app so the folder holds only
					// the current splash files.
					org.apache.commons.io.FileUtils.cleanDirectory(dir);

					if (params[1] != null && ((params[1].startsWith("http://"))
							|| (params[1].startsWith("https://")))) {
						// The file name is the MD5 hex of the URL plus ".png", so it can be
						// recomputed from the URL alone.
						saveUrlToFile(
								params[1],
								dir.getAbsolutePath() + File.separator
										+ AQUtility.getMD5Hex(params[1])
										+ ".png", 0);
					} else {
						// A missing, empty or non-http(s) portrait URL counts as its half already done.
						publishProgress(50);
					}

					if (params[2] != null && ((params[2].startsWith("http://"))
							|| (params[2].startsWith("https://")))) {
						saveUrlToFile(
								params[2],
								dir.getAbsolutePath() + File.separator
										+ AQUtility.getMD5Hex(params[2])
										+ ".png", 50);
					} else {
						publishProgress(100);
					}
				}
			} catch (SocketTimeoutException ste) {
				Log.d("Workspace Splash Timeout",
						Log.getStackTraceString(ste));
				// finish() makes isFinishing true, so onPostExecute will not start the application
				// after a timeout.
				if (instance != null) {
					setResult(RESULT_CANCELED);
					finish();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled()) {
							Utility.displayAlert(LoadingOverlay.this,
									R.string.network_error,
									R.string.no_internet_msg, R.string.ok, null);
						}
					}
				});

			} catch (Exception e) {
				// Other failures are only printed; onPostExecute then still starts the
				// application.
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			// Skips the launch when the overlay has finished (as after a timeout) or the task was
			// cancelled.
			if ((!isFinishing()) && (!isCancelled())) {
				setResult(RESULT_OK);
				startApplication();
			}
		}
	}
}
