/*
 * Clears, loads and snaps to per-aisle regions; PositionWrapper implements these natively.
 */
package com.solmenix.ips.position;

public interface RegionLockInterface {
    void resetRegions();

    boolean initializeAisleRegions(String aisleName);

    void adjustCoordinateToRegion(Point point);
}
