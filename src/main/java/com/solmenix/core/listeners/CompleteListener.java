package com.solmenix.core.listeners;

/**
 * A CompleteListener observes an event that completes in time at some point
 *
 */
public interface CompleteListener {

    /**
     * Called when the event has
     * completed without error
     */
    void onComplete();

    /**
     * Called when an error has occurred while processing
     * the event
     *
     * @param e The caught exception
     */
    void onError(Exception e);
}
