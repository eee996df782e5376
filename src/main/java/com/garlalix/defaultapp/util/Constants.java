/*
 * Groups the app's shared constants into nested interfaces by use. These are integer codes for
 * handler messages, string keys for bundles and intents, small integer sets, a regular expression,
 * URL delimiters, an HTTP user agent, a JavaScript bridge name, preference keys and share codes.
 * Nothing here holds state or runs code. Each value is a compile-time constant, so classes that
 * use it copy the value in, and a changed value reaches them only when they are rebuilt.
 */
package com.garlalix.defaultapp.util;

public class Constants {

	/**
	 * Codes that tell handler messages apart. Every value is distinct, and a new code must stay
	 * distinct from all of them. The FETCH_*_MSG codes sit in a five-digit range, 50120 to 50127,
	 * apart from the 5000 to 5044 block. Some numbers inside that block are not used.
	 */
	public interface HandlerConstants {
		public static final int LAUNCH_CATEGORY = 5000;
		public static final int LAUNCH_ARTICLES = 5001;
		public static final int LAUNCH_ARTICLE = 5002;
		public static final int DOWNLOAD_TIME_STAMP = 5003;
		public static final int PAGE_LOADING_FINISHED = 5005;
		public static final int INCREMENTAL_FETCH = 5012;
		public static final int INVOKE_CONTEXT_ONSECTIONS = 5013;
		public static final int HANDLE_POPOVER = 5014;
		public static final int HANDLE_FAVORITES = 5015;
		public static final int HANDLE_DEVICE_INFO = 5016;
		public static final int DISPLAY_FAVORITES = 5017;
		public static final int HANDLE_SHARE = 5018;
		public static final int HANDLE_SECTIONS = 5019;
		public static final int HANDLE_SECTION_ITEM = 5020;
		public static final int HANDLE_URL_DOWNLOAD = 5021;
		public static final int SHOW_FULL_VIEW = 5022;
		public static final int HANDLE_APPS_URL_DOWNLOAD = 5023;
		public static final int GET_HASH_MSG = 5024;
		public static final int HANDLE_HOME_URL_CLICK = 5025;
		public static final int HANDLE_SEARCH=5026;
		public static final int NEXT_URL_MSG = 5027;
		public static final int PREV_URL_MSG = 5028;
		public static final int HANDLE_IN_APP_BILLING_REQUEST_INFO = 5029;
		public static final int HANDLE_IN_APP_BILLING_PROCESS_PURCHASE = 5030;
		public static final int REMOVE_FAVOURITES = 5031;
		public static final int PURCHSE_RECEIPTS_MSG = 5032;
		public static final int PURCHSE_MSG = 5033;
		public static final int HANDLE_ADD_FAV = 5034;
		public static final int HANDLE_DEL_FAV = 5035;
		public static final int HANDLE_IS_FAV = 5036;
		public static final int PURCHSE_PRODUCTS_MSG = 5037;
		public static final int HANDLE_APPSURL_TIMEOUT = 5040;
		public static final int HANDLE_POPOVER_SECTIONS = 5041;
		public static final int TOGGLE_TOOLBARS_MSG = 5042;
		public static final int TOGGLE_TOP_TOOLBAR_MSG = 5043;
		public static final int TOGGLE_BOTTOM_TOOLBAR_MSG = 5044;
		public static final int FETCH_JSON_FOR_CATID_MSG = 50122;
		public static final int FETCH_JSON_FOR_ARTICLEID_MSG = 50123;
		public static final int FETCH_FAVOURITES_MSG = 50124;
		public static final int FETCH_APP_SETTINGS_MSG = 50125;
		public static final int FETCH_TIMESTAMP_MSG = 50126;
		public static final int FETCH_ADS_MSG = 50127;
		public static final int FETCH_SKELETON_MSG = 50121;
		public static final int FETCH_ARTICLES_MSG = 50120;
	}

