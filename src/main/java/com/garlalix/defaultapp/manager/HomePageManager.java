/*
 * Fetches the home page URL from a JSON endpoint, stores it in preferences, and posts it to a
 * Handler as a bundle built by Utility.parseUrl. downloadHomePageUrl sends an HttpTask whose
 * callback passes the body to handleResponse. handleResponse reads the home key off the UI thread,
 * then saves the result and sends it as a normal or refresh success message. restoreFromCache
 * sends the stored URL without a request. One shared instance lives until cleanup clears it, and
 * every call that takes a handler replaces mHandler.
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
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class HomePageManager extends BaseManager {


    protected static final String HOME = "home";
	public static final int HOME_PAGE_URL_DOWNLOAD_REQUEST_ID = 300;
    public static final int MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS = 301;
    public static final int MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH = 302;

	
    private WeakReference<Activity> mActivity;
    private Handler mHandler;
    /**
     * Set to true just before every success message from handleResponse or restoreFromCache. Only
     * the public setter changes it otherwise.
     */
    private boolean mIsUrlDownloaded;
    private static HomePageManager sHomePageManager;
    private UrlManager mUrlManager;
    
	public boolean isHomePageUrlDownloaded() {
		return mIsUrlDownloaded;
	}

	public void setHomePageUrlDownloaded(boolean sucess) {
		mIsUrlDownloaded = sucess;
	}

    public static HomePageManager getInstance(Activity activity){
        if (sHomePageManager == null){
            sHomePageManager = new HomePageManager(activity);
        }
        return sHomePageManager;
    }
    /**
     * Private, so instances come only from getInstance. The UrlManager supplies the net id for the
     * request URL.
     */
    private HomePageManager(Activity activity){
        mActivity = new WeakReference<Activity>(activity);
    	mUrlManager = UrlManager.getInstance(mActivity.get());
    }
    
    public void downloadHomePageUrl(Handler handler, boolean isRefreshRequest){
        mHandler = handler;
        // Online, the URL is fetched. Offline with a stored home URL, that value is sent as by
        // restoreFromCache, as a non-refresh. Otherwise no message is sent.
        if (!Utility.isActivityRecycled(mActivity) && Utility.isNetworkAvailable(mActivity.get())) {
			if(mActivity !=null && mActivity.get() !=null) {
				HttpTask.HttpRequest request = new HttpTask.HttpRequest();
				// MessageFormat with {0}{1} only joins the base app URL and the home_page_url
				// string formatted with the net id.
				request.url = MessageFormat.format("{0}{1}", ConfigurationManager.getBaseAppUrl(mActivity.get()), mActivity.get().getString(R.string.home_page_url, mUrlManager.getNetId()));
		        HttpTask mTask = new HttpTask(HOME_PAGE_URL_DOWNLOAD_REQUEST_ID, homeUrlDownlodCallback(isRefreshRequest),Utility.getUserAgent(mActivity.get()),
		        		mHandler,mActivity.get());
		        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
		        mAsyncTasks.add(mTask);
	    	}
		}
        else if((!Utility.isActivityRecycled(mActivity)) && (!Utility.isNetworkAvailable(mActivity.get())) &&
				(!TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getHomePageUrl()))) {
			restoreFromCache(mHandler);
		}
    }

    /**
     * The refresh flag is captured separately for each request, so each response is reported as
     * the kind of request that made it, while mHandler is shared.
     */
    private HttpTask.HttpCallback homeUrlDownlodCallback(final boolean isRefresh){
        HttpTask.HttpCallback callback = new  HttpTask.HttpCallback() {

            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                if ((response != null) && (response.response != null) && (mActivity != null) && (mActivity.get() != null)) {

                    handleResponse(response.response, isRefresh);
                }
            }
        };

        return callback;
    }
    
    private void handleResponse(String responseString, final boolean isRefresh){

        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String url = null;
                try {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    // A body without the home key, or one that is not valid JSON, yields null.
                    // onPostExecute then skips saving but still builds the bundle and sends a
                    // success message.
                    if (jsonObject.has(HOME)){
                        url = jsonObject.getString(HOME);
                        Log.d("HOMEURL","url : "+url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return url;
            }

            @Override
            protected void onPostExecute(final String result) {
            	if(!Utility.isActivityRecycled(mActivity)) {
	            	if(!TextUtils.isEmpty(result)) {
		            	// The current and the original home URL are both set to the new value.
		            	PreferencesManager.instance(mActivity.get()).setHomePageUrl(result);
						PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(result);		

	            	}
            	}
                // The raw URL goes into the bundle under url_from_webviewHelper, the same key
                // navigateTo in PhotoViewerActionUtils uses for in-app links.
                Bundle mBundle = Utility.parseUrl(mActivity.get(), result);
				mBundle.putString("url_from_webviewHelper", result);            	
            	// The two branches differ only in message id: MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS
            	// for a first load and MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH for a refresh.
            	if(!isRefresh) {
                	Message msg = new Message();
	                msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS;
	                msg.setData(mBundle);
	                setHomePageUrlDownloaded(true);
	                mHandler.sendMessage(msg);
            	}
            	else {
                	Message msg = new Message();
	                msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH;
	                msg.setData(mBundle);
	                setHomePageUrlDownloaded(true);
	                mHandler.sendMessage(msg);
            	}
            }
        }. executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseString);
    }
    
    /**
     * Lets a caller hand in a body it already has. The result always goes out as a non-refresh
     * success, to the given handler, which also replaces mHandler.
     */
    public void handleResponse(String responseString, Handler handler){
        mHandler = handler;
    	handleResponse(responseString, false);
    }    

    
    @Override
    public void cleanup(){
      super.cleanup();
      // Dropping the static reference makes the next getInstance build a new manager with the
      // activity passed at that time.
      sHomePageManager = null;
    }

	public void restoreFromCache(Handler handler)
	{
		String homePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
		// Unlike handleResponse, this path adds no url_from_webviewHelper entry and does not
		// rewrite the preferences.
		Bundle mBundle = Utility.parseUrl(mActivity.get(), homePageUrl);
        Message msg = new Message();
        msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS;
        msg.setData(mBundle);
        setHomePageUrlDownloaded(true);
        handler.sendMessage(msg);
	}
}
