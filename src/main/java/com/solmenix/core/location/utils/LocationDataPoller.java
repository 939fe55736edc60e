/*
 * Runs the location notifier so that polling is switched on while live listeners are registered
 * and off once the last one goes. Registering prunes cleared weak references and calls start if
 * the list is then empty; deregistering removes the listener, prunes, and calls stop if nothing is
 * left. The mPolling flag makes start and stop return early when already in the requested state.
 * Null locations are dropped before reaching the notifier's update.
 */
package com.solmenix.core.location.utils;

import com.solmenix.core.listeners.Listener;
import com.solmenix.core.location.Location;
import com.solmenix.core.utils.Pollable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.NotImplementedError;

public class LocationDataPoller extends LocationNotifier implements Pollable {
    /**
     * Set before startPolling and cleared before stopPolling, so repeated start or stop calls do
     * nothing.
     */
    protected boolean mPolling = false;

    private boolean hasNoListeners() {
        return mListenerRefs.size() <= 0;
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

    @Override
    public void startPolling() {
        throw new NotImplementedError();
    }

    @Override
    public void stopPolling() {
        throw new NotImplementedError();
    }

    @Override
    public void update(Location loc) {
        // Keeps a null location from reaching the notifier, where it would replace a stored
        // location and notify listeners with null.
        if (loc != null) {
            super.update(loc);
        }
    }

    private void cleanupInvalidListeners() {
        // Iterates over a copy while removing from the shared list; both null entries and
        // references whose listener was garbage collected are dropped.
        List<WeakReference<Listener<Location>>> deadWeaks = new ArrayList<>(mListenerRefs);
        for (WeakReference<Listener<Location>> ref : deadWeaks) {
            if (ref != null && ref.get() != null)
                continue;
            mListenerRefs.remove(ref);
        }
    }

    @Override
    public void registerListener(Listener<Location> listener) {
        // Pruning first means a list holding only cleared references counts as empty, so start is
        // called; it returns at once if polling is already flagged on.
        cleanupInvalidListeners();

        if (hasNoListeners()) start();

        super.registerListener(listener);
    }

    @Override
    public void deregisterListener(Listener<Location> listener) {
        super.deregisterListener(listener);

        // Pruning after removal lets stop run when the removed listener was the last live one,
        // even if dead references were still listed.
        cleanupInvalidListeners();

        if (hasNoListeners())
            stop();
    }

    /**
     * Whether the polling job is currently running.
     */
    public boolean isPolling() {
        return mPolling;
    }
}
