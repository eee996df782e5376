package com.garlalix.defaultapp.ui.customdefault;

import android.app.Activity;

import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;

import java.util.List;
import java.util.Map;

/**
 * The default customization factory: DefaultGalleryView for the gallery and
 * DefaultInAppBrowserView for the in-app browser. Its constants are the keys of the theme file
 * (UserSettings.appCustomisation + ".json", downloaded with the settings), e.g.
 * {"PHOTOVIEWER": {"TOPTOOLBAR": {"BGCOLOR": "rgba(0,0,0,200)", "STYLE": "1"},
 * "CAPTIONCOLOR": {...}}, "INAPPBROWSER": {"TOPTOOLBAR": {...}, "BOTTOMTOOLBAR": {...}}};
 * STYLE "1" selects black icons and text.
 */
public class DefaultCustomizationFactory implements CustomizationFactory {

    public static final String PHOTOVIEWER = "PHOTOVIEWER";
    public static final String INAPPBROWSER = "INAPPBROWSER";
    public static final String TOPTOOLBAR = "TOPTOOLBAR";
    public static final String BOTTOMTOOLBAR = "BOTTOMTOOLBAR";
    public static final String CAPTIONCOLOR = "CAPTIONCOLOR";
    public static final String BGCOLOR = "BGCOLOR";
    public static final String STYLE = "STYLE";

    @Override
    public PhotoViewerCustomizer getPhotoViewerInstance(Activity activity, Map<?, ?> contextData,
            List<AlbumItem> albumItems, PhotoViewerActionUtils actionUtils) {
        return new DefaultGalleryView(activity, contextData, actionUtils);
    }

    @Override
    public InAppBrowserCustomizer getInAppBrowserCustomizer(Activity activity, String url,
            InAppBrowserActionUtils actionUtils) {
        return new DefaultInAppBrowserView(activity, actionUtils);
    }
}
