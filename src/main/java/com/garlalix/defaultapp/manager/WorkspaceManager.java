/*
 * Runs two account requests for a workspace login screen and reports each outcome to the caller's
 * Handler as a message code. A password reset posts a form on its own background task and
 * classifies the reply text. An app list request builds a GET URL carrying the credentials and
 * runs it through HttpTask. On a usable reply it stores the data in a file, then posts the text
 * back through a second small AsyncTask. A single shared instance holds the Activity used for
 * resources, preferences and files.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.WorkspaceDTO;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.WorkspaceLoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

public class WorkspaceManager extends BaseManager {

	/**
	 * Message codes sent to the caller's Handler: the MSG_FORGOT codes come from forgotPassword
	 * and the MSG_WORKSPACE codes from the app list flow.
	 */
	public static final int MSG_FORGOT_PASS_INVALID = 984;
	public static final int MSG_FORGOT_PASS_SUCCESS = 983;
	public static final int MSG_FORGOT_SERVER_ERR = 985;
	public static final String JSON = "json";
	/**
	 * Passed to HttpTask as the task id, so a failed app list request reaches the Handler as a
	 * message whose what is 4020 and whose obj is the exception.
	 */
	public static final int DOWNLOAD_LIST_OF_APPS_ID = 4020;
	private static WorkspaceManager mWorkspaceManager;
	private Activity mActivity;
	ArrayList<WorkspaceDTO> mWSAccountsArrayList = null;
	public static final int MSG_WORKSPACE_APPS_DOWNLOADED = 981;
	public static final int MSG_WORKSPACE_INVALID_LOGIN = 982;
	public JSONArray mJsonArray;
	public JSONObject mJsonObject;

	private WorkspaceManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The instance is created once and never replaced, so later calls return the instance bound to
	 * the first Activity and ignore their argument.
	 */
	public static WorkspaceManager getInstance(Activity activity) {
		if (mWorkspaceManager == null) {
			mWorkspaceManager = new WorkspaceManager(activity);
		}
		return mWorkspaceManager;
	}
	
	/**
	 * Posts the e-mail in the form field pageTextBoxEmailForgotPass, then maps the reply to one of
	 * the three MSG_FORGOT codes on the UI thread.
	 */
	public void forgotPassword(final String pUName, final Handler mHandler) {
		AsyncTask<Void, Void, String> mForgotPassAC = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				DefaultHttpClient httpclient;
				HttpPost httppost;
				HttpResponse response;
				StringBuilder resData = null;
				String responseData = null;

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				httpclient = new DefaultHttpClient(httpParameters);
				httppost = new HttpPost(
						mActivity.getResources().getString(R.string.base_url) + "forgotpasswordnew.aspx");

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = null;
					nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair(
							"pageTextBoxEmailForgotPass", pUName));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					response = httpclient.execute(httppost);
					HttpEntity en = response.getEntity();
					InputStream is = en.getContent();
					resData = inputStreamToString(is);
					responseData = resData.toString();
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				// A protocol or I/O failure is caught above and leaves responseData null, which
				// onPostExecute reports as MSG_FORGOT_SERVER_ERR.
				return responseData;
			}

			protected void onPostExecute(final String pResponse) {

				// The reply is matched against two fixed sentences; text containing neither, such
				// as an error page, falls through to MSG_FORGOT_SERVER_ERR.
				if (pResponse == null || TextUtils.isEmpty(pResponse)) {
					mHandler.sendEmptyMessage(MSG_FORGOT_SERVER_ERR);
				} else if (pResponse
						.contains("An e-mail has been sent containing instructions to reset your password")) {
					mHandler.sendEmptyMessage(MSG_FORGOT_PASS_SUCCESS);
				} else if (pResponse
						.contains("There is no account registered with this e-mail address")) {
					mHandler.sendEmptyMessage(MSG_FORGOT_PASS_INVALID);
				} else {
					mHandler.sendEmptyMessage(MSG_FORGOT_SERVER_ERR);
				}

			};
		};

		mForgotPassAC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Joins the lines with no separator, because readLine drops line endings, so "a\nb" becomes
	 * "ab"; a read error returns whatever was collected so far.
	 */
	private static StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return total;
	}
	
	/**
	 * When Utility reports no network, it sends BAD_NETWORK and starts no request. A default
	 * HttpRequest has method 0, so the request runs as a plain GET with URI-encoded credentials
	 * and a device value chosen by BaseActivity.IS_TABLET.
	 */
	public void downloadListOfApps(String pUName, String pPass, Handler mHandler) {
		if (!Utility.isNetworkAvailable(mActivity)) {
			mHandler.sendEmptyMessage(TimeStampChecker.BAD_NETWORK);
			return;
		} else if (mActivity == null)
			return;

		HttpTask.HttpRequest request = new HttpTask.HttpRequest();
		String url = mActivity.getResources().getString(R.string.base_url)
				+ mActivity.getResources().getString(R.string.workspace_login)
				+ "username=" + android.net.Uri.encode(pUName) + "&" + "password=" + android.net.Uri.encode(pPass) + "&"
				+ "device="
				+ (BaseActivity.IS_TABLET ? "android_tablet" : "android_smartphone");
		request.url = url;
		// The URL carries the credentials, so it is not logged
		Log.d("Workspace", "Requesting workspace apps list");
		HttpTask httpTask = new HttpTask(DOWNLOAD_LIST_OF_APPS_ID,
				downloadListOfAppsCallback(pUName, pPass, mHandler),
				Utility.getUserAgent(mActivity), mHandler, mActivity);
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		mAsyncTasks.add(httpTask);
	}
	
	private HttpTask.HttpCallback downloadListOfAppsCallback(final String pUName,
			final String pPass, final Handler mHandler) {
		HttpTask.HttpCallback mCallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// A missing body returns without sending any message. HttpTask skips this callback
				// after a failure and reports the failure through its own Handler message instead.
				if (response == null || response.response == null)
					return;
				else if (response.response.length() == 0 || response.response.contains("error")) {
					// An empty body, or a body containing "error" anywhere, counts as a rejected
					// login.
					mHandler.sendEmptyMessage(MSG_WORKSPACE_INVALID_LOGIN);
					return;
				} else {
					// In featured mode the reply goes to WorkSpaceFeatured.json and the
					// credentials are not stored. Otherwise the credentials are saved to
					// preferences and the reply to WorkspaceData.json.
					if (!WorkspaceLoginActivity.mIsFeaturedApps) {
						PreferencesManager.instance(mActivity)
								.setWorkspaceUname(pUName);
						PreferencesManager.instance(mActivity)
								.setWorkspacePass(pPass);
						FileManager.saveDataToFile("WorkspaceData.json",
								response.response, mActivity);
					} else {
						FileManager.saveDataToFile(
								"WorkSpaceFeatured.json",
								response.response, mActivity);

					}

					WokspaceListJsonParser mParser = new WokspaceListJsonParser(
							mHandler);
					mParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							response.response);
					mAsyncTasks.add(mParser);
				}
			}
		};
		return mCallback;
	}
	
	/**
	 * Passes the text through unchanged. Unless the task was cancelled, it sends the text as
	 * MSG_WORKSPACE_APPS_DOWNLOADED under the Bundle key ResponseData; an empty string sends
	 * nothing.
	 */
	class WokspaceListJsonParser extends AsyncTask<String, Void, String> {
		private Handler mHandler;

		public WokspaceListJsonParser(Handler handler) {
			mHandler = handler;
		}

		@Override
		protected String doInBackground(String... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || isCancelled())
				return;
			else if (result != null && result.length() > 0) {
				Message mMsg = new Message();
				mMsg.what = MSG_WORKSPACE_APPS_DOWNLOADED;
				Bundle mBundle = new Bundle();
				mBundle.putString("ResponseData", result);
				mMsg.setData(mBundle);
				mHandler.sendMessage(mMsg);
			}
		}
	}
}
