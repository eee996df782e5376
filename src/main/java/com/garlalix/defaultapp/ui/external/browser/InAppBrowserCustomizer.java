package com.garlalix.defaultapp.ui.external.browser;

import android.view.View;

/**
 * The chrome of the in-app browser (WebviewActivity). Each toolbar view needs an id, because
 * the web view is laid out below the top one and above the bottom one.
 */
public interface InAppBrowserCustomizer {

    /** The bar above the web view, or null. */
    View getTopToolbar();

    /** The bar below the web view, or null. */
    View getBottomToolbar();

    /** A page of the browser started loading. */
    void onPageStarted(String url);

    /** A page of the browser finished loading. */
    void onPageFinished(String url);
}
