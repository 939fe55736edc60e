package com.solmenix.ips.position;

public class GeofenceWrapper implements Geofence {

    static {
        System.loadLibrary("native-lib");
    }

    private String currentGeofenceId;

    @Override
    public boolean feedLocation(Point location) {
        // Wall-clock time is passed along so the native side can time-stamp each location.
        long ts = System.currentTimeMillis();
        boolean entered = feedLocationForGeofenceNative(ts, location);
        String newGeofenceID = getCurrentGeofenceIdNative();
        if (entered) {
            if (currentGeofenceId != null && !currentGeofenceId.equals(newGeofenceID)) {
            }
        }
        // The id is refreshed after every feed, whether entered or not.
        currentGeofenceId = getCurrentGeofenceIdNative();
        return entered;
    }

    public native boolean feedLocationForGeofenceNative(long ts, Point location);
    public native String getCurrentGeofenceIdNative();
}
