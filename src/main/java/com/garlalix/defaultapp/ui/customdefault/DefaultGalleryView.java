/*
 * Supplies the photo viewer's top toolbar and each photo's caption slider, and turns clicks into
 * calls on PhotoViewerActionUtils. The constructor inflates the header and styles it from the
 * user's theme JSON, keeping the photo viewer theme object for later caption styling.
 * getCustomViews records the album size, which setCurrentIndex uses for the "n of total" label, so
 * it has to run before pages are shown. The flag mIsToolbarsVisible, flipped by onTap, decides
 * whether the header and each caption slider show. getCustomView wires the caption's slide-up and
 * slide-down animations for each page.
 */
package com.garlalix.defaultapp.ui.customdefault;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;
import com.garlalix.defaultapp.util.Utility;

import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Default Gallery Customizer Class to handle image viewer's top toolbar,
 * captions and back/share actions.
 */
public class DefaultGalleryView implements PhotoViewerCustomizer,
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView mImageCount;
	private TextView mBackBtn;
	private RelativeLayout mTopLayout;
	/**
	 * Shared by the header and the caption slider; starts visible and flips on each tap.
	 */
	private boolean mIsToolbarsVisible = true;
	private Context mContext;
	private Map<?, ?> mContextParams;
	private ImageView mShareBtn;
	private PhotoViewerActionUtils mActionUtils;
	private AlbumItem mCurrentItem;
	private LayoutInflater mInflater;
	/**
	 * Set to true once any item with a non-empty caption passes through getCustomView, and never
	 * reset. After that, the slide bar is no longer hidden for later items, even those without
	 * captions.
	 */
	private boolean mIsCaptionAvailable = false;
	private ImageView mGalleryBackBtn;
	/**
	 * Photo viewer section of the theme. It stays null when no theme is found, and caption clicks
	 * then skip styling.
	 */
	private JSONObject mThemeProperties;
	private static final String OF_TAG = " of ";

	/**
	 * Zero until getCustomViews runs, so a page shown earlier is labelled like "1 of 0".
	 */
	private int mTotalItems = 0;

	/**
	 * The context must be an Activity, because initViews casts it for the settings and theme
	 * lookups. initViews runs here, so getTopToolbar returns the inflated header from the start.
	 */
	public DefaultGalleryView(Context context, Map<?, ?> contextParams,
			PhotoViewerActionUtils photoViewerActionUtils) {
		mContextParams = contextParams;
		mContext = context;
		mActionUtils = photoViewerActionUtils;
		initViews();
	}
	

	@Override
	public Map<Integer, View> getCustomViews(List<AlbumItem> albums) {
		mTotalItems = albums.size();
		// Returning null adds no custom views; only the item count is kept.
		return null;
	}

	@Override
	public View getTopToolbar() {
		return mTopLayout;
	}

	@Override
	public View getBottomToolbar() {
		return null;
	}

	/**
	 * Method to initialize the top bar view and its operations. Inflates the
	 * header layout, applies the theme colors and sets up the click listeners.
	 */
	private void initViews() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTopLayout = (RelativeLayout) mInflater.inflate(
				R.layout.gallery_default_header, null);

		//Handle color scheme for top toolbar
		try {
			UserSettings appSettings  = UserSettingManager.getInstance((Activity)mContext).getUserSettings();
			if(appSettings != null && appSettings.appCustomisation!= null) {
				String theme = FileManager.getTheme((Activity)mContext, appSettings.appCustomisation+".json");
				if(theme != null) {
					//Read theme properties
					JSONObject themeObj = new JSONObject(theme);
					// Kept in a field so caption clicks can read the caption colors later. A
					// missing key throws JSONException and skips the remaining styling, but the
					// ids and listeners below are still set up.
					mThemeProperties = (JSONObject) themeObj.get(DefaultCustomizationFactory.PHOTOVIEWER);


					JSONObject topBarProperties = mThemeProperties.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR);
					RelativeLayout header = (RelativeLayout) mTopLayout.findViewById(R.id.www_gallery_top_layout);
					header.setBackgroundColor(Utility.getColorFromString(topBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
					TextView closeText = (TextView) header.findViewById(R.id.www_gallery_back_btn);
					TextView pageInfo = (TextView) header.findViewById(R.id.www_gallery_image_count);
					// Style "1" switches the share icon, close text and page counter to black.
					if("1".equals(topBarProperties.getString(DefaultCustomizationFactory.STYLE))){
						ImageView shareBtn = (ImageView) mTopLayout.findViewById(R.id.www_gallery_share);
						shareBtn.setImageResource(R.drawable.black_share_android);
						closeText.setTextColor(mContext.getResources().getColor(R.color.black));
						pageInfo.setTextColor(mContext.getResources().getColor(R.color.black));
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mImageCount = (TextView) mTopLayout.findViewById(R.id.www_gallery_image_count);
		mBackBtn = (TextView) mTopLayout.findViewById(R.id.www_gallery_back_btn);
		mBackBtn.setOnClickListener(this);
		// With album view enabled, the text back button is hidden and the image back button takes
		// its place; onClick routes both to goBack.
		if (mActionUtils.isAlbumViewEnabled()) {
			mBackBtn.setVisibility(View.GONE);
			mGalleryBackBtn = (ImageView) mTopLayout.findViewById(R.id.gallery_back_btn);
			mGalleryBackBtn.setVisibility(View.VISIBLE);
			mGalleryBackBtn.setOnClickListener(this);
		}
		mShareBtn = (ImageView) mTopLayout.findViewById(R.id.www_gallery_share);
		mShareBtn.setOnClickListener(this);
	}

	private void setPage(int position, int totalItems) {
		// position is zero-based: position 2 with 5 items shows "3 of 5".
		mImageCount.setText((position + 1) + OF_TAG + totalItems);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back and share are told apart by view id. Share is ignored until setCurrentIndex has
		// supplied a non-null item.
		if (((mBackBtn != null) && (id == mBackBtn.getId()))
				|| ((mGalleryBackBtn != null) && (id == mGalleryBackBtn
						.getId()))) {
			mActionUtils.goBack();
		} else if (((mShareBtn != null) && (id == mShareBtn.getId()) && (mCurrentItem != null))) {
			mActionUtils.share(mCurrentItem);
		}
	}

	/**
	 * While toolbars are hidden, the caption area is hidden. When toolbars are visible and a
	 * caption has been seen, it reopens collapsed, with the slide bar showing and the text hidden.
	 * Otherwise it is left as it is.
	 */
	private void showOrHideDesc(View view) {
		View desc = view.findViewById(R.id.photo_desc_slider_layout);
		if (desc != null && !mIsToolbarsVisible) {
			desc.setVisibility(View.GONE);
		} else if (desc != null && mIsToolbarsVisible && mIsCaptionAvailable) {
			desc.setVisibility(View.VISIBLE);
			RelativeLayout slideBar = (RelativeLayout) desc
					.findViewById(R.id.desc_slider_button_layout);
			slideBar.setVisibility(View.VISIBLE);
			View textLayout = desc.findViewById(R.id.desc_slider_text_layout);
			textLayout.setVisibility(View.GONE);
		}
	}

	private void showOrHideToolbars() {
		if (mIsToolbarsVisible) {
			mTopLayout.setVisibility(View.VISIBLE);
		} else {
			mTopLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCurrentIndex(int position, View view, AlbumItem data) {
		setPage(position, mTotalItems);
		// For a null item, the header is forced visible and share is hidden, while mCurrentItem
		// keeps its previous value.
		if (data != null) {
			mCurrentItem = data;
			// INVISIBLE rather than GONE keeps the share button's space in the header.
			mShareBtn.setVisibility(mActionUtils.isShareEnabled() ? View.VISIBLE : View.INVISIBLE);
			showOrHideDesc(view);
			showOrHideToolbars();
		} else {
			mTopLayout.setVisibility(View.VISIBLE);
			mShareBtn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onTap(View view) {
		// One shared flag drives both the header and the caption, so they show and hide together.
		mIsToolbarsVisible = !mIsToolbarsVisible;
		showOrHideToolbars();
		showOrHideDesc(view);
	}
	
	private int dpToPx(int dp) {
	    // For example, 150 dp at density 2.0 gives 300 px, the slide distance used below.
	    float density = mContext.getResources().getDisplayMetrics().density;
	    return Math.round(dp * density);
	}


	@Override
	public View getCustomView(int position, View view, final AlbumItem data) {

		if (data != null) {
			if (data.caption != null && data.caption.length() > 0) {
				mIsCaptionAvailable = true;
			}
			// The caption views are looked up in the page view, so each page layout must contain
			// these ids.
			final View desc = view.findViewById(R.id.photo_desc_slider_layout);
			TextView textView = (TextView) view.findViewById(R.id.desc_slider_text);
			// Captions are rendered as HTML; a null caption shows empty text.
			textView.setText(data.caption != null ? Html.fromHtml(data.caption) : "");
			final RelativeLayout slideBar = (RelativeLayout) desc.findViewById(R.id.desc_slider_button_layout);
			if (!mIsCaptionAvailable) {
				slideBar.setVisibility(View.GONE);
			}
			final View textLayout = desc
					.findViewById(R.id.desc_slider_text_layout);

			// Opening the caption applies the theme's caption colors and swaps the slide bar for
			// the text. The text then slides up from 150 dp below its place to its resting
			// position over 350 ms.
			slideBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//Handle color scheme for the caption
					try {
						if(mThemeProperties != null) {
							TextView descTextView = (TextView) textLayout.findViewById(R.id.desc_slider_text);
							JSONObject captionProperties = mThemeProperties.getJSONObject(DefaultCustomizationFactory.CAPTIONCOLOR);
							textLayout.setBackgroundColor(Utility.getColorFromString(captionProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
							if("1".equalsIgnoreCase(captionProperties.getString(DefaultCustomizationFactory.STYLE))){
								descTextView.setTextColor(mContext.getResources().getColor(R.color.black));
							}
						}									
					} catch (JSONException e) {
						e.printStackTrace();
					}

					textLayout.setVisibility(View.VISIBLE);
					slideBar.setVisibility(View.GONE);
					ObjectAnimator.ofFloat(textLayout, "translationY", 0, dpToPx(150));
					ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(textLayout, "translationY", dpToPx(150), 0);
					slideAnimation.setDuration(350);
					slideAnimation.start();

				}
			});
			

			// Closing slides the text down by 150 dp over 350 ms. After the same 350 ms delay, it
			// hides the text and restores the slide bar, so the views swap only once the slide has
			// ended.
			textLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ObjectAnimator.ofFloat(textLayout, "translationY", dpToPx(150), 0);
					ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(textLayout, "translationY", 0, dpToPx(150));
					slideAnimation.setDuration(350);
					slideAnimation.start();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
					    @Override
					    public void run(){
							textLayout.setVisibility(View.GONE);
							slideBar.setVisibility(View.VISIBLE);

					    }
					}, 350);

				}
			});
			// The caption area follows the current toolbar state, so a page built while toolbars
			// are hidden starts without its caption.
			if (!mIsToolbarsVisible) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * Method to open the link on ListView item selection
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Each list item is expected to be a JSONObject whose article_url is appended directly to
		// the app's base URL. If the key is missing, the exception is caught and no navigation
		// happens.
		JSONObject object = (JSONObject) adapter.getItemAtPosition(position);
		try {
			String baseUrl = ConfigurationManager.getBaseAppUrl(mContext);
			mActionUtils.navigateTo(baseUrl + object.getString("article_url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
