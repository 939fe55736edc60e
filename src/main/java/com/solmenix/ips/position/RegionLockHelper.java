/*
 * Wraps a RegionLockInterface and adjusts points in place. It judges the adjustment a success
 * unless either coordinate became NaN.
 */
package com.solmenix.ips.position;

public class RegionLockHelper {

// region Constructors

    public RegionLockHelper(RegionLockInterface regionLockInterface) {
        this.regionLock = regionLockInterface;
        regionsInitialized = false;
    }

    // endregion

// region Public Methods

    public void clearRegions() {
        regionLock.resetRegions();
    }

    public boolean fixPointToAisle(Point point) {
        regionLock.adjustCoordinateToRegion(point);

        // A NaN coordinate means the point could not be placed. For example, (3.2, NaN) returns
        // false, and PositionDispatcher then drops the point, which stays modified.
        return !(Double.isNaN(point.x)) && !Double.isNaN(point.y);
    }

    public boolean initRegions(String aisleName) {
        regionsInitialized = regionLock.initializeAisleRegions(aisleName);
        return regionsInitialized;
    }

// endregion

// region Members

    private RegionLockInterface regionLock;
    private boolean regionsInitialized;

// endregion
}
