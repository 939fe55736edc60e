package com.solmenix.core.listeners;

/**
 * The observer pattern for SIRL.
 *
 * @param <T> the Type to be returned to observers subscribed to this Listener
 */
public interface Listener<T> {

    /**
     * The onUpdate() function provides classes with a simple interface for implementing the observer pattern.<br/><br/>
     *
     * This function is intended to be called by the implementing class in order to notify observers on any changes
     * to the data they are interested in.
     *
     * @param update the updated data delivered to observers
     */
    void onUpdate(T update);
}
