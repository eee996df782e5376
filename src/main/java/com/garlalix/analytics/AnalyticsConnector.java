/*
 * Declares the analytics operations the app calls, along with the event names and parameter keys
 * they use. AnalyticsFactory holds one implementation, and the ad listeners call reportAdView and
 * reportAdClick on it. DefaultAnalyticsConnector turns the page, share, install and session calls
 * into HTTP requests.
 */
package com.garlalix.analytics;

import com.garlalix.analytics.dto.AnalyticsInfo;

import java.util.Date;
import java.util.Map;

public interface AnalyticsConnector {

	/**
	 * Interface fields are implicitly public static final, so these are constants;
	 * DefaultAnalyticsConnector compares GARLALIX_ARTICLE_DISPLAY, GARLALIX_ARTICLES_DISPLAY and
	 * GARLALIX_CATEGORY_DISPLAY with AnalyticsInfo types, ignoring case.
	 */
	public static String GARLALIX_DEVICE_TYPE = "android";
	public static String GARLALIX_INSTALL = "GarlalixInstall";
	public static String GARLALIX_SEARCH = "GarlalixSearch";
	public static String GARLALIX_SEARCH_TERM = "GarlalixSearchTerm";
    public static String GARLALIX_CATEGORY_MENU_DISPLAY = "GarlalixCategoryMenuDisplay";
	public static String GARLALIX_CATEGORY_DISPLAY = "GarlalixCategoryDisplay";
	public static String GARLALIX_ARTICLES_DISPLAY = "GarlalixArticlesDisplay";
	public static String GARLALIX_ARTICLE_DISPLAY = "GarlalixArticleDisplay";
	public static String GARLALIX_AD_ID = "GarlalixAdId";
	public static String GARLALIX_AD_TYPE = "GarlalixAdType";
	public static String GARLALIX_AD_IMAGE = "GarlalixAdImage";
	public static String GARLALIX_AD_ACTION_LINK = "GarlalixAdActionLink";
	public static String GARLALIX_AD_VIEW = "GarlalixAdView";
	public static String GARLALIX_AD_CLICK = "GarlalixAdClick";
	public static String GARLALIX_PHOTO_DISPLAY = "GarlalixPhotoDisplay";
	public static String GARLALIX_VIDEO_DISPLAY = "GarlalixVideoDisplay";
	public static String GARLALIX_ARTICLE_SHARE = "GarlalixArticleShare";
	public static String GARLALIX_FAVORITE_UPDATE = "GarlalixFavoriteUpdate";
	public static String GARLALIX_FAVORITE_OPERATION = "GarlalixFavoriteOperation";

	/**
	 * Keys for event parameters; getDefaultValues puts the start time, unique id, net id, device
	 * type and orientation under them, and the page reports read the category and article ids from
	 * AnalyticsInfo.
	 */
	public static String GARLALIX_EVENT_START_TIME = "GarlalixEventStartTime";
	public static String GARLALIX_EVENT_TIME_SPENT = "GarlalixEventTimeSpent";
	public static String GARLALIX_EVENT_NET_ID = "GarlalixEventNetId";
	public static String GARLALIX_EVENT_UNIQUE_ID = "GarlalixEventUniqueId";
	public static String GARLALIX_EVENT_ORIENTATION = "GarlalixEventOrientation";
	public static String GARLALIX_EVENT_DEVICE_TYPE = "GarlalixEventDeviceType";
	public static String GARLALIX_EVENT_CATEGORY_ID = "GarlalixEventCategoryId";
	public static String GARLALIX_EVENT_CATEGORY_TITLE = "GarlalixEventCategoryTitle";
	public static String GARLALIX_EVENT_ARTICLE_ID = "GarlalixEventArticleId";
	public static String GARLALIX_EVENT_ARTICLE_TITLE = "GarlalixEventArticleTitle";
	public static String GARLALIX_EVENT_PHOTO_URL = "GarlalixEventPhotoURL";
	public static String GARLALIX_EVENT_PHOTO_TITLE = "GarlalixEventPhotoTitle";
	public static String GARLALIX_EVENT_VIDEO_URL = "GarlalixEventVideoURL";
	public static String GARLALIX_EVENT_SHARE_CHANNEL = "GarlalixEventShareChannel";
	public static String GARLALIX_EVENT_OS_VERSION = "GarlalixEventOSVersion";
/**
 * In DefaultAnalyticsConnector, each call reports the page stored by the previous call and then
 * stores info, so page views are sent one step late; null info only flushes the stored page.
 */
public void saveAndReportPageDisplayInfo(AnalyticsInfo info, Map<String, Map<String, String>> customMap);
	
	public void reportCustomEvent(Map<String, Map<String, String>> dataMap);

	public void reportInstallation(String playstoreVers);
	/**
	 * DefaultAnalyticsConnector stores the session time and sends it at once only when forceSend
	 * is true; otherwise onResume sends it after a pause of more than 30000 ms.
	 */
	public void reportSessionStatistics(long sessionTime, boolean forceSend);
	public void reportLastPageView();

	public void onResume();
	public void onPause();

	public void reportSectionsView(Date startTime, String catId, String catName);	
	public void reportGalleryView(Date startTime, String photoUrl, String photoTitle);
	public void reportVideoView(Date startTime, String videoUrl);
	public void reportShare(String shareChannel, Map<String, String> params);
	public void reportFavoriteUpdate(String operation, String articleId);
	public void reportAdView(String adId, String adType);
	public void reportAdClick(Date startTime, String adId, String adType);
	public void reportInterstitialAdView(Date startTime, String adType);

}
