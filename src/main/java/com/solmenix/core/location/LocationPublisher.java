/*
 * Holds the latest Location and notifies registered listeners only when it changes, including a
 * change to null.
 */
package com.solmenix.core.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationPublisher {

  /**
   * The list is copy-on-write, so listeners may add or remove themselves during a dispatch without
   * disturbing the loop.
   */
  private List<LocationUpdateListener> listeners;
  private Location location;
  public LocationPublisher() {
    listeners = new CopyOnWriteArrayList<>();
  }
  public void removeListener(LocationUpdateListener listener) {
    listeners.remove(listener);
  }
  public void addListener(LocationUpdateListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  protected void dispatchLocation(Location newLocation) {
    boolean doDispatch = false;
    // Null after null, or a location equal to the stored one, sends nothing.
    if (newLocation == null && location != null) {
      doDispatch = true;
    } else if (newLocation != null && !newLocation.equals(location)) {
      doDispatch = true;
    }
    if (!doDispatch) {
      return;
    }
    location = newLocation;
    for (LocationUpdateListener listener : listeners) {
      listener.onLocationUpdate(location);
    }
  }

  public Location getLocation() {
    return location;
  }
}
