package com.qozix.tileview.geom;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"). Turns map coordinates into pixels of the
 * full-size image (scale 1) and back: the bounds given to {@code defineBounds} span the image, left to right and
 * top to bottom. Without bounds, map coordinates are pixels.
 */
public class CoordinateTranslater {
    private int width;
    private int height;
    private double left;
    private double top;
    private double right;
    private double bottom;
    private boolean hasBounds = false;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        hasBounds = true;
    }

    double toPixelX(double x) {
        return hasBounds ? (x - left) / (right - left) * width : x;
    }

    double toPixelY(double y) {
        return hasBounds ? (y - top) / (bottom - top) * height : y;
    }

    public int translateX(double x) {
        return (int) Math.round(toPixelX(x));
    }

    public int translateY(double y) {
        return (int) Math.round(toPixelY(y));
    }

    public int translateAndScaleX(double x, float scale) {
        return (int) Math.round(toPixelX(x) * scale);
    }

    public int translateAndScaleY(double y, float scale) {
        return (int) Math.round(toPixelY(y) * scale);
    }

    /** From a pixel of the image shown at the given scale back to the map's x. */
    public double translateAndScaleAbsoluteToRelativeX(float x, float scale) {
        double pixel = x / scale;
        return hasBounds ? left + pixel / width * (right - left) : pixel;
    }

    public double translateAndScaleAbsoluteToRelativeY(float y, float scale) {
        double pixel = y / scale;
        return hasBounds ? top + pixel / height * (bottom - top) : pixel;
    }
}