	/**
	 * Keys for values carried in bundles and intents; the side that stores a value and the side
	 * that reads it must use the same string. Two int values, 1000 and 1001, sit among the string
	 * keys and must differ from each other.
	 */
	public interface BundleKeys {
		public static final String TOOL_BAR_HEIGHT = "tool_bar_height";
		public static final String TEMPLATE_TYPE = "template_type";
		public static final String SHARE_URL = "share_url";
		public static final String POP_OVER_URL = "pop_over_url";
		public static final String PATHS_LIST = "paths_list";
		public static final String DIALOG_TYPE = "dialog_type";
		public static final String INTENT_FB_LOGIN_URL = "fb_login_url";
		public static final String INTENT_TW_LOGIN_URL = "tw_login_url";
		public static final int FB_LOGIN_REQUEST = 1000;
		public static final int TW_LOGIN_REQUEST = 1001;
		public static final String IDENTIFIER_XCOORDINATE = "xCoordinate";
		public static final String IDENTIFIER_YCOORDINATE = "yCoordinate";
		public static final String FROM_SECTION = "from_section";
		public static final String IS_FAVORITES = "is_favorites";
		public static final String IDENTIFIER_FAVOURITE = "favourite";
		public static final String GET_HASH = "gethash";
		public static final String APPS_URL_DOWNLOAD = "apps_url_download";
		public static final String LOAD_SEARCH_URL = "load_search_url";
		public static final String ALBUM_URL = "album_url";
		public static final String SEARCH_URL = "search_url";
		public static final String VIDEO_REDIRECT = "video_redirect";
		public static final String IN_APP_BILLING_URL = "in_app_billing_url";
		public static final String SOURCE_URL="url_from_webviewHelper";
		public static final String PDF_LINK = "pdf_link";
		public static final String PAGERFRAGMENT_OBJ = "pagerfragment";
		public static final String TOTAL_PAGES = "total_pages";
		public static final String ORIGINAL_URL = "original_url";
		public static final String EXTERNAL_WEBVIEW_URL = "external_webview_url";

	}

	/**
	 * Only 2 and 3 are defined, so 0 or any other value matches neither constant.
	 */
	public interface OrientationType {
		public static final int PORTRAIT = 2;
		public static final int LANDSCAPE = 3;
	}

	/**
	 * Consecutive values starting at 0, so an int field left at Java's default of 0 reads as
	 * DEFAULT.
	 */
	public interface ActivityIndicatorType {
		public static final int DEFAULT = 0;
		public static final int ANIMATED = 1;
		public static final int LABELED = 2;
	}

	public interface PatternType {
		/**
		 * Regular expression for a span opened and closed by two tildes with no tilde between
		 * them. In "text~~pic.png~~more" it matches "~~pic.png~~". "~~~~" also matches, because
		 * [^~]* may match nothing.
		 */
		public static final String IMAGE_SPLITTER = "~~[^~]*~~";
	}

	public interface Delimeters {
		/**
		 * Separators of a URL query string: in "a=1&b=2", "&" divides the pairs and "=" divides
		 * each name from its value.
		 */
		public static final String URL_DELIMETER = "&";
		public static final String URL_EQUAL_DELIMETER = "=";
	}

	public interface HttpKeys {
		/**
		 * The space inside this value is already percent-encoded as %20.
		 */
		public static final String USER_AGENT = "Garlalix%20default/2.0 CFNetwork/548.0.3 Darwin/11.3.0";
	}

	public interface WebViewKeys {
		/**
		 * Name shared by Java and page scripts; both sides must use the same string.
		 */
		public static final String JAVA_SCRIPT_INTERFACE_NAME = "GarlalixAndroid";
	}

	public interface JsonFileWritingState {

		/**
		 * NOT_STARTED is 500 while the other states run from 551 to 554, so the states do not form
		 * one contiguous range.
		 */
		public static final int NOT_STARTED = 500;
		public static final int STARTED = 551;
		public static final int WRITING = 552;
		public static final int FINISHED = 553;
		public static final int CONSUMED = 554;
	}

	public interface IntentFilterKeys {
		/**
		 * The sender and the receiver must use the same string.
		 */
		public static final String JSON_SAVING_FINISHED = "json_saving_finished";
	}

	public interface AdsKeys {
		public static final String INTERSTITIAL_UNIT_ID = "";
	}

	public interface Preferences {
		public static final String PREVIEW = "preview_mode";
	}

	public interface ShareConstants {
		/**
		 * Short codes for share targets; a code matches only if it equals one of these strings
		 * exactly.
		 */
		public static final String FACEBOOK = "fb";
		public static final String TWITTER = "tw";
		public static final String MAIL = "email";
	}
}
