/*
 * Passes fences and timestamped locations to the native library. A fence entry reaches the
 * callback only when the native current fence id differs from the id stored after the previous
 * feed.
 */
package com.solmenix.ips.position;

public class GeofenceWrapper implements Geofence {

    static {
        // Runs once when the class is initialised, before any native method can be called.
        System.loadLibrary("native-lib");
    }

    private String currentGeofenceId;
    private GeofenceRangeCallback rangeCallback;

    @Override
    public boolean feedLocation(Point location) {
        long ts = System.currentTimeMillis();
        boolean entered = feedLocationForGeofenceNative(ts, location);
        String newGeofenceID = getCurrentGeofenceIdNative();
        if (entered) {
            // The native id is dereferenced when entered is true, so it must be non-null then.
            // Staying in the same fence is not reported twice.
            if (rangeCallback != null && !newGeofenceID.equals(currentGeofenceId)) {
                rangeCallback.onEntered(newGeofenceID);
            }
        }
        // Stored after every feed, entered or not. resetGeofence sets it to null, so the next
        // entry is always reported.
        currentGeofenceId = getCurrentGeofenceIdNative();
        return entered;
    }

    @Override
    public void addGeofence(String geofenceId, Point center, double margin, int dwellDuration) {
        addGeofenceNative(geofenceId, center, margin, dwellDuration);
    }

    @Override
    public void resetGeofence() {
        resetGeofenceNative();
        currentGeofenceId = null;
    }

    @Override
    public void setGeofenceRangeCallback(GeofenceRangeCallback callback) {
        rangeCallback = callback;
    }

    public native boolean feedLocationForGeofenceNative(long ts, Point location);
    public native void addGeofenceNative(String geofenceId, Point center, double margin, int dwellDuration);
    public native void resetGeofenceNative();
    public native String getCurrentGeofenceIdNative();
}
