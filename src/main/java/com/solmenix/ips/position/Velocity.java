package com.solmenix.ips.position;

/**
 * A speed on the indoor map, in metres per time step.
 */
public class Velocity {
    public double x;
    public double y;

    public Velocity(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The velocity that takes {@code from} to {@code to} in {@code dt} time steps. */
    public static Velocity getVelocityBetween(Point from, Point to, int dt) {
        return new Velocity((to.x - from.x) / dt, (to.y - from.y) / dt);
    }
}
