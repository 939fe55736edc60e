/*
 * Passes a location from the repository to the owning resolver's pending callback, then clears
 * that callback so each callback gets at most one result. A valid location goes to enteredLocation
 * unless owner.minSightings is above 0 and differs from getNormId(). That case, and a null or
 * invalid location, send noNewLocation instead.
 */
package com.solmenix.core;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.MappedLocationRepository;

/* package-private implementation */
class MappedLocationListener implements MappedLocationRepository.LocationListener {
    final BleMappedLocationResolver owner;

    /* package-private */
    MappedLocationListener(BleMappedLocationResolver owner) {
        this.owner = owner;
    }

    @Override
    public void onLocation(MappedLocation location) {
        if (owner.resolveCallback != null) {
            if (location != null && location.isValid()) {
                if (owner.minSightings > 0 && owner.minSightings != location.getNormId()) {
                    Log.e("MappedLocationListener", "Single Store mode enabled, but non-matching ML found.");
                    owner.resolveCallback.noNewLocation();
                } else {
                    owner.resolveCallback.enteredLocation(location);
                }

            } else {
                Log.e("MappedLocationListener", "Resolved ML is null or invalid.");
                owner.resolveCallback.noNewLocation();
            }
        }

        // The callback is cleared even when it was already null, so a later delivery reaches
        // nobody until a new callback is set.
        owner.resolveCallback = null;
    }
}
