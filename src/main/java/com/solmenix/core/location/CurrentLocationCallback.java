/*
 * Reads the result of a re-resolution made while a location is held. A different location, or no
 * location at all, means the user left. The same location means nothing changed.
 */
package com.solmenix.core.location;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;

class CurrentLocationCallback implements BleLocationResolver.ResolveCallback {

    final MappedLocationResolveCallback callback;
    final BleLocationResolver owner;
    
    CurrentLocationCallback(BleLocationResolver owner, MappedLocationResolveCallback callback) {
      this.owner = owner;
      this.callback = callback;
    }

    @Override
    public void onLocation(MappedLocation location) {
      // The held location is compared with equals, and if none is held the result counts as still
      // valid.
      if (owner.mCurrentMappedLocation != null && 
          !owner.mCurrentMappedLocation.equals(location)) {
        String msg = "New ML %s does not match current ML %s";
        msg = String.format(msg, location, owner.mCurrentMappedLocation);
        msg += ". Stopping updates ... ";
        Log.d(BleLocationResolver.TAG, msg);
        callback.leftLocation();
      } else {
        Log.d(BleLocationResolver.TAG, "Current ML is still valid.");
        callback.noNewLocation();
      }
    }

    @Override
    public void onNoLocation() {
      Log.d(BleLocationResolver.TAG, "No new ML resolved. Stopping updates ... ");
      callback.leftLocation();
    }
  }
