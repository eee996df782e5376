package com.garlalix.defaultapp.animation.viewpager;

import android.app.Activity;
import android.view.View;

import com.garlalix.defaultapp.animation.model.TransitionsConfig;
import com.garlalix.defaultapp.animation.viewpager.impl.GlassTransformer;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.manager.UserSettingManager;

/**
 * Gives the pager's page transformer for the user settings' article swipe transition.
 */
public class TransitionFactory {

    private static final String GLASS = "Glass";

    /**
     * @return a GlassTransformer with its config entry when articleSwipeTransition is "Glass"
     * (any case), otherwise null (no transformer)
     */
    public static ViewPager.PageTransformer getTransition(Activity activity, View root) {
        TransitionsConfig transitions = UserSettingManager.getInstance(activity).getUserSettings().transitions;
        if (GLASS.equalsIgnoreCase(transitions.articleSwipeTransition)) {
            return new GlassTransformer(root, transitions.config.get(transitions.articleSwipeTransition));
        }
        return null;
    }
}
