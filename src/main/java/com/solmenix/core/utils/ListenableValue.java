package com.solmenix.core.utils;

import com.solmenix.core.listeners.Listener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenableValue<T> {
    protected List<WeakReference<Listener<T>>> mListenerRefs = new CopyOnWriteArrayList<>();
    protected T mCurrent;

    /**
     * Equal values are ignored, so listeners hear only real changes; setting null when already
     * null notifies nobody.
     */
    public void update(T value) {
        // If value is null but we previously had a value,
        // OR value is NOT null but is not equal to what we have,
        // notify of change
        if ((value == null && mCurrent != null) ||
                (value != null && !value.equals(mCurrent))) {
            mCurrent = value;
            notifyListeners();
        }
    }

    public T getCurrent() {
        return mCurrent;
    }

    /**
     * Register a new listener to be notified when this ListenableValue updates.
     * Listeners are held weakly, so the caller must keep its own reference to the listener.
     */
    public void registerListener(Listener<T> listener) {
        // The new listener receives the current value at once, unless no value has been set yet.
        mListenerRefs.add(new WeakReference<Listener<T>>(listener));
        if (null != mCurrent) {
            // Notify the newly-set listener of the current value of this Listenable
            listener.onUpdate(mCurrent);
        }
    }

    public void deregisterListener(Listener<T> listener) {
        for (WeakReference<Listener<T>> listenerRef : mListenerRefs) {
            Listener<T> registered = listenerRef.get();
            if (registered == null || registered == listener) {
                // Remove any garbage-collected or explicitly-removed listeners
                mListenerRefs.remove(listenerRef);
                if (registered == listener) {
                    break;
                }
            }
        }
    }

    private void notifyListeners() {
        for (WeakReference<Listener<T>> listenerRef : mListenerRefs) {
            Listener<T> listener = listenerRef.get();
            if (listener != null) {
                listener.onUpdate(mCurrent);
            } else {
                // Remove garbage-collected listeners
                mListenerRefs.remove(listenerRef);
            }
        }
    }

    /**
     * Clears without notifying; the next non-null update will then notify even if it equals the
     * old value.
     */
    public void clear() {
        mCurrent = null;
    }
}
