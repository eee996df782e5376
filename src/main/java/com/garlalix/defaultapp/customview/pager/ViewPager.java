package com.garlalix.defaultapp.customview.pager;

import android.content.Context;
import android.support.v4.view.PopulatingViewPager;
import android.util.AttributeSet;

/**
 * The app's pager: the support ViewPager (so its PageTransformer, OnPageChangeListener and page
 * indicators apply) with a public populate().
 */
public class ViewPager extends PopulatingViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
