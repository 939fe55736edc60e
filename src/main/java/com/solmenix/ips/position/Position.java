/*
 * Holds lazily created process-wide defaults: one GeofenceWrapper, and one PositionWrapper. That
 * PositionWrapper is returned both as the Predictor and as the region locker, so both getters
 * share the same native-backed instance.
 */
package com.solmenix.ips.position;

public class Position {

// region Constructors

    private Position() { }

    // endregion

// region Getters

    public static Geofence getDefaultGeofence() {
        if (sDefaultGeofence == null) {
            sDefaultGeofence = new GeofenceWrapper();
        }
        return sDefaultGeofence;
    }

    public static Predictor getDefaultPredictor() {
        if (sDefaultPosition == null) {
            sDefaultPosition = new PositionWrapper();
        }
        return sDefaultPosition;
    }

    public static RegionLockInterface getDefaultRegionLocker() {
        // Creates the shared instance if getDefaultPredictor has not already done so, so either
        // getter may be called first.
        if (sDefaultPosition == null) {
            sDefaultPosition = new PositionWrapper();
        }
        return sDefaultPosition;
    }

    // endregion

    // region Members

    private static Geofence sDefaultGeofence;
    private static PositionEngine sDefaultPosition;

    // endregion
}
