/*
 * Runs posted runnables on a new HandlerThread per post. Each post or postDelayed starts a thread
 * and handler and stores them in the fields. The wrapped runnable then calls finishRun, which
 * clears the fields if its handler is still current and otherwise quits only its own looper.
 * clearHandler drops queued work and quits the current thread, and subclasses call it with
 * initializeHandler directly.
 */
package com.solmenix.core.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadedHandler {

    private final String mThreadName;
    protected Handler mHandler;
    private HandlerThread mHandlerThread;


    public ThreadedHandler(String threadName) {
        mThreadName = threadName;
    }

    /**
     * Used to post {@link Runnable}s inside a secondary android thread.
     * The handler is cleared after the runnable has run.
     *
     * @see Handler
     * @see HandlerThread
     */
    public void post(final Runnable runnable) {
        initializeHandler();
        if (mHandler != null) {
            // Captured so finishRun can tell whether this run's handler is still current after
            // later posts have replaced it.
            final Handler handler = mHandler;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    finishRun(handler);
                }
            });
        }
    }

    public void postDelayed(final Runnable runnable, long delayMillis) {
        initializeHandler();

        if (mHandler != null) {
            final Handler handler = mHandler;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    finishRun(handler);
                }
            }, delayMillis);
        }
    }

    public void removeCallbacks(Runnable runnable) {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Sets mHandler and mHandlerThread to null.
     */
    protected void clearHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    private synchronized void finishRun(Handler handler) {
        // Example: two posts in a row create handlers A and then B. When A's runnable finishes,
        // mHandler is B, so only A's looper quits and B keeps running.
        if (mHandler == handler) {
            clearHandler();
        } else {
            handler.getLooper().quit();
        }
    }

    /**
     * Initializes mHandler and mHandlerThread.
     */
    protected synchronized void initializeHandler() {
        mHandlerThread = new HandlerThread(mThreadName);
        mHandlerThread.start();

        if (mHandlerThread != null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }
}
