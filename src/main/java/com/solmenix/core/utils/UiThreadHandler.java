package com.solmenix.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Used to execute a Runnable on the main UI thread
 *
 * Backed by Handlers
 */
public class UiThreadHandler {
    private android.os.Handler mMainHandler;

    private ThreadedHandler mThreadedHandler;

    public UiThreadHandler(Context context) {
        mMainHandler = new Handler(context.getMainLooper());
        mThreadedHandler = new ThreadedHandler("UiThreadHandler");
    }

    /**
     * Runs the task inline when already on the main thread, so callers there get it synchronously;
     * from any other thread it is queued on the main looper.
     */
    public void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * The delay elapses on the background handler, then the task goes through post() to reach the
     * main thread.
     */
    public void postDelayed(final Runnable runnable, long delayMillis) {
        mThreadedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                post(runnable);
            }
        }, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        mThreadedHandler.removeCallbacks(runnable);
        mMainHandler.removeCallbacks(runnable);
    }

    public void stop() {
        mMainHandler.removeCallbacksAndMessages(null);
        mThreadedHandler.clearHandler();
    }
}
