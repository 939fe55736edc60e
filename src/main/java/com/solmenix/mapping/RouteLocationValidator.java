package com.solmenix.mapping;

import com.solmenix.core.location.Location;
import com.solmenix.core.location.filters.SirlLocationAugmenter;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;
import com.solmenix.mapping.routeutils.RouteGeometry;

import java.util.List;

/**
 * This class is used to augment locations reported by pips to ensure they make sense and lie on the route.
 * It determines if the movement the user is reporting fits with the current route segment and whether the
 * current point is reasonably close to the route. If so, an updated location is issued.
 */
public class RouteLocationValidator extends SirlLocationAugmenter {

    // The currently active route segment.
    private RouteSegment routeSegment;

    // The last sent location.
    private Location lastLocation;

    /**
     * Augments a location if possible. Returns null if no correction should be issued.
     * @param currentLocation The most recent location update from IPS
     */
    @Override
    protected Location augmentLocation(Location currentLocation) {

        // The nearest node on the segment to the current location.
        RoutingNode currentNode;

        // The paired route points defining the current segment of the route.
        Point a;
        Point b;

        // If this is the first update, just remember it.
        if(lastLocation == null) {
            // The first fix only seeds the comparison, and no correction is issued for it.
            lastLocation = currentLocation;
            return null;
        }

        // Otherwise, determine the first two points of the current route segment, if present.
        Location previousLocation = lastLocation;
        // The previous fix is replaced before any check, so rejected fixes also become the
        // baseline for the next comparison.
        lastLocation = currentLocation;
        // useRouteSegment must have been called before the second fix, or this dereferences null.
        List<RoutingNode> routeNodes = routeSegment.getSegmentNodes();
        // a and b are null when the segment has fewer than one or two nodes.
        a = routeNodes.size() >= 1 ? routeNodes.get(0).getPoint() : null;
        b = routeNodes.size() >= 2 ? routeNodes.get(1).getPoint() : null;

        // Determine whether the movement from the last to the current point shares a bearing with the segment.
        Point currentPoint = new Point(currentLocation);
        Point lastPoint = new Point(previousLocation);
        int commonBearing = RouteGeometry.getCommonBearing(lastPoint, currentPoint, a, b);
        // -1 means the movement shares no bearing with the segment.
        if(commonBearing != -1) {

            // Calculate the amount the user has strayed from the nearest point on the route.
            currentNode = RouteGeometry.findNearestNode(routeNodes, currentPoint);
            double xPerp = 0.0;
            double yPerp = 0.0;
            // In both branches xPerp ends up as the off-route distance and yPerp as the
            // along-route distance. Bearings 0 and 180 count as the Y axis, and every other
            // bearing counts as X.
            switch(commonBearing) {

                // If our common bearing was in the Y, account for how much we've strayed in the X because the Y is good.
                case 0:
                case 180:
                    xPerp = RouteGeometry.distanceBetween(currentNode.getNodeX(), 0, currentPoint.x, 0);
                    yPerp = RouteGeometry.distanceBetween(0, currentNode.getNodeY(), 0, currentPoint.y);
                    break;

                // If our common bearing was in the X, account for how much we've strayed in the Y because the X is good.
                default:
                    xPerp = RouteGeometry.distanceBetween(0, currentNode.getNodeY(), 0, currentPoint.y);
                    yPerp = RouteGeometry.distanceBetween(currentNode.getNodeX(), 0, currentPoint.x, 0);
                    break;
            }

            // Create a node offset object to describe the relationship. If it's a reasonable offset then
            // issue an updated location built from the current fix.
            RouteGeometry.NodeOffset closestNode = new RouteGeometry.NodeOffset(currentNode, xPerp, yPerp);
            if(closestNode.isNearby()) {
                // The returned location keeps the fix's own coordinates; it is not moved onto the
                // node.
                return new Location.Builder()
                        .setX(currentPoint.x)
                        .setY(currentPoint.y)
                        .setXSpd(currentLocation.getXSpeed())
                        .setYSpd(currentLocation.getYSpeed())
                        .setConf(currentLocation.getConfidence())
                        .setTimestamp(currentLocation.getTimestamp())
                        .build();
            }
        }

        // If we've gotten here then no corrections should be issued.
        return null;
    }
    
    @Override
    protected void initializeForMl(MappedLocation ml) {
        // No per-location state is needed, so initialization only sets the inherited flag.
        mInitialized = true;
    }

    /**
     * Updates the route segment the validator will use to validate the next location.
     * @param newSegment The new route segment to use.
     */
    public void useRouteSegment(RouteSegment newSegment) {
        this.routeSegment = newSegment;
    }
}
