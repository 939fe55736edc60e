/*
 * Turns the result of an entry check into an entered-location event carrying the resolved
 * location, or into no new location when nothing valid was found.
 */
package com.solmenix.core.location;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;

class EnteredLocationCallback implements BleLocationResolver.ResolveCallback {

    final MappedLocationResolveCallback callback;
    
    EnteredLocationCallback(BleLocationResolver owner, MappedLocationResolveCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onLocation(MappedLocation location) {
      String msg = "Entered new location with ML " + location;
      Log.d(BleLocationResolver.TAG, msg);
      callback.enteredLocation(location);
    }

    @Override
    public void onNoLocation() {
      Log.d(BleLocationResolver.TAG, "No valid ML detected.");
      callback.noNewLocation();
    }
  }
