/*
 * A WebViewClient that turns link clicks in the app's web views into native actions. The
 * three-argument shouldOverrideUrlLoading is handed the screen's Handler. It decodes the link,
 * reads its query, then runs an ordered chain of substring and equality tests, mostly over
 * pseudo-links under APPSURL; the first match wins. Many branches post a Message whose what code
 * and Bundle the Handler interprets; others open activities, show dialogs, use the calendar
 * provider or preferences, or run JavaScript callbacks. Base-URL links that match nothing go to
 * handleUrlRedirect. The latest Handler, WebView, decoded link and favorite request are kept in
 * fields that the offline retry dialog replays later.
 */
package com.garlalix.defaultapp.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.http.FileDownloader;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.defaultapp.ui.YouTubePlayerActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Implements the two constant interfaces so Handler what codes such as HANDLE_SEARCH and bundle
 * keys can be used here without qualification.
 */
public class WebViewHelper extends WebViewClient implements Constants.HandlerConstants, Constants.BundleKeys {

    /**
     * Bundle key for the integer size placed in INCREMENTAL_FETCH messages, which are posted for
     * APPSURL fetch links that carry a size parameter.
     */
    public static final String INDICATOR_FETCH_SIZE = "fetch_size";

    /**
     * Used both as the query parameter name on article fetch links and as the boolean bundle key
     * passed on from it; an absent parameter is passed on as true.
     */
    public static final String ALERT_NO_INTERNET = "alertNoInternet";
    /**
     * Updating the url from toolbar
     */
    public final static int HOME_URL_FROM_TOOLBAR = 4012;
    public static final int HANDLE_PDF = 4014;
    /**
     * What code for QR reader requests; the message bundle carries only the page's JavaScript
     * callback name, under CALLBACK.
     */
    public static final int HANDLE_QR_READER = 4015;
    /**
     * Bundle key for the callback method name in HANDLE_DEVICE_INFO messages, filled from the
     * query parameter named by DEVICE_INFO_CALLBACK_PARAM.
     */
    public static final String DEVICE_INFO_CALLBCK_MTHD_NAME = "DiviceInfoCallbackValue";
    public static final String DEVICE_INFO_CALLBACK_PARAM = "callback";
    public static final String KEY = "key";
    public static final String CALLBACK = "callback";
    /**
     * Query parameter on workspace navigate links, copied under the same key into the
     * WORKSPACE_NAVIGATE bundle.
     */
    public static final String GOTO_NETID = "netid";
    public final String TAG = WebViewHelper.class.getSimpleName();
    public static final String YOUTUBE_URL = "youtube_url";
    public static final String DEL_FAV = "del_fav";
    public static final String PROCESS_SKU_PURCHASE = "purchase";
    public static final String WEBVIEW_TYPE = "webview_type";
    private static final String SEARCH = "search";
    public static final String REFRESH_WITH_TYPE = "refreshType";
    public static final String ADD_FAV = "add_fav";
    public static final String IS_FAV = "is_fav";
    public static final String IN_APP_BILLING = "in_app_billing";
    public static final String REQUEST_SKU_INFO = "info";
    public static final String PURCHASE = "purchase";
    public static final String PURCHASE_RECEIPTS = "purchase_receitps";
    public static final String PUBLISH = "publish";
    public static final String TYPE = "type";
    public static final String VIDEO_LINK = "Video_URL";
    /**
     * Tested with contains, so any query string after it still reaches the native calendar query
     * branch.
     */
    public static final String NATIVE_QUERY_URL = "http://appsurl/nativeQuery";
    /**
     * Bundle key for the full getJson link in messages built by fetchDataHandler; the callback
     * name travels beside it under CALLBACK.
     */
    public static final String FETCH_URL = "fetch_url";
    /**
     * Query parameter naming the JavaScript callback on getJson links; without it fetchDataHandler
     * posts nothing.
     */
    public static final String FETCH_CALLBACK = "cb";
    public static final String APPSURL = "http://appsurl";
    public static final String TOPWEB = "topweb";
    public static final String BOTTOMWEB = "bottomweb";
    public static final String SECTIONWEB = "sectionweb";
    /**
     * Has no scheme. Like the other workspace and getJson paths, it is tested with contains, so it
     * matches whatever scheme or host comes before it.
     */
    public static final String WORKSPACE_GOTTOAPP_URL = "appsurl/workspace/navigate";
    /**
     * The back, next-free social and email links are tested with equalsIgnoreCase, so any query
     * string or trailing slash makes them miss and fall further down the chain.
     */
    public static final String BACK_URL = APPSURL + "/back";
    public static final String NEXT_URL = APPSURL + "/next";
    public static final String PREV_URL = APPSURL + "/prev";
    public static final String EMAIL_URL = APPSURL + "/email";
    public static final String TWITTER_URL = APPSURL + "/tw";
    public static final String FB_URL = APPSURL + "/fb";
    /**
     * Bundle key carrying the whole trigger link in WEBVIEW_TRIGGER_MSG, so the Handler reads the
     * trigger path itself.
     */
    public static final String TRIGGER_URL = "trigger";
    public static final int TIMER_DECREMENT_INTERVAL = 1000;
    /** SITE BASE URL **/
    private static String BASE_URL;
    public static final String FAVORITES = "favorites";
    private final static String SHARE_URL = APPSURL + "/nativesharepopup";
    public static final String ADD_HASH_URL = APPSURL + "/addhash";
    public static final String GET_HASH_URL = APPSURL + "/gethash";
    /**
     * Includes the start of the type parameter, so only refresh links whose query begins with
     * type= match.
     */
    public static final String REFRESH_TYPE_URL = APPSURL + "/refresh?type";
    private static final String MSG = "msg";
    private static final String WHERE = "where";
    /**
     * Ends with a slash, so a trigger link needs at least that slash after trigger to match.
     */
    private static final String TRIGGER = APPSURL + "/trigger/";
    public static final String PDF_URL = APPSURL + "/pdf";
    private static final String CALENDER_URL = APPSURL + "/addToCal";
    protected static final String QR_READER = APPSURL + "/QRReader";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String VALUE = "value";
    private static final String TITLE = "title";
    private static final String DATE = "date";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    /**
     * Pattern for adding calendar events. The date-only pattern below is used by native calendar
     * queries, both to parse the range and to format dates in the results.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String DATE_PATTERN_2 = "yyyy-MM-dd";
    private static final String ANALYTICS = "analytics";
    /**
     * The PDF and video extensions are tested with endsWith on the raw link, so a query string
     * after the extension stops the match.
     */
    private static final String PDF = ".pdf";
    private static final String MOV = ".mov";
    private static final String M4V = ".m4v";
    private static final String MP4 = ".mp4";
    /** For video view in html **/
    private static final String VIDEO_URL = APPSURL + "/videoviewer";
    /**
     * Embed-style YouTube prefix; links containing it open the player screen directly when online.
     */
    private static final String YOUTUBE_VIDEO = "http://www.youtube.com/embed/";
    private static final String DEVICE_INFO_URL = APPSURL + "/deviceinfo";
    /** Appsurl related **/
    private static final String IMAGE_VIEWER_URL = APPSURL + "/imageviewer";
    private static final String ALERT_URL = APPSURL + "/alert";
    /**
     * Has no scheme, and it uses lower-case getjson, unlike the getJson fetch paths below. Because
     * contains is case-sensitive, the two spellings never match each other's links.
     */
    private static final String FETCH_ARTICLES = "appsurl/getjson/articles/";
    public static final String ARTICLES_FETCH_SIZE = "articles_fetch_size";
    /**
     * Query parameter on APPSURL fetch links giving how many items to fetch incrementally.
     */
    private final String SIZE = "size";
    /** article callback constants **/
    private final String ARTICLES_COUNT = "cnt";
    /** JSON fetch urls used by JS APIs **/
    private static final String FETCH_SKELETON = "appsurl/getJson/skeleton";
    /**
     * Tested before the category variant in the dispatcher, so a jsonObject link is posted with
     * the what code of this branch.
     */
    private static final String FETCH_JSON_FOR_ARTICLEID = "appsurl/getJson/jsonObject";
    private static final String FETCH_JSON_FOR_CATID = "appsurl/getJson/jsonObject";
    private static final String FETCH_FAVOURITES = "appsurl/getJson/favorites/";
    private static final String FETCH_APP_SETTINGS = "appsurl/getJson/settings/";
    private static final String FETCH_TIMESTAMP = "appsurl/getJson/statusObject/";
    private static final String FETCH_ADS = "appsurl/getJson/ads/";
    private static final String SETTINGS = "settings";
    /**
     * Substring test for incremental fetch. It sits ahead of the getJson checks, which it cannot
     * shadow because their paths do not contain /fetch.
     */
    private static final String FETCH = APPSURL + "/fetch";
    private final static String TOGGLE_TOP_TOOLBAR = APPSURL + "/toggle_top_toolbar";
    private final static String TOGGLE_BOTTOM_TOOLBAR = APPSURL + "/toggle_bottom_toolbar";
    public final static String WORKSPACE_QUICKACCESS_URL = APPSURL + "/workspace/quickAccess";
    public final static int WORKSPACE_QUICKACCESS = 4020;
    public final static int WORKSPACE_NAVIGATE = 4021;
    
    private static final String TOGGLE_TOOLBARS = APPSURL + "/toggle_toolbar";
    public static final String CLEAR_WEBVIEWS = APPSURL + "/clearwebviews";
    public static final int WEBVIEW_CLEAR_WEBVIEWS = 4011; 
    
