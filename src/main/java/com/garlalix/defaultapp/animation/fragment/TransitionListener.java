package com.garlalix.defaultapp.animation.fragment;

import android.view.View;

/**
 * Told by a Transition when its animation between two views starts and ends.
 */
public interface TransitionListener {

    void onTransitionStart(View in, View out, boolean isGoBack);

    void onTransitionEnd(View in, View out, boolean isGoBack);
}
