/*
 * Pager adapter for album photos. It starts from a list of page views, and on instantiateItem any
 * view tagged with an AlbumItem is rebuilt from album_item_layout. The image comes from a local
 * splash-data file, from a background download, or is a no-internet placeholder when offline. The
 * activity's gallery custom view then wraps the page and handles photo taps. The result is stored
 * back in mViews, so getViewAt returns the page as it is shown.
 */
package com.garlalix.defaultapp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Custom pager adapter which loads views from view pager and downloads images for albums pager
 */
public class AlbumsPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {

    private static final String TAG = AlbumsPagerAdapter.class.getSimpleName();
    /**
     * A copy of the list given to the constructor, indexed by pager position; pages replace their
     * entries as they are built.
     */
    List<View> mViews = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private AlbumsActivity mActivity;
    int mTouchSlop;
    protected Dialog mLoadingDlg;
    private View mImageDescriptionView;

    public AlbumsPagerAdapter(List<View> viewFlow, AlbumsActivity albumsActivity, Handler viewHandler) {
        this.mActivity = albumsActivity;
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViews.addAll(viewFlow);
        final ViewConfiguration configuration = ViewConfiguration.get(mActivity);
        mTouchSlop = configuration.getScaledTouchSlop();
    }


    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // Views without an AlbumItem tag are added to the pager as they are.
        if ((view.getTag() != null) && (view.getTag() instanceof AlbumItem)) {

            final AlbumItem item = (AlbumItem) view.getTag();

            // Inflated without a parent; the pager attaches it later with addView.
            final View albumLayout = mLayoutInflater.inflate(R.layout.album_item_layout, null);

            mImageDescriptionView = albumLayout.findViewById(R.id.image_description_layout);

            final PhotoView imgView = (PhotoView) albumLayout.findViewById(R.id.imageView_photo);
            String localUrl = FileManager.getLocalPathInSplashData(mActivity, item.url);
            // A file already saved in splash data is shown at once, without network or progress
            // bar.
            if (new File(localUrl).exists()) {
                ProgressBar progressBarView = (ProgressBar) albumLayout.findViewById(R.id.progress_bar);
                progressBarView.setVisibility(View.GONE);

                loadLocalImage(imgView, localUrl);
            }else{
                if (Utility.isNetworkAvailable(mActivity)) {
                    // The default photo shows until DownloadImageTask sets the downloaded bitmap.
                    imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_default_photo));
                    new DownloadImageTask(imgView, albumLayout).execute(item.url);
                } else {
                    imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_no_internet_photo));
                    ProgressBar progressBarView = (ProgressBar) albumLayout.findViewById(R.id.progress_bar);
                    progressBarView.setVisibility(View.GONE);
                }
            }
            imgView.setTag(position);

            Log.d(TAG, "url: " + item.url);

            TextView defaultTitle = (TextView) albumLayout.findViewById(R.id.title);
            TextView defaultDescription = (TextView) albumLayout.findViewById(R.id.caption);
            if(!TextUtils.isEmpty(item.caption)){
                defaultDescription.setText(item.caption);
            }
            if(!TextUtils.isEmpty(item.title)){
                defaultTitle.setText(item.title);
            }

            // The custom view may wrap or replace albumLayout; the tap listener and the stored
            // entry both use the returned view.
            view = mActivity.getGalleryCustomView().getCustomView(position, albumLayout, item);

            imgView.setOnPhotoTapListener(getOnPhotoTapListener(view));
            // The page keeps its AlbumItem tag, so the next instantiateItem for this position
            // inflates and loads it again instead of reusing it.
            view.setTag(item);
            mViews.set(position, view);

        }

        if (container instanceof ViewPager) {
            ((ViewPager) container).addView(view, 0);
        }
        return view;
    }

    /**
     * If decoding or opening the file fails, the error is printed and the image view keeps
     * whatever it showed.
     */
    private void loadLocalImage(PhotoView imgView, String localUrl) {
        try (FileInputStream inStream = new FileInputStream(localUrl)) {
            Bitmap loadedBitmap = BitmapFactory.decodeStream(inStream);
            imgView.setImageBitmap(loadedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE makes the pager destroy and re-create every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    public PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener(final View view) {
        return new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {
                mActivity.getGalleryCustomView().onTap(view);
            }
        };
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        PhotoView mphotoView;
        View mAlbumLayout;

        public DownloadImageTask(PhotoView imageView, View albumLayout) {
            this.mphotoView = imageView;
            this.mAlbumLayout = albumLayout;
        }

        /**
         * Only the first URL is used; any failure is printed and null is returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread, where the progress bar is hidden and the result is set even when
         * it is null.
         */
        protected void onPostExecute(Bitmap result) {
            if (mAlbumLayout.findViewById(R.id.progress_bar) != null) {
                mAlbumLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
            mphotoView.setImageBitmap(result);
        }
    }

    /**
     * @param index
     * @return the view at the given index
     */
    public View getViewAt(int index) {
        // Returns the page as last built by instantiateItem, or the original view if it has not
        // been built yet.
        return this.mViews.get(index);
    }
    
}
