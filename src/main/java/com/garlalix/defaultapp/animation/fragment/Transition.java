package com.garlalix.defaultapp.animation.fragment;

import android.view.View;

import java.util.Map;

/**
 * Page transition contract. Implementations use the listener passed to init inside animate, so
 * init must run first; each animate reports one start and one end.
 */
public interface Transition {
    /**
     * This method is called with the complete configuration details of the transition
     *
     * @param config   - The configuration details of the transition
     * @param listener - The listener that can be used by implementations to notify appropriate events
     */
    void init(Map<String, Object> config, TransitionListener listener);

    /**
     * Contains the actual implementation of the view transition and the associated animation
     *
     * @param in       - The view that has to be made visible
     * @param out      - The view that has to be shown out
     * @param isGoBack - Whether the transition is applied for forward movement or backward press action
     */
    void animate(View in, View out, boolean isGoBack);
}
