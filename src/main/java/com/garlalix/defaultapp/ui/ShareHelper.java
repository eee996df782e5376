/*
 * Turns a set of share parameters, read from a URL's query string or passed in as a map, into a
 * ShareItem and shows a grid dialog of apps that can send it. When the item names a share image,
 * that image is first turned into a local file before any UI is built; if it is not cached yet, it
 * is downloaded by a background task. Intents are then built in one pass per MIME type, image
 * before text. A flag map shared between the passes keeps each package to a single entry. Each
 * resolved app goes either to the main grid or to the list revealed by See More. A target code can
 * instead launch one app's intent directly. The adapter reads this object's parameter map and item
 * back when an entry is tapped.
 */
package com.garlalix.defaultapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.ShareItem;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class ShareHelper implements Constants.ShareConstants {

	public static final String TAG = ShareHelper.class.getSimpleName();
	/**
	 * Package to launch without going through the grid. It is set from the item's target code in
	 * populateShareUI and cleared by launchIntent.
	 */
	private String mTargetPackage;
	private AlertDialog customShareDialog;
	/**
	 * Recomputed on every populateIntentData call from the enablePinterest option. While it is
	 * false, the package checked against it in initShareIntents is skipped.
	 */
	private boolean mShouldShowPinterest;

	/**
	 * Shown in the information dialog when neither pass built any share intent.
	 */
	String mMessage = "No application available on the phone for sharing this article";
	/**
	 * Passed unchanged to every share report from the adapter. Nothing in this class fills it.
	 */
	public HashMap<String, String> mShareAnalyticsParams = new HashMap<String, String>();
	private FragmentActivity mActivity;
	/**
	 * Raw parameters of the last share call. The adapter reads shareLink, emShareLink, shareSubj,
	 * shareMesg and analytics from it.
	 */
	public Map<String, String> mShareurlParamMap;

	/**
	 * Built from the parameter map by a Gson round trip. The download task later replaces its
	 * shareImage with the local file path.
	 */
	ShareItem mShareItem;

	/**
	 * This function call to share the content
	 *
	 * @param url
	 */
	public void share(String url, FragmentActivity activity) {
		Log.d("Share", url);
		mActivity = activity;
		try {
			// Every query key becomes a map entry holding its decoded value, and for a repeated
			// key getQueryParameter gives the first value. For example, ?target=tw&shareImage=x
			// yields {target=tw, shareImage=x}.
			Uri uri = Uri.parse(url);
			Set<String> queryParameterNames = uri.getQueryParameterNames();

			mShareurlParamMap = new HashMap<String, String>();
			for (String key : queryParameterNames) {
				String value = uri.getQueryParameter(key);
				mShareurlParamMap.put(key, value);
				Log.d("Share", " key: " + key + " Value : " + value);
			}
			// Serializing the string map to JSON and parsing it as ShareItem fills the fields
			// whose JSON names match parameter keys. Keys that match no field are ignored.
			Gson gson = new Gson();
			String jsonString = gson.toJson(mShareurlParamMap);
			mShareItem = gson.fromJson(jsonString, ShareItem.class);
			downloadShareImage();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadShareImage() {
		// The image parameter is treated as a remote URL mapped to a cache path. A cached file is
		// reused and the UI is built at once; otherwise a progress dialog is shown and the task
		// builds the UI when it finishes.
		if (mShareItem.shareImage != null) {
			String file = FileManager.getLocalPathInSplashData(mActivity,
					mShareItem.shareImage);
			if (new File(file).exists()) {
				mShareItem.shareImage = file;
				populateShareUI();
			} else {
				Utility.displayDialog(mActivity);
				DownloadShareImage downloadTask = new DownloadShareImage(
						mShareItem.shareImage, file);
				// The thread-pool executor lets the download run alongside other async tasks
				// instead of waiting behind them on the serial executor.
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		} else {
			populateShareUI();
		}
	}

	/**
	 * This method is called to populate the intents
	 */
	private void populateShareUI() {
		// Only the codes email, tw and fb pick a package to launch directly. Any other code leaves
		// mTargetPackage unchanged.
		if (!TextUtils.isEmpty(mShareItem.target)) {
			if (mShareItem.target.equals("email")) {
				mTargetPackage = "com.android.email";
			} else if (mShareItem.target.equals("tw")) {
				mTargetPackage = "com.twitter.android";
			} else if (mShareItem.target.equals("fb")) {
				mTargetPackage = "com.facebook.katana";
			}
		}
		populateIntentData();
		// Runs after the grid or the direct launch, so the progress shown during a download stays
		// up until sharing is ready.
		Utility.hideProgressDialog(true);
	}

	/**
	 * Function to populate the intent required for the share
	 *
	 */
	private void populateIntentData() {

		// The map holds the ready intent for each package. defaultInfos feeds the main grid and
		// otherInfos the See More list. flags records packages already handled, so the text pass
		// does not repeat a package met in the image pass.
		final Map<String, Intent> targetedShareIntents = new HashMap<String, Intent>();
		final List<ResolveInfo> otherInfos = new ArrayList<ResolveInfo>();
		List<ResolveInfo> defaultInfos = new ArrayList<ResolveInfo>();
		Map<String, Boolean> flags = new HashMap<String, Boolean>();
		mShouldShowPinterest = mShareItem.enablePinterest != null && mShareItem.enablePinterest.equalsIgnoreCase("true");

		// With an image, the image/png pass runs first. Apps that accept images therefore get an
		// intent with the image attached before the text pass can claim them.
		if (mShareItem.shareImage != null) {
			initShareIntents("image/png", targetedShareIntents, defaultInfos,
					otherInfos, flags);
		}
		initShareIntents("text/plain", targetedShareIntents, defaultInfos,
				otherInfos, flags);

		// With no intent stored by either pass, a fixed information dialog replaces the share
		// grid.
		if (targetedShareIntents.size() == 0) {
			new AlertDialog.Builder(mActivity).setTitle("Information")
					.setMessage(mMessage)
					.setPositiveButton(android.R.string.ok, new
							DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).create().show();
		} else {
			showShareDialog(targetedShareIntents, defaultInfos, otherInfos);
		}
	}

	private void showShareDialog(final Map<String, Intent> targetedShareIntents, List<ResolveInfo> targetInfos, final List<ResolveInfo> otherInfos){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Sharing Options");
		LayoutInflater infaltor = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View shareView = infaltor.inflate(
				R.layout.share_default_popover, null);
		// The adapter keeps a reference to targetInfos itself, so addItems appends otherInfos into
		// this same list.
		final ShareIntentListAdapter adapter = new ShareIntentListAdapter(
				mActivity, this, R.layout.grid_item, targetInfos,
				targetedShareIntents);
		GridView gridView = (GridView) shareView
				.findViewById(R.id.share_expandable_grid_view);
		gridView.setAdapter(adapter);
		final Button button = (Button) shareView
				.findViewById(R.id.share_see_more);
		// See More hides itself, then appends the secondary apps to the grid. Because the button
		// is gone afterwards, this happens once per dialog.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.setVisibility(View.GONE);
				adapter.addItems(otherInfos);
			}
		});
		UserSettingManager userSettingManager = UserSettingManager
				.getInstance(mActivity);
        // A user setting of "false" hides See More from the start, so only the main grid entries
        // are offered.
        if("false".equalsIgnoreCase(userSettingManager.getUserSettings().enableIOS7Share)){
            button.setVisibility(View.GONE);
        }
		builder.setView(shareView);
		customShareDialog = builder.create();
		// The dialog is kept in a field so closeCustomShareDialog can dismiss it when the adapter
		// handles a tap.
		customShareDialog.setCanceledOnTouchOutside(true);
		customShareDialog.show();
	}

	/**
	 * Initialize the share intents.
	 *  @param type             the type of content to be shared
	 * @param targetedShareIntents
	 * @param targetInfos
	 * @param otherInfos
	 * @param flags
	 */
	private void initShareIntents(String type,
								  Map<String, Intent> targetedShareIntents, List<ResolveInfo> targetInfos,
								  List<ResolveInfo> otherInfos, Map<String, Boolean> flags) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType(type);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Lists every activity that accepts ACTION_SEND for this MIME type.
		final List<ResolveInfo> resInfoList = mActivity.getPackageManager()
				.queryIntentActivities(shareIntent, 0);

		// Dummy entries join only a pass that starts with no stored intent. Each dummy falls
		// through to the generic branch and is stored, so they are normally offered in the first
		// pass only.
		if (targetedShareIntents.size() == 0) {
			addDefaultShareImplementation(resInfoList);
		}

		// Sorting by display label sets the order of both the main grid and the See More list. The
		// dummies sort by their overridden labels.
		Collections.sort(resInfoList,
				new ResolveInfo.DisplayNameComparator(mActivity
						.getPackageManager()));

		// Exclusions are compared with each entry's display label (LinkedIn's app by package). Both
		// option strings are split on commas, so they must be non-null when the share data is
		// parsed.
		final Set<String> excludeList = new HashSet<String>(Arrays.asList(mShareItem.disableShareOptions.split(",")));
		Set<String> defaultList = new HashSet<String>(Arrays.asList(mShareItem.defaultShareOptions.split(",")));
		// When enableLinkedIn is true, the LinkedIn dummy is also added above, and this excludes
		// the installed app's package. The option therefore appears once, through the dummy.
		addDefaultexcludeList(excludeList);
		if (!resInfoList.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				String shareImage = mShareItem.shareImage;

				String appName = resolveInfo.loadLabel(mActivity.getPackageManager()).toString();

				// The flag is set before the skip below, so a skipped package stays skipped in the
				// later pass too.
				if (flags.get(packageName) == null && !excludeList.contains(appName) && !excludeList.contains(packageName)) {
					flags.put(packageName, true);

					final Intent targetedShareIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					targetedShareIntent.setPackage(packageName);
					targetedShareIntent.setType(type);

					// These three packages always go to the main grid, each with text built for it
					// by the item.
					if (packageName
							.equalsIgnoreCase("com.facebook.katana")
							|| packageName
									.equalsIgnoreCase("com.twitter.android")
							|| packageName
									.equalsIgnoreCase("com.pinterest")) {

						if(packageName.equalsIgnoreCase("com.pinterest") && !mShouldShowPinterest){
							continue;
						}

						String shareData;
						if (packageName
								.equalsIgnoreCase("com.twitter.android")) {
							// The limit passed to getTwitterText is 120 when an image is attached
							// and 140 otherwise. The returned text is then URL-decoded.
							int twitterTextLimit = (shareImage != null) ? 120
									: 140;
							shareData = Uri.decode(mShareItem
									.getTwitterText(twitterTextLimit));
							targetedShareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									shareData);
						} else if (packageName
								.equalsIgnoreCase("com.facebook.katana")) {
							shareData = mShareItem.getFBText();
							// When the item has no text for this package, the type becomes
							// image/png; otherwise it is text/plain.
							if (TextUtils.isEmpty(shareData)) {
								targetedShareIntent.setType("image/png");
							} else {
								targetedShareIntent.setType("text/plain");
							}
							targetedShareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									shareData);
						}
						else if (packageName.equalsIgnoreCase("com.pinterest")){

							shareData = mShareItem.getPinterestData();
							targetedShareIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
									shareData);
						}
						targetInfos.add(resolveInfo);
					} else if (packageName
							.equalsIgnoreCase("com.google.android.apps.plus")) {
						// This package gets plain text and a subject. Below, it is also the one
						// package that never gets the image attached.
						targetedShareIntent.setType("text/plain");
						targetedShareIntent
								.putExtra(android.content.Intent.EXTRA_TEXT,
										mShareItem.getGooglePlusText());
						targetedShareIntent.putExtra("android.intent.extra.SUBJECT",
								mShareItem.getEmailSubject());
						targetInfos.add(resolveInfo);
					} else {
						targetedShareIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								mShareItem.getShareMessage());
						targetedShareIntent.putExtra("android.intent.extra.SUBJECT",
								mShareItem.getEmailSubject());
						// Mail packages switch to text/html, and their HTML-formatted email text
						// replaces the plain message put above. They always go to the main grid.
						if (packageName.equalsIgnoreCase("com.google.android.gm")
								|| packageName
										.equalsIgnoreCase("com.android.email")) {
							targetedShareIntent.setType("text/html");
							targetedShareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									Html.fromHtml(mShareItem.getEmailText()));
							targetInfos.add(resolveInfo);
						} else {
							// Other apps go to See More unless they are disabled or named in the
							// default options. Every dummy is created disabled, so all of them
							// land in the main grid and keep the plain message as EXTRA_TEXT,
							// which the clipboard entry copies.
							if (resolveInfo.activityInfo.enabled
									&& (defaultList.size() <= 0 || !defaultList.contains(packageName))) {
								otherInfos.add(resolveInfo);
							} else {
								targetInfos.add(resolveInfo);
							}
						}
					}

					// shareImage is reread from the item for each entry. copyToFile rewrites the
					// same share.png for each package and returns its path, which is attached as a
					// file URI.
					if (shareImage != null) {
						Log.d("Share Intent", packageName);
						try {
							if(!packageName.equalsIgnoreCase("com.google.android.apps.plus") ){
								shareImage = copyToFile(shareImage);
								targetedShareIntent.putExtra(
										android.content.Intent.EXTRA_STREAM,
										Uri.parse("file://"+shareImage));
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}

					// Meeting the target package launches it and ends this pass at once, without
					// storing its intent. launchIntent clears mTargetPackage, so the later pass
					// does not launch it again.
					if (packageName.equalsIgnoreCase(mTargetPackage)) {
						launchIntent(targetedShareIntent);
						return;
					}
					targetedShareIntents.put(packageName, targetedShareIntent);
				}

			}
		}
	}

	public String addExtraParam(String link, String medium) {
		// Delegates to the item, which adds analytics parameters for the given medium to the link.
		// The adapter's LinkedIn entry uses it.
		return mShareItem.appendExtraAnalyticsParameters(link, medium);
	}

	/**
	 *
	 * @param targetedShareIntent
	 */
	private void launchIntent(final Intent targetedShareIntent) {
		mActivity.startActivity(targetedShareIntent);
		mTargetPackage = null;
	}

	private void addDefaultexcludeList(Set<String> excludeList) {
		// With no item, or with LinkedIn not enabled, the exclusion set is left as is.
		if(mShareItem != null){
			if("true".equalsIgnoreCase(mShareItem.enableLinkedIn)) {
				excludeList.add("com.linkedin.android");
			}
		}
	}

	/**
	 *  Add the dummy implementation for the share options
	 */
	private boolean addDefaultShareImplementation(List<ResolveInfo> resInfoList){
		// Clipboard is always offered. LinkedIn depends on enableLinkedIn, and Print needs
		// enablePdf plus KitKat or newer, the level where Android's print framework was added. The
		// method returns true in every case.
		resInfoList.add(new DummyClipboardLaunchable());

		if("true".equalsIgnoreCase(mShareItem.enableLinkedIn)){
			resInfoList.add(new DummyLinkedIn());
		}
		if("true".equalsIgnoreCase(mShareItem.enablePdf) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			resInfoList.add(new DummyPrint());
		}

		return true;
	}

	/**
	 * *
	 * Copy the file to share.png in the splash directory.
	 *
	 * @param shareImage
	 * @throws java.io.FileNotFoundException
	 */
	private String copyToFile(String shareImage) throws FileNotFoundException {

		File source = new File(shareImage);
		// Deleting the file first means the append-mode stream starts on an empty file, so the
		// copy matches the source exactly. FileNotFoundException from opening either file reaches
		// the caller, while copy errors are only logged. deleteOnExit marks the file for removal
		// when the VM exits.
		File copy = new File(FileManager.getSplashDirectory(mActivity) + File.separator+"share.png");
		copy.delete();
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(copy, true);
		try {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			copy.deleteOnExit();
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		return  copy.getAbsolutePath();
	}


	private class DownloadShareImage extends AsyncTask<Void, Void, Void> {
		private final String url;
		private String filePath;

		public DownloadShareImage(String url, String filePath) {
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL(this.url);

				InputStream input = url.openStream();
				FileManager.saveAssetFile(mActivity, input, filePath);
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so it can build the dialog. The item now points at the
			// local file path rather than the URL.
			mShareItem.shareImage = filePath;
			populateShareUI();

		}

	}

	public void closeCustomShareDialog() {
		// Requires showShareDialog to have run first, since customShareDialog is only assigned
		// there.
		customShareDialog.dismiss();
	}


	public void share(Map<String, String> params, FragmentActivity activity) {
		// Same flow as the URL form, but with ready parameters and no exception handling, so Gson
		// errors reach the caller.
		mShareurlParamMap =  params;
		mActivity = activity;
			Gson gson = new Gson();
			String jsonString = gson.toJson(mShareurlParamMap);
			mShareItem = gson.fromJson(jsonString, ShareItem.class);
			downloadShareImage();
	}

	// Dummy LinkedIn entry for the share options
	class DummyLinkedIn extends ResolveInfo {
		/**
		 * Disabled activity info keeps the entry in the main grid, and its package string gives it
		 * its own key in the intent map. The adapter recognises the entry by its class.
		 */
		public DummyLinkedIn() {
			activityInfo = new ActivityInfo();
			activityInfo.enabled = false;
			activityInfo.packageName = "com.garlalix.linkedin";
		}

		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.linkedin);
		}

		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "LinkedIn";
		}

		public String toString() {
			return "Dummy Linkedin";
		}

	}

	// Dummy clipboard entry for the share options
	class DummyClipboardLaunchable extends ResolveInfo {
		/**
		 * Like the other dummies, it is stored under its package with the share message as
		 * EXTRA_TEXT. The adapter copies that text to the clipboard.
		 */
		public DummyClipboardLaunchable() {
			activityInfo = new ActivityInfo();
			activityInfo.enabled = false;
			activityInfo.packageName = "com.garlalix.clipboard";
		}

		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.clipboard);
		}


		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "Clipboard";
		}

		public String toString() {
			return "Dummy Clipboard";
		}
	}


	// Dummy print entry for the share options
	class DummyPrint extends ResolveInfo {
		/**
		 * Added only when PDF sharing is enabled on KitKat or newer. On tap, the adapter opens the
		 * item's print link instead of the stored intent.
		 */
		public DummyPrint() {
			activityInfo = new ActivityInfo();
			activityInfo.enabled = false;
			activityInfo.packageName = "com.garlalix.print";
		}

		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.print);
		}


		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "Print";
		}

		public String toString() {
			return "Dummy Print";
		}

	}

}
