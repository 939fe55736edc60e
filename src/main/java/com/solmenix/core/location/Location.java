/*
 * Immutable position sample with x, y and z coordinates, per-axis speeds, a confidence and a
 * millisecond timestamp. The coordinate constructor sets the speeds to 0 and the confidence to -1.
 * The Builder starts every double at NaN, so any field left unset reads as NaN. The copy
 * constructor duplicates all fields.
 */
package com.solmenix.core.location;

public final class Location {
    private final double x, y, z, xSpd, ySpd, conf;
    private final long timestamp;

    public double getConfidence() {
        return conf;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getX() {
        return x;
    }

    public double getXSpeed() {
        return xSpd;
    }

    public double getY() {
        return y;
    }

    public double getYSpeed() {
        return ySpd;
    }

    public double getZ() {
        return z;
    }

    /**
     * Creates a new Location with the given coordinates
     *
     * @param x the x coordinate of this Location
     * @param y the y coordinate of this Location
     * @param z the z coordinate of this Location
     */
    public Location(double x, double y, double z) {

        this.x = x;
        this.y = y;
        this.z = z;
        //The following values are not calculated and get placeholder defaults
        this.xSpd = 0;
        this.ySpd = 0;
        this.conf = -1;
        // The timestamp is wall-clock time at construction, in epoch milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Creates a copy of the given Location
     *
     * @param location the Location to copy
     */
    public Location(Location location) {

        this.x = location.x;
        this.y = location.y;
        this.z = location.z;
        this.xSpd = location.xSpd;
        this.ySpd = location.ySpd;
        this.conf = location.conf;
        // Keeps the source's timestamp instead of taking the current time.
        this.timestamp = location.timestamp;
    }

    /**
     * Private, so Builder.build is the only way to reach it.
     */
    private Location(Builder builder) {

        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;

        this.xSpd = builder.xSpd;
        this.ySpd = builder.ySpd;

        this.conf = builder.conf;

        this.timestamp = builder.timestamp;
    }

    public static class Builder {

        private double x, y, z, xSpd, ySpd, conf;
        private long timestamp;

        public Builder() {

            // NaN lets callers detect unset values, for example Double.isNaN(getX()) after
            // building with only setY.
            this.x = Double.NaN;
            this.y = Double.NaN;
            this.z = Double.NaN;

            this.xSpd = Double.NaN;
            this.ySpd = Double.NaN;

            this.conf = Double.NaN;

            // Defaults to when the builder was created, not when build runs; setTimestamp
            // overrides it.
            this.timestamp = System.currentTimeMillis();
        }

        public Location build() {
            // Each call creates a new Location from the current values, so one builder can yield
            // several.
            return new Location(this);
        }

        public Builder setConf(double conf) {
            this.conf = conf;
            // Setters return this for chaining, as in new Builder().setX(1).setY(2).build().
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setX(double x) {
            this.x = x;
            return this;
        }

        public Builder setXSpd(double xSpd) {
            this.xSpd = xSpd;
            return this;
        }

        public Builder setY(double y) {
            this.y = y;
            return this;
        }

        public Builder setYSpd(double ySpd) {
            this.ySpd = ySpd;
            return this;
        }

        public Builder setZ(double z) {
            this.z = z;
            return this;
        }
    }
}