    /************** Workspace app urls *******************/
    public final static String WORKSPACE_LOGIN_URL = "appsurl/workspace/login";
    public final static String WORKSPACE_LOGOUT_URL = "appsurl/workspace/logout";
    public final static String WORKSPACE_LISTOFAPPS_URL = APPSURL + "/workspace/listOfApps";
    /************* Native query key words ******************/
    private static final String FROM = "from";
    private static final String SELECT = "select";
    /**
     * Prefix of category preload links. Utility.getCatIDfromURL reads the id list from them, and
     * the list may hold several ids separated by commas.
     */
    public static final String APPS_URL_DOWNLOAD = APPSURL + "/download/";
    private static final String YOUTUBE = "youtube";
    /** purchase_products **/
    private static final String PURCHASE_PRODUCTS = APPSURL + "/purchase/products";
    /** inapp billing **/
    public static final String IN_APP_BILLING_URL = APPSURL + "/inAppBilling";
    /**
     * Has no scheme and is tested with contains, like the workspace paths.
     */
    public static final String PUBLISH_URL = "appsurl/publish";
    private static final String COMMUNITY = "community";
    private static final String RESOURCES = "http://sandbox.appvendor.example/resources/";
    private static final String SEARCH_URL = "/search/";
    public static final String IS_FAV_URL = APPSURL + "/isFav";
    public static final String ADD_FAV_URL = APPSURL + "/addFav";
    public static final String DEL_FAV_URL = APPSURL + "/delFav";
    private static final String REMOVE_FAVORITES_URL = APPSURL + "/delFav";
    private static final String FAVORITES_URL = APPSURL + "/fav";
    private static final String FAV_GET_ITEM_URL = APPSURL + "/fav/getItems";
    /**
     * Prefix of the receipts, restore and products links, so the dispatcher tests those three
     * before this one.
     */
    public static final String PURCHASE_URL = APPSURL + "/purchase";
    public static final String PUURCHASE_RECEIPTS_URL = APPSURL + "/purchase/receipts";
    public static final String PUURCHASE_RESTORE_URL = APPSURL + "/purchase/restore";
    private static String mPreviousAppsDownloadUrl;
    public static boolean sPageStarted = false;
    /**
     * Held weakly so the helper does not keep a finished activity alive; get() returns null once
     * the activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Popover links are forwarded whole under the pop_over_url key in HANDLE_POPOVER.
     */
    public static final String POP_OVER_URL = "http://appsurl/popover/";
    public static final String UPDATE_URL = "http://appsurl/update";
    public static final int WEBVIEW_UPDATE_MSG = 4012;
    public static final int WEBVIEW_PUBLISH_MSG = 4013;
    public static final int WEBVIEW_LOGIN_SUCCESS = 4008;
    public static final int WEBVIEW_LOGIN_FAIL = 4009;
    public static final int WEBVIEW_HELPER_REFRESH_TYPE = 4010;
    public static final int WEBVIEW_HELPER_MSG = 4001;
    public static final int WEBVIEW_HELPER_REFRESH_MSG = 4002;
    public static final int WEBVIEW_HELPER_BACK_MSG = 4004;
    public static final int WEBVIEW_FB_MSG = 4005;
    public static final int WEBVIEW_TWITTER_MSG = 4006;
    public static final int WEBVIEW_EMAIL_MSG = 4007;
    public static final int WEBVIEW_TRIGGER_MSG = 4008;
    /**
     * Template error links are passed to handleTemaplteError in their decoded form.
     */
    public static final String TEMPLATE_ERROR_URL = APPSURL + "/error";
   
    /**
     * Main router, called with the screen's Handler rather than through the framework callback.
     * Every branch reports the link as handled, except handleImageViewerUrl and
     * handleExternalLinks, which return false when the activity is gone. Most tests use contains,
     * so their order decides which rule wins for a link that matches several.
     */
    public boolean shouldOverrideUrlLoading(WebView webview, String originalUrl, Handler handler) {
        // Stored for proceedFavorites and handleCancel, which run later from the retry dialog
        // against the last WebView dispatched.
        mWebView = webview;
		// Any link that is neither an article nor an APPSURL link leaves favorites mode.
		// handleUrlRedirect reads this flag to decide whether to resolve category ids.
		if (!originalUrl.contains("/article/") && !originalUrl.contains("http://appsurl"))
            PagerFragment.mIsFavoritesFragment = false;
        try {
            // replacer escapes stray percent signs and plus signs first. Decoding then neither
            // throws on a bad escape nor turns a literal plus into a space. mOriginalUrl is the
            // decoded copy read by the favorites retries, redirects and template errors; every
            // test below uses the raw originalUrl instead.
            mOriginalUrl = URLDecoder.decode(replacer(originalUrl), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            mOriginalUrl = originalUrl;
            e.printStackTrace();
        }
        String urlPath = null;
        Map < String, String > urlParamsMap = new HashMap < String, String > ();
        try {
            // Parses the raw link. A malformed link or a bad query leaves urlPath null and the map
            // empty, which turns off every later test that needs urlPath.
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            urlPath = parsedUrl.getPath();
            String query = parsedUrl.getQuery();
            if (query != null) {
                urlParamsMap = Utility.parseUrl(query);
                Log.d(TAG, "Url path is: " + urlPath);

                // external=true hands the link to the system browser through ACTION_VIEW, or shows
                // a no-internet alert when offline. Either way the link is consumed before any
                // other rule.
                if (urlParamsMap.get("external") != null && urlParamsMap.get("external").equalsIgnoreCase("true")) {
                    if (Utility.isNetworkAvailable(mActivity.get())) {
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData (Uri.parse(originalUrl));
                        mActivity.get().startActivity(browser);
                    } else {
                        Utility.displayAlert(mActivity.get(), R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                    }
                    return true;
                }
                
                // inAppBrowser=true defers to Utility.launchExternalLink, with no network check.
                if (urlParamsMap.get("inAppBrowser") != null && urlParamsMap.get("inAppBrowser").equalsIgnoreCase("true")) {
                    Utility.launchExternalLink(originalUrl , mActivity.get());
                    return true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Start of the timing logged after handleUrlRedirect at the end; early returns skip that
        // log.
        mTimeStart = System.currentTimeMillis();
        
        // Logging links from the page are swallowed without action.
        if (originalUrl.contains("ios-log")) {
            return true;
        } else if (urlPath != null && originalUrl.startsWith(BASE_URL) && urlPath.contains(SEARCH_URL)) {
            // This runs before the handler field is swapped below, so handleSearch posts to the
            // Handler stored by an earlier call or by the constructor, not to the one passed in.
            return handleSearch(originalUrl);
        } else {
        	 Log.d("Event", "url :" + originalUrl);
        	 // From here on every message goes to this Handler. It stays stored, so dialogs and
        	 // retries that fire after this call returns also post to it.
        	 mHandler = handler;
        	 
        	  // Workspace links are handled only when the enable_workspace_app boolean resource is
        	  // true; otherwise they fall through to the general rules below.
        	  if (mActivity.get().getResources().getBoolean(R.bool.enable_workspace_app)) { 
        		  if (originalUrl.contains(WORKSPACE_LOGIN_URL)) {
                  	Log.d("Workspace", "Called Login");
                  	// With a username already stored, login only shows an alert whose OK does
                  	// nothing; the login dialog opens only when no username is stored.
                  	if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() != null && !TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
                  		Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.login), mActivity.get().getString(R.string.login_already, PreferencesManager.instance(mActivity.get()).getWorkspaceUname()), android.R.string.ok , new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {								

        				}
        			});
                  		
                  	}else {
                  		showLoginWindow();
                  	}                	
                  	return true;
              }else if (originalUrl.contains(WORKSPACE_LOGOUT_URL)) {
              	Log.d("Workspace", "Called Logout");
              	// Both tests must hold, so the login-first alert shows only when the stored
              	// username is null. Otherwise OK in the confirmation clears the saved username and
              	// password and deletes the WorkspaceImages folder under the base directory.
              	if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() == null && TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
              		Utility.displayAlert(mActivity.get(), "", "Please Login first.", android.R.string.ok , null);
              	}else {
              		Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.logout_title), "", android.R.string.ok , new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {								
                			PreferencesManager.instance(mActivity.get()).setWorkspaceUname(null);
                			PreferencesManager.instance(mActivity.get()).setWorkspacePass(null);
                			// Clearing Workspace cached images.
                			File splashDirectory = new File(FileManager.getBaseDirectory(mActivity.get()).getPath() + File.separator + "WorkspaceImages");
                			if (splashDirectory.exists()) {
                				FileManager.deleteDirectory(splashDirectory);
                			}
                		}
                	});
              	}
              	return true;
              }
              
