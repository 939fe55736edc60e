package com.solmenix.core.utils;

import com.solmenix.core.listeners.Listener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for values that are polled while listeners are registered.
 *
 * Polling starts when the first listener registers and stops once
 * no valid listeners remain. Subclasses define what data model type T
 * to poll for and implement startPolling() and stopPolling().
 *
 * Null updates are ignored; any other update is passed on to all listeners.
 */
public abstract class DataPoller<T> extends ListenableValue<T> implements Pollable {

    protected boolean mPolling = false;

    @Override
    public void update(T value) {
        if (value == null) {
            return;
        }

        super.update(value);
    }

    @Override
    public void registerListener(Listener<T> listener) {
        // Stale references are purged first so that garbage-collected listeners do not count
        // toward the empty check.
        cleanupInvalidListeners();
        if (hasNoListeners()) {
            // Polling starts only when going from no listeners to one. start() is also guarded by
            // mPolling.
            start();
        }

        super.registerListener(listener);
    }

    private void start() {
        if (mPolling) {
            return;
        }

        mPolling = true;
        startPolling();
    }

    private void stop() {
        if (!mPolling) {
            return;
        }

        mPolling = false;
        stopPolling();
    }

    private boolean hasNoListeners() {
        return mListenerRefs.size() <= 0;
    }

    private void cleanupInvalidListeners() {
        // remove invalid listeners
        List<WeakReference<Listener<T>>> invalidRefs = new ArrayList<>(mListenerRefs);
        for (WeakReference<Listener<T>> listenerRef : invalidRefs) {
            if (listenerRef == null || listenerRef.get() == null) {
                mListenerRefs.remove(listenerRef);
            }
        }
    }

    @Override
    public void deregisterListener(Listener<T> listener) {
        super.deregisterListener(listener);
        // Cleanup runs after removal, so polling stops once only collected listeners remain.
        cleanupInvalidListeners();

        if (hasNoListeners()) {
            stop();
        }
    }

    public boolean isPolling() {
        return mPolling;
    }

}
