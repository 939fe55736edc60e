package com.solmenix.mapping.routeutils;

import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;

import java.util.List;

public class RouteGeometry {
    /**
     * Used to determine a common bearing from two segments
     *
     * @param grandparent Grandparent Point
     * @param parent Parent Point
     * @param childA Child A Point
     * @param childB Child B Point
     * @return Common bearing, or -1 if there is none
     */
    public static int getCommonBearing(Point grandparent, Point parent, Point childA, Point childB) {
        int dirA, dirB;

        // With no grandparent, the points shift forward so that parent to childA is the first
        // segment.
        if(grandparent == null){
            grandparent = parent;
            parent = childA;
        }
        // Without a second child, compare against the segment from the start point to child A.
        if(childB == null){
            childB = childA;
            childA = grandparent;
        }

        if(childA == null || childB == null){
            return -1;
        }

        // Determine bearing relative to start point and parent.
        dirA = (int) bearingBetween(grandparent, parent);

        // Determine bearing of the second segment.
        dirB = (int) bearingBetween(childA, childB);

        // Both bearings are snapped to right angles, so the result is 0, 90, 180 or 270, or -1.
        if(dirA == dirB){
            return dirA;
        }
        // Return -1 when a common direction cannot be reduced.
        else{
            return -1;
        }
    }

    /**
     * Calculate bearing between two points
     *
     * @param a Source point.
     * @param b Destination point.
     * @return Bearing between the two points in degrees, snapped to the nearest right angle and normalised to range of a compass.
     */
    public static double bearingBetween(Point a, Point b) {
        double difX = b.x - a.x;
        double difY = b.y - a.y;
        // atan2 gives -180 to 180 degrees, with 0 along +x and positive angles toward +y.
        double atan = Math.toDegrees(Math.atan2(difY, difX));

        int[] possibleAngles = {-180, -90, 0, 90, 180};
        int minAngle = possibleAngles[0];
        double minRange = 360;
        for (int possibleAngle : possibleAngles) {
            // The angle is truncated toward zero, and on a tie the strict < keeps the earlier
            // candidate: 45 gives 0, -45 gives 270, 135 gives 90.
            double range = Math.abs(((int) atan) - possibleAngle);
            if (range < minRange) {
                minRange = range;
                minAngle = possibleAngle;
            }
        }

        // Maps -180 and 180 to 180 and -90 to 270, so results lie in 0 to 270.
        return (360 + minAngle) % 360;
    }

    public static class NodeOffset {
        private double offsetX, offsetY;

        public NodeOffset(RoutingNode node, double x, double y) {
            this.offsetX = x;
            this.offsetY = y;
        }

        // Whether the offsets are within the nearby threshold.
        public boolean isNearby() {
            // The comparison is signed, so any negative offset counts as nearby. The limits are 1
            // on x and 2 on y.
            if (offsetX < 1 && offsetY < 2) {
                return true;
            }
            return false;
        }
    }

    /**
     * Used to calculate the distance between two points
     *
     * @param x0 Location 1 X Pos
     * @param y0 Location 1 Y pos
     * @param x1 Location 2 X pos
     * @param y1 Location 2 Y Pos
     *
     * @return Distance between two points.
     */
    public static double distanceBetween(double x0, double y0, double x1, double y1) {
        double xCoeff = Math.pow(x1 - x0, 2);
        double yCoeff = Math.pow(y1 - y0, 2);
        return Math.sqrt((xCoeff + yCoeff));
    }

    /**
     * Find the nearest valid node based on current location
     *
     * @return Nearest routing node.
     */
    public static RoutingNode findNearestNode(List<RoutingNode> nodes, Point currentLocation){
        // nodes must not be empty, or get(0) throws IndexOutOfBoundsException. On equal distances
        // the first node wins.
        double lastDistance = Double.POSITIVE_INFINITY;
        int currentShortest = 1;
        int pos = 0; // Incremented before use so the first node is 1.
        for (RoutingNode node : nodes) {
            pos++;
            double px = currentLocation.x;
            double py = currentLocation.y;
            double nx = node.getNodeX();
            double ny = node.getNodeY();
            double distance = RouteGeometry.distanceBetween(nx, ny, px, py);
            if (distance < lastDistance) {
                currentShortest = pos;
                lastDistance = distance;
            }
        }
        return nodes.get(currentShortest - 1);
    }
}
