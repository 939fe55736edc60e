package com.solmenix.core;

import com.solmenix.core.models.MappedLocation;

/**
 * Interface for use devices where they could pass into a MappedLocation or out of a MappedLocation
 */

public interface MappedLocationCallback {

    /**
     * This is a hook for objects that respond to the device passing into or out of a new mapped location
     *
     * @param mappedLocation the mapped location that the device just passed into
     */
    void enteredLocation(MappedLocation mappedLocation);

    /**
     * Signals the end of a location context, i.e. the device has left the mapped location.
     */
    void leftLocation();
}
