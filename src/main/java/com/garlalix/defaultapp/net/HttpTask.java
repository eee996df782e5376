/*
 * Runs one HTTP request per AsyncTask off the UI thread and hands the result to an HttpCallback on
 * the UI thread. The constructor fixes the id, the callback and a timeout read from user settings.
 * doInBackground builds a GET or POST from an HttpRequest, adds headers, decodes gzip replies and
 * fills an HttpResponse whose status moves from NONE to RESPONSE_WAITING to COMPLETE. When an
 * exception is caught, setError reports it to the Handler under the task id and the task cancels
 * itself, so the callback is skipped.
 */
package com.garlalix.defaultapp.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * 
 * HTTP Task to execute http request(POST or GET) using AsyncTask
 * You can add a callback to get the response
 *
 */
public class HttpTask extends AsyncTask<HttpTask.HttpRequest, Integer, HttpTask.HttpResponse> {
	
	private static final String TAG = HttpTask.class.getSimpleName();
	private int mId;
	private HttpCallback mCallback;
	private HttpResponse mResponse;
	private Throwable mException;
	private String mDeviceId;
	private String mUserAgent;
	private int mTimeout;
    /**
     * Shared by all instances and overwritten by every getTimeout call, so it holds the last
     * computed value in milliseconds.
     */
    private static int TIME_OUT = 60 * 1000;
    private Handler mHandler;
    private long mTimeStart;
	private long mTimeEnd;
	private long mTimeTaken;
	public static int myTimeOut = 500;
	/**
	 * Static flag shared across tasks: set true after a network-type failure and reset to false
	 * after any callback-delivering completion.
	 */
	public static boolean isBadNetwork = false;
	
