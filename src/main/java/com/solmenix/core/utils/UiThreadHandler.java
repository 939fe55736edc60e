package com.solmenix.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to execute a Runnable on the main UI thread
 *
 * Backed by Handlers
 */
public class UiThreadHandler {
    private android.os.Handler mMainHandler;

    private ThreadedHandler mThreadedHandler;

    /**
     * Each delayed wrapper still to run, with the runnable it posts. removeCallbacks and stop take
     * wrappers out, and a wrapper that is no longer here does nothing when its delay ends.
     */
    private final Map<Runnable, Runnable> mDelayedRunnables = new HashMap<Runnable, Runnable>();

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
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (mDelayedRunnables) {
                    if (mDelayedRunnables.remove(this) == null) return;
                }
                post(runnable);
            }
        };
        synchronized (mDelayedRunnables) {
            mDelayedRunnables.put(wrapper, runnable);
        }
        mThreadedHandler.postDelayed(wrapper, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        synchronized (mDelayedRunnables) {
            mDelayedRunnables.values().removeAll(Collections.singleton(runnable));
        }
        mThreadedHandler.removeCallbacks(runnable);
        mMainHandler.removeCallbacks(runnable);
    }

    public void stop() {
        synchronized (mDelayedRunnables) {
            mDelayedRunnables.clear();
        }
        mMainHandler.removeCallbacksAndMessages(null);
        mThreadedHandler.clearHandler();
    }
}
