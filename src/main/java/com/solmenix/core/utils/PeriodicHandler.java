package com.solmenix.core.utils;

/**
 * Runs a given runnable at a fixed interval on a background thread
 */
public class PeriodicHandler extends ThreadedHandler {
    /**
     * The inherited post and postDelayed clear the handler after their runnable runs, which also
     * ends a running periodic loop.
     */
    private boolean mStarted = false;

    public PeriodicHandler(String threadName) {
        super(threadName);
    }

    /**
     * Starts running a given runnable instance at a given period. Returns immediately if called
     * multiple times while the periodic handler is already running.
     * @param runnable Runnable to run at a given interval.
     * @param periodMillis Period to run runnable in milliseconds.
     */
    public void start(final Runnable runnable, final long periodMillis) {
        if (mStarted) {
            return;
        }

        mStarted = true;
        // Each start creates a fresh thread, and stop clears both the handler and the thread.
        initializeHandler();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rescheduling happens before the runnable runs, so the period is measured between
                // starts. A slow run does not delay the next one.
                mHandler.postDelayed(this, periodMillis);
                runnable.run();
            }
        });
    }

    /**
     * Starts running a given runnable instance at a given period after a given delayed
     * time. Returns immediately if called multiple times while the periodic handler is already
     * running.
     * @param runnable Runnable to run at a given interval.
     * @param periodMillis Period to run runnable in milliseconds.
     * @param delayMillis delay in milliseconds before posting runnable.
     */
    public void startDelayed(final Runnable runnable, final long periodMillis,
                             long delayMillis) {
        if (mStarted) {
            return;
        }

        mStarted = true;
        initializeHandler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(this, periodMillis);
                runnable.run();
            }
        }, delayMillis);
    }

    /**
     * Stops the running periodic handler. Returns immediately if called
     * while the periodic handler is already stopped.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;
            // Removes the pending repost and quits the thread, which ends the loop. A later start
            // can then begin again.
            clearHandler();
        }
    }
}
