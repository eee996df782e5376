/*
 * Shows a photo album described by the "album_url" intent extra, either as a grid of thumbnails or
 * as a swipeable pager. onCreate parses the URL's query parameters into fields, builds one
 * AlbumItem per image URL, then opens the grid when album view is enabled and no index is given,
 * otherwise the pager at that index. Pager pages mix placeholder views tagged with AlbumItems and
 * custom views from a PhotoViewerCustomizer. Each newly selected page updates the customizer,
 * adjusts the progress bar and description, drives interstitial ad counters and reports an
 * analytics view. Back from the pager returns to the grid when album view is on; otherwise finish
 * releases resources and clears the static instance.
 */
package com.garlalix.defaultapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.AlbumsPagerAdapter;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.manager.DrawableManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.customdefault.DefaultCustomizationFactory;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class AlbumsActivity extends BaseActivity implements
        Constants.HandlerConstants {

    public static final String TAG = AlbumsActivity.class.getSimpleName();

    /**
     * Image URLs taken from the "list" parameter and URL-decoded; onCreate swaps in an empty list
     * when parsing left it null, and the grid adapter counts these directly.
     */
    List<String> mUrls;
    /**
     * One AlbumItem per entry of mUrls, in the same order, built by prepareAlbumItems; the
     * customizer only receives an unmodifiable view of it.
     */
    List<AlbumItem> mAlbumItems;
    /**
     * Captions split on commas, matched to images by position; null when the URL had no captions
     * parameter.
     */
    List<String> mCaptions;

    /**
     * -1 means no index was given; any value below zero picks the grid when album view is on, or
     * page 0 otherwise.
     */
    private int mIndex = -1;

    private static final String LIST = "list";
    private static final String INDEX = "index";
    private static final String CAPTIONS = "captions";
    private String mTitle;
    private boolean mIsDescriptionHider;
    private View mImageDescription;
    private LayoutInflater mLayoutInflater;
    /**
     * Pages of the pager as built by getMergedList; its size is the page count.
     */
    private List<View> mViews;
    private String mContextJson;
    private PhotoViewerCustomizer mGalleryCustomView;
    AlbumsPagerAdapter mAlbumsPagerAdapter;
    ViewPager mAlbumsViewPager;
    WebView mSelectedWebView;

    int mTotalPages = 0;
    private String mGalleryURL;
    private InterstitialAd interstitialAd;
    private Date startTime;
    /**
     * Position most recently passed to the page listener.
     */
    int mCurrentPos;
    /**
     * -1 means no page has been selected since the pager was last built, which makes the next
     * selection count as a launch for the interstitial.
     */
    private int mPreviousPosition = -1;
    private int mSwipeCount = 0;

    private int mBackStackCount;
    /**
     * Replaced by the parameters parsed from the album URL; stays this empty map when the URL is
     * empty or parsing fails.
     */
    private Map<String, String> shareParams = new HashMap<String, String>();
    /**
     * Set by callers; pushToBackground acts only while it is true and clears it afterwards.
     */
    private boolean mIsForeground = false;
    private boolean mShareEnabled = false;
    private boolean mAlbumViewEnabled = false;
    private GridView mAlbumGridView = null;
    private AlbumGridAdapter mAlbumGridAdapter = null;
    private DrawableManager mDrawableManager;
    private UserSettingManager mUserSettingsManager;
    /**
     * 0 while the grid is shown, 1 while the pager is shown, -1 before either; onBackPressed
     * branches on it.
     */
    private int mCurrentView = -1;
    /**
     * Cached grid so returning from the pager reuses it instead of inflating again; cleared when
     * back finally closes the activity.
     */
    private View mGridLayout = null;

    /**
     * Set at the end of onCreate and cleared in finish, so it is null before creation completes
     * and after the gallery closes.
     */
    public static AlbumsActivity mInstance;

    public static AlbumsActivity getInstance() {
        return mInstance;
    }

    /*
     * (non-Javadoc)
     * @see com.garlalix.defaultapp.ui.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        Log.d("Image Gallery","Resuming the activity");
        // The settings manager is fetched again on every resume, before the base class resumes.
        mUserSettingsManager = UserSettingManager.getInstance(this);
        super.onResume();
        // finish() destroys the drawable manager and clears mInstance on this path too.
        if (Utility.restoreHomeActivity(this)) {
            finish();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onRestart()
     */
    @Override
    protected void onRestart() {
        Log.d("Image Gallery","Restarting the activity");
        super.onRestart();
        // The result is ignored here, so unlike onResume the gallery stays open.
        Utility.restoreHomeActivity(this);
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be null or empty; parseUrl then only records it as mGalleryURL and both
        // lists are created empty below.
        String url = getIntent().getStringExtra("album_url");
        startTime = new Date();
        parseUrl(url);
        // parseUrl leaves mUrls null when the URL is empty or the list parameter yields nothing;
        // an empty list keeps prepareAlbumItems and the grid adapter from failing.
        if (mUrls == null) {
            mUrls = new ArrayList<String>();
        }
        if (mAlbumItems == null) {
            mAlbumItems = new ArrayList<AlbumItem>();
        }
        prepareAlbumItems();
        // Example: albumView=true with no index opens the grid; albumView=true&index=3 opens the
        // pager on page 3; no albumView and no index opens the pager on page 0.
        if(mAlbumViewEnabled && mIndex < 0) { //do not show grid view if an index is specified
            startAlbumGridView(); //show Album Gridview
        } else {
            startAlbumViewPager(Math.max(mIndex, 0)); //show Album View pager
        }
        mInstance = this;
        Utility.setActivity(AlbumsActivity.class);

    }

    /**
     * Content is swapped with setContentView, so the pager layout is dropped and rebuilt on the
     * next visit to the pager.
     */
    public void startAlbumGridView() {
        mCurrentView = 0;
        if (mGridLayout == null) //If grid layout is not initialized, initialize
            mGridLayout = initGridLayout();
        setContentView(mGridLayout);
    }

    /**
     * Inflates the grid, makes the top bar act as back, tints it from the theme file, and attaches
     * the adapter only when the network is available.
     */
    private View initGridLayout() {
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View albumLayout = mLayoutInflater.inflate(R.layout.albumgridview, null);
        mAlbumGridView = (GridView) albumLayout.findViewById(R.id.albumgrid);
        albumLayout.findViewById(R.id.album_top_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Top bar acts as the back button
                handleBack();
            }
        });

        try {

            // The theme file is "<appCustomisation>.json"; its photo viewer top toolbar entry
            // holds the background colour text.
            UserSettings appSettings = UserSettingManager.getInstance(this).getUserSettings();
            if (appSettings != null && appSettings.appCustomisation != null) {
                String themeData = FileManager.getTheme(this,appSettings.appCustomisation + ".json");
                if (null != themeData) { //Apply top bar customization
                    JSONObject themeObj = new JSONObject(themeData);
                    JSONObject galleryThemeObj = (JSONObject) themeObj.get(DefaultCustomizationFactory.PHOTOVIEWER);
                    String topBarString = galleryThemeObj.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR).getString(DefaultCustomizationFactory.BGCOLOR);
                    // Takes the text between the first "(" and the first ")" and splits it on
                    // commas; parts 0 to 2 are red, green, blue and part 3 is alpha, each passed
                    // to Integer.parseInt as is. Example: "rgba(10,20,30,255)" gives argb(255, 10,
                    // 20, 30).
                    String[] topBarRGBAVals = topBarString.substring(topBarString.indexOf("(") + 1, topBarString.indexOf(")")).split(",");
                    albumLayout.findViewById(R.id.album_top_layout).setBackgroundColor(Color.argb(Integer.parseInt(topBarRGBAVals[3]), Integer.parseInt(topBarRGBAVals[0]), Integer.parseInt(topBarRGBAVals[1]), Integer.parseInt(topBarRGBAVals[2])));
                }
            } //Theme data
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a network no adapter is set, the grid stays empty and mDrawableManager stays
        // null, which finish checks for.
        if(Utility.isNetworkAvailable(this)) {
            mDrawableManager = new DrawableManager(this);
            mAlbumGridAdapter = new AlbumGridAdapter();
            mAlbumGridAdapter.notifyDataSetChanged();
            mAlbumGridView.setAdapter(mAlbumGridAdapter);
        } else {
            albumLayout.findViewById(R.id.album_image_no_internet).setVisibility(View.VISIBLE);
        }
        return albumLayout;
    }

    /**
     * Builds a fresh layout and page list on each call, so views are rebuilt from mAlbumItems
     * every time the grid opens the pager.
     */
    private void startAlbumViewPager(final int imageIndex) {
        mCurrentView = 1;
        // Reset so the first selection in this pager counts as a launch and resets the ad
        // counters.
        mPreviousPosition = -1;
        RelativeLayout layout = new RelativeLayout(this);
        initViews(layout);
        setContentView(layout);
        mAlbumsPagerAdapter = new AlbumsPagerAdapter(mViews, this,null);
        mTotalPages = mViews.size();
        final ViewPager.OnPageChangeListener onPageChangeListener = getDefaultPageChangedListener();
        this.mAlbumsViewPager.setOnPageChangeListener(onPageChangeListener);
        
        // Runs the listener directly for the start page so the customizer, progress bar, ad and
        // analytics are set up before the delayed adapter attach; when setCurrentItem later
        // selects the same position, the listener's position check skips it.
        onPageChangeListener.onPageSelected(imageIndex);
        //Handler at load of pager to set item
        //A delay of 400ms is given for proper rendering of the view pager
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mAlbumsViewPager.setAdapter(mAlbumsPagerAdapter);
                mAlbumsPagerAdapter.notifyDataSetChanged();
                mAlbumsViewPager.setCurrentItem(imageIndex);
            }
        }.sendEmptyMessageDelayed(0, 400);
    }

    /**
     * Acts only when the position differs from the last one handled, so reselecting a page reports
     * nothing twice.
     */
    private ViewPager.OnPageChangeListener getDefaultPageChangedListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                Log.d(TAG,"pos" +pos);
                mCurrentPos = pos;
                if (mPreviousPosition != pos) {
                    int previousPosition = mPreviousPosition;
                    mPreviousPosition = pos;
                    View mView = mAlbumsPagerAdapter.getViewAt(pos);
                    // Image pages carry their AlbumItem as tag; a page without a tag gives null,
                    // which skips the analytics report below.
                    AlbumItem item = (AlbumItem) mView.getTag();
                    mGalleryCustomView.setCurrentIndex(pos, mView,item);
                    updateImageView(mView);
                    showInterstitial(previousPosition == -1);
                    if (item != null) {
                        sendAnalyticsForPhotoView(item);
                    }
                }
            }
        };
    }

    /**
     * Creates the ad lazily from the gallery interstitial setting in user settings; a launch
     * resets its counters, any other call counts a swipe, and every call reports a page view.
     */
    public void showInterstitial(boolean isLaunch) {
        if (interstitialAd == null) {
            UserSettingManager accessor = UserSettingManager.getInstance(this);
            UserSettings userSettings = accessor.getUserSettings();
            interstitialAd = new InterstitialAd(this,userSettings.galleryInterstitialAd);
        }
        if (isLaunch) {
            interstitialAd.resetCounters();
        } else {
            interstitialAd.reportSwipe();
        }
        interstitialAd.reportPageView();
    }

    private void updateImageView(View page) {
        mImageDescription = page.findViewById(R.id.image_description_layout);
        if (mIsDescriptionHider && null != mImageDescription) {
            mImageDescription.setVisibility(View.INVISIBLE);
        }
        View progressBar = page.findViewById(R.id.progress_bar);

        /* When there is no swiping remove the progress bar */
        if (mViews.size() == 1 && progressBar != null)
            progressBar.setVisibility(View.GONE);

        Object tag = page.getTag();
        if (tag != null && tag instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) tag;
            /* remove progressbar for local images. */
            if (progressBar != null && (item.url.startsWith("file://") || !Utility.isNetworkAvailable(this)))
                progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Parses the context JSON into a map with Gson; the map stays null when the JSON is missing or
     * fails to parse, and is handed to the customizer factory as is.
     */
    private void initViews(RelativeLayout layout) {
        Gson gson = new Gson();
        Map<?, ?> mContextData = null;
        try {
            mContextData = gson.fromJson(mContextJson, Map.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomizationFactory galleryCustomizationFactory = Utility.getCustomizerFactoryInstance(this);
        if (galleryCustomizationFactory != null){
        mGalleryCustomView = galleryCustomizationFactory.getPhotoViewerInstance(this, mContextData,
                Collections.unmodifiableList(mAlbumItems), new PhotoViewerActionUtils(this));
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mAlbumsViewPager = new ViewPager(this);
        mAlbumsViewPager.setLayoutParams(params);
        // The pager is added first and the toolbars after it, so the toolbars draw on top of the
        // pager.
        layout.addView(mAlbumsViewPager);

        if (mGalleryCustomView.getTopToolbar() != null) {
            View v = mGalleryCustomView.getTopToolbar();
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            v.setLayoutParams(params);
            layout.addView(v);
        }
        if (mGalleryCustomView.getBottomToolbar() != null) {
            View v = mGalleryCustomView.getBottomToolbar();
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            v.setLayoutParams(params);
            layout.addView(v);
        }
        // Custom views are keyed by the page position they should take; a null result merges as if
        // there were none.
        Map<Integer, View> customViews = mGalleryCustomView.getCustomViews(Collections
                .unmodifiableList(mAlbumItems));
        if (customViews != null)
            mViews = getMergedList(customViews);
        else
            mViews = getMergedList(new HashMap<Integer, View>());

    }

    /**
     * Starts with one tagged placeholder per album item, then inserts each custom view at its key,
     * shifting later pages right; a key equal to the current size appends and a larger key is
     * dropped. Example: items A, B, C with keys 1 then 4 give A, X, B, C, then Y appended; a key
     * of 9 would be skipped. Results depend on the order the map yields its keys.
     */
    private List<View> getMergedList(Map<Integer, View> map) {
        List<View> list = new ArrayList<View>();

        // Add the image views
        ListIterator<AlbumItem> iter = mAlbumItems.listIterator();
        while (iter.hasNext()) {
            AlbumItem item = iter.next();
            View v = new View(this);
            v.setTag(item);
            list.add(v);
        }
        // Add the custom image view
        Set<Integer> keys = map.keySet();
        Iterator<Integer> iterator = keys.iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            if (key < list.size())
                list.add(key, map.get(key));
            else if (key == list.size()) {
                list.add(map.get(key));
            }
        }

        return list;
    }

    /**
     * Does nothing on the last page.
     */
    public void next() {
        if (mAlbumsViewPager.getCurrentItem() != mAlbumsPagerAdapter.getCount() - 1)
            mAlbumsViewPager.setCurrentItem(mAlbumsViewPager.getCurrentItem() + 1);
    }

    /**
     * Does nothing on the first page.
     */
    public void prev() {
        if (mAlbumsViewPager.getCurrentItem() > 0)
            mAlbumsViewPager.setCurrentItem(mAlbumsViewPager.getCurrentItem() - 1);
    }

    /**
     * Every item gets the whole gallery URL as origUrl; a caption only when the captions list
     * reaches that position, and the title only when it is non-empty. Example: three URLs with
     * captions "a,b" leave the third item without a caption.
     */
    private void prepareAlbumItems() {

        for (int i = 0; i < mUrls.size(); i++) {
            AlbumItem albumItem = new AlbumItem();
            albumItem.origUrl = mGalleryURL;
            albumItem.url = mUrls.get(i);
            if (mCaptions != null && !mCaptions.isEmpty() && mCaptions.size() > i) {
                albumItem.caption = mCaptions.get(i);
            }

            if (!TextUtils.isEmpty(mTitle))
                albumItem.title = mTitle;
            mAlbumItems.add(albumItem);
        }

    }

    private void parseUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A "#" would otherwise start the URI fragment and cut off the rest of the query;
            // mGalleryURL also keeps this replaced form.
            url = url.replaceAll("##", "~~");
            Uri uri = Uri.parse(url);
            mTitle = uri.getQueryParameter("title");
            // Both flags are true only when the parameter reads "true" in any letter case; a
            // missing parameter means false.
            mShareEnabled = uri.getQueryParameter("enableShare") != null && uri.getQueryParameter("enableShare").equalsIgnoreCase("true");
            mAlbumViewEnabled = uri.getQueryParameter("albumView") != null && uri.getQueryParameter("albumView").equalsIgnoreCase("true");
            /* Get index of selected image */
            String index = uri.getQueryParameter(INDEX);
            String captions = uri.getQueryParameter(CAPTIONS);
            String contextJSON = uri.getQueryParameter("contextJson");
            if (!TextUtils.isEmpty(captions)) {
                mCaptions = new ArrayList<String>();
                // Splitting on commas means a single caption cannot contain a comma.
                Collections.addAll(mCaptions, captions.split(","));
            }
            if (!TextUtils.isEmpty(contextJSON))
                mContextJson = contextJSON;
            if (!TextUtils.isEmpty(index)) {
                mIndex = Integer.valueOf(index);
            }
            /* Get the url list */
            String[] list = Utility.splitUrl(uri.getQueryParameter(LIST));
            if (list != null) {
                mUrls = new ArrayList<String>();
                Collections.addAll(mUrls, list);
                for (int i = 0; i < mUrls.size(); i++){
                    try {
                        // Each entry is decoded once more as UTF-8 in place; if decoding throws,
                        // that entry keeps its previous text.
                        mUrls.set(i, URLDecoder.decode(mUrls.get(i), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Share parameters come from the still-encoded query; on failure shareParams keeps
                // its earlier value.
                setShareParams(Utility.parseUrl(uri.getEncodedQuery()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Set even when the URL is null or empty.
        mGalleryURL = url;
    }

    /**
     * It will send event to Analytics engine for each image view
     */
    protected void sendAnalyticsForPhotoView(AlbumItem item) {
        // Resets the view start time for each page shown and reports it with the item's origUrl
        // and title; nothing is sent when no analytics instance exists.
        startTime = new Date();
        if (AnalyticsFactory.getAnalyticsInstance() != null) AnalyticsFactory.getAnalyticsInstance().reportGalleryView(startTime, item.origUrl, item.title);
    }

    @Override
    public void finish() {
        // Only set when the grid was built with a network connection.
        if(mDrawableManager != null) {
            mDrawableManager.destroy();
        }
        PagerFragment.callCallbackOnBackShow(this);
        // Cleared before super.finish so getInstance no longer returns a closing activity.
        mInstance = null;
        super.finish();
    }

    /**
     * @return the mViews
     */
    public List<View> getViews() {
        return mViews;
    }

    /**
     * @return the mViewPager
     */
    public ViewPager getViewPager() {
        return mAlbumsViewPager;
    }

    /**
     * @return the mGalleryCustomView
     */
    public PhotoViewerCustomizer getGalleryCustomView() {
        return mGalleryCustomView;
    }

    public void setBackStackCount(int backStackCount){
        mBackStackCount = backStackCount;
    }

    public int getBackStackCount(){
        return mBackStackCount;
    }

    /**
     * Whenever there is a need to push the gallery to background.
     */
    public void pushToBackground(){
        // Posts to a new Handler and from there to the UI thread; FLAG_ACTIVITY_REORDER_TO_FRONT
        // brings an existing GarlalixCruzActivity forward instead of stacking a new one.
        if ( mIsForeground) {
            /** necessary to send the gallery to background */
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(AlbumsActivity.this,GarlalixCruzActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(i);
                            mIsForeground = false;
                        }
                    });

                }
            });
        }
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public void setIsForeground(boolean mIsForeground) {
        this.mIsForeground = mIsForeground;
    }

    public boolean isShareEnabled() {
        return mShareEnabled;
    }

    public boolean isAlbumViewEnabled() {
        return mAlbumViewEnabled;
    }

    public Map<String, String> getShareParams() {
        return shareParams;
    }

    private void setShareParams(Map<String, String> shareParams) {
        this.shareParams = shareParams;
    }

    @Override
    public void onBackPressed() {
        if(isAlbumViewEnabled() && mCurrentView == 1)
            startAlbumGridView();
        else{
            mGridLayout = null;
            finish();
        }
    }

    /**
     * Used by the grid's top bar so tapping it behaves like the back key.
     */
    public void handleBack() {
        onBackPressed();
    }

    /**
     * Adapter used to display the album images in a grid
     */
    private class AlbumGridAdapter extends BaseAdapter {

        /**
         * Counts mUrls rather than mAlbumItems; positions match because items are built one per
         * URL in order.
         */
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return mUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Grid items are disabled so the GridView does not treat them as clickable; taps go
            // through the image's own click listener instead.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view and its ViewHolder tag, inflating a new item only when none
            // is given.
            View gridItemView = convertView;
            ViewHolder viewHolder;
            if (gridItemView == null) {
                gridItemView =
                        getLayoutInflater().inflate(R.layout.album_grid_item, parent,
                                false);
                viewHolder = new ViewHolder();
                assert gridItemView != null;
                viewHolder.imageView = (ImageView) gridItemView.findViewById(R.id.album_image);
                gridItemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) gridItemView.getTag();
            }

            // Loads the image asynchronously into the holder's view on each bind; the manager is
            // non-null here because the adapter is attached only after it is created.
            mDrawableManager.fetchDrawableOnThread(mUrls.get(position), viewHolder.imageView);

            // The listener is set again on every bind so a recycled view opens the position it now
            // shows.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAlbumViewPager(position);
                }
            });
            return gridItemView;
        }

        /**
         * Caches the item's ImageView so recycled items skip findViewById.
         */
        class ViewHolder {
            ImageView imageView;
        }
    }
}
