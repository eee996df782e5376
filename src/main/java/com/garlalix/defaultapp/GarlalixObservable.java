package com.garlalix.defaultapp;

import android.os.Bundle;

import java.util.Observable;

/**
 * The app-wide publish/subscribe hub: pages observe it and publish() hands a Bundle to all of them;
 * a page leaves it with deleteObserver.
 */
public class GarlalixObservable extends Observable {

    public void publish(Bundle data) {
        setChanged();
        notifyObservers(data);
    }
}
