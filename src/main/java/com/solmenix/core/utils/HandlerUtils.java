/*
 * Static factories for the handler helpers; each call builds a new instance, and the private
 * constructor blocks instantiation.
 */
package com.solmenix.core.utils;

import android.content.Context;

public class HandlerUtils {
    private HandlerUtils() {

    }

    public static ThreadedHandler getThreadedHandler(String threadName) {
        return new ThreadedHandler(threadName);
    }

    public static UiThreadHandler getUiThreadHandler(Context context) {
        return new UiThreadHandler(context);
    }

    public static PeriodicHandler getPeriodicHandler(String threadName) {
        return new PeriodicHandler(threadName);
    }

    public static PeriodicUiThreadHandler getPeriodicUiThreadHandler(Context context) {
        return new PeriodicUiThreadHandler(context);
    }

    /**
     * Wraps the given handler, so stopping the returned periodic handler also stops that handler.
     */
    public static PeriodicUiThreadHandler getPeriodicUiThreadHandler(UiThreadHandler handler) {
        return new PeriodicUiThreadHandler(handler);
    }
}
