package com.garlalix.defaultapp.animation.fragment;

import com.garlalix.defaultapp.animation.fragment.impl.NoEffectTransition;
import com.garlalix.defaultapp.animation.fragment.impl.SlideScaleTransition;

/**
 * Provides facility to get the view transition implementation based on the configuration
 */
public class TransitionFactory {

    /**
     * Returns an implementation of the Transition interface which can perform the view transition
     * based on the specified transitionType
     *
     * @param transitionType the configured transition type
     * @return the matching transition, or a transition without effect
     */
    public static Transition getTransition(String transitionType) {
        // The comparison ignores case, so "slideandscale" also matches. Every other value,
        // including the default "NONE", gives no effect; a null type throws NullPointerException.
        if (transitionType.equalsIgnoreCase("SlideAndScale"))
            return new SlideScaleTransition();
        else
            return new NoEffectTransition();
    }
}
