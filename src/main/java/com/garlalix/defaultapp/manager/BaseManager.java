package com.garlalix.defaultapp.manager;

import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the managers: keeps the tasks a manager starts so that cleanup() can cancel them. Tasks
 * may be added from worker threads, hence the copy-on-write list.
 */
public class BaseManager {

    protected List<AsyncTask> mAsyncTasks = new CopyOnWriteArrayList<>();

    /**
     * Cancels every task started through this manager and forgets them.
     */
    public void cleanup() {
        for (AsyncTask task : mAsyncTasks) {
            task.cancel(true);
        }
        mAsyncTasks.clear();
    }
}