	/**
	 * If the settings hold a non-numeric reqTimeout, the NumberFormatException is caught here and
	 * mTimeout stays 0.
	 */
	public HttpTask(int id, HttpCallback callback, String userAgent, Handler handler,Activity activity) {
		mId = id;
		mCallback = callback;
		// A fixed user agent is sent instead of the one passed in
		mUserAgent = "Publisher%20default/2.0 CFNetwork/548.0.3 Darwin/11.3.0";
		mHandler = handler;
		try {
			mTimeout = getTimeout(activity);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Preview mode gives 500000 ms. Otherwise reqTimeout from the badNetwork settings is read as
	 * seconds, so "2.5" gives 2500 ms. A null manager, null settings or null badNetwork entry
	 * gives 10000 ms.
	 */
	public static int getTimeout(Activity mActivity)
    {
    	if (Utility.isPreviewMode(mActivity))
    		TIME_OUT = 500000;
    	else
    	{
    		if (UserSettingManager.getInstance(mActivity) != null)
    		{
    			if (UserSettingManager.getInstance(mActivity).getUserSettings() != null)
    			{
    				if (UserSettingManager.getInstance(mActivity).getUserSettings().badNetwork != null)
    				{
    					String reqTimeout = UserSettingManager.getInstance(mActivity).getUserSettings().badNetwork.reqTimeout;
    					Double doubleTimeout = Double.parseDouble(reqTimeout);
    					TIME_OUT = (int)(doubleTimeout * 1000);
    				}
    					
    				else
    				{
    					TIME_OUT = 10000;
    				}
    			}
    			else
    			{
    				TIME_OUT = 10000;
    			}
    		}
    		else
    		{
    			TIME_OUT = 10000;
    		}
    	}
    	return TIME_OUT;
    }
    

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected HttpResponse doInBackground(HttpRequest... requests) {
		// Exactly one request per execution; none or several throw before any connection is made.
		if (requests == null || requests.length == 0) {
			throw new IllegalArgumentException("request is empty");
		} else if (requests.length > 1) {
			throw new UnsupportedOperationException("multiple requests not supported");
		}
		HttpRequest request = requests[0];
		HttpParams params = HttpHelper.setConnectionParams(mTimeout);
		HttpClient httpClient = new DefaultHttpClient(params);
		mResponse = new HttpResponse();
		mResponse.requestUrl = request.url;
		InputStream is =  null;
		
		//STARTING TIMER
		mTimeStart = System.currentTimeMillis();
		try {
			URI uri = new URI(request.url);
			HttpUriRequest req;
			// GET sends only User-Agent. POST also sends Host, HttpHelper's shared headers and the
			// request entity. METHOD_GET_WITHOUT_HEADER sends none of these. An unknown method
			// throws UnsupportedOperationException out of the task.
			switch(request.method) {
			case HttpRequest.METHOD_GET:
				HttpGet httpGet = new HttpGet(request.url);
				String[][] addGetHeaders = {
							{ "User-Agent", mUserAgent },
						};
				HttpHelper.setHeaders(httpGet, addGetHeaders);
				req = httpGet;
				break;
				
			case HttpRequest.METHOD_POST:
				HttpPost httpPost = new HttpPost(uri);
				String[][] addHeaders = {
					{ "Host", uri.getHost() },
					{ "User-Agent", mUserAgent },
				};
				HttpHelper.setHeaders(httpPost, HttpHelper.headers, addHeaders);
				httpPost.setEntity(request.entity);
				req = httpPost;
				
				Log.v(TAG, "Sending request POST " + withoutQuery(request.url));
				break;
				
			case HttpRequest.METHOD_GET_WITHOUT_HEADER:
				HttpGet httpGetWOHeader = new HttpGet(request.url);
				req = httpGetWOHeader;
				break;
				
			default:
				throw new UnsupportedOperationException("method not supported");
			}
			// Set only after the request is built, so setError turns a failed exchange into
			// CANCELLED but leaves an earlier URI failure at NONE.
			mResponse.status = HttpTask.ResponseStatus.RESPONSE_WAITING;
			
			// Ask for gzip-compressed responses
			req.addHeader("Accept-Encoding", "gzip");
			//allow for additional HTTP headers
			if (request.httpHeaders != null) {
				// addHeader appends rather than replaces, so a caller-supplied Accept-Encoding is
				// sent alongside gzip.
				for (Map.Entry<String, String> entry: request.httpHeaders.entrySet()) {
					req.addHeader(entry.getKey(), entry.getValue());
				}
			}
			org.apache.http.HttpResponse httpResponse = httpClient.execute(req);
			is = httpResponse.getEntity().getContent();
			
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
	      // The stream is wrapped for decompression only when the server declares gzip; other
	      // bodies are read as they arrive.
	      if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	            is = new GZIPInputStream(is);
            }
			
			// Binary callers receive the open stream in respStream and must read and close it
			// themselves; text replies are read fully here.
			if (request.isResponseBinary) {
				mResponse.respStream = is;
			} else {
				mResponse.response = Utility.convertStreamToString(is);
			}
			mResponse.status = HttpTask.ResponseStatus.COMPLETE;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mException = e;
			setError();
			// Cancelling makes onPostExecute skip the callback, leaving setError's Handler message
			// as the only report of the failure.
			cancel(false);
		} catch (IOException e) {
			e.printStackTrace();
			mException = e;
			setError();
			
			// setError sets NW_UNAVAILABLE for timeout, socket, unknown-host and connect errors.
			// In that case the Handler gets BAD_NETWORK if its toString contains DownloadManager,
			// otherwise BAD_NETWORK_GENWICRUZ.
			if(mResponse.status == HttpTask.ResponseStatus.NW_UNAVAILABLE)
			{
				//ENDING TIMER
				mTimeEnd = System.currentTimeMillis();
				mTimeTaken = mTimeEnd - mTimeStart;
				Log.d(TAG, "IOException NW_UNAVAILABLE : url : " + withoutQuery(mResponse.requestUrl) +" Time Consumed : " + mTimeTaken);
				isBadNetwork = true;
				String handlerString = mHandler.toString(); 
				if(handlerString.contains("DownloadManager")){
					mHandler.sendEmptyMessage(TimeStampChecker.BAD_NETWORK);
				}
				else
					mHandler.sendEmptyMessage(TimeStampChecker.BAD_NETWORK_GENWICRUZ);
				
			}
			cancel(true);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			mException = e;
			setError();
			cancel(false);
		} finally {
			// Text replies are already fully read, so their stream is closed and their client shut
			// down here.
			if (!request.isResponseBinary && is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			// A binary response is still read by the caller, so its connection stays open.
			if (!request.isResponseBinary) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return mResponse;
	}
	
	protected void onPostExecute(HttpResponse result) {
		if (result == null) return;
		// The elapsed time is taken after the callback returns, so it includes the callback's own
		// work.
		if (!isCancelled()) {
			mCallback.callback(mId, result);
			/** ENDING TIMER*/ 
			mTimeEnd = System.currentTimeMillis();
			mTimeTaken = mTimeEnd - mTimeStart;
			Log.i(TAG, "Request Completed: " + withoutQuery(result.requestUrl) +" Time Consumed : " + mTimeTaken);
			isBadNetwork = false;
		}
	}
	
	/**
	 * Keeps only the part before the first '?', so "/list?user=a" becomes "/list" in logs; a URL
	 * without '?' is returned whole.
	 */
	private static String withoutQuery(String url) {
		if (url == null) return null;
		int q = url.indexOf('?');
		return q >= 0 ? url.substring(0, q) : url;
	}
	
	/**
	 * Sends the exception to the Handler with the task id as what. It turns RESPONSE_WAITING into
	 * CANCELLED, and for the listed network exception types sets NW_UNAVAILABLE, which
	 * doInBackground checks right after.
	 */
	private void setError() {
		Log.w(TAG, mException);
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(mId, mException));
		}
		if(mResponse.status == ResponseStatus.RESPONSE_WAITING)
			mResponse.status = ResponseStatus.CANCELLED;
		
		/* If the above status is anything other than 3 means the request has cancelled due to some other reason..
		 * so, now we need to chk as to whether there is an internet issue..
		 */
		if( (mResponse.status != HttpTask.ResponseStatus.COMPLETE)
				&& ((mException instanceof SocketTimeoutException)
						|| (mException instanceof org.apache.http.conn.ConnectTimeoutException)
						|| (mException instanceof SocketException)
		              || (mException instanceof UnknownHostException)
		              || (mException instanceof ConnectException)))
		{
			mResponse.status = ResponseStatus.NW_UNAVAILABLE;
		}
	}

	/**
	 * A default instance has method 0, which is METHOD_GET, and isResponseBinary false, so its
	 * reply is read as text.
	 */
	public static class HttpRequest {
		public boolean isResponseBinary;
		public static final int METHOD_GET = 0;
		public static final int METHOD_POST = 1;
		public static final int METHOD_GET_WITHOUT_HEADER = 2;
		public String url;
		public HttpEntity entity;
		public int method;
		public Map<String, String> httpHeaders = null;
		
		public HttpRequest() {
		}
		/**
		 * The data becomes a StringEntity; if encoding fails, entity stays null.
		 */
		public HttpRequest(int method, String url, String data) {
			this.method = method;
			this.url = url;
			try {
				this.entity = new StringEntity(data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public static class ResponseStatus
	{
		public static final int NONE = 0;
		public static final int RESPONSE_WAITING = 1;
		public static final int CANCELLED = 2;
		public static final int COMPLETE = 3;
		public static final int ERROR = 4;
		public static final int NW_UNAVAILABLE = 5;
	}
	
	/**
	 * respStream is filled only for binary requests and response only for text ones; toString
	 * prints the whole body.
	 */
	public static class HttpResponse {
		public String requestUrl;
		public String response;
		public int status = ResponseStatus.NONE;
		public InputStream respStream;
		
		public String toString() {
			
			return String.format("HttpResponse{response: %s, status: %d}", response, status);
		}
	}

	public interface HttpCallback {
		public void callback(int id, HttpResponse response);
	}
}
