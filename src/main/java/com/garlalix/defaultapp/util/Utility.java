/*
 * Gathers static helpers used across the app's screens: soft-keyboard hiding, alert and loading
 * dialogs, URL parsing into bundles and maps, screen metrics, finding or downloading files,
 * storing category JSON, and a comma-separated record of downloaded categories. Loading dialogs go
 * through one static LoadingDialogFragment held in sDialog. displayLoadingDialog shows a new one
 * only while sDialog is null, and dissmissLoadingDialog (also reached through hideProgressDialog)
 * dismisses it and clears the field, so each show needs a matching dismiss before the next dialog
 * can appear. The older ProgressDialog path keeps its own static dialog and a display counter that
 * is reset on dismiss. parseUrl(Context, String) turns page URLs into a Bundle, which
 * ExtractparamsAndNotifyTheHandler posts to a Handler. saveJsonArray stores each category under
 * the id of its root category, which it finds with getRootCatOfJSONArray.
 */
package com.garlalix.defaultapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.LauncherActivityFactory;
import com.garlalix.defaultapp.dto.Sectionparam;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class Utility {
	/**
	 * Query parameter name, matched without regard to case in parseUrl; its value becomes the page
	 * name.
	 */
	private static final String TEMPLATE = "tmpl";

	/**
	 * Used both as a query parameter and as a bundle key for the toolbar flag; parseUrl copies the
	 * parameter's raw string and defaults to "false".
	 */
	public static final String HIDE_TOOLBAR = "hideToolbar";
	
	/**
	 * Query parameter holding the category id, read by parseUrl(Context, String) and
	 * getCatIDfromURL.
	 */
	public static final String CATEGORY = "category";
	
	/**
	 * Cached WebView user agent; getUserAgent fills it on the first call and reuses it after that.
	 */
	private static String sUserAgent;

	/**
	 * Prefix that marks a URL as already local in findORdownloadFile; it is also put in front of
	 * saved paths.
	 */
	private static final String FILE = "file://";

	/**
	 * Bundle keys that parseUrl(Context, String) writes.
	 */
	public static final String TEMPLATE_TYPE = "templateType";
	public static final String PAGE_NAME = "pageName";
	public static final String CATEGORY_JSON_ID = "jsonId";
	public static final String ARTICLE_JSON_ID = "article_jsonId";

	public static final String NEWLINE_CHARACTER = "\n";

	/**
	 * Single ProgressDialog reused by the three-argument displayProgressDailog; a new one is made
	 * only when none is showing.
	 */
	private static ProgressDialog sProgressDialog;
	/**
	 * Path markers that parseUrl tests with contains; with their slashes removed they become the
	 * templateType value, e.g. "/categories/" becomes "categories".
	 */
	public static final String CATEGORIES = "/categories/";
	public static final String ARTICLES = "/articles/";
	public static final String SECTIONS = "/sections/";
	public static final String ARTICLE = "/article/";
	public static final int HONEY_COMB_BELOW_SLIDER_VISIBLE_WIDTH = 30;
	/**
	 * Marker in an article URL after which the list of image URLs starts; see getArticleImageUrls.
	 */
	private static final String LIST_DELIM = "list=";
	/**
	 * Escaped regular expression that matches the literal separator placed between image URLs in
	 * that list.
	 */
	private static final String URL_DELIM = "\\#\\#320\\*420\\#\\#";
	public static final boolean DEVELOPMENT = false;
	public static String IMAGE_URL_PRESENT="1";
	public static String IMAGE_URL_ABSENT="0";
	
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		// With nothing focused (a focused page was hidden or removed) there is no keyboard to hide.
		if (activity.getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), 0);
		
	}

	/**
	 * Returns the label the package manager reports for this app's own package, or "Unknown" when
	 * the lookup throws NameNotFoundException.
	 */
	public static String getAppLable(Context pContext) {
		PackageManager lPackageManager = pContext.getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try {
			lApplicationInfo = lPackageManager.getApplicationInfo(pContext
					.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return (String) (lApplicationInfo != null ? lPackageManager
				.getApplicationLabel(lApplicationInfo) : "Unknown");
	}

	private static final int COMMENT = 1;
	private static final String TAG = Utility.class.getSimpleName();

	/**
	 * Collects this process's recent log lines. It runs logcat for the last 200 entries in time
	 * format, with stderr merged into stdout, and keeps only lines containing "<pid>):", the form
	 * in which that format prints the process id; e.g. pid 1234 gives "1234):". Read or close
	 * failures are logged and whatever was gathered so far is returned, so the result can be
	 * empty.
	 */
	public static String getDeviceLog() {
		
		StringBuilder logs = new StringBuilder();
		int pid = android.os.Process.myPid();
		String pidPattern = String.format("%d):", pid);
		String line;

		try {
			// "-t 200" prints the last 200 lines and exits, so the read loop ends at end of stream
			// instead of waiting for new output.
			Process process = new ProcessBuilder().command("logcat", "-t",
					"200", "-v", "time").redirectErrorStream(true).start();

			InputStream in = null;
			try {
				in = process.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				while ((line = reader.readLine()) != null) {
					
					if (line.contains(pidPattern)) {
						logs.append(line).append(NEWLINE_CHARACTER);
					}
				}
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						Log.e(TAG, "Cannot close input stream", e);
					}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read logs", e);
		}
		return logs.toString();
	}

	/**
	 * Null gives false; otherwise the whole sequence must match the platform's EMAIL_ADDRESS
	 * pattern, not just a part of it.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		return target == null ? false : android.util.Patterns.EMAIL_ADDRESS
				.matcher(target).matches();
	}

	/**
	 * Only this one view is given a listener; its children are not walked. The listener returns
	 * false, so the touch still reaches the view's own handling after the keyboard is hidden.
	 */
	public static void hideSoftKeyboardOnTouchOutside(View view,
			final Activity activity) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					return false;
				}
			});
		}
	}

   //This is for loading
	public static void displayProgressDailog(Activity activity) {
		// Nothing is shown unless the static display flag is set. Then the loading dialog appears
		// when the static show flag is on or the displayActivityWheel user setting parses as true
		// (only "true", in any case). Missing user settings count as off. The activity must be a
		// FragmentActivity for the cast.
		if (GarlalixCruzActivity.mShouldDisplayDialog) {
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			};
			// Only logs the stored in-app flag; it plays no part in whether the dialog shows.
			Log.d(TAG, "dialog status: "+PreferencesManager.instance(activity).getInsidetheApp());
			//Also check the user settings for the activity wheel.
			UserSettings userSetting = UserSettingManager.getInstance(activity).getUserSettings();
			boolean displayDialog = false;
			
			if(userSetting != null) {
				displayDialog = Boolean.parseBoolean(userSetting.displayActivityWheel);
			}
			if(GarlalixCruzActivity.mShowDialog || displayDialog)
				displayDialog((FragmentActivity) activity);							
		}
	}
	
	/**
	 * Shows the plain loading dialog when no message is given; otherwise it shows the labelled
	 * type with the message, placed at the given coordinates. Like the other dialog paths, it does
	 * nothing while a loading dialog is already held in sDialog.
	 */
	public static void displayProgressDailogForRefresh(Activity activity,String updateMsg,int xCoordinate,int yCoordinate) {
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		};

		if(TextUtils.isEmpty(updateMsg)) {
			displayDialog((FragmentActivity) activity);
		} else {
			displayLoadingDialog((FragmentActivity) activity, LoadingDialogFragment.UAB_CUSTOM_DIALOG_TYPE_1, updateMsg, xCoordinate, yCoordinate);
		}
	}

	//This is for Cancel
	public static void displayProgressDailog(Activity activity,
			DialogInterface.OnCancelListener cancelListener, String updateMsg) {
		// The counter goes up on every call, whether or not a dialog is shown, and goes back to
		// zero when the dialog is dismissed or releaseResources runs.
		sProgressDialogDisplayCount++;
		// A new dialog is made only when none exists or the last one is no longer showing. A call
		// made while one is showing just adds to the count and keeps the earlier cancel listener.
		if ((sProgressDialog == null || !sProgressDialog.isShowing())
				&& activity != null) {
			sProgressDialog = new ProgressDialog(activity);
			sProgressDialog
					.setProgressStyle(3);
			sProgressDialog.setCanceledOnTouchOutside(false);
			sProgressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							sProgressDialogDisplayCount = 0;
						}
					});
			sProgressDialog.setOnCancelListener(cancelListener);
			// BadTokenException, thrown when the activity's window is gone, is printed and
			// swallowed, so the caller carries on without a dialog.
			try{
				sProgressDialog.show();
			}catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is responsible to create the object for CustomizationFactory class 
	 * @param activity
	 * @return CustomizationFactory object depending on the defined project specific class
	 */
	public static CustomizationFactory getCustomizerFactoryInstance(Activity activity) {
		// The class name comes from the customization_factory string resource, and the class is
		// created by reflection through its no-argument constructor. Any failure, such as a
		// missing class, no public constructor or the wrong type, is printed and null is returned,
		// so callers must check for null.
		CustomizationFactory customizationFactory=null;
		try {
			String name = activity.getResources().getString(R.string.customization_factory);
			Class<?> factoryClass = Class.forName(name);
			customizationFactory=(CustomizationFactory)factoryClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return customizationFactory;
	}

	/**
	 * Dismisses the shared loading dialog through dissmissLoadingDialog, whatever value
	 * forceDismiss has.
	 */
	public static void hideProgressDialog(boolean forceDismiss) {
		dissmissLoadingDialog();
	}

	/**
	 * Resolves both resource ids to strings and passes them to the String overload; a null context
	 * shows nothing.
	 */
	public static void displayAlert(Context ctx, int titleId, int msgId,
			int positiveBtnId,
			DialogInterface.OnClickListener positiveBtnListener) {
		if (ctx != null) {
			displayAlert(ctx, ctx.getString(titleId), ctx.getString(msgId),
					positiveBtnId, positiveBtnListener);
		}
	}

	/**
	 * Shows a non-cancelable alert with one button, so it closes only through that button. Nothing
	 * happens if the context, title or message is null, and a BadTokenException from a finished
	 * activity is printed instead of thrown.
	 */
	public static void displayAlert(Context ctx, String title, String msg,
			int positiveBtnId,
			DialogInterface.OnClickListener positiveBtnListener) {
		if (ctx != null && title != null && msg != null)
			try{
				new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(false)
					.setPositiveButton(positiveBtnId, positiveBtnListener)
					.create().show();
			}catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Two-button form of the same alert, with the same null checks and the same BadTokenException
	 * handling.
	 */
	public static void displayAlert(Context ctx, String title, String msg,
			int positiveBtnId,int negativeButtonId,
			DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener negativeBtnListener) {
		if (ctx != null && title != null && msg != null)
			try{
				new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(false)
					.setPositiveButton(positiveBtnId, positiveBtnListener)
					.setNegativeButton(negativeButtonId, negativeBtnListener)
					.create().show();
			}catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Return a listener for the OK button which does nothing on click.
	 * @param activity
	 * @return
	 */
	public static DialogInterface.OnClickListener getOkButtonListener(Activity activity) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		return clickListener;
	}

	/**
	 * Number of calls to the three-argument displayProgressDailog since the last dismissal or
	 * releaseResources.
	 */
	private static int sProgressDialogDisplayCount = 0;
	/**
	 * Use this function to get the default webview user agent.
	 * @param context
	 * @return
	 */
	public static String getUserAgent(Context context) {
		// The first call creates a throwaway WebView, so it needs a context that can host one and
		// must run on the UI thread. Later calls return the cached string and ignore the context.
		if (sUserAgent == null) {
			WebView webView = new WebView(context);
			sUserAgent = webView.getSettings().getUserAgentString();
		}
		return sUserAgent;
	}

	/**
	 * Only resets the ProgressDialog display count; no dialog is dismissed.
	 */
	public static void releaseResources() {
		sProgressDialogDisplayCount = 0;
	}

	public static void displayLongToast(Context context, String message) {
	}

	public static void displayShortToast(Context context, String message) {
	}

	/**
	 * Writes the text to a private file in internal storage, replacing any earlier content, using
	 * the platform default charset; errors are printed and swallowed. Unlike the other helpers,
	 * this is an instance method.
	 */
	public void saveDataToFile(Activity activity, String name, String data) {
		try {
			FileOutputStream fOut;

			fOut = activity.openFileOutput(name, Context.MODE_PRIVATE);
			fOut.write(data.getBytes());
			fOut.flush();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only "true", in any letter case, gives true; null or any other text gives false.
	 */
	public static boolean isEnable(String enable) {
		return Boolean.parseBoolean(enable);

	}

	/**
	 * Reads the whole stream as one token: the \A delimiter matches only at the start of input, so
	 * Scanner.next returns everything up to the end. A null or empty stream gives an empty string.
	 * The logged time covers only the creation of the Scanner, not the read that follows.
	 */
	public static String convertStreamToString(java.io.InputStream is)
			throws IOException {
		long starttime = System.currentTimeMillis();

		String result = "";
		if (is != null) {
			java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
			Log.d("Utility",
					"File Read time: "
							+ (System.currentTimeMillis() - starttime));
			result = s.hasNext() ? s.next() : "";
		}
		return result;
	}

	/**
	 * True when there is no reference or its activity has already been collected, which tells
	 * callers not to use it.
	 */
	public static boolean isActivityRecycled(
			WeakReference<Activity> prevActivity) {
		return (prevActivity == null || prevActivity.get() == null);
	}

	/**
	 * This api is useful to retrieve the key/value items from the url into a
	 * bundle.
	 * 
	 * @param context
	 * @param url
	 * @return
	 */

	public static final Bundle parseUrl(Context context, String url) {

		Log.v(TAG, url);
		URL convertedUrl = null;
		// A malformed URL is only printed. The query stays null and parsing goes on with the raw
		// string, because Uri.parse and split below do not throw on it.
		try {
			convertedUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		String urlParamsString = convertedUrl != null ? convertedUrl.getQuery() : null;

		if (!TextUtils.isEmpty(urlParamsString)) {
			urlParamsString.split("&");

		}

		// The context must be an Activity for the cast. The net id from UrlManager marks where the
		// id segments begin in the path.
		UrlManager mUrlManager = UrlManager.getInstance((Activity) context);
		String netId = mUrlManager.getNetId();

		String pageName=null;
		String catJsonId = null;
		String articleId = null;

		String templateType = null;
		String hideToolBar = "false";

		// Stays -1 when no marker matches. templateType then stays null, and only the case where
		// the path ends in the net id can set an id.
		int pageType = -1;

		// The first marker found wins, tested in this order: categories, articles, article,
		// sections.
		if (url.contains(CATEGORIES)) {
			pageType = TemplateManager.CATEGORIES_TEMPLATE;
			templateType = CATEGORIES.replaceAll("/", "");
		} else if (url.contains(ARTICLES)) {
			pageType = TemplateManager.ARTICLES_TEMPLATE;
			templateType = ARTICLES.replaceAll("/", "");

		} else if (url.contains(ARTICLE)) {
			pageType = TemplateManager.ARTICLE_TEMPLATE;
			templateType = ARTICLE.replaceAll("/", "");

		} else if (url.contains(SECTIONS)) {
			pageType = TemplateManager.SECTION_TEMPLATE;
			templateType = SECTIONS.replaceAll("/", "");
		}

		// Get the parameter name for page name usage
		Uri uri = Uri.parse(url);
		// Names are compared without regard to case, so "hidetoolbar" and "HIDETOOLBAR" both set
		// the toolbar flag; any other parameter is ignored.
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		for (String param : queryParameterNames) {

			if (param.equalsIgnoreCase(HIDE_TOOLBAR)) {
				hideToolBar = uri.getQueryParameter(param);

			} else if (param.equalsIgnoreCase(TEMPLATE)) {

				pageName = uri.getQueryParameter(param);
			} else if (param.equalsIgnoreCase(CATEGORY)) {
				
				catJsonId = uri.getQueryParameter(param);
			}
		}

		// articleId is still null here, so this block always runs and fills the ids from the path
		// segments around the net id. Example: for a path ending in /categories/<netId>/12, the
		// last segment is not the net id but the one before it is, and the page is a categories
		// page, so catJsonId becomes "12" unless the query already set it.
		if (TextUtils.isEmpty(catJsonId) || TextUtils.isEmpty(articleId)) {
			// extract the cat jsonId which we are missing

			String[] urlSplits = url.split("\\?");

			// Only the part before the first "?" is split on "/" into segments.
			String toSplitUrl = urlSplits[0];

			String[] whole = toSplitUrl.split("/");
			
			// When the path ends in the net id, the category id defaults to "0" if the query did
			// not supply one.
			if (whole[whole.length - 1].equalsIgnoreCase(netId)) {
				
				if (TextUtils.isEmpty(catJsonId)) {
					catJsonId = "0";
				}
			} else if (whole[whole.length - 2].equalsIgnoreCase(netId)
					&& (pageType == TemplateManager.CATEGORIES_TEMPLATE || pageType == TemplateManager.ARTICLES_TEMPLATE)) {
				if (TextUtils.isEmpty(catJsonId)) {
					catJsonId = whole[whole.length - 1];
				}
			} else {
				// for article
				if (pageType == TemplateManager.ARTICLE_TEMPLATE) {
					// for /article/netid/nid
					if (whole[whole.length - 2].equalsIgnoreCase(netId)) {
						articleId = whole[whole.length - 1];
					}
					// for /article/netid/jsonID/nid
					else if (whole[whole.length - 3].equalsIgnoreCase(netId)) {
						if (TextUtils.isEmpty(catJsonId)) {
							catJsonId = whole[whole.length - 2];
						}

						articleId = whole[whole.length - 1];
					}
				}
			}
			// For section pages with a query, the value after the first "=" (up to any next "=")
			// fills the category id if it is still empty, or else the page name if that is empty.
			// E.g. "?cat=7" gives catJsonId "7".
			if (urlSplits.length >= 2) {
				String[] catID = urlSplits[1].split("=");
				if(pageType == TemplateManager.SECTION_TEMPLATE) {
					if(TextUtils.isEmpty(catJsonId)){
						catJsonId = catID[1];
					}else if(TextUtils.isEmpty(pageName)){
						pageName = catID[1];
					}
				}
			}

		}
		// The page name is added only when found. The other four keys are always written, possibly
		// with null values, so readers must allow for null.
		Bundle bundle = new Bundle();
		if (pageName != null) {
			bundle.putString(PAGE_NAME, pageName);
		}
		bundle.putString(TEMPLATE_TYPE, templateType);
		bundle.putString(CATEGORY_JSON_ID, catJsonId);
		bundle.putString(ARTICLE_JSON_ID, articleId);
		bundle.putString(HIDE_TOOLBAR, hideToolBar);

		return bundle;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static boolean isHoneyCombAndAbove(Context context) {
		// The context is not used; the answer depends only on the running API level.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * This api returns the width of the device screen
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getScreenWidth(Context context, Display d) {
		int width;

		// From API 13 the size comes from Display.getSize, using the default display when d is
		// null. On older levels the deprecated getWidth is read from d, which must then be
		// non-null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (d == null) {
				d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
			}
			Point size = new Point();
			d.getSize(size);
			width = size.x;
		} else {
			width = d.getWidth();
		}
		return width;

	}

	/**
	 * This api returns height of the device screen
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getScreenHeight(Context context, Display d) {
		// Same split as getScreenWidth, except that below API 13 the height is always read from
		// the default display and d is ignored.
		int height = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (d == null) {
				d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
			}
			Point size = new Point();
			d.getSize(size);
			height = size.y;
		} else {
			height = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getHeight();
		}
		return height;

	}

	/**
	 * Builds a share message from the query string, one parameter value per line.
	 * 
	 * @param queryString
	 * @param ctx
	 * @return
	 */
	public static String getShareMessage(String queryString, Context ctx) {
		// Every "=" is removed from each parameter. For the first four parameters, a name taken
		// from string resources is also deleted, so "name=value" becomes "value"; replace removes
		// every occurrence of that name, including any inside the value. Parameters after the
		// fourth keep their name joined to the value. Each part is put after a newline, so the
		// result starts with a newline, and all double quotes are removed at the end.
		String shareMessage = "";
		String[] queryParams = queryString.split("&");
		for (int i = 0; i < queryParams.length; i++) {
			queryParams[i] = queryParams[i].replaceAll("=", "");
			if (i == 0) {
				queryParams[i] = queryParams[i].replace(ctx.getString(R.string.sharemesg), "");
			} else if (i == 1) {
				queryParams[i] = queryParams[i].replace(ctx.getString(R.string.sharelink), "");
			} else if (i == 2) {
				queryParams[i] = queryParams[i].replace(ctx.getString(R.string.sharedesc), "");
			} else if (i == 3) {
				queryParams[i] = queryParams[i].replace(ctx.getString(R.string.shareimage), "");
			}
		}
		for (int i = 0; i < queryParams.length; i++) {
			shareMessage = shareMessage + NEWLINE_CHARACTER + queryParams[i];
		}
		return shareMessage.replaceAll("\"", "");
	}

	/**
	 * True when the connectivity service reports any active network, even one not yet connected. A
	 * missing service or no active network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				networkAvailable = true;
			}
		}
		return networkAvailable;
	}
	
	/**
	 * Activity class recorded by setActivity, null until set. It is shared by all callers, so it
	 * holds only the latest call's value.
	 */
	private static Class<? extends Activity> sPreviousActivityClass = null; 

	public static void setActivity(Class<? extends Activity> previousActivityClass) {
		sPreviousActivityClass = previousActivityClass;
	}
	
	public static Class<? extends Activity> getPreviousActivity() {
		return sPreviousActivityClass;
	}

	/**
	 * True when no previous activity was recorded or the recorded one is the given class, compared
	 * by identity.
	 */
	public static boolean didLaunchOrMaximize(Class<? extends BaseActivity> currentActivityCls) {
		return (getPreviousActivity() == null || getPreviousActivity() == currentActivityCls);
	}

	/**
	 * This method is responsible to check whether we have a card inside our
	 * device.
	 * 
	 */

	public static boolean isSdcardExists(Context context) {

		// App-specific external files directory; null when shared storage is not available.
		File dir = context.getExternalFilesDir(null);

		if (dir != null && dir.exists() && dir.isDirectory()) {
			return true;
		}
		return false;

	}

	/**
	 * Returns the text after the first "list=", split on the image URL separator, or null when the
	 * URL has no "list=". Any text after a second "list=" is dropped.
	 */
	public static String[] getArticleImageUrls(String url) {
		String[] whole = url.split(LIST_DELIM);
		String[] finalSplited = null;
		if (whole.length > 1) {
			finalSplited = whole[1].split(URL_DELIM);

		}

		return finalSplited;

	}

	/*
	 * This method will get the particular Article from list based on the article
	 * ID
	 */

	public static JSONObject getArticlData(Context context, String catID,
			String articleID) {
		// Returned as an empty object when nothing matches or the JSON cannot be parsed, so
		// callers never get null.
		JSONObject articleData = new JSONObject();
		// The category file is named by the category id and lives in the JSON data directory.
		File articleCatFile = new File(FileManager.getJsonDataDirectory(context).getPath() + File.separator 
				+ catID);
		if (articleCatFile != null) {
			try {
				String articleCatJson = FileManager
						.getJsonFile(articleCatFile);

				// The file holds a one-element array with the category, as saveJsonArray writes it.
				JSONObject articleCatData = new JSONArray(articleCatJson).getJSONObject(0);
				
				// Getting all the articles of a category
				JSONArray articleJSONArray = articleCatData.getJSONArray(catID);
				// Get the article for which the articleID passed matches
				
				for (int i = 0; i < articleJSONArray.length(); i++) {
					// Ids are compared as ints, so "007" matches item_id 7; a non-numeric
					// articleID throws NumberFormatException out of this method.
					JSONObject articleJSONObj = (JSONObject) articleJSONArray.get(i);
					int articleId = articleJSONObj.getInt("item_id");
					if (articleId == Integer.valueOf(articleID)) {
						return articleJSONObj;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return articleData;
	}

	/**
	 * Splits a URL-encoded string into parts. After UTF-8 decoding, which also turns "+" into a
	 * space, every "##" becomes "~~" and each "~~...~~" pair with no "~" between is one delimiter.
	 * E.g. "a##x##b" becomes "a~~x~~b" and splits into "a" and "b". Null input gives null.
	 */
	public static String[] splitUrl(String url) {

		String[] mSplitStrings = null;
		Pattern delimiterPattern = Pattern.compile("~~[^~]*~~");

		if (url != null) {
			try {
				mSplitStrings = delimiterPattern.split(URLDecoder.decode(url, "UTF-8").replaceAll("##", "~~"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mSplitStrings;
	}

	
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
	 * nearest value: 10 at density 1.25 gives 12.5 + 0.5 = 13.
	 */
	public static int convertPixToDp(int pixel, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (pixel * density + 0.5f);

	}

	/**
	 * Same computation in double: dp times density plus 0.5, truncated; e.g. 3 at density 2.625
	 * gives 7.875 + 0.5, which becomes 8.
	 */
	public static int convertDpToPx(int dp, Context activity) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5);
	}
	
	/**
	 * Read contents of input stream
	 * 
	 * @param inStream
	 * 
	 * @return string
	 * 
	 * @exception IOException
	 */
	public static String getString(InputStream inStream) throws IOException {
		// Line breaks are dropped because lines are joined with nothing between them, so "a\nb"
		// comes back as "ab". The platform default charset is used.
		StringBuilder builder = new StringBuilder(64 * 1024);

		BufferedReader buffReader = new BufferedReader(new InputStreamReader(
				inStream), 8192);
		for (String line = null; (line = buffReader.readLine()) != null;) {
			builder.append(line);
		}
		return builder.toString();
	}
	
	public static String findORdownloadFile(Context ctx, String url ) {
		
		String savedLocalPath = url;
		if ( TextUtils.isEmpty(url) || !url.startsWith(FILE) ) {
			savedLocalPath = null;
			try {
				String path = FileManager.getLocalPathInSplashData(
						ctx, url);
				if (path == null) {
					
					// Blocking network read; this path must not run on the main thread.
					InputStream inputStream = (InputStream) new URL(url)
							.getContent();
					path = FileManager.saveJsonAssets(ctx,
							inputStream, url);
					
				}
				savedLocalPath = FILE + path;

				Log.d(TAG, "ImageDN " + url);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return savedLocalPath;
	}

	/**
	 * Returns everything before the last separator, e.g. "a/b/c.png" gives "a/b". A string with no
	 * separator throws StringIndexOutOfBoundsException.
	 */
	public static String getSubstringFromString(String url) {
		return url.substring(0, url.lastIndexOf(File.separator));
	}

	/**
	 * Returns the last segment after splitting on the separator, e.g. "a/b/c.png" gives "c.png".
	 * split drops a trailing empty segment, so "a/b/" gives "b".
	 */
	public static String getRealFileName(String path) {
		String[] strings = path.split(File.separator);
		return strings[strings.length-1];
	}

	/**
	 * Compiles the pattern on every call and returns a matcher that has not run yet; the caller
	 * calls find or matches.
	 */
	public static Matcher performPaternMatch(String text, String regEx) {
		 
		Pattern pattern = Pattern.compile(regEx);
		return pattern.matcher(text);
	}
	
	public static void displayFBdialog(final Context ctx) {
	}

	/**
	 * Builds the section parameter JSON from the value of the url's query.
	 * 
	 * @param url
	 * @return
	 */
	public static String extractSectionParam(String url) {
		// Only the text after the first "=" and before any second "=" becomes the cat field; e.g.
		// the query "cat=12" gives the Gson JSON of a Sectionparam whose cat is "12". A URL with
		// no query, or a malformed one, gives null.
		String param = null;
		try {
			URL sectionUrl = new URL(url);
			String urlParams = sectionUrl.getQuery();
			if (!TextUtils.isEmpty(urlParams)) {
				String[] paramArray = urlParams.split("=");
				Sectionparam sectionparam = new Sectionparam();
				sectionparam.setCat(paramArray[1]);
				Gson gson = new Gson();
				param = gson.toJson(sectionparam);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * Maps each distinct query parameter name to the first value given for it; later repeats of
	 * the same name are dropped.
	 */
	public static Map<String, String> parseUrlWithDecoding(String url) {
		Uri uri = Uri.parse(url);
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		Map<String, String> shareUrlParamMap = new HashMap<String, String>();
		Iterator<String> iterator = queryParameterNames.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// getQueryParameter already decodes the value ("+" to a space too), so it is kept as is.
			shareUrlParamMap.put(key, uri.getQueryParameter(key));
		}
		return shareUrlParamMap;
	}
	
	@SuppressLint("NewApi")
	public static String getDeviceMD5ID(FragmentActivity activity){
		// Hashes the global device id with MD5 and formats it as 32 uppercase hex digits, padded
		// on the left with zeros: %032X on a positive BigInteger keeps the leading zero bytes that
		// toString would drop. The result is also printed to standard out.
		String aid = UniqueID.getGobalUniqueDeviceID(activity.getApplicationContext());
		String strMD5 = null;
		try {
		    final MessageDigest md5 = MessageDigest.getInstance("MD5");
		    md5.update(aid.getBytes(), 0, aid.length());
		    final byte[] md5sum = md5.digest();
		    strMD5 = String.format("%032X", new BigInteger(1, md5sum));
		    System.out.println(strMD5);
		} catch (NoSuchAlgorithmException e) {
			    // Fallback when MD5 is unavailable: the first 32 characters of the raw id, which
			    // needs an id at least that long.
			    strMD5 = aid.substring(0, 32);
		}
		return strMD5;
	}
	
	/**
	 * Tablets get the URL back unchanged; on phones a dev=smartphone parameter is added,
	 * form-encoded as UTF-8.
	 */
	public static String addQueryParams(String url) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		if(!BaseActivity.IS_TABLET) {
			params.add(new BasicNameValuePair("dev", "smartphone"));
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			// "dev=smartphone" starts the query, or joins the one the URL already has.
			url = url  + (url.contains("?") ? "&" : "?") + paramString;
		}
		return url;
	}

	/**
	 * Parses the URL with parseUrl(Context, String), so the context must be an Activity, then
	 * posts the bundle to the handler as a HANDLE_SECTIONS message for the handler's thread to act
	 * on.
	 */
	public  static void ExtractparamsAndNotifyTheHandler(Context ctx, String url, Handler handler) {
		
		Bundle bundle = Utility.parseUrl(ctx, url);
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = Constants.HandlerConstants.HANDLE_SECTIONS;
		handler.sendMessage(msg);
		
	}

	/**
	 * Returns the section style of the section template, which is always "1" when set.
	 * 
	 * @param activity
	 * @return
	 */
	public static String extractSectionStyle(Activity activity) {
		// Stays empty when there is no section template or the template has no section setting.
		String style = "";
		try {
			Template sections = TemplateManager.getInstance(activity).getSectionTemplate();
			if (sections != null && sections.sectionSetting != null) {
				style = TemplateManager.getInstance(activity).getSectionTemplate().sectionSetting.style;
				if (!style.equalsIgnoreCase("1")) {
					style = "1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return style;
	}

   //Shows the loading dialog in the style given by the user settings
	public static void displayDialog(FragmentActivity activity) {
		// The customActivityIndicator setting chooses the dialog type as an int, e.g. "1" for the
		// animated layout. Without settings or that field, the non-animated style is used. A
		// non-numeric value throws NumberFormatException.
		int dialogType = LoadingDialogFragment.UAB_NON_ANIMATED_DIALOG_STYLE;
		UserSettingManager userSettingsManager = UserSettingManager.getInstance(activity);
		UserSettings userSettings = userSettingsManager.getUserSettings();

		if( userSettings != null && userSettings.customActivityIndicator != null){
			dialogType = Integer.valueOf(userSettings.customActivityIndicator);
			displayLoadingDialog(activity, dialogType, null,-1,-1);
		}	
		else{
			displayLoadingDialog(activity, LoadingDialogFragment.UAB_NON_ANIMATED_DIALOG_STYLE,null,-1,-1);
		}
	}

	/**
	 * Loading dialog built from its arguments bundle: dialog type, optional message and x/y
	 * position. It is kept in sDialog so the static helpers can dismiss it and stop its flipper.
	 */
	public static class LoadingDialogFragment extends DialogFragment {

		private static final String DIALOG_TYPE = "dialog_type";
		private static final String UPDATE_MSG = "UPDATE_MSG";



		/**
		 * Dialog types: a plain layout, an animated layout, and a labelled layout with a flipping
		 * message.
		 */
		public static final int UAB_NON_ANIMATED_DIALOG_STYLE = 0;
		public static final int UAB_DEFAULT_DIALOG_STYLE = 1;
		public static final int UAB_CUSTOM_DIALOG_TYPE_1 = 2;
		/**
		 * Type read from the arguments in onCreateDialog; dissmissLoadingDialog checks it before
		 * stopping the flipper.
		 */
		int mDialogType;
		/**
		 * Set only for the labelled type, by cosntructlabelledProgressDialog.
		 */
		ViewFlipper mViewFlipper;


		/**
		 * Puts the settings in the arguments so they survive the fragment being recreated;
		 * coordinates of -1 mean no placement.
		 */
		public static LoadingDialogFragment newInstance(int dialogType,String updateMsg,int xCoordinate, int yCoordinate) {

			Bundle bundle = new Bundle();
			bundle.putInt(DIALOG_TYPE, dialogType);
			//LabelledProgressBar
			bundle.putString(UPDATE_MSG,updateMsg);
			bundle.putInt("xCoordinate",xCoordinate);
			bundle.putInt("yCoordinate",yCoordinate);
			LoadingDialogFragment loadingFragment = new LoadingDialogFragment();
			loadingFragment.setArguments(bundle);
			return loadingFragment;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// An unknown type falls to the default case and gets an untitled dialog with no
			// content view.
			mDialogType = getArguments().getInt(DIALOG_TYPE, -1);
			Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			switch (mDialogType) {

			case UAB_NON_ANIMATED_DIALOG_STYLE:
				dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.default_progress_dialog_layout, null));

				break;

			case UAB_DEFAULT_DIALOG_STYLE:
				View view = getActivity().getLayoutInflater().inflate(R.layout.animated_progress_dialog_layout, null);
				dialog.setContentView(view);

				break;
				
			case UAB_CUSTOM_DIALOG_TYPE_1:
				View dialogView = getActivity().getLayoutInflater().inflate(R.layout.labelled_progress_dialog_layout, null);
				//Place the flipper at the given coordinates
				int x = getArguments().getInt("xCoordinate", -1);
				int y = getArguments().getInt("yCoordinate", -1);
				View viewFlipper = dialogView.findViewById(R.id.view_switcher);
				// Either coordinate alone is enough to move the flipper; the other is still
				// applied, with its value of -1.
				if(x!=-1 || y!=-1){
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.LEFT_OF, viewFlipper.getId());
					viewFlipper.setY(y);
					viewFlipper.setX(x);
				}
				
				dialog.setContentView(dialogView);
				cosntructlabelledProgressDialog(dialog);

				break;

			default:
				break;

			}
			// Neither the back key nor an outside touch can cancel it, so it goes away only
			// through dissmissLoadingDialog. The transparent background leaves only the layout's
			// own drawing visible.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setBackgroundDrawable((new ColorDrawable(Color.TRANSPARENT)));
			// If the dialog is cancelled in code, the hosting activity is finished.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});

			return dialog;

		}
		
		/**
		 * LabelledProgressBar
		 * Shows the update message, or 'Loading' frames if no message is provided
		 * @param dialog
		 */
		private void cosntructlabelledProgressDialog(Dialog dialog) {
			// A message is shown as one bold italic TextView at 18sp, and a flipper with a single
			// child keeps showing it. Without a message, four "Loading" frames with zero to three
			// dots cycle at the flipper's interval.
			String updateMsg = getArguments().getString(UPDATE_MSG);
			if(!TextUtils.isEmpty(updateMsg)) {
				mViewFlipper = (ViewFlipper) dialog.findViewById(R.id.view_switcher);
				TextView textView = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_text_view, null);
				SpannableString spanString = new SpannableString(updateMsg);
				spanString.setSpan(new StyleSpan(Typeface.BOLD),0,spanString.length(),0);
				spanString.setSpan(new StyleSpan(Typeface.ITALIC),0,spanString.length(),0);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				textView.setText(spanString);
				mViewFlipper.addView(textView);
				mViewFlipper.startFlipping();
			}else {

				mViewFlipper = (ViewFlipper) dialog.findViewById(R.id.view_switcher);
				TextView textView = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_text_view, null);
				textView.setText("Loading ");
				mViewFlipper.addView(textView);
				TextView textView1 = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_text_view, null);
				textView1.setText("Loading .");
				mViewFlipper.addView(textView1);
				TextView textView2 = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_text_view, null);
				textView2.setText("Loading . .");
				mViewFlipper.addView(textView2);
				TextView textView3 = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_text_view, null);
				textView3.setText("Loading . . .");
				mViewFlipper.addView(textView3);
				mViewFlipper.startFlipping();
			}

		}
		

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
		}


	}

	/**
	 * The one loading dialog that may be showing. While it is non-null, further show requests are
	 * ignored until dissmissLoadingDialog clears it.
	 */
	public static LoadingDialogFragment sDialog = null;

	/**
	 * Commits the fragment with the tag "dialog"; a null activity shows nothing.
	 * IllegalStateException, which show throws after the activity has saved its state, is printed
	 * and swallowed; sDialog then still holds the fragment that was never shown.
	 */
	public static void displayLoadingDialog(FragmentActivity activity, int dialogType, String updateMsg, int xCoordinate, int yCoordinate) {
		try{
			if (sDialog == null) {
				if(activity != null) {
					sDialog = LoadingDialogFragment.newInstance(dialogType,updateMsg,xCoordinate,yCoordinate);
					sDialog.show(activity.getSupportFragmentManager(), "dialog");
				}
			}

		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}


	/**
	 * dismissAllowingStateLoss lets this run even after the activity has saved its state. The
	 * flipper is stopped for the labelled type, and clearing sDialog lets the next show request
	 * through.
	 */
	public static void dissmissLoadingDialog() {
		if (sDialog != null) {
			sDialog.dismissAllowingStateLoss();
			if (sDialog.mDialogType == LoadingDialogFragment.UAB_CUSTOM_DIALOG_TYPE_1) {
				if(sDialog.mViewFlipper != null)
				sDialog.mViewFlipper.stopFlipping();
			}
			sDialog = null;
		}

	}

	/**
	 * Starts the launcher activity when no user settings are loaded.
	 * @param activity
	 * @return true if the launcher activity was started
	 */
	public static boolean restoreHomeActivity(Activity activity) {
		// With no user settings loaded, the launcher activity is started and true is returned so
		// the caller can stop its own setup; the current activity is not finished here.
		UserSettingManager userSettingsManager = UserSettingManager.getInstance(activity);
		if (userSettingsManager.getUserSettings() == null) {
			activity.startActivity(new Intent(activity, LauncherActivityFactory.class));
			return true;
		}
		return false;
	}

	/**
	 * Reads the preview_mode flag from the default shared preferences; false when unset.
	 */
	public static boolean isPreviewMode(Context activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preview_mode", false);
	}

	/**
	 * Parses a color of the form "rgba(r,g,b,a)".
	 * @param colorStr
	 * @return
	 */
	public static int getColorFromString(String colorStr) {
		// Takes the text between the first "(" and the first ")" and splits it on commas. The
		// string gives r,g,b,a but Color.argb takes alpha first. Each part must be a plain integer
		// from 0 to 255 with no spaces: "rgba(255,0,0,128)" gives half-transparent red, while
		// "rgba(255, 0, 0, 0.5)" throws NumberFormatException.
		String[] colorRGBAVals = colorStr.substring(colorStr.indexOf("(") + 1, colorStr.indexOf(")")).split(",");
		return Color.argb(Integer.parseInt(colorRGBAVals[3]), Integer.parseInt(colorRGBAVals[0]),
				Integer.parseInt(colorRGBAVals[1]), Integer.parseInt(colorRGBAVals[2]));
	}
	
	public static void launchExternalLink(String url,Activity mActivity)
	{
		
			// Any URL containing "mailto:" goes to an email chooser, with the recipient, subject
			// and body parsed by MailTo. Every other URL is checked by java.net.URL and, if well
			// formed, opened in WebviewActivity; a malformed one is only logged.
			if (url.contains("mailto:"))
			{
		        Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        // The message/rfc822 type limits the chooser to apps that handle email.
		        emailIntent.setType("message/rfc822");
		        MailTo MailObject = MailTo.parse(url);
		        String emailAddress = MailObject.getTo();
		        String emailSubject = MailObject.getSubject();
		        String emailBody = MailObject.getBody();
		        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
		        									emailAddress });
		        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		        mActivity.startActivity(Intent.createChooser(emailIntent, "Mail"));
		        
		    }else{
		    	try 
		    	{
		    		Log.d("External Link", new URL(url).toString());
		    		Intent externalWebviewIntent =  new Intent(mActivity, WebviewActivity.class);
		    		externalWebviewIntent.putExtra("external_webview_url", url);
		    		mActivity.startActivity(externalWebviewIntent);
		    		
		    	}
		    	catch(MalformedURLException e)
		    	{
		    		Log.d("INAPPBROWSER", "Malformed URL");
		    	}
		    	
		    }
	}
	
	/**
	 * This method takes a new Catlist JSONArray and updates the current JSON array.
	 * @param jsonArray - The new response JSONArray to save
	 */
	public static void saveJsonArray(Activity activity, JSONArray jsonArray) {
		Log.d("PRELOAD", "***Updating JSON Data***");
		// Each element is wrapped in its own one-element array, the format getArticlData reads
		// back. A subcategory of a category in the model's current tree is replaced by its root
		// category's JSON and stored under the root id; other categories are stored under their
		// own cid. A JSONException on one element is printed, and the loop moves on to the next.
		// The model instance must be a FileSystemJsonManager for the cast.
		FileSystemJsonManager fileManager = (FileSystemJsonManager) ModelFactory.getModelInstance();
		
		if(jsonArray.length() > 0){
			for(int i = 0; i < jsonArray.length(); i++){
				try {
					JSONArray tempArray = new JSONArray();
					tempArray.put(jsonArray.get(i));
					String currentCatID = getCatIDfromJsonArray(tempArray);
					// A null parent (empty or missing tree) leaves the category under its own id.
					String parentCat = getRootCatOfJSONArray(currentCatID, fileManager.getJsonArray());
					//If this is a sub-cat, we need to replace it with JSONArray of its parent cat
					if(parentCat != null && !currentCatID.equalsIgnoreCase(parentCat)){
						//This is sub-cat and we need to get its parent cat:
						currentCatID = parentCat;
						if(fileManager.getJsonArray() != null){
							tempArray = fileManager.getCategoryJSONByCatID(fileManager.getJsonArray(), parentCat);
						}else{
							Log.e("JSON", "Not able to save json for " + parentCat + " as json appears to be null");
						}
					}
					FileManager.saveJsonIncrementalDataFile(tempArray.toString(), activity, currentCatID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Empties both the external and internal cache directories by deleting them and everything
	 * under them. Any exception is printed and stops the rest of the work.
	 */
	public static void trimCache(Context context) {
	    try {
	        File dir = context.getExternalCacheDir();
	        if(dir != null && dir.isDirectory())
	        {
	            deleteDir(dir);
	        }
	        
	        dir = context.getCacheDir();
	        if(dir != null && dir.isDirectory())
	        {
	            deleteDir(dir);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Deletes depth first and stops at the first child that cannot be deleted, returning false and
	 * leaving the rest in place; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	        	File child = new File(dir,children[i]);
	            boolean success = deleteDir(new File(dir, children[i]));
	            Log.d(TAG, "Deleting file: " + child.getAbsolutePath());
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * Method which returns if the passed url should be cached or not
	 * @param url
	 * @return
	 */
	public static boolean shouldCacheImages(String url){
		// True only when the URL's query has preloadImages equal to "true" in any case. A
		// malformed URL, no query or a decode error gives false.
		boolean shouldCacheImages = false; 
		try {
			URL inputURL = new URL(url);
			String urlQuery = inputURL.getQuery();
			Map<String, String> params = parseUrl(urlQuery);
			String cacheValue = params.get("preloadImages");
			shouldCacheImages = Boolean.valueOf(cacheValue);
		} catch (Exception e) {
			e.printStackTrace();
			shouldCacheImages = false;
		}
		
		return shouldCacheImages;
		  
		
	}
	
	/**
	 * Splits a raw query on "&" and each pair on "=", decoding the value as UTF-8. Keys are not
	 * decoded, a pair without a value maps to "", and a later duplicate key overwrites the earlier
	 * one. E.g. "a=1&b&c=x%20y" gives a to "1", b to "" and c to "x y"; only the text between the
	 * first and second "=" is kept as the value.
	 */
	public static Map<String, String> parseUrl(String url) throws UnsupportedEncodingException{
		Map<String, String> urlParamMap = new HashMap<String, String>();
		
		if(!TextUtils.isEmpty(url)){
			String[] params = url.split("&");
			for(int i = 0; i < params.length; i++){
				String[] keyValuePair	= params[i].split("=");
				if(keyValuePair.length > 1)
					urlParamMap.put(keyValuePair[0], URLDecoder.decode(keyValuePair[1], "UTF-8"));
				else
					urlParamMap.put(keyValuePair[0], "");
			}
		}
		return urlParamMap;
	}
	
	
	/**
	 * The category query parameter wins. Otherwise, for article paths, the id is a path segment:
	 * the last one for "/articles/" and the one before last for "/article/", so "/article/5/12/99"
	 * gives "12". For the download path prefix it is the last segment. Any other URL, or a
	 * malformed one, gives null.
	 */
	public static String getCatIDfromURL(String homeURL){
		String catID=null;
		try {
			URL url = new URL(homeURL);
			Map<String, String> lURLParamsMap = new HashMap<String, String>();
			lURLParamsMap = Utility.parseUrl(url.getQuery());
			
			if(lURLParamsMap.containsKey(CATEGORY)){
				catID = lURLParamsMap.get(CATEGORY);
			}else if(homeURL.contains(ARTICLE) || homeURL.contains(ARTICLES)){
				String[] params = url.getPath().split("/");
				catID = params[params.length-1];
				if(homeURL.contains(ARTICLE)){
					catID = params[params.length-2];
				}
			}else if(homeURL.contains("http://appsurl/download/")){
				String[] params = url.getPath().split("/");
				catID = params[params.length-1];
			}
						
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return catID;
	}
	
	/**
	 * Depth-first search of the category tree. It returns, as a string, the cid of the top-level
	 * entry in this array whose own cid equals catID (ignoring case) or whose subcats hold it at
	 * any depth. E.g. for [{cid:1, subcats:[{cid:5, subcats:[]}]}] and catID "5" the result is
	 * "1". A null or empty array, or no match, gives null. An entry that does not match and has no
	 * subcats array throws JSONException, which ends the search at that level with null.
	 */
	public static String getRootCatOfJSONArray(String catID, JSONArray jsonArray){
		try {
			if(jsonArray == null || jsonArray.length() == 0){
				return null;	
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String s = Integer.toString(obj.getInt("cid"));
				if(s.equalsIgnoreCase(catID) || getRootCatOfJSONArray(catID, obj.getJSONArray("subcats")) != null){
					return s;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method is called to fetch the cat ID of the JSONArray. It reads the key 'cid'
	 * of the first jsonobject of the array.
	 * @param jsonArray
	 * @return
	 */
	public static String getCatIDfromJsonArray(JSONArray jsonArray){
		// Reads cid from the first element as an int and returns it as a string; an empty array or
		// a missing cid is printed and gives null.
		String catID = null;
		try {
			int cid = ((JSONObject) jsonArray.get(0)).getInt("cid");
			catID = Integer.toString(cid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catID;
	}
	
	/**
	 * Method to add a catID to a String list of already downloaded catIDs for future checks
	 * @param context
	 * @param catID
	 */
	public static void addDownloadedCat(Context context, String catID){
		// Ids are kept as one comma-separated string in preferences. Wrapping both sides in commas
		// makes the duplicate check match whole ids only, so "1" is not found inside "11,12". A
		// null id or "skeleton" is not added, and the string is written back whenever it is
		// non-null.
		String allDownloadedCats = PreferencesManager.instance(context).getAllCatsDownloaded();
		if (catID != null && !catID.equalsIgnoreCase("skeleton")) {

			if (allDownloadedCats == null) {
				allDownloadedCats = catID;
			} else if (allDownloadedCats != null && !("," + allDownloadedCats + ",").contains("," + catID + ",")) {
				allDownloadedCats = allDownloadedCats + "," + catID;
			}
		}
		if(allDownloadedCats != null)
			PreferencesManager.instance(context).setAllCatsDownloaded(allDownloadedCats);
	}
	
	/**
	 * Method called to remove an already downloaded catID as it is no longer present on the server side
	 * @param context
	 * @param catID
	 */
	public static void removeDowloadedCat(Context context, String catID){
		// Removes the id as a whole comma-separated entry. Appending a comma lets ",id," match the
		// last entry too; a first entry has no leading comma and is handled by the startsWith
		// branch, and a list holding only that id becomes "". E.g. removing "7" from "3,7,9" turns
		// "3,7,9," into "3,9," and then "3,9". The value is written back even when nothing was
		// removed.
		String allCatsDownloaded = PreferencesManager.instance(context).getAllCatsDownloaded();
		if(catID != null && allCatsDownloaded != null){
			if ((allCatsDownloaded + ",").contains("," + catID + ",")) {
				allCatsDownloaded = (allCatsDownloaded + ",").replace("," + catID + ",", ",").replaceAll(",$", "");
			}else if(allCatsDownloaded.startsWith(catID + ",")){
				allCatsDownloaded = allCatsDownloaded.substring(catID.length() + 1);
			}else if(allCatsDownloaded.equals(catID )){
				allCatsDownloaded = allCatsDownloaded.replace(catID , "");
			}
			PreferencesManager.instance(context).setAllCatsDownloaded(allCatsDownloaded);
		}
	}
	
	/**
	 * Posts the script to the UI thread. From API 19 it runs through evaluateJavascript with no
	 * result callback; before that it runs by loading a javascript: URL. A null activity or
	 * WebView does nothing.
	 */
	public static void executejavaScript(final String js, final WebView webView, final Activity activity){
		if(activity != null && webView != null){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.KITKAT ){
						webView.evaluateJavascript(js, null);
					}else{
						webView.loadUrl("javascript:" + js);
					}
					
				}
			});
		}
	}

	/**
	 * Formats the date in UTC to the minute, with a literal Z and no seconds; a new formatter is
	 * made on each call, so callers share no formatter state.
	 */
	public static String getISO8601(Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		df.setTimeZone(tz);
		return df.format(date);
	}
    
    /**
     * Appends each JSON object from source to dest and skips entries that are not objects. With a
     * filter key, an object is added only if its value for that key is not yet in filterMap, and
     * that value is then recorded. The first object for each value therefore wins, even across
     * calls that share the map; e.g. ids 1, 2, 1 add only the first two objects. A missing key
     * reads as "", so only the first object without it is kept. filterMap must be non-null when
     * filterKey is given.
     */
    public static List<JSONObject> appendToJsonArray( List<JSONObject> dest, JSONArray source,
									    		String filterKey, Map<String, Boolean> filterMap  ) throws Exception{
    	
    	for( int i=0; i < source.length(); i++ ){
    		JSONObject object = source.optJSONObject( i );
    		if( object!= null && ( filterKey == null
    				|| object.optString(filterKey) != null && filterMap.get(object.optString(filterKey)) == null ) ) {
    			if(filterMap != null)
    				filterMap.put(object.optString(filterKey), true);
    			
    			dest.add(object);
    		}
    	}
    	

    	return dest;
    }
    
    /**
     * Same filtering and duplicate rules as the JSONArray overload, reading from a list instead;
     * null entries in the list are skipped.
     */
    public static List<JSONObject> appendToJsonArray( List<JSONObject> dest, List<JSONObject> source,
    		String filterKey, Map<String, Boolean> filterMap  ) throws Exception{

    	for( int i=0; i < source.size(); i++ ){
    		JSONObject object = source.get(i);
    		if( object!= null && ( filterKey == null
    				|| object.optString(filterKey) != null && filterMap.get(object.optString(filterKey)) == null ) ) {
    			if(filterMap != null)
    				filterMap.put(object.optString(filterKey), true);
    			
    			dest.add(object);
    		}
    	}


    	return dest;
    }
	
}
