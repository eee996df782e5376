/*
 * Gives a photo viewer a small set of actions, each passed on to its AlbumsActivity: the share and
 * album-view flags, next, previous and back navigation, sharing an album item, and opening a link.
 * Sharing builds its parameters from the activity's share params plus the item's image and text,
 * then hands them to ShareHelper. navigateTo sends a URL through the main activity held by
 * FileSystemJsonManager, then records fragment back-stack counts on both activities.
 */
package com.garlalix.defaultapp.io.gallery;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class PhotoViewerActionUtils {
	
	private AlbumsActivity mActivity;
	private JsonDataProvider mJsonProvider;

	public PhotoViewerActionUtils(AlbumsActivity activity) {
		mActivity = activity;
		mJsonProvider = new JsonDataProvider(mActivity);
	}

	public JsonDataProvider getJsonProvider() {
		return mJsonProvider;
	}

	public boolean isShareEnabled() {
		return mActivity.isShareEnabled();
	}

	public boolean isAlbumViewEnabled() {
		return mActivity.isAlbumViewEnabled();
	}

	public void share(Map<String, String> params) {
		new ShareHelper().share(params, mActivity);
	}

	public void share(AlbumItem albumItem) {
		// The activity's share params are copied, so the per-item keys below leave the activity's
		// map unchanged. The title wins over the caption as the message. If both are empty, any
		// shareMesg already in the activity's params is kept.
		Map<String, String> params = new HashMap<String, String>(mActivity.getShareParams());
		params.put("shareImage", albumItem.url);
		if (!TextUtils.isEmpty(albumItem.title)) {
			params.put("shareMesg", albumItem.title);
		} else if (!TextUtils.isEmpty(albumItem.caption)) {
			params.put("shareMesg", albumItem.caption);
		}
		new ShareHelper().share(params, mActivity);
	}

	public void next() {
		mActivity.next();
	}

	public void prev() {
		mActivity.prev();
	}

	public void goBack() {
		mActivity.handleBack();
	}
	
	

	public void navigateTo(String url) {
		
		Log.d("URL", url);
		FileSystemJsonManager mFileSystemJsonManager = FileSystemJsonManager.getInstance(mActivity);

		GarlalixCruzActivity cruzActivity = (GarlalixCruzActivity) mFileSystemJsonManager.mActivity.get();
		// URLs under the app's base URL stay inside the app. The parsed bundle is marked as not a
		// video redirect, carries the raw URL and goes to processWebviewHelperMsg as a
		// WEBVIEW_HELPER_MSG. Any other URL goes to handleExternalLinks.
		if(url.startsWith(ConfigurationManager.getBaseAppUrl(cruzActivity))){
			Bundle mBundle = Utility.parseUrl(cruzActivity, url);

			Message msg = new Message();
			msg.what = WebViewHelper.WEBVIEW_HELPER_MSG;
			boolean isVideoUrl = false;
			mBundle.putBoolean("video_redirect", isVideoUrl);

			mBundle.putString("url_from_webviewHelper", url);
			msg.setData(mBundle);

			cruzActivity.processWebviewHelperMsg(msg, null);
		}else{
			cruzActivity.handleExternalLinks(url);
		}


		// The gallery's starting back-stack depth is captured only while it is still zero. The
		// current depth is passed to AlbumsActivity on every call.
		if(cruzActivity.mGalleryInitialBackStackCount == 0)
			cruzActivity.mGalleryInitialBackStackCount = cruzActivity.getSupportFragmentManager().getBackStackEntryCount();
		mActivity.setBackStackCount(cruzActivity.getSupportFragmentManager().getBackStackEntryCount());
		mActivity.setIsForeground(true);
		
	}

}
