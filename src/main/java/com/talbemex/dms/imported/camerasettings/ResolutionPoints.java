package com.talbemex.dms.imported.camerasettings;

import android.graphics.Point;

/**
 * Simple source of (X,Y) coordinates for camera resolution in a way that the Comparable interface can be used.
 *
 */
public class ResolutionPoints extends Point implements Comparable<Point> {

    public ResolutionPoints(int x, int y){
        super();
        this.set(x,y);
    }

    @Override
    public int compareTo(Point point) {
        // Orders by pixel area only: 640x480 (307200) sorts before 1280x720 (921600), and sizes
        // with equal area compare as 0.
        int secondArea = point.x * point.y;
        return ((x * y) - secondArea);
    }
}
