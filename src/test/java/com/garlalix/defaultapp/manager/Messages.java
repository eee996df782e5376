package com.garlalix.defaultapp.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A main-thread handler that records the codes it receives, with a wait that runs the main looper
 * while background tasks finish.
 */
class Messages {
    final List<Integer> received = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what);
        }
    };

    boolean await(int what) throws InterruptedException {
        for (int i = 0; i < 500 && !received.contains(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return received.contains(what);
    }
}
