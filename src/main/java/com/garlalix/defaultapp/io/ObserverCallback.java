package com.garlalix.defaultapp.io;

import android.os.Bundle;

/**
 * Receives a page's publish/subscribe events (a Bundle whose "publish" map holds event and json).
 */
public interface ObserverCallback {

    void handleCallback(Bundle bundle);
}
