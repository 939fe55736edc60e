/*
 * Checks whether a location or coordinate pair is usable. Null, fewer than two coordinates, or
 * negative infinity on either axis count as invalid.
 */
package com.solmenix.ips.position;

import com.solmenix.core.location.Location;

public class PositionUtils {
    private PositionUtils() { }

    public static boolean isValid(Location location) {
        return location != null && location.getX() != Double.NEGATIVE_INFINITY &&
                location.getY() != Double.NEGATIVE_INFINITY;
    }

    /**
     * Only the first two entries are checked; for example, {1.0, 2.0, -Infinity} is valid.
     */
    public static boolean isValid(double[] coords) {
        return coords != null && coords.length >= 2 &&
                coords[0] != Double.NEGATIVE_INFINITY &&
                coords[1] != Double.NEGATIVE_INFINITY;
    }
}
