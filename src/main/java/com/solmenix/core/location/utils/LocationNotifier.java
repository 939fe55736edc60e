/*
 * Holds the latest location and pushes each change to listeners held through weak references, so a
 * garbage-collected listener is dropped rather than kept alive. update stores and broadcasts a
 * value only when it differs from the current one, and registerListener hands the stored value to
 * a new listener at once.
 */
package com.solmenix.core.location.utils;

import com.solmenix.core.listeners.Listener;
import com.solmenix.core.location.Location;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationNotifier {
    /**
     * Copy-on-write, so entries can be removed while the list is being iterated; each iterator
     * walks a snapshot.
     */
    protected List<WeakReference<Listener<Location>>> mListenerRefs = new CopyOnWriteArrayList<>();
    protected Location mCurrent;

    private void notifyListeners() {
        for (WeakReference<Listener<Location>> ref : mListenerRefs) {
            Listener<Location> l = ref.get();
            // A cleared reference found during a broadcast is removed on the spot.
            if (l != null)
                l.onUpdate(mCurrent);
            else
                mListenerRefs.remove(ref);
        }
    }

    public void clear() {
        // Does not notify listeners; afterwards any non-null location counts as a change in
        // update.
        mCurrent = null;
    }

    public Location getCurrent() {
        return mCurrent;
    }

    public void registerListener(Listener<Location> listener) {
        mListenerRefs.add(new WeakReference<>(listener));

        // Provide the last one immediately
        if (mCurrent != null)
            listener.onUpdate(mCurrent);
    }

    public void deregisterListener(Listener<Location> listener) {
        for (WeakReference<Listener<Location>> ref : mListenerRefs) {
            // Each call removes the first entry that is this listener, along with any already
            // cleared entries before it.
            Listener<Location> l = ref.get();
            if (l != null && l != listener) continue;
            mListenerRefs.remove(ref);
            if (l == listener) return;
        }
    }

    public void update(Location loc) {
        // Example: with nothing stored, update(null) does nothing; with a location stored,
        // update(null) stores null and notifies every live listener with null. An equal location
        // is ignored.
        if (loc == null && mCurrent == null)
            return;

        if (loc != null && loc.equals(mCurrent))
            return;

        mCurrent = loc;
        notifyListeners();
    }
}
