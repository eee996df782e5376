package com.garlalix.defaultapp.animation.fragment.impl;

import android.view.View;

import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;

import java.util.Map;

/**
 * Provides implementation of the view transition when the transition is configured to
 * not show any effect
 */
public class NoEffectTransition implements Transition {
    private TransitionListener listener;

    /**
     * This method is called with the complete configuration details of the transition
     *
     * @param config   - The configuration details of the transition
     * @param listener - The listener that can be used by implementations to notify appropriate events
     */
    @Override
    public void init(Map<String, Object> config, TransitionListener listener) {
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
        // Start and end are both reported before this call returns, with no animation between
        // them; the listener must already be set by init.
        listener.onTransitionStart(in, out, isGoBack);
        in.setVisibility(View.VISIBLE);
        in.bringToFront();
        // GONE rather than INVISIBLE, so the outgoing view also stops taking layout space.
        out.setVisibility(View.GONE);
        listener.onTransitionEnd(in, out, isGoBack);
    }
}
