/*
 * Adapts the local resolver's events to a ResolveCallback. Entered becomes onLocation and no-new
 * becomes onNoLocation, while left is dropped and gives no result.
 */
package com.solmenix.core.location;

import com.solmenix.core.models.MappedLocation;

class LocationCallbackAdapter implements MappedLocationResolveCallback {

    final BleLocationResolver.ResolveCallback callback;
    
    LocationCallbackAdapter(BleLocationResolver owner, BleLocationResolver.ResolveCallback callback) {
      this.callback = callback;
    }

    @Override
    public void enteredLocation(MappedLocation location) {
      callback.onLocation(location);
    }

    @Override
    public void leftLocation() {
      // empty
    }

    @Override
    public void noNewLocation() {
      callback.onNoLocation();
    }
  }
