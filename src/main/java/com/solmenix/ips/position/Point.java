package com.solmenix.ips.position;

import android.graphics.PointF;

import com.solmenix.core.location.Location;

/**
 * A position on the indoor map, in metres. The native library reads and writes x and y in place.
 */
public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point other) {
        this(other.x, other.y);
    }

    public Point(Location location) {
        this(location.getX(), location.getY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Takes the coordinates of the other point. */
    public void copy(Point other) {
        x = other.x;
        y = other.y;
    }

    public PointF asPointF() {
        return new PointF((float) x, (float) y);
    }
}
