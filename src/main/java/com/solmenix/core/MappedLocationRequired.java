package com.solmenix.core;

import com.solmenix.core.models.MappedLocation;

/**
 * Objects that need a MappedLocation to be initialised, such as a location engine.
 */

public interface MappedLocationRequired {
    /**
     * Initializes the object for the given mapped location.
     */
    void initializeForMappedLocation(MappedLocation mappedLocation);
}