              // Lists apps with the stored credentials; WorkspaceManager posts its results to the
              // current Handler.
              if (originalUrl.contains(WORKSPACE_LISTOFAPPS_URL)) {
            	  if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() == null && TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
            		  Utility.displayAlert(mActivity.get(), R.string.login_err_title, R.string.login_no, R.string.ok , null);
            	 }else {
            		 WorkspaceManager mWorkspaceManager = WorkspaceManager.getInstance(mActivity.get());
            		 mWorkspaceManager.downloadListOfApps(PreferencesManager.instance(mActivity.get()).getWorkspaceUname() , PreferencesManager.instance(mActivity.get()).getWorkspacePass(), mHandler);
            	 }
            	 return true;
             }
              
              if (originalUrl.contains(WORKSPACE_GOTTOAPP_URL)) {                
            	  try{
	            	  // The whole link is decoded before Uri parsing, so an encoded netid value is
	            	  // read unescaped. Without a netid nothing is posted, but the link is still
	            	  // consumed.
	            	  Uri uri = Uri.parse(URLDecoder.decode(originalUrl, "UTF-8"));
	                  Set<String> queryParameterNames = uri.getQueryParameterNames();
	                  if (queryParameterNames.contains(GOTO_NETID)) {	                	  
	                      String gotoNetID = uri.getQueryParameter(GOTO_NETID);
	                      Message message = new Message();
	                      message.what = WORKSPACE_NAVIGATE;
		                  Bundle bundle = new Bundle();
		                  bundle.putString(GOTO_NETID, gotoNetID);
		                  message.setData(bundle);
		                  mHandler.sendMessage(message);
	                  }
	              }catch (UnsupportedEncodingException e) {
            		  e.printStackTrace();
            	  }  
            	 return true;
              }
              
              // Quick access carries no parameters; the Handler acts on WORKSPACE_QUICKACCESS
              // alone.
              if (originalUrl.contains(WORKSPACE_QUICKACCESS_URL)) {	                	  
                  mHandler.sendEmptyMessage(WORKSPACE_QUICKACCESS);
                  return true;
              }
        	  }  
            WebviewDto curDto = null;
            try{
            	// The WebView may carry its DTO under the json_data tag. A missing or differently
            	// typed tag leaves curDto null, because any exception here is ignored.
            	curDto = (WebviewDto)webview.getTag(R.string.json_data);
            }catch(Exception e){}
            
            // The comparison with the DTO's url field ignores case.
            if (curDto != null && originalUrl.equalsIgnoreCase(curDto.url)) {
            	// it ensures that the requested url is handled by the called webview only.
            	return true;
            }else{
            	 Log.d(TAG, "url :" + originalUrl);
                 // Any link that contains the original home page URL counts as a home click. This
                 // test must stay ahead of the trigger, category and redirect rules, which would
                 // otherwise claim such links.
                 if (PreferencesManager.instance(mActivity.get()).getOriginalHomePageUrl() != null && originalUrl.contains(PreferencesManager.instance(mActivity.get()).getOriginalHomePageUrl())) {
                     mHandler.sendEmptyMessage(HANDLE_HOME_URL_CLICK);
                     return true;
                 } else if (originalUrl.contains(TRIGGER)) {
                     // Trigger links match anywhere a trigger/ segment appears under APPSURL.
                     Message triggerMessage = new Message();
                     triggerMessage.what = WEBVIEW_TRIGGER_MSG;
                     Bundle bundle = new Bundle();
                     bundle.putString(TRIGGER_URL, originalUrl);
                     triggerMessage.setData(bundle);
                     mHandler.sendMessage(triggerMessage);
                     return true;
                 } else if (originalUrl.equalsIgnoreCase(FB_URL)) {
                     mHandler.sendEmptyMessage(WEBVIEW_FB_MSG);
                     return true;
                 } else if (originalUrl.equalsIgnoreCase(TWITTER_URL)) {
                     mHandler.sendEmptyMessage(WEBVIEW_TWITTER_MSG);
                     return true;
                 } else if (originalUrl.equalsIgnoreCase(EMAIL_URL)) {
                     mHandler.sendEmptyMessage(WEBVIEW_EMAIL_MSG);
                     return true;
                 }  else if (originalUrl.equalsIgnoreCase(BACK_URL)) {
                     mHandler.sendEmptyMessage(WEBVIEW_HELPER_BACK_MSG);
                     return true;
                 } else if (originalUrl.contains(REFRESH_TYPE_URL)) {
                     Log.d("REFRESH", "REFRESH_TYPE_URL is: " + originalUrl);
                     Message refreshWithType = new Message();
                     refreshWithType.what = WEBVIEW_HELPER_REFRESH_TYPE;
                     Bundle data = new Bundle();
                     data.putString(REFRESH_WITH_TYPE, originalUrl);
                     refreshWithType.setData(data);
                     mHandler.sendMessage(refreshWithType);
                     // Clears the previous category URL that PagerFragment remembers, after the
                     // refresh has been posted.
                     PagerFragment.sPreviousCategoryUrl = null;
                     return true;
                 // videos on youtube
                 } else if (originalUrl.contains(YOUTUBE_VIDEO)) {
                     if (Utility.isNetworkAvailable(mActivity.get()))
                         handleYoutubeVideo(originalUrl);
                     else
                         showNetworkError();
                     return true;
                 } else if (originalUrl.endsWith(MOV) || originalUrl.endsWith(M4V) || originalUrl.endsWith(MP4) || originalUrl.contains(VIDEO_URL)) {
                     // Direct video files and videoviewer links share this branch. A failed decode
                     // is printed and nothing opens, but the link still counts as handled.
                     if (Utility.isNetworkAvailable(mActivity.get())) {
                         try {
                             String temp_url = URLDecoder.decode(originalUrl, "UTF-8");
                             Uri uri = Uri.parse(temp_url);
                             Set < String > queryParameterNames = uri.getQueryParameterNames();
                             // A redirect parameter turns the video link into a category
                             // navigation with isVideoRedirect true. Otherwise handleVideos gets
                             // both the raw and the decoded forms.
                             if (queryParameterNames.contains("redirect")) {
                                 String redirectURl = uri.getQueryParameter("redirect");
                                 handleUrlRedirect(mActivity.get(), redirectURl, true);
                                 return true;
                             } else {
                                 handleVideos(originalUrl, temp_url);
                             }
                         } catch (UnsupportedEncodingException e) {
                             e.printStackTrace();
                         }
                     } else {
                         showNetworkError();
                     }
                     return true;
                 } else if (originalUrl.contains(IMAGE_VIEWER_URL) && !Utility.isActivityRecycled(mActivity)) {
                     // When the activity has been recycled, the test above fails and the link
                     // continues down the chain. As an APPSURL link it is then swallowed by the
                     // catch-all near the end.
                     return handleImageViewerUrl(originalUrl);
                 } else if(originalUrl.contains(DEVICE_INFO_URL)) {
                	 // The callback name comes from the query map parsed at the top. If that parse
                	 // failed, the map is empty and a bare HANDLE_DEVICE_INFO is posted.
                	 if (urlParamsMap.containsKey(DEVICE_INFO_CALLBACK_PARAM)) {
                		 String callbackMthdName = urlParamsMap.get(DEVICE_INFO_CALLBACK_PARAM);
                		 Message deviceInfoMessage = new Message();
                		 deviceInfoMessage.what = HANDLE_DEVICE_INFO;
                		 Bundle bundle = new Bundle();
                		 bundle.putString(DEVICE_INFO_CALLBCK_MTHD_NAME, callbackMthdName);
                		 deviceInfoMessage.setData(bundle);
                		 mHandler.sendMessage(deviceInfoMessage);
                	 }else{
                		 mHandler.sendEmptyMessage(HANDLE_DEVICE_INFO);
                	 }
                	 return true;
                 }
                 else if (originalUrl.contains(FETCH)) {
                     // size must be a decimal integer, because Integer.parseInt throws on anything
                     // else and this block does not catch it. A missing or empty size posts a bare
                     // INCREMENTAL_FETCH.
                     Uri uri = Uri.parse(originalUrl);
                     String size = uri.getQueryParameter(SIZE);
                     if (!TextUtils.isEmpty(size)) {
                         Message message = new Message();
                         message.what = INCREMENTAL_FETCH;
                         Bundle bundle = new Bundle();
                         bundle.putInt(INDICATOR_FETCH_SIZE, Integer.parseInt(size));
                         message.setData(bundle);
                         mHandler.sendMessage(message);
                     } else {
                         mHandler.sendEmptyMessage(INCREMENTAL_FETCH);
                     }
                     return true;
                 } else if (originalUrl.contains(FETCH_ARTICLES)) {
					// Article fetch requests skip the Handler and go straight to the activity,
					// together with a weak reference to the calling WebView.
					Log.d("ARTICLES_FETCH", "Article Fetch URL is :" + originalUrl);
					Uri uri = Uri.parse(originalUrl);
					String noOfArticles = uri.getQueryParameter(ARTICLES_COUNT);
					String showOfflineAlert = uri.getQueryParameter(ALERT_NO_INTERNET);
					String articlesFetchCallBack = uri.getQueryParameter(CALLBACK);
					String catID = Utility.getCatIDfromURL(originalUrl);
					// Articles are requested only when cnt is present; otherwise the link is
					// consumed with no effect. The category id is read from the link, and an
					// absent alertNoInternet counts as true.
					if (!TextUtils.isEmpty(noOfArticles)) {
						Message message = new Message();
						// The calling view must be a PagerWebView here; the cast throws otherwise.
						PagerWebView pagerWebView = (PagerWebView) webview;
						WeakReference<PagerWebView> pagerWebviewReference = new WeakReference<PagerWebView>(pagerWebView);
						message.what = FETCH_ARTICLES_MSG;
						Bundle bundle = new Bundle();
						bundle.putInt(ARTICLES_FETCH_SIZE, Integer.parseInt(noOfArticles));
						bundle.putString("catid", catID);
						bundle.putString(CALLBACK, articlesFetchCallBack);
						bundle.putBoolean(ALERT_NO_INTERNET, showOfflineAlert == null || showOfflineAlert.equalsIgnoreCase("true"));
						message.setData(bundle);
						// If the activity is gone, the request is dropped, but the link still
						// counts as handled.
						if (mActivity.get() != null) {
							GarlalixCruzActivity activity = (GarlalixCruzActivity) mActivity.get();
							activity.handleArticlesGetjson(pagerWebviewReference, message, bundle, true);
						}
					}
					return true;
                 }else if (originalUrl.contains(FETCH_ARTICLES)) {
					Log.d("ARTICLES_FETCH", "Article Fetch URL is :" + originalUrl);
					Uri uri = Uri.parse(originalUrl);
					String noOfArticles = uri.getQueryParameter(ARTICLES_COUNT);
					if (noOfArticles == null) {
						noOfArticles = "20";
					}
					String articlesFetchCallBack = uri.getQueryParameter(CALLBACK);
					String catID = Utility.getCatIDfromURL(originalUrl);
					if (!TextUtils.isEmpty(noOfArticles)) {
						Message message = new Message();
						message.what = FETCH_ARTICLES_MSG;
						Bundle bundle = new Bundle();
						bundle.putInt(ARTICLES_FETCH_SIZE, Integer.parseInt(noOfArticles));
						bundle.putString("catid", catID);
						bundle.putString(CALLBACK, articlesFetchCallBack);
						message.setData(bundle);
						mHandler.sendMessage(message);
					}
					return true;
					
				} /**
                 * JSON FETCH API used for JS APIs
                 */
                else if (originalUrl.contains(FETCH_SKELETON)) {
                    // Each getJson link is posted with its own what code. fetchDataHandler posts
                    // only when the link has a cb parameter, but the link is consumed either way.
                    fetchDataHandler(originalUrl, FETCH_SKELETON_MSG);
                    return true;
                } else if (originalUrl.contains(FETCH_JSON_FOR_ARTICLEID)) {
                    fetchDataHandler(originalUrl, 50122);
                    return true;
                } else if (originalUrl.contains(FETCH_JSON_FOR_CATID)) {
                    fetchDataHandler(originalUrl, 50123);
                    return true;
                } else if (originalUrl.contains(FETCH_FAVOURITES)) {
                    fetchDataHandler(originalUrl, FETCH_FAVOURITES_MSG);
                    return true;
                } else if (originalUrl.contains(FETCH_APP_SETTINGS)) {
                    fetchDataHandler(originalUrl, FETCH_APP_SETTINGS_MSG);
                    return true;
                } else if (originalUrl.contains(FETCH_TIMESTAMP)) {
                    fetchDataHandler(originalUrl, FETCH_TIMESTAMP_MSG);
                    return true;
                } else if (originalUrl.contains(FETCH_ADS)) {
                    fetchDataHandler(originalUrl, FETCH_ADS_MSG);
                    return true;
                } else if (originalUrl.contains(TOGGLE_TOOLBARS)) {
                    // The toolbar toggles carry no data; the Handler acts on the what code alone.
                    mHandler.sendEmptyMessage(TOGGLE_TOOLBARS_MSG);
                    return true;
                } else if (originalUrl.contains(TOGGLE_TOP_TOOLBAR)) {
                    mHandler.sendEmptyMessage(TOGGLE_TOP_TOOLBAR_MSG);
                    return true;
                } else if (originalUrl.contains(TOGGLE_BOTTOM_TOOLBAR)) {
                    mHandler.sendEmptyMessage(TOGGLE_BOTTOM_TOOLBAR_MSG);
                    return true;
                }  else if (originalUrl.equalsIgnoreCase(CLEAR_WEBVIEWS)) {
                    // Exact match only, so a clear-webviews link with a query falls through to the
                    // APPSURL catch-all.
                    mHandler.sendEmptyMessage(WEBVIEW_CLEAR_WEBVIEWS);
                    return true;
                } else {
                	
                	  // Base-URL paths that contain search, but not the /search/ segment caught
                	  // earlier, load in the same WebView. This branch has no return, so control
                	  // then also runs handleUrlRedirect at the end.
                	  if (urlPath != null && originalUrl.startsWith(BASE_URL) && urlPath.contains(SEARCH)) {
                          webview.loadUrl(originalUrl);
                      } else if (originalUrl.contains(FAVORITES_URL)){
                    	  // getItems returns the cached favorites to the page through JavaScript.
                    	  // Any other favorites link posts HANDLE_FAVORITES and shows an alert.
                    	  if(originalUrl.contains(FAV_GET_ITEM_URL)) {
                    		  handleFavouriteCount(originalUrl, webview);
                    		  return true;
                    	  }else{
                    		  return handleFavorites();
                    	  }
                      } else if (originalUrl.contains(POP_OVER_URL)) {

                          Message popOverMessage = new Message();
                          popOverMessage.what = HANDLE_POPOVER;
                          Bundle bundle = new Bundle();
                          bundle.putString("pop_over_url", originalUrl);
                          popOverMessage.setData(bundle);
                          mHandler.sendMessage(popOverMessage);
                          return true;

                      }
                      else if (urlPath != null && urlPath.contains("favorites") && originalUrl.startsWith(BASE_URL)) {
                          // A favorites path on the site switches the pager into favorites mode
                          // and sets the activity's consume flag before the Handler is asked to
                          // display favorites.
                          PagerFragment.mIsFavoritesFragment = true;
                          GarlalixCruzActivity.sConsumeEvent = true;
                          mHandler.sendEmptyMessage(DISPLAY_FAVORITES);
                          return true;
                      } else if (originalUrl.contains(SHARE_URL)) {
                          Message shareMessage = new Message();
                          shareMessage.what = HANDLE_SHARE;
                          Bundle bundle = new Bundle();
                          bundle.putString("share_url", originalUrl);
                          shareMessage.setData(bundle);
                          mHandler.sendMessage(shareMessage);
                          return true;
                      } else if (originalUrl.contains(APPS_URL_DOWNLOAD)) {
                    	  // Category preload: the network check, progress bar placement and
                    	  // download fan-out all happen in handleCategoryDownload.
                    	  handleCategoryDownload(originalUrl , urlParamsMap);
                    	  return true;
                          
                      } else if (originalUrl.endsWith(PDF) && !originalUrl.contains(PDF_URL)) {
                          // Direct PDF links are downloaded with a null title; PDF_URL links are
                          // handled further down, with a name parameter.
                          handlePdf(originalUrl, null);
                          return true;
                      } else if (originalUrl.contains(CALENDER_URL)) {
                          // Calendar additions report success or failure to the page through a
                          // JavaScript callback.
                          handleCalenderEvent(originalUrl, webview);
                          return true;
                      } else if (originalUrl.contains(GET_HASH_URL)) {
                          handleGetHash(originalUrl, webview);
                          return true;

                      }else if (originalUrl.contains(ADD_HASH_URL)) {
                          handleAddHash(originalUrl, webview);
                          return true;

                      } else if (originalUrl.contains(NEXT_URL)) {
                          handleNext();
                          return true;

                      } else if (originalUrl.contains(PREV_URL)) {
                          handlePrev();
                          return true;

                      } else if (originalUrl.contains(PUBLISH_URL)) {
                          handlePublishUrl(originalUrl, webview);
                          return true;

                      } else if (originalUrl.startsWith(BASE_URL) && originalUrl.contains("/sections/")) {
                          handleSectionUrl(originalUrl);
                          return true;
                      } else if (originalUrl.contains(UPDATE_URL)) {
                          handleUpdateUrl(originalUrl, webview);
                          return true;
                      } else if (originalUrl.contains(ALERT_URL)) {
                          return handleAlert(originalUrl);
                      } else if (originalUrl.contains(NATIVE_QUERY_URL)) {
                          handleNativeQuery(originalUrl, webview);
                          return true;
                      } else if (originalUrl.contains(PUURCHASE_RECEIPTS_URL)) {
                          // The receipts, restore and products tests come before the general
                          // purchase test because PURCHASE_URL is a prefix of all three. Restore
                          // links are consumed with no action.
                          handlePurchaseReceits(originalUrl);
                          return true;
                      }  else if (originalUrl.contains(PUURCHASE_RESTORE_URL)) {
                      	return true;
                      } else if (originalUrl.contains(PURCHASE_PRODUCTS)) {
                          handlePurchaseProducts(originalUrl);
                          return true;
                      } else if (originalUrl.contains(PURCHASE_URL)) {
                          handlePurchase(originalUrl);
                          return true;
                      } else if (originalUrl.contains(ADD_FAV_URL)) {
                      	// Adding and deleting a favorite both check the network before calling
                      	// their handler, and show an offline alert instead when it is down.
                      	if (Utility.isNetworkAvailable(mActivity.get())) {
                              handleAddFav(originalUrl, webview);
                          }else {
                          	Utility.displayAlert(mActivity.get(), "Favorites", "You cannot add a article to the favourites while you are offline", android.R.string.ok, new DialogInterface.OnClickListener() {
                  				
                  				@Override
                  				public void onClick(DialogInterface dialog, int which) {
                  					dialog.dismiss();										
                  				}
                  			});	
                          }
                          return true;  
                      } else if (originalUrl.contains(DEL_FAV_URL)) {
                      	if (Utility.isNetworkAvailable(mActivity.get())) {
                              handleDelFav(originalUrl, webview);
                          }else {
                          	Utility.displayAlert(mActivity.get(), "Favorites", "You cannot remove a article from the favourites while you are offline", android.R.string.ok, new DialogInterface.OnClickListener() {
                  				
                  				@Override
                  				public void onClick(DialogInterface dialog, int which) {
                  					dialog.dismiss();										
                  				}
                  			});	
                          }

                          return true;
                      } else if (originalUrl.contains(IS_FAV_URL)) {
                          handleIsFav(originalUrl, webview);
                          return true;

                      } else if (originalUrl.contains(PDF_URL)) {
                    	  try {
								// pdfLink and name are read from the query. Any exception,
								// including one from a link with no query, is printed, and the
								// link still counts as handled.
								Map < String, String > pdfParams = Utility.parseUrl(new java.net.URL(originalUrl).getQuery());
								 handlePdf(pdfParams.get("pdfLink"), pdfParams.get("name"));
                    	  } catch (Exception e) {
								e.printStackTrace();
							}
                          
                          return true;
                      }else if (originalUrl.contains(QR_READER)) {
                    	  // The QR reader receives only the callback name; a missing callback puts
                    	  // null under CALLBACK.
                    	  Uri uri = Uri.parse(originalUrl);
                          String qrCallBack = uri.getQueryParameter(CALLBACK);
                          return handleQRReader(qrCallBack);
                      } else if (originalUrl.contains(IN_APP_BILLING_URL)) {
                          handleInAppBilling(originalUrl);
                          return true;
                      }  else if (originalUrl.contains(TEMPLATE_ERROR_URL)) {
                      	// Passes the decoded link, unlike the branches around it.
                      	handleTemaplteError(mOriginalUrl);
                          return true;
                      }  else if (originalUrl.startsWith(APPSURL + File.separator + ANALYTICS)) {
                              try {
          						// jsonParam must hold a JSON object, which Gson reads into a map
          						// of event fields reported under the eventName key. A missing
          						// parameter or bad JSON throws here; the exception is caught and
          						// printed, and the event is dropped.
          						Map < String, String > analyticsParams = Utility.parseUrl(new java.net.URL(originalUrl).getQuery());
          						Gson gson = new Gson();
          						Map<String, String> eventParams = gson.fromJson(analyticsParams.get("jsonParam").toString(), Map.class);
          						Map<String, Map<String, String>> fields = new HashMap<String, Map<String, String>>();
          						fields.put(analyticsParams.get("eventName").toString(), eventParams);
          						AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(fields);
          			      } catch (Exception e) {
          						e.printStackTrace();
          				  }
                          return true;
                      } else if (originalUrl.contains(APPSURL)) {
                          // Any other APPSURL link is swallowed, so the WebView never tries to
                          // load the pseudo-host.
                          return true;
                      } else if (!originalUrl.contains(BASE_URL)) {
                          // Links outside the base URL open through handleExternalLinks, which
                          // returns false when the activity has been recycled.
                          return handleExternalLinks(originalUrl);
                      }
                  }
                 // Base-URL links that match no rule, and the in-place search loads above, are
                 // routed to category navigation; the time elapsed since mTimeStart is then
                 // logged.
                 handleUrlRedirect(webview.getContext(), originalUrl, false);
                 mTimeEnd = System.currentTimeMillis();
                 mTimeTaken = mTimeEnd - mTimeStart;
                 Log.i(TAG, "Webview Helper Time Consumed : " + mTimeTaken);
                 return true;
            }
        }
    }

    /**
     * Wraps a getJson link for the Handler, with the full link under FETCH_URL and the cb value
     * under CALLBACK. For example, a skeleton link ending in ?cb=onSkel posts FETCH_SKELETON_MSG
     * with CALLBACK set to onSkel; with no cb nothing is posted.
     */
    private void fetchDataHandler(String originalUrl, int handlerMsg) {
        String fetchCallBack = Uri.parse(originalUrl).getQueryParameter(FETCH_CALLBACK);
        if (!TextUtils.isEmpty(fetchCallBack)) {
            Message message = new Message();
            message.what = handlerMsg;
            Bundle bundle = new Bundle();
            bundle.putString(FETCH_URL, originalUrl);
            bundle.putString(CALLBACK, fetchCallBack);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }
    
    /** Shows the user name and password dialog for workspace login **/
    private void showLoginWindow() {
    	
    	// The dialog is built on whichever activity the weak reference still holds.
    	LayoutInflater factory = LayoutInflater.from(mActivity.get());
    	final View loginView = factory.inflate (R.layout.login_layout, null);
    	final EditText uname = (EditText)loginView.findViewById(R.id.usernameEditText);
    	final EditText pass = (EditText)loginView.findViewById(R.id.passEditText);
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());

    	alert.setView(loginView);

    	// OK trims both fields and passes them to WorkspaceManager with the Handler stored at
    	// click time; the credentials are not saved here.
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  String unameValue = uname.getText().toString().trim();
    	  String passValue = pass.getText().toString().trim();
    	  
    	  WorkspaceManager mWorkspaceManager = WorkspaceManager.getInstance(mActivity.get());
    	  mWorkspaceManager.downloadListOfApps(unameValue , passValue, mHandler);
    	  }
    	});

    	alert.setNegativeButton("Cancel",
    	  new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	dialog.cancel();
    	    }
    	  });

    	alert.show();
    	  
     }
    
    private void handleCategoryDownload(final String originalUrl, final Map < String, String > urlParamsMap) {
    	// When offline, shows a retry dialog. Retry calls this method again with the same
    	// arguments, so the dialog repeats until the network returns or the user cancels.
    	if (!Utility.isNetworkAvailable(mActivity.get())) {
			Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.connection_error), 
					mActivity.get().getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleCategoryDownload(originalUrl,urlParamsMap);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
    	}else{
	  		// Online path. It marks the event as consumed, positions the shared progress bar if
	  		// asked, resets the JSON-images-cached flag, and then preloads images for stored
	  		// categories or downloads the missing ones.
	  		GarlalixCruzActivity.sConsumeEvent = true;
	  		boolean displayProgressBar = false;
    		// When displayProgressBar is true, x, y, w and h must all be numeric strings. Each is
    		// rounded and converted; for example, x=10.6 rounds to 11 before
    		// Utility.convertPixToDp. A missing value makes Float.parseFloat throw out of this
    		// method.
    		if (urlParamsMap.containsKey("displayProgressBar") && urlParamsMap.get("displayProgressBar").equalsIgnoreCase("true")) { // setting params for the download progress bar
    			int downloadProgressX = Math.round(Float.parseFloat(urlParamsMap.get("x")));
    			int downloadProgressY = Math.round(Float.parseFloat(urlParamsMap.get("y")));
    			int downloadProgressHeight = Math.round(Float.parseFloat(urlParamsMap.get("h")));
    			int downloadProgressWidth = Math.round(Float.parseFloat(urlParamsMap.get("w")));
    			int downloadProgressXDP = Utility.convertPixToDp(downloadProgressX, mActivity.get());
    			int downloadProgressYDP = Utility.convertPixToDp(downloadProgressY, mActivity.get());
    			int downloadProgressHeightDP = Utility.convertPixToDp(downloadProgressHeight, mActivity.get());
    			int downloadProgressWidthDP = Utility.convertPixToDp(downloadProgressWidth, mActivity.get());
    			
    			// The static progress bar held by the activity class is resized to the converted
    			// size, moved to the converted position, reset to 0 of 100 and shown.
    			ViewGroup.LayoutParams lp = GarlalixCruzActivity.sCategoryDownloadProgress.getLayoutParams();
    			lp.height = downloadProgressHeightDP;
    			lp.width = downloadProgressWidthDP;
    			
    			GarlalixCruzActivity.sCategoryDownloadProgress.setLayoutParams(lp);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setActivated(true);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setProgress(0);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setMax(100);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setX(downloadProgressXDP);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setY(downloadProgressYDP);
    			GarlalixCruzActivity.sCategoryDownloadProgress.setVisibility(View.VISIBLE);
    			GarlalixCruzActivity.sCategoryDownloadProgress.invalidate();
    			displayProgressBar = true;
    		}
    		
    		GarlalixCruzActivity.mInvokeCatDownloadCallback = true;
			PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
				boolean cacheImages = false;
				cacheImages = Utility.shouldCacheImages(originalUrl);
				
				FileSystemJsonManager fileSystemJsonManager = FileSystemJsonManager.getInstance(mActivity.get());
				// Clears any listener left by an earlier download and marks a JSON download as
				// running on the shared manager before any request starts.
				fileSystemJsonManager.mDownloadListner = null;
				fileSystemJsonManager.mJsonDownloadInProgress = true;
				String catId = Utility.getCatIDfromURL(originalUrl);
				Log.d("PRELOAD", "Cat ID: " + catId);
				// if single pre load cat
				if (!catId.contains(",")) {
					FileSystemJsonManager.mAllDownloadCatIds = new java.util.ArrayList<String>();
					FileSystemJsonManager.mAllDownloadCatIds.add(catId);
					
					JsonDownloadParams params = new JsonDownloadParams(catId, null, FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar);
					
					if (fileSystemJsonManager.isCatExist(fileSystemJsonManager.getJsonArray(), catId)) {
						// gather images if already exist
						try {
							fileSystemJsonManager.startPreloadImages(mHandler, params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {  // if not, download new cats
						ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), mHandler, params);
					}
				}
				else { // multiple cats
					int catsAvailable = 0;
					// The ids are split on commas, trimming the spaces around them; for example,
					// "12, 34,56" gives 12, 34 and 56. Each missing id starts its own download
					// marked as multi-category, and ids already present are only counted.
					FileSystemJsonManager.mAllDownloadCatIds = Arrays.asList(catId.split("\\s*,\\s*"));
					for(int i = 0; i< FileSystemJsonManager.mAllDownloadCatIds.size() ; i++) {
						JsonDownloadParams params = new JsonDownloadParams(FileSystemJsonManager.mAllDownloadCatIds.get(i), null, FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar);
						params.setMultiCatDownload(true).setBackgroundImageCaching(false);
						if (!fileSystemJsonManager.isCatExist(fileSystemJsonManager.getJsonArray(),FileSystemJsonManager.mAllDownloadCatIds.get(i))) {
							ModelFactory.getModelInstance().downloadSaveJsonData(mActivity.get(), mHandler, params);
						} else
							catsAvailable = catsAvailable + 1;
					}
					// When every id was already present, as with all three above, no download ran,
					// so a single image preload starts with the id -1.
					if (catsAvailable == FileSystemJsonManager.mAllDownloadCatIds.size()) {
						try {
							JsonDownloadParams params = new JsonDownloadParams("-1", null, FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar);
							fileSystemJsonManager.startPreloadImages(mHandler, params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
    	}

    }
    
    /**
     * Posts HANDLE_QR_READER with the callback name and always reports the link as handled.
     */
    private boolean handleQRReader(String qrCallBack) {
    	Bundle qrBundle = new Bundle();
    	qrBundle.putString(CALLBACK, qrCallBack);
    	Message msg = new Message();
		msg.setData(qrBundle);
		msg.what = HANDLE_QR_READER;
		mHandler.sendMessage(msg);
		return true;
	}

	/**
	 * If the decoded link mentions youtube, its query has every link= removed (for example,
	 * link=abc becomes abc) and the result goes to the player. Other videos open VideoActivity
	 * with the raw link.
	 */
	public void handleVideos(String originalUrl, String temp_url) {
        if (temp_url.contains(YOUTUBE)) {
            try {
                java.net.URL parsedUrl = new java.net.URL(temp_url);
                String query = parsedUrl.getQuery();
                String link = query.replace("link=", "");
                handleYoutubeVideo(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            handleVideoUrl(originalUrl);
        }

    }

    /**
     * Message of the last add, delete or is-favorite request, kept so that proceedFavorites can
     * replay it by its what code after the retry dialog.
     */
    public Message mMessage;
    /**
     * Decoded form of the latest link the router has seen. The favorites replay, removal and
     * redirect code read it later, so it changes with every dispatch.
     */
    public String mOriginalUrl;
    Map < String, String > mMap;
    /**
     * WebView of the latest dispatch; the favorites retry path and handleCancel run JavaScript in
     * it.
     */
    public WebView mWebView;
    /**
     * The three timing fields feed the log line written after handleUrlRedirect in the router.
     */
    private long mTimeEnd;
	private long mTimeStart;
	private long mTimeTaken;

    /**
     * this method handles add to favourites
     * @param orginalUrl
     * @param webview
     */
    private void handleAddFav(String orginalUrl, WebView webview) {
        URL parsedUrl;
        Map < String, String > paramsMap = null;
        String query = null;
        Message msg = new Message();
        // Without a query, msg stays empty and paramsMap null. Both are still stored in mMessage
        // and mMap, replacing any earlier request.
        try {
        	
            parsedUrl = new URL(orginalUrl);
            query = parsedUrl.getQuery();
            if (!TextUtils.isEmpty(query)) {
                paramsMap = Utility.parseUrl(query);
                msg.what = HANDLE_ADD_FAV;
                Bundle data = new Bundle();
                // The calling view is placed in the bundle as a Serializable, so it must implement
                // Serializable for this cast to succeed.
                data.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                data.putSerializable(ADD_FAV, (Serializable) paramsMap);
                msg.setData(data);
            }
            
            mMessage = msg;
            mMap = paramsMap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Online, a link with a query sends the built message, and one without a query posts
        // HANDLE_FAVORITES. Offline, a parsed request gets the retry dialog, and a bare request
        // gets only an alert.
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(query)) {
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(HANDLE_FAVORITES);
            }
        } else {
        	if (paramsMap != null) {
        		showRetryAndCancelMsg();
        	} else {
        		showOfflineMsg("You cannot add a article to the favourites while you are offline");
        	}
            
        }
        // Reported on every call, with an empty item id when no parameters were parsed.
        if (AnalyticsFactory.getAnalyticsInstance() != null) AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate("Add", paramsMap == null ? "" : paramsMap.get("item_id"));
    }

    /**
     * Shows a non-cancelable retry dialog while the device is offline or HttpTask flags a bad
     * network. Once neither holds, it calls proceedFavorites directly. Retry dismisses the dialog
     * and runs this check again, so the dialog reappears until the network recovers.
     */
    private void showRetryAndCancelMsg() {
 	  if (!Utility.isNetworkAvailable(mActivity.get()) || HttpTask.isBadNetwork) {
	          AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());
	          alert.setTitle(R.string.connection_error);
	          alert.setMessage(R.string.connection_error_msg);
	          alert.setCancelable(false);
	          alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	            	  dialog.dismiss();
	            	  showRetryAndCancelMsg();
	              }
	          });
	          // Cancel hides any progress dialog and tells the page the operation failed, through
	          // handleCancel.
	          alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                  dialog.cancel();
	                  Utility.hideProgressDialog(true);
	                  handleCancel();
	              }
	          });

	          // The dialog is not cancelable, so the back key is handled here: a released back key
	          // that was not canceled cancels the dialog. This does not run the Cancel button's
	          // listener, so handleCancel is not called.
	          alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean flag = true;
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {  // Force back button to call cancel()
							dialog.cancel();
					  } else {
							flag = false;
					  }
						return flag;
				}
	          });
    	AlertDialog alertDialog = alert.create();
    	alertDialog.show();
      } else {
         proceedFavorites();
      }
    }
    
    /**
     * Builds a JSON object holding the stored item_id and result false, then fills the js_fav_cb
     * template with it and the stored callback name and runs it in the stored WebView. mMap must
     * be non-null, so it has to come from a request that had a query.
     */
    protected void handleCancel() {
    	 JSONObject json = new JSONObject();
         try {
         	json.put("item_id", mMap.get("item_id"));
         	json.put("result", false);
         	String js = mActivity.get().getString(R.string.js_fav_cb, mMap.get("callback"), json.toString());
         	
         	Log.d(TAG, "addfav js: "  + js);
         	Utility.executejavaScript(js, mWebView, mActivity.get());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Replays the stored request by its what code against mOriginalUrl and mWebView.
	 * HANDLE_ADD_FAV reruns handleAddFav, HANDLE_DEL_FAV reruns handleDelFav, and anything else,
	 * including an empty message, goes to handleIsFav. mOriginalUrl must still be the favorites
	 * link when this runs.
	 */
	protected void proceedFavorites() {
		String operation = null;
        if (mMessage.what == HANDLE_ADD_FAV) {
        	handleAddFav(mOriginalUrl, mWebView);
        	operation = "Add";
        } else if (mMessage.what == HANDLE_DEL_FAV) {
        	handleDelFav(mOriginalUrl, mWebView);
        	operation = "Remove";
        } else {
       	 handleIsFav(mOriginalUrl, mWebView);
        }
        if (AnalyticsFactory.getAnalyticsInstance() != null && (operation != null)) {
        	AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate(operation, mMap == null ? "" : mMap.get("item_id"));
        }
	}

	private void handleDelFav(String orginalUrl, WebView webview) {
        URL parsedUrl;
        Map < String, String > paramsMap = null;
        String query = null;
        Message msg = new Message();
        
        // Mirrors handleAddFav, using HANDLE_DEL_FAV and the DEL_FAV key.
        try {
            parsedUrl = new URL(orginalUrl);
            query = parsedUrl.getQuery();
            if (!TextUtils.isEmpty(query)) {
                paramsMap = Utility.parseUrl(query);
                msg.what = HANDLE_DEL_FAV;
                Bundle data = new Bundle();
                data.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                data.putSerializable(DEL_FAV, (Serializable) paramsMap);
                msg.setData(data);
            }
            
            mMessage = msg;
            mMap = paramsMap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Online, a link without a query goes to handleRemoveFavourites instead of posting a bare
        // message.
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(query)) {
                mHandler.sendMessage(msg);
            } else {
                handleRemoveFavourites();
            }
        } else {
        	if (paramsMap != null) {
        		showRetryAndCancelMsg();
        	} else {
        		showOfflineMsg("You cannot delete a article from the favourites while you are offline");
        	}
            
        }
        // Reported as Remove on every call, in the same way as the add path.
        if (AnalyticsFactory.getAnalyticsInstance() != null) AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate("Remove", paramsMap == null ? "" : paramsMap.get("item_id"));
    }

	/**
	 * Alert with a single OK button, titled Favorites, used when there are no parsed parameters to
	 * retry with.
	 */
	private void showOfflineMsg(String message) {
		Utility.displayAlert(mActivity.get(), "Favorites", message, android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();										
			}
		});
	}
	
    /**
     * Reads the favorites data held by FavoriteHtmlJsonManager, restoring it from cache once if it
     * is absent; if it is still absent, an empty JSON array string is sent. That data and the
     * callback parameter fill the js_fav_cb template, which runs in the calling WebView.
     */
    private void handleFavouriteCount(String orginalUrl, WebView webview) {
    	FavoriteHtmlJsonManager favoriteHtmlJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
    	Object favoriteData = favoriteHtmlJsonManager.getmJsonData();
    	if (favoriteData == null) {
    		favoriteHtmlJsonManager.restoreFromCache();
    		favoriteData = favoriteHtmlJsonManager.getmJsonData();
    	}
        URL parsedUrl;
        Map < String, String > paramsMap = null;
        String query = null;
        try {
            parsedUrl = new URL(orginalUrl);
            query = parsedUrl.getQuery();
            paramsMap = Utility.parseUrl(query);
            String js = mActivity.get().getString(R.string.js_fav_cb, paramsMap.get("callback"), 
            		favoriteData == null ? new JSONArray().toString() : favoriteData);
            
            Log.d(TAG, "fav count js: "  + js);
            Utility.executejavaScript(js, webview, mActivity.get());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * this method handles is it a favourites article or not
     * @param orginalUrl
     * @param webview
     */
    private void handleIsFav(String orginalUrl, WebView webview) {
        URL parsedUrl;
        Map < String, String > paramsMap = null;
        String query = null;
        Message msg = new Message();
        try {
            parsedUrl = new URL(orginalUrl);
            query = parsedUrl.getQuery();
            // Unlike add and delete, this path updates mMap only when a query exists, and it has
            // no network check.
            if (!TextUtils.isEmpty(query)) {
                paramsMap = Utility.parseUrl(query);
                msg.what = HANDLE_IS_FAV;
                Bundle data = new Bundle();
                data.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                data.putSerializable(IS_FAV, (Serializable) paramsMap);
                msg.setData(data);
                mMap = paramsMap;
            }
            mMessage = msg;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Without a query nothing is posted, although mMessage has already been replaced with the
        // empty message.
        if (paramsMap != null) mHandler.sendMessage(msg);
    }

    /**
     * this method handles the favorites url
     * @return
     */
    public boolean handleFavorites() {
    	// Posts HANDLE_FAVORITES only when online, but shows an alert in both cases: the
    	// confirmation text when online, the offline text otherwise. Always returns true.
    	String message;
        if (Utility.isNetworkAvailable(mActivity.get())) {
            mHandler.sendEmptyMessage(HANDLE_FAVORITES);
            message = "Post added to favorites";
        } else {
        	message = "You cannot add a article to the favourites while you are offline";
        }
        Utility.displayAlert(mActivity.get(), "Favorites", message, android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();										
			}
		});	

        return true;
    }

    /**
     * Remove from fav
     * @return
     */
    private boolean handleRemoveFavourites() {
    	// Online, posts REMOVE_FAVOURITES with the decoded latest link under original_url and
    	// confirms with an alert; offline, shows only the alert. The true result is ignored by
    	// handleDelFav.
    	String message;
        if (Utility.isNetworkAvailable(mActivity.get())) {
            Message handleRemoveFavouritesMsg = new Message();
            handleRemoveFavouritesMsg.what = REMOVE_FAVOURITES;
            Bundle data = new Bundle();
            data.putString("original_url", mOriginalUrl);
            handleRemoveFavouritesMsg.setData(data);
            mHandler.sendMessage(handleRemoveFavouritesMsg);
            message = "Post removed from favorites";
        } else {
        	message = "You cannot remove a article from the favourites while you are offline";
        }
        Utility.displayAlert(mActivity.get(), "Favorites", message, android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();										
			}
		});	

        return true;
    }

    /**
     * The type parameter, compared ignoring case, selects the message: info posts what 5029 and
     * purchase posts what 5030, each with the whole parameter map under IN_APP_BILLING. Any other
     * or missing type posts nothing.
     */
    private void handleInAppBilling(String originalUrl) {
        try {
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            Map < String, String > paramsMap = Utility.parseUrl(parsedUrl.getQuery());
            if (paramsMap.containsKey(TYPE)) {
                if (paramsMap.get(TYPE).equalsIgnoreCase(REQUEST_SKU_INFO)) {
                    Bundle data = new Bundle();
                    data.putSerializable(IN_APP_BILLING, (Serializable) paramsMap);
                    Message msg = new Message();
                    msg.setData(data);
                    msg.what = 5029;
                    mHandler.sendMessage(msg);
                } else if (paramsMap.get(TYPE).equalsIgnoreCase(PURCHASE)) {
                    Bundle data = new Bundle();
                    data.putSerializable(IN_APP_BILLING, (Serializable) paramsMap);
                    Message msg = new Message();
                    msg.setData(data);
                    msg.what = 5030;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards every query parameter under PURCHASE_RECEIPTS with what 5032, checking none of
     * them.
     */
    private void handlePurchaseReceits(String originalUrl) {
        try {
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            Map < String, String > paramsMap = Utility.parseUrl(parsedUrl.getQuery());
            Bundle data = new Bundle();
            data.putSerializable(PURCHASE_RECEIPTS, (Serializable) paramsMap);
            Message msg = new Message();
            msg.what = 5032;
            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    /**
     * Product links and purchase links both use the PURCHASE key; only the what code tells them
     * apart, 5037 here and 5033 in handlePurchase.
     */
    private void handlePurchaseProducts(String originalUrl) {
        try {
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            Map < String, String > paramsMap = Utility.parseUrl(parsedUrl.getQuery());
            Bundle data = new Bundle();
            data.putSerializable(PURCHASE, (Serializable) paramsMap);
            Message msg = new Message();
            msg.what = 5037;
            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void handlePurchase(String originalUrl) {
        try {
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            Map < String, String > paramsMap = Utility.parseUrl(parsedUrl.getQuery());
            Bundle data = new Bundle();
            data.putSerializable(PURCHASE, (Serializable) paramsMap);
            Message msg = new Message();
            msg.what = 5033;
            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a calendar query from the page. select lists the fields, and where is a JSON object
     * with startDate and endDate. The matching event instances of calendar id 1 go back as a JSON
     * array through the js_added_calendar_cb template.
     */
    @SuppressLint("NewApi")
    private void handleNativeQuery(String originalUrl, WebView webview) {

        String url = Uri.decode(originalUrl);
        Map < String, String > paramsMap = null;

        String[] projection = null;
        String[] projectionList = null;

        int calID = 1;
        Cursor cursor;
        Uri.Builder builder;
        JSONArray eventJsonArray = new JSONArray();
        SimpleDateFormat fmt = null;

        builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        try {
            paramsMap = Utility.parseUrl(new java.net.URL(url).getQuery());
            String from = paramsMap.get(FROM);
            String selectQuery = paramsMap.get(SELECT);
            String whereParams = paramsMap.get(WHERE);

            // constructEventArray reads columns 0 to 3 by position and parses columns 1 to 3 as
            // times, so select should list title, date, startTime and endTime in that order.
            // extractProjection maps the names to columns in place, while the clone keeps the
            // original names for use as JSON keys. For example, title,date,startTime,endTime
            // becomes TITLE, DTSTART, DTSTART, DTEND.
            projection = selectQuery.split(",");
            int lenth = projection.length;
            projectionList = projection.clone();

            projection = extractProjection(projection, lenth);
            JSONObject whereClause = new JSONObject(whereParams);

            // Both dates are parsed at midnight in the default time zone and appended to the
            // Instances URI as its begin and end bounds in milliseconds.
            String start = whereClause.getString(START_DATE);
            String end = whereClause.getString(END_DATE);

            fmt = new SimpleDateFormat(DATE_PATTERN_2, Locale.US);
            Date startTime = fmt.parse(start);
            Date endTime = fmt.parse(end);
            ContentUris.appendId(builder, startTime.getTime());
            ContentUris.appendId(builder, endTime.getTime());

            cursor = mActivity.get().getContentResolver().query(builder.build(),
             projection,
             CalendarContract.Events.CALENDAR_ID + " = ?", new String[] {"" + calID }, null, null);

            int cnt = cursor.getCount();
            eventJsonArray = constructEventArray(projectionList, cursor, eventJsonArray, fmt, cnt);
            String js = mActivity.get().getString(R.string.js_added_calendar_cb, paramsMap.get(CALLBACK), eventJsonArray.toString());
            System.out.println(js);
            Utility.executejavaScript(js, webview, mActivity.get());
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            // If the query method with this signature is missing at runtime, the same query is
            // retried through the activity's managedQuery, and its result is sent the same way.
            cursor = mActivity.get().managedQuery(builder.build(), projection, CalendarContract.Events.CALENDAR_ID + " = ?", new String[] {"" + calID }, null);
            int cnt = cursor.getCount();
            try {
                eventJsonArray = constructEventArray(projectionList, cursor, eventJsonArray, fmt, cnt);
                String js = mActivity.get().getString(R.string.js_added_calendar_cb, paramsMap.get(CALLBACK), eventJsonArray.toString());
                System.out.println(js);
                Utility.executejavaScript(js, webview, mActivity.get());
            } catch (Exception ex) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure, such as a missing select or where parameter, bad JSON or an
            // unparseable date, is printed and no callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Walks every row, reading columns 1 to 3 as epoch milliseconds; rows with an empty column 1
     * are skipped. The date is written with the caller's yyyy-MM-dd format, and the times as
     * unpadded hours:minutes, so 9 h 5 min gives 9:5. A missing time gives an empty string.
     */
    private JSONArray constructEventArray(String[] projectionList, Cursor cursor, JSONArray eventJsonArray, SimpleDateFormat fmt, int cnt) throws JSONException {
        JSONObject object;
        for (int i = 0; i < cnt; i++) {
            cursor.moveToPosition(i);
            Date date = null;
            Date stTime = null;
            Date edTime = null;

            if (!TextUtils.isEmpty(cursor.getString(1))) {
                date = new Date(Long.parseLong(cursor.getString(1)));
            }
            if (!TextUtils.isEmpty(cursor.getString(2))) {
                stTime = new Date(Long.parseLong(cursor.getString(2)));
            }
            if (!TextUtils.isEmpty(cursor.getString(3))) {
                edTime = new Date(Long.parseLong(cursor.getString(3)));
            }
            if (date != null) {
                String date1 = fmt.format(date);
                object = new JSONObject();
                object.put(projectionList[0], cursor.getString(0));
                object.put(projectionList[1], date1);
                object.put(projectionList[2], stTime != null ? stTime.getHours() + ":" + stTime.getMinutes() : "");
                object.put(projectionList[3], edTime != null ? edTime.getHours() + ":" + edTime.getMinutes() : "");
                eventJsonArray.put(object);
            }
        }
        return eventJsonArray;
    }

    /**
     * Rewrites names in place, ignoring case: title to the event title column, date and startTime
     * both to the start column, endTime to the end column. Other names pass to the query
     * unchanged.
     */
    private String[] extractProjection(String[] projection, int lenth) {
        for (int i = 0; i < lenth; i++) {
            if (projection[i].equalsIgnoreCase(TITLE)) {
                projection[i] = CalendarContract.Events.TITLE;
            } else if (projection[i].equalsIgnoreCase(DATE)) {
                projection[i] = CalendarContract.Events.DTSTART;
            } else if (projection[i].equalsIgnoreCase(START_TIME)) {
                projection[i] = CalendarContract.Events.DTSTART;
            } else if (projection[i].equalsIgnoreCase(END_TIME)) {
                projection[i] = CalendarContract.Events.DTEND;
            }

        }
        return projection;
    }

    /**
     * Shows the msg parameter, matched ignoring case, in a non-cancelable dialog with an OK
     * button. If several names match, the last one iterated wins; with none, the dialog has no
     * message. Always reports the link as handled.
     */
    private boolean handleAlert(String originalUrl) {
        String message = null;
        Uri uri = Uri.parse(originalUrl);
        Set < String > queryParameterNames = uri.getQueryParameterNames();
        for (String param: queryParameterNames) {
            if (param.equalsIgnoreCase(MSG)) {
                message = uri.getQueryParameter(param);
            }

        }
        new AlertDialog.Builder(mActivity.get())
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         })
         .setCancelable(false)
         .create()
         .show();
        return true;
    }

    /**
     * Posts HANDLE_SEARCH to the stored Handler with the link under search_url, and always reports
     * the link as handled.
     */
    public boolean handleSearch(String orginalUrl) {
        Message message = new Message();
        message.what = HANDLE_SEARCH;
        Bundle bundle = new Bundle();
        bundle.putString("search_url", orginalUrl);
        message.setData(bundle);
        mHandler.sendMessage(message);
        return true;
    }

    /**
     * Decodes the whole link before parsing, so encoded delimiters inside values act as real ones.
     * Every parameter is copied as a string into the WEBVIEW_UPDATE_MSG bundle. Then
     * oTmpl.<callback>() runs in the WebView without waiting for the Handler to process the
     * message.
     */
    private void handleUpdateUrl(String originalUrl, WebView webview) {
        try {
            String decodedUrl = URLDecoder.decode(originalUrl, "UTF-8");

            java.net.URL parsedUrl = new java.net.URL(decodedUrl);
            String query = parsedUrl.getQuery();
            Map < String, String > paramsMap = Utility.parseUrl(query);
            Set <Map.Entry <String, String>> keys = paramsMap.entrySet();
            Iterator < Map.Entry < String, String >> iterator = keys.iterator();
            Bundle data = new Bundle();
            while (iterator.hasNext()) {
                Map.Entry < String, String > entry = iterator.next();
                data.putString(entry.getKey(), entry.getValue());
            }
            Message msg = new Message();
            msg.setData(data);
            msg.what = WEBVIEW_UPDATE_MSG;
            mHandler.sendMessage(msg);
            String js = "oTmpl." + data.getString(CALLBACK) + "()";
            Utility.executejavaScript(js, webview, mActivity.get());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /****
     * To handle and execute the publish url
     * @param originalUrl
     * @param webview
     */
    private void handlePublishUrl(String originalUrl, WebView webview) {
        // Posts the parameter map under PUBLISH with WEBVIEW_PUBLISH_MSG, then calls
        // oTmpl.<callback>() in the WebView. Unlike handleUpdateUrl, the link is not decoded
        // first.
        try {
            java.net.URL parsedUrl = new java.net.URL(originalUrl);
            Map < String, String > paramsMap = Utility.parseUrl(parsedUrl.getQuery());
            Bundle data = new Bundle();
            data.putSerializable(PUBLISH, (Serializable) paramsMap);
            Message msg = new Message();
            msg.setData(data);
            msg.what = WEBVIEW_PUBLISH_MSG;
            mHandler.sendMessage(msg);
            String js = "oTmpl." + paramsMap.get(CALLBACK) + "()";
            Log.d(TAG, ":js: " + js);
            Utility.executejavaScript(js, webview, mActivity.get());
        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    /**
     * handles section url
     * @param inputurl
     */
    private void handleSectionUrl(String inputurl) {
        // The category id is the last path segment before any query; for example,
        // .../sections/42?x=1 gives 42.
        String url = inputurl.split("\\?")[0];

        String[] strings = url.split(File.separator);
        String catid = strings[strings.length - 1];

        Bundle bundle = Utility.parseUrl(mActivity.get(), inputurl);
        bundle.putString("section_url", inputurl);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = ToolBarController.WEBVIEW_HELPER_SECTION_DIALOG_MSG;
        // If the remembered section URL already contains this path, the section dialog message is
        // posted at once. Otherwise this link becomes the remembered one, and the activity loads
        // the section data from cache, passing the same message.
        if (PagerFragment.mPreviousSectionUrl != null && PagerFragment.mPreviousSectionUrl.contains(url))
            mHandler.sendMessage(msg);
        else {
            PagerFragment.mPreviousSectionUrl = inputurl;
            ((GarlalixCruzActivity) mActivity.get()).loadSectionDataFromCache(catid, mHandler, msg);
        }
    }

    /**
     * Previous and next navigation carry no data; the Handler acts on the what code alone.
     */
    private void handlePrev() {
        mHandler.sendEmptyMessage(PREV_URL_MSG);
    }

    private void handleNext() {
        mHandler.sendEmptyMessage(NEXT_URL_MSG);
    }

    /**
     * Stores the key/value pair from the url and reports the result to the callback
     * @param originalUrl
     * @param webview
     */
    public void handleAddHash(String originalUrl, WebView webview) {
        // Stores value under key in PreferencesManager, both defaulting to empty strings when
        // absent, with parameter names matched ignoring case. If a callback was given,
        // js_addhash_cb then runs with 1.
        java.net.URL parsedUrl;
        String key = "";
        String value = "";
        String callback = "";
        String query;
        Map < String, String > paramsMap;
        try {
            parsedUrl = new java.net.URL(originalUrl);
            query = parsedUrl.getQuery();
            paramsMap = Utility.parseUrl(query);
            Set <Map.Entry <String, String>> keys = paramsMap.entrySet();
            Iterator < Map.Entry < String, String >> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Map.Entry < String, String > entry = iterator.next();
                if (entry.getKey().equalsIgnoreCase(KEY)) {
                    key = entry.getValue();
                }
                if (entry.getKey().equalsIgnoreCase(CALLBACK)) {
                    callback = entry.getValue();
                }
                if (entry.getKey().equalsIgnoreCase(VALUE)) {
                    value = entry.getValue();
                }
            }
            PreferencesManager.instance(mActivity.get()).addHash(key, value);
            if (!TextUtils.isEmpty(callback))
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 1), webview, mActivity.get());

        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(callback))
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 0), webview, mActivity.get());
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            if (!TextUtils.isEmpty(callback))
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 0), webview, mActivity.get());
        }
    }

    /**
     * Reads the stored value for the key in the url and sends it to the handler
     * @param originalUrl
     * @param webview
     */
    private void handleGetHash(String originalUrl, WebView webview) {
        // The key comes from a key query parameter. With no query, it is the last path segment
        // instead; for example, .../gethash/theme reads the key theme.
        java.net.URL parsedUrl;
        String key = "";
        String value = "";
        String callback = "";
        String query;
        Map < String, String > paramsMap;
        try {
            parsedUrl = new java.net.URL(originalUrl);
            query = parsedUrl.getQuery();
            // The stored value, the WebView and the callback name (empty when absent) go to the
            // Handler as GET_HASH_MSG; no JavaScript runs here.
            if (TextUtils.isEmpty(query)) {
                String[] strings = originalUrl.split(File.separator);
                key = strings[strings.length - 1];
                value = PreferencesManager.instance(mActivity.get()).getHash(key);

            } else {
                paramsMap = Utility.parseUrl(query);
                Set <Map.Entry <String, String>> keys = paramsMap.entrySet();
                Iterator < Map.Entry < String, String >> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    Map.Entry < String, String > entry = iterator.next();
                    if (entry.getKey().equalsIgnoreCase(KEY)) {
                        key = entry.getValue();
                    }
                    if (entry.getKey().equalsIgnoreCase(CALLBACK)) {
                        callback = entry.getValue();
                    }
                }
                value = PreferencesManager.instance(mActivity.get()).getHash(key);
            }
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString("gethash", value);
            data.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
            data.putString(CALLBACK, callback);
            message.setData(data);
            message.what = GET_HASH_MSG;
            mHandler.sendMessage(message);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * To handle and execute the calendar event url
     * @param originalUrl
     * @param webview
     */
    private void handleCalenderEvent(String originalUrl, WebView webview) {
        // Decodes the link, then parses startDate and endDate with the yyyy-MM-dd HH:mm pattern in
        // the default time zone. It inserts an event into calendar id 1 with the title parameter
        // and the default zone id.
        String url = Uri.decode(originalUrl);
        Map < String, String > paramsMap = null;
        try {
            paramsMap = Utility.parseUrl(new java.net.URL(url).getQuery());
            String start = paramsMap.get(START_DATE);
            String end = paramsMap.get(END_DATE);

            SimpleDateFormat fmt = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            Date startTime = fmt.parse(start);
            Date endTime = fmt.parse(end);
            TimeZone tz = TimeZone.getDefault();

            {
                int calID = 1;
                ContentResolver cr = mActivity.get().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startTime.getTime());
                values.put(CalendarContract.Events.DTEND, endTime.getTime());
                values.put(TITLE, paramsMap.get(TITLE));
                values.put(CalendarContract.Events.CALENDAR_ID, calID);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());

                // The callback receives true when the provider returns a row URI and false when it
                // returns null. A parse failure skips the callback entirely.
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                if (uri != null) {
                    String js = mActivity.get().getString(R.string.js_calendar_cb, paramsMap.get(CALLBACK), true);
                    Utility.executejavaScript(js, webview, mActivity.get());
                } else {
                    String js = mActivity.get().getString(R.string.js_calendar_cb, paramsMap.get(CALLBACK), false);
                    Utility.executejavaScript(js, webview, mActivity.get());
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a FileDownloader task with the link and the title, which is null for direct PDF
     * links, showing a download progress text.
     */
    private void handlePdf(String url, String title) {
        FileDownloader fileDownloader = new FileDownloader(mActivity.get(), "Downloading pdf...");
        fileDownloader.execute(new String[] {url, title });
    }

    /**
     * Opens the player screen with the link under YOUTUBE_URL.
     */
    private void handleYoutubeVideo(String originalUrl) {
        Intent intent = new Intent(mActivity.get(), YouTubePlayerActivity.class);
        intent.putExtra(YOUTUBE_URL, originalUrl);
        mActivity.get().startActivity(intent);
    }

    /**
     * Returns false only when the activity reference is gone.
     */
    private boolean handleImageViewerUrl(String originalUrl) {
        boolean flag;
        if (mActivity != null && mActivity.get() != null) {
            // Finishes any running album screen first, so the new one replaces it rather than
            // stacking on top of it.
            if (AlbumsActivity.getInstance() != null) {
                AlbumsActivity.getInstance().finish();
            }
            Log.d("IMAGEVIEWER", "URL :" + originalUrl);
            Intent intent;
            if (originalUrl.contains("sdcard")) {
                intent = new Intent(mActivity.get(), AlbumsActivity.class);
                intent.putExtra("album_url", originalUrl);
                mActivity.get().startActivity(intent);
            } else {
                intent = new Intent(mActivity.get(), AlbumsActivity.class);
                intent.putExtra("album_url", originalUrl);
                mActivity.get().startActivity(intent);
            }
            flag = true;
        } else {
            Log.d("tag", "mactivity is null");
            flag = false;
        }
        return flag;
    }

    /**
     * Alert with an OK button, shown for video links opened while offline.
     */
    private void showNetworkError() {
        Utility.displayAlert(mActivity.get(), R.string.error_title, R.string.no_internet_msg, android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the link through Utility.launchExternalLink unless the activity has been recycled; in
     * that case it returns false, so the caller knows nothing opened.
     */
    public boolean handleExternalLinks(String originalUrl) {
        boolean flag;
        if (!Utility.isActivityRecycled(mActivity)) {
            Utility.launchExternalLink(originalUrl, mActivity.get());
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Replaced by the router with the Handler passed in. Every later post, including those from
     * dialog callbacks, goes to whichever Handler was stored last.
     */
    private Handler mHandler;

    /**
     * Reads the base URL from ConfigurationManager into a static field, so all helpers compare
     * links against the base URL of the most recently constructed one.
     */
    public WebViewHelper(Activity activity, Handler h) {
        this.mActivity = new WeakReference<Activity>(activity);
        mHandler = h;
        BASE_URL = ConfigurationManager.getBaseAppUrl(mActivity.get());
    }

    @Override
    public void onPageStarted(WebView view, String originalUrl, Bitmap favicon) {
        super.onPageStarted(view, originalUrl, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Escapes characters that would trouble URLDecoder: a percent sign not followed by two hex
     * digits becomes %25, and every plus becomes %2B. For example, 50%off+x becomes 50%25off%2Bx,
     * which decodes back to 50%off+x instead of throwing on %of or turning the plus into a space.
     */
    public static String replacer(String url) {
        try {
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            url = url.replaceAll("\\+", "%2B");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Serves a request from local splash data when its mapped file exists. If opening the file
     * fails, the response stays null and the WebView fetches the resource itself; requests with no
     * local file get the default behavior.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
        // FileManager maps the request URL to a path under the splash data folder.
        File localFile = new File (FileManager.getLocalPathInSplashData(mActivity.get(), url));
        WebResourceResponse webResourceResponse = null; 
        if (localFile.exists()) {
            try {
                Log.d("Webview Helper", "Serving from local cache for : " + url);
                FileInputStream myInput = new FileInputStream(localFile);
                // Served as image/png with UTF-8, whatever the file actually contains.
                webResourceResponse = new WebResourceResponse ("image/png", "UTF-8", myInput);
            } catch (Exception e) {
            }
        }
        else {
            webResourceResponse = super.shouldInterceptRequest(view, url);
        }
        return webResourceResponse; 
    }

    /**
     * This framework callback returns true for every link, so the WebView never loads navigations
     * on its own; the routing above is not invoked from here.
     */
    @Override
	public boolean shouldOverrideUrlLoading(WebView webview, String originalUrl) {
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Opens VideoActivity with the raw link under video_url.
     */
    public void handleVideoUrl(String orginalUrl) {
        Intent intent = new Intent(mActivity.get(), VideoActivity.class);
        intent.putExtra("video_url", orginalUrl);
        mActivity.get().startActivity(intent);
    }
    
    
    /**
     * This method gets the category Id
     * and shows the Pager for that specific category
     * @param context
     * @param originalUrl
     * @param isVideoRedirect
     */
    public void handleUrlRedirect(final Context context, String originalUrl, boolean isVideoRedirect) {
        // Category ids are resolved only outside favorites mode and while the activity's
        // sDisplayedSearch flag is set. Otherwise currentCatID stays null and the link goes
        // straight to the Handler below.
        boolean isCatExistInCache = false;
        String curCatID = null;
        String currentCatID = null;
        if (!PagerFragment.mIsFavoritesFragment && GarlalixCruzActivity.sDisplayedSearch) {
            currentCatID = Utility.getCatIDfromURL(originalUrl);
            curCatID = Utility.getRootCatOfJSONArray(currentCatID, ModelFactory.getModelInstance().getJSONSkeletonArray());
            String homeCatID = Utility.getCatIDfromURL(PreferencesManager.instance(mActivity.get()).getOriginalHomePageUrl());
            // Category links also become the stored home page URL.
            if (originalUrl.contains("/categories/")) {
                PreferencesManager.instance(mActivity.get()).setHomePageUrl(originalUrl);
            }
            // Applies to a link whose root category differs from home and is not yet in the
            // in-memory JSON. The JSON data folder is scanned for a file named after the root id,
            // and its content is appended to the model's array: the first element if it parses as
            // an array, otherwise the whole object.
            if (homeCatID != null && currentCatID != null && currentCatID.length() > 0 && !curCatID.equalsIgnoreCase(homeCatID) && !FileSystemJsonManager.getInstance(mActivity.get()).isCatExist(ModelFactory.getModelInstance().getJsonArray(), curCatID)) {
                File dir = FileManager.getJsonDataDirectory(mActivity.get());
                File[] catFiles = dir.listFiles();
                for (int i = 0; i < catFiles.length; i++) {
                    try {
                        if (catFiles[i].getName().equalsIgnoreCase(curCatID)) {
                            isCatExistInCache = true;
                            String data = FileManager.getJsonFile(catFiles[i]);
                            try {
                                JSONArray tempArray = new JSONArray(data);
                                ModelFactory.getModelInstance().getJsonArray().put(tempArray.get(0));
                            } catch (JSONException e) {
                                JSONObject jsonData = new JSONObject(data);
                                ModelFactory.getModelInstance().getJsonArray().put(jsonData);
                                JSONArray tempArray = new JSONArray();
                                tempArray.put(jsonData);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // If the category is in neither the disk cache nor memory, an online device asks
        // TimeStampChecker to fetch with this link, and an offline one shows a connection alert.
        // Nothing is posted to the Handler in that case.
        if (currentCatID != null && currentCatID.length() > 0 && !isCatExistInCache && !FileSystemJsonManager.getInstance(mActivity.get()).isCatExist(ModelFactory.getModelInstance().getJsonArray(), curCatID)) {
			if (Utility.isNetworkAvailable(mActivity.get())) {
				TimeStampChecker checker = TimeStampChecker.instance(mActivity.get());
				checker.downloadTimstamp(mHandler, false, true , originalUrl);
			} else {
				Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.connection_error), 
						mActivity.get().getString(R.string.connection_error_msg), android.R.string.ok, null);
			}
		} else {
			// Otherwise the link's parsed bundle goes out as WEBVIEW_HELPER_MSG, carrying the
			// video flag and the decoded latest link under both VIDEO_LINK and
			// url_from_webviewHelper.
			Bundle bundle = Utility.parseUrl(mActivity.get(), originalUrl);
			Message message = new Message();
			message.setData(bundle);
			message.what = WEBVIEW_HELPER_MSG;
			bundle.putBoolean("video_redirect", isVideoRedirect);
			bundle.putString(VIDEO_LINK, mOriginalUrl); //url and video_link are same.
			bundle.putString("url_from_webviewHelper", mOriginalUrl);
			mHandler.sendMessage(message);
		}
    }
    /**
	 * Shows an alert for a template error.
	 * The message comes from the url, otherwise it depends on the back stack depth.
	 * @param orginalUrl
	 */
	public void handleTemaplteError(String orginalUrl) {
		// The activity must be a FragmentActivity when no msg parameter is given, because the back
		// stack is read through that cast.
		Log.d(TAG, "inside temaplate error");
		Uri uri = Uri.parse(orginalUrl);
		String msg = uri.getQueryParameter("msg");
		if (TextUtils.isEmpty(msg)) {
			// With 0 or 1 back stack entries the launch message is used; with 2 or more, the
			// navigate message.
			int backStackEntryCount = ((FragmentActivity) mActivity.get()).getSupportFragmentManager().getBackStackEntryCount();
			if (backStackEntryCount == 1 || backStackEntryCount == 0) {
				msg = "Unable to launch because of design issues. Please inform your technical team and try again later.";
			} else {
				msg = "Unable to navigate because of unknown design issues. Please inform technical team and try again later.";

			}
		} else {
			try {
				// The link was already decoded by the router, so a given msg is decoded a second
				// time here.
				msg= URLDecoder.decode(msg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		new AlertDialog.Builder(mActivity.get())
				.setTitle("Error")
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog cannot be dismissed any other way, so OK is the only path,
						// and it always posts HANDLE_APPSURL_TIMEOUT.
						mHandler.sendEmptyMessage(HANDLE_APPSURL_TIMEOUT);

					}
				}).setCancelable(false).create().show();
	}

}
