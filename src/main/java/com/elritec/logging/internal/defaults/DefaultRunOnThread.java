/*
 * Runs work on AsyncTask's shared thread pool, so tasks may run concurrently and in no fixed
 * order.
 */
package com.elritec.logging.internal.defaults;

import android.os.AsyncTask;

import com.elritec.logging.interfaces.LoggingRunOnThread;

public class DefaultRunOnThread implements LoggingRunOnThread {
    @Override
    public void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
