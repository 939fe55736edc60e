package com.solmenix.core.utils;

import android.content.Context;

/**
 * Runs a task at a given interval through a {@link UiThreadHandler}.
 * Each post starts running the runnable right away.
 */
public class PeriodicUiThreadHandler {
    /**
     * Handler used to post the periodic runnables.
     */
    private UiThreadHandler mUiThreadHandler;
    /**
     * Shared by every loop this instance posts, so disabling it stops all of them on their next
     * tick.
     */
    private boolean mEnabled = false;
    /**
     * Also shared, so counted loops started by separate calls draw from one budget.
     */
    private int mCurrentRunCount = 0;

    public PeriodicUiThreadHandler(Context context) {
        mUiThreadHandler = new UiThreadHandler(context);
    }

    public PeriodicUiThreadHandler(UiThreadHandler handler) {
        mUiThreadHandler = handler;
    }

    /**
     * Posts a runnable on the UiThread every time interval. If this is being called multiple times
     * while this task is already being posted, calling post multiple times will result in multiple
     * runnable running at the specified interval.
     *
     * @param runnable Runnable task to run.
     * @param intervalMillis Interval to run runnable in milliseconds.
     */
    public void post(final Runnable runnable, final long intervalMillis) {
        mEnabled = true;

        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A loop ends on its next tick after mEnabled is cleared, not immediately.
                if (!mEnabled) {
                    removeCallbacks(this);
                } else {
                    mUiThreadHandler.postDelayed(this, intervalMillis);
                    runnable.run();
                }
            }
        });
    }

    /**
     * Posts a runnable on the UiThread every time interval. If this is being called multiple times
     * while this task is already being posted, calling post multiple times will result in multiple
     * runnable running at the specified interval.
     *
     * @param runnable Runnable task to run.
     * @param intervalMillis Interval to run runnable in milliseconds.
     * @param runCount Number of times to post.
     */
    public void post(final Runnable runnable, final long intervalMillis, final int runCount) {
        mEnabled = true;

        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post-increment means a runCount of 3 runs at counts 0, 1 and 2, and the
                // fourth tick stops. A runCount of 0 never runs.
                if (mEnabled && mCurrentRunCount++ < runCount) {
                    mUiThreadHandler.postDelayed(this, intervalMillis);
                    runnable.run();
                } else {
                    // This also clears mEnabled and resets the count, which ends every other loop
                    // on this instance.
                    removeCallbacks(this);
                }
            }
        });
    }

    /**
     * Removes the given runnable from the handler, disables periodic posting and
     * resets the run count.
     *
     * @param runnable The Runnable to remove.
     */
    public void removeCallbacks(Runnable runnable) {
        // Beyond removing the runnable, this disables all loops and resets the shared count.
        mUiThreadHandler.removeCallbacks(runnable);
        mEnabled = false;
        mCurrentRunCount = 0;
    }

    /**
     * Disables periodic posting, resets the run count and stops the underlying handler.
     */
    public void stop() {
        mEnabled = false;
        mCurrentRunCount = 0;
        mUiThreadHandler.stop();
    }
}
