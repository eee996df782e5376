package com.garlalix.defaultapp.factory;

import android.app.Activity;

import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;

import java.util.List;
import java.util.Map;

/**
 * Per-app plug-in point for the gallery and in-app browser chrome. The class named by
 * R.string.customization_factory implements it and is built with its public no-argument
 * constructor (Utility.getCustomizerFactoryInstance).
 */
public interface CustomizationFactory {

    /**
     * The gallery chrome for an album; contextData is the album URL's contextJson (may be null).
     */
    PhotoViewerCustomizer getPhotoViewerInstance(Activity activity, Map<?, ?> contextData,
            List<AlbumItem> albumItems, PhotoViewerActionUtils actionUtils);

    /**
     * The in-app browser chrome for the page at url.
     */
    InAppBrowserCustomizer getInAppBrowserCustomizer(Activity activity, String url,
            InAppBrowserActionUtils actionUtils);
}
