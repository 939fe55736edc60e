package com.solmenix.core.location;

/**
 * When sent by LocationOrchestrator, the location has not yet passed through the filter
 * augmenters.
 */
public interface LocationUpdateListener {
    /**
     * Updates the {@link LocationUpdateListener} with a new {@link Location}
     *
     * @param location The updated {@link Location}
     */
    void onLocationUpdate(Location location);
}
