package com.solmenix.core.listeners;

import java.util.List;

/**
 * A BatchListener receives batches, as lists, of items of a specific type T.
 *
 * @param <T> the Type of the elements in the batch list
 *
 */
public interface BatchListener<T> {
    /**
     * The onUpdate() function provides classes with a simple interface
     * for implementing the observer pattern.<br/><br/>
     *
     * This function is intended to be called by the implementing
     * class in order to notify observers on any changes to the data
     * they are interested in.
     *
     * @param batch the updated batch to be delivered to observers
     */
    void onUpdate(List<T> batch);
}
