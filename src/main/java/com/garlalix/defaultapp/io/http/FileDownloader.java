package com.garlalix.defaultapp.io.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.garlalix.defaultapp.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Background Async Task to download file
 * */
public class FileDownloader extends AsyncTask<String, String, String> {

	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private Boolean isCancelled = false;

	public FileDownloader(Activity activity, String message) {
		mActivity = activity;
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(message);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressNumberFormat(null);
		mProgressDialog.setProgressPercentFormat(null);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Downloading file in background thread
	 * */
	@Override
	protected String doInBackground(String... f_url) {
		InputStream input = null;
		OutputStream output = null;
		try {
			String filename;
			if (f_url.length > 1 && f_url[1] != null) {
				filename = f_url[1];
			} else {
				filename = FilenameUtils.getBaseName(f_url[0]);
			}
			File file = new File(mActivity.getExternalFilesDir(null) + File.separator + "Downloads" + File.separator + "pdf"
					+ File.separator + filename + ".pdf");

			// A file already at this path is opened directly, with no new download.
			if (!file.exists()) {
				int count;
				prepareForDownload(file);
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(conection.getInputStream(), 8192);

				// Output stream to write file
				output = new FileOutputStream(file.getAbsolutePath() + ".part");

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				new File(file.getAbsolutePath() + ".part").renameTo(file);

				// The viewer is opened only while the progress dialog is still showing.
				if (mProgressDialog.isShowing()) {
					openPDFIntent(file.getAbsolutePath());
				}
			} else {
				openPDFIntent(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download gives its error to onPostExecute.
			return e.toString();
		} finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
		}
		return null;
	}
	
	private void prepareForDownload(File file) throws Exception {
		mProgressDialog.setCanceledOnTouchOutside(false);
		// doInBackground calls this method, so the dialog has to be shown through the UI thread. The download waits
		// until it shows, since the viewer is opened only while it is showing.
		FutureTask<Void> show = new FutureTask<Void>(new Runnable() {
			public void run() {
				mProgressDialog.show();
			}
		}, null);
		mActivity.runOnUiThread(show);
		show.get();

	    // Creates the Downloads/pdf directories under the app's external files directory before
	    // the output stream opens.
	    file.getParentFile().mkdirs();
	}
	

	/**
	 * Updating progress bar
	 * */
	protected void onProgressUpdate(String... progress) {
		Log.d("PDFIntent", "Downloading Pdf. Progress " + progress[0]);

		final String[] p = progress;
		// setting progress percentage
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.setProgress(Integer.parseInt(p[0]));
			}
		});
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	@Override
	protected void onPostExecute(String error) {
		// dismiss the dialog after the file was downloaded
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
			}
		});
		// Not null only when the download failed.
		if (error != null) {
			Utility.displayAlert(mActivity, "Download failed", "The file could not be downloaded.", android.R.string.ok, null);
		}
	}

	private void openPDFIntent(String file) {
		File pdfFile = new File(file);

		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		Intent intent = Intent.createChooser(target, "Open File");
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Utility.displayAlert(mActivity,
					"No PDF Application",
					"No application is available to view pdf files. Install them first before opening the file.",
					android.R.string.ok, null);
		}
	}

}
