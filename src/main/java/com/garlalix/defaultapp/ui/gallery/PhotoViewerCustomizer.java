package com.garlalix.defaultapp.ui.gallery;

import android.view.View;

import com.garlalix.defaultapp.dto.AlbumItem;

import java.util.List;
import java.util.Map;

/**
 * The chrome of the photo gallery: toolbars, per-photo decoration and views inserted between
 * the photos (AlbumsActivity, AlbumsPagerAdapter).
 */
public interface PhotoViewerCustomizer {

    /**
     * Views to insert between the photos, keyed by pager position; null for none.
     */
    Map<Integer, View> getCustomViews(List<AlbumItem> albums);

    /** The bar laid over the top of the pager, or null. */
    View getTopToolbar();

    /** The bar laid over the bottom of the pager, or null. */
    View getBottomToolbar();

    /**
     * Called when the page at position is selected; data is null for an inserted custom view.
     */
    void setCurrentIndex(int position, View page, AlbumItem data);

    /** Called when the photo of page is tapped. */
    void onTap(View page);

    /**
     * Decorates a freshly inflated photo page and returns the view to show (page or a wrapper).
     */
    View getCustomView(int position, View page, AlbumItem data);
}
