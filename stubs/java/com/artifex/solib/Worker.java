/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each task's work() off the UI thread, in order, then its run() on the main looper. */
public class Worker {
    public interface Task {
        void work();

        void run();
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void add(final Task task) {
        mExecutor.execute(() -> {
            task.work();
            mMainHandler.post(task::run);
        });
    }
}
