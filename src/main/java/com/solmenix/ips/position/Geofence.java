package com.solmenix.ips.position;

public interface Geofence {
    /**
     * Returns true when the fed location counts as entering a geofence.
     */
    boolean feedLocation(Point location);

    public static interface GeofenceRangeCallback {
        void onEntered(String geofenceId);
    }
 }
