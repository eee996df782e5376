package com.garlalix.defaultapp.animation.fragment.impl;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.view.View;

import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;

import java.util.Map;

/**
 * Slides the incoming view to its resting place while the outgoing view animates to the alpha and
 * scale in config; the outgoing view is then hidden and reset.
 */
public class SlideScaleTransition implements Transition {
    private Map<String, Object> config;
    TransitionListener listener;

    /**
     * This method is called with the complete configuration details of the transition
     *
     * @param config   - The configuration details of the transition
     * @param listener - The listener that can be used by implementations to notify appropriate events
     */
    @Override
    public void init(Map<String, Object> config, TransitionListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * Contains the actual implementation of the view transition and the associated animation
     *
     * @param in       - The view that has to be made visible
     * @param out      - The view that has to be shown out
     * @param isGoBack - Whether the transition is applied for forward movement or backward press action
     */
    @Override
    public void animate(View in, View out, boolean isGoBack) {
        // Starts one full width off screen: right going forward, left going back. Example: width
        // 1080 starts at 1080 or -1080, and both end at 0.
        if (isGoBack)
            in.setTranslationX(-in.getWidth());
        else {
            in.setTranslationX(in.getWidth());
        }
        in.setVisibility(View.VISIBLE);
        in.bringToFront();
        listener.onTransitionStart(in, out, isGoBack);

        // background is optional and goes through Color.parseColor, e.g. "#FF0000"; it tints the
        // parent until the end, then is cleared to transparent.
        if (config.get("background") != null)
            ((View) in.getParent()).setBackgroundColor(Color.parseColor(config.get("background").toString()));

        // alpha, scaleX, scaleY, inDuration and outDuration must all be present and numeric, or
        // this throws. Durations are milliseconds.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", Float.parseFloat(config.get("alpha").toString()));
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", Float.parseFloat(config.get("scaleX").toString()));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", Float.parseFloat(config.get("scaleY").toString()));

        ObjectAnimator inAnimation = ObjectAnimator.ofFloat(in, "translationX", 0)
                .setDuration(Integer.parseInt(config.get("inDuration").toString()));
        ObjectAnimator outAnimation = ObjectAnimator.ofPropertyValuesHolder(out, alpha, scaleX, scaleY)
                .setDuration(Integer.parseInt(config.get("outDuration").toString()));
        // Only the out animation reports the end, so onTransitionEnd fires after outDuration even
        // if inDuration is longer.
        outAnimation.addListener(getAnimationListener(in, out, isGoBack));

        AnimatorSet animatorSet = new AnimatorSet();
        // onTransitionStart above has already fired before this 500 ms delay.
        animatorSet.setStartDelay(500);
        animatorSet.playTogether(inAnimation, outAnimation);
        animatorSet.start();
    }

    private Animator.AnimatorListener getAnimationListener(final View in, final View out, final boolean isGoBack) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (config.get("background") != null)
                    ((View) in.getParent()).setBackgroundColor(Color.TRANSPARENT);
                // Restores full alpha and scale at once so the hidden view is normal when shown
                // again.
                out.animate().alpha(1).scaleX(1).scaleY(1).setDuration(0).start();
                out.setVisibility(View.GONE);
                listener.onTransitionEnd(in, out, isGoBack);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }
}
