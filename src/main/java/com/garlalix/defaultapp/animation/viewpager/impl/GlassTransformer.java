/*
 * A ViewPager page transformer that keeps the configuration map it is given and leaves every page
 * unchanged as it scrolls.
 */
package com.garlalix.defaultapp.animation.viewpager.impl;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Map;

public class GlassTransformer implements ViewPager.PageTransformer {
    private Map<String, Object> config;

    public GlassTransformer(View root, Map<String, Object> config) {
        this.config = config;
    }

    @Override
    public void transformPage(View view, float position) {
    }
}
