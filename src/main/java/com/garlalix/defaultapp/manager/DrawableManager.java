/*
 * Caches ready thumbnails, records which URL each ImageView waits for, and runs at most one
 * ThumbnailTask per URL. fetchDrawableOnThread serves a cached bitmap at once. Otherwise it shows
 * the placeholder and starts a task if none is running for that URL. The task downloads and
 * subsamples the image on a pool thread, then posts itself to the main-looper handler. The handler
 * caches the bitmap and sets it on every view still waiting for that URL. destroy cancels the
 * tasks and drops queued results, so none arrives after it.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Loads album grid thumbnails off the UI thread into ImageViews, keeping them in a memory cache.
 * Grid cells are recycled, so an ImageView shows only the image last asked for it.
 */
public class DrawableManager extends BaseManager {

    private static final String TAG = DrawableManager.class.getSimpleName();
    private static final int MSG_THUMBNAIL_LOADED = 1;

    /**
     * Capped at an eighth of the heap limit, counted in bytes through sizeOf; a 256 MB limit gives
     * 32 MB of thumbnails.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /** The URL each ImageView waits for. */
    private final Map<ImageView, String> mTargets = new WeakHashMap<ImageView, String>();
    /**
     * URLs with a download running, so two cells asking for one URL start only one task.
     */
    private final Set<String> mLoading = new HashSet<String>();
    private final int mThumbnailSize;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_THUMBNAIL_LOADED) {
                ThumbnailTask task = (ThumbnailTask) msg.obj;
                mAsyncTasks.remove(task);
                mLoading.remove(task.mUrl);
                // A failed load caches nothing, so a later request for the URL tries again; views
                // waiting for it keep the placeholder.
                if (task.mBitmap != null) {
                    mCache.put(task.mUrl, task.mBitmap);
                }
                Iterator<Map.Entry<ImageView, String>> targets = mTargets.entrySet().iterator();
                while (targets.hasNext()) {
                    Map.Entry<ImageView, String> target = targets.next();
                    // A recycled view asked for another URL since has a different value here and
                    // is left untouched.
                    if (task.mUrl.equals(target.getValue())) {
                        if (task.mBitmap != null) {
                            target.getKey().setImageBitmap(task.mBitmap);
                        }
                        // Served or failed, the view stops waiting, so a repeat load of the same
                        // URL will not touch it.
                        targets.remove();
                    }
                }
            }
        }
    };

    public DrawableManager(Context context) {
        // Grid cells are about a third of the screen wide.
        mThumbnailSize = context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    /**
     * Shows the image at url in imageView: at once from the cache, else the placeholder until it
     * has loaded.
     */
    public void fetchDrawableOnThread(String url, ImageView imageView) {
        Bitmap cached = mCache.get(url);
        if (cached != null) {
            // Forgets any earlier wait, so a slower load for the cell's previous URL cannot
            // overwrite this image.
            mTargets.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        mTargets.put(imageView, url);
        imageView.setImageResource(R.drawable.gallery_default_photo);
        // add is false while a load is running; this view is then served by that task through
        // mTargets.
        if (mLoading.add(url)) {
            ThumbnailTask task = new ThumbnailTask();
            mAsyncTasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Drops the cache, the pending loads and their results.
     */
    public void destroy() {
        cleanup();
        mHandler.removeCallbacksAndMessages(null);
        mTargets.clear();
        mLoading.clear();
        mCache.evictAll();
    }

    /** Downloads one image and decodes it scaled down to about the thumbnail size. */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        String mUrl;
        Bitmap mBitmap;

        @Override
        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];
            try {
                byte[] data = IOUtils.toByteArray(new URL(mUrl));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds this pass only fills outWidth and outHeight.
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sampleSize = 1;
                // Doubles the sample size while both sides stay at least the thumbnail size. With
                // a 360 px target and a 2000x1500 image, 2 and 4 pass, and 8 would give 250 < 360,
                // so it decodes 500x375.
                while (options.outWidth / (sampleSize * 2) >= mThumbnailSize
                        && options.outHeight / (sampleSize * 2) >= mThumbnailSize) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {
                Log.w(TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mBitmap = bitmap;
            // The shared maps are updated by the handler, which destroy clears.
            mHandler.obtainMessage(MSG_THUMBNAIL_LOADED, this).sendToTarget();
        }
    }
}
