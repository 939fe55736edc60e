package com.solmenix.core.utils;

/**
 * Provides a standardized interface for any class whose operation is
 * polling/looping in any way.
 */
public interface Pollable {

    /**
     * Will be invoked whenever the object should start polling input.
     * This is usually where the polling operation is started and one
     * should take care to ensure the polling is only started once,
     * even if the method is called several times.
     */
    void startPolling();

    /**
     * Will be invoked whenever the object should stop polling. One should
     * ensure the polling is only stopped once, even though the method may
     * be called several times.
     */
    void stopPolling();
}
