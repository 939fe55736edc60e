/*
 * Passes the backend's answer to one lookup started by BleLocationResolver.resolveScans on to a
 * ResolveCallback. A null or invalid location becomes onNoLocation, and so does a location from
 * another store when single-store mode is on.
 */
package com.solmenix.core.location;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.MappedLocationRepository;

class BackendResolveCallback implements MappedLocationRepository.LocationListener {

    final BleLocationResolver.ResolveCallback callback;
    final BleLocationResolver owner;
    
    BackendResolveCallback(BleLocationResolver owner, BleLocationResolver.ResolveCallback callback) {
      this.owner = owner;
      this.callback = callback;
    }

    @Override
    public void onLocation(MappedLocation location) {
      // The flag is cleared before any check, so even a rejected answer lets the next frame start
      // a new backend lookup.
      owner.resolving.set(false);
      if (location == null || !location.isValid()) {
        Log.e(BleLocationResolver.TAG, "Resolved ML is null or invalid.");
        callback.onNoLocation();
        return;
      }
      // A store id above zero turns the filter on; with id 12, a location whose norm id is 40 is
      // reported as none.
      if (owner.mSingleStoreLocationId > 0 &&
          owner.mSingleStoreLocationId != location.getNormId()) {
        Log.e(BleLocationResolver.TAG, "Single Store mode enabled, but non-matching ML found.");
        callback.onNoLocation();
        return;
      }
      callback.onLocation(location);
    }
  }
