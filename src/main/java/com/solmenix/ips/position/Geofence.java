package com.solmenix.ips.position;

public interface Geofence {
    /**
     * Returns true when the fed location counts as entering a geofence.
     */
    boolean feedLocation(Point location);

    /**
     * Adds a fence of radius margin around center. It is entered once locations have stayed
     * inside it for dwellDuration milliseconds.
     */
    void addGeofence(String geofenceId, Point center, double margin, int dwellDuration);

    /**
     * Removes every fence.
     */
    void resetGeofence();

    /**
     * Told the fence id on each entering; null stops the calls.
     */
    void setGeofenceRangeCallback(GeofenceRangeCallback callback);

    public static interface GeofenceRangeCallback {
        void onEntered(String geofenceId);
    }
 }
