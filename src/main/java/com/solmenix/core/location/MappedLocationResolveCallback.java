/*
 * Extends MappedLocationCallback with a signal that resolution found no new location.
 */
package com.solmenix.core.location;

import com.solmenix.core.MappedLocationCallback;

public interface MappedLocationResolveCallback extends MappedLocationCallback {
    void noNewLocation();
}
