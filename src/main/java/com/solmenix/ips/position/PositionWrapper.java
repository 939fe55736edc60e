package com.solmenix.ips.position;

/**
 * Position instance - provides a suite of operations for filtering
 * and optimizing new location data against old.
 */
public class PositionWrapper implements PositionEngine {
    static {
        // Same library as GeofenceWrapper; a repeat load from the same class loader is ignored.
        System.loadLibrary("native-lib");
    }

    // region Predictor Implementation

    public Point[] predictPositions(Point mostRecentPos, Velocity velocity, double confidence) {
        // Two slots for the native call to fill; any slot it leaves empty stays null and is
        // skipped by PredictionScheduler.
        Point[] pointResults = { null, null };
        predictPositionsNative(pointResults, mostRecentPos, velocity, confidence);
        return pointResults;
    }

    // endregion

    // region RegionLockInterface Implementation

    @Override
    public void resetRegions() {
        resetRegionsNative();
    }

    @Override
    public boolean initializeAisleRegions(String aisleName) {
        return addAisleRegionsNative(aisleName);
    }

    @Override
    public void adjustCoordinateToRegion(Point point) {
        adjustPositionNative(point);
    }

    // endregion

    // region Native Methods

    public native void resetPredictionNative();

    public native void predictPositionsNative(Point[] predictedPoints,
        Point location, Velocity velocity, double confidence);

    public native boolean addAisleRegionsNative(String aisleName);

    public native void adjustPositionNative(Point point);

    public native void resetRegionsNative();

    // endregion
}
