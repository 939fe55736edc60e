/*
 * Splits a route's node list into segments, each ending at the first node seen for a new
 * destination id, then tracks progress through the first segment as location fixes arrive.
 * buildSegments must have produced at least one segment before updateLocation is given a second
 * fix, because the bearing check reads firstSegment(). Each on-route fix either advances the first
 * segment, or, when it is nearly used up, drops it and notifies the listener. The segment list and
 * the previous fix are state shared across calls, and reset clears both.
 */
package com.solmenix.mapping;

import com.solmenix.core.location.Location;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;
import com.solmenix.mapping.routeutils.RouteGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteSegments {
    /**
     * With one segment left, isLastSegment is true and the segment is not removed, so each later
     * on-route fix near its end fires this again.
     */
    public interface SegmentListener {
        void onSegmentComplete(boolean isLastSegment);
    }

    /**
     * In route order; index 0 is the segment being travelled, and updateLocation removes from the
     * front.
     */
    private List<RouteSegment> segments = new ArrayList<>();
    private SegmentListener listener;
    /**
     * Previous fix; the bearing check needs two fixes, so the first call after construction or
     * reset only stores one.
     */
    private Location lastLocation;

    public void setListener(SegmentListener listener)
    {
        this.listener = listener;
    }

    public void clearListener()
    {
        this.listener = null;
    }

    public RouteSegment firstSegment()
    {
        return segments.isEmpty() ? null : segments.get(0);
    }

    public List<RouteSegment> getSegments()
    {
        // Returns the live list, so changes made by the caller affect tracking.
        return segments;
    }

    public List<RoutingNode> getLastNodes()
    {
        List<RoutingNode> result = new ArrayList<>();

        for(RouteSegment seg : segments)
            result.add(seg.getLastNode());

        return result;
    }

    public void reset()
    {
        clearSegments();
        // Clearing the previous fix makes the next updateLocation only record its location and
        // return false.
        lastLocation = null;
    }

    public boolean updateLocation(Location loc)
    {
        // Stored before any check, so even a rejected fix becomes the previous fix for the next
        // call.
        Location prev = lastLocation;
        lastLocation = loc;

        if(prev == null)
            return false;

        //Check if movement corresponds with route bearing
        List<RoutingNode> nodes = firstSegment().getSegmentNodes();
        Point currentPt = new Point(loc);

        Point p1 = firstSegment().length() >= 1 ? nodes.get(0).getPoint() : null;
        Point p2 = nodes.size() >= 2 ? nodes.get(1).getPoint() : null;

        // A result of -1 from getCommonBearing counts as off route: it returns false and leaves
        // the segments untouched.
        if(RouteGeometry.getCommonBearing(new Point(prev),currentPt,p1,p2) == -1)
            return false;

        //We're still on route
        int currentIx = nodes.indexOf(RouteGeometry.findNearestNode(nodes,currentPt)) + 1;

        //If we're nearly at the end of the segment, notify of segment completion; otherwise
        //move the first segment forward
        if(firstSegment().length() <= 3)
        {
            // Reached when the first segment's length() is 3 or less.
            if(segments.size() <= 1) {
                if(listener != null)
                    listener.onSegmentComplete(true);
            }
            else {
                // Drops the finished segment before notifying, so the listener already sees the
                // next one as firstSegment().
                segments.remove(0);

                if(listener != null)
                    listener.onSegmentComplete(false);
            }
        }
        else
            segments.get(0).moveForward(currentIx);

        // True means the fix was accepted as on route. When the segment is not near its end, it
        // was moved forward to one past the nearest node's index: nearest at index 2 gives 3, and
        // a node not found in the list gives 0.
        return true;
    }

    public void buildSegments(List<RoutingNode> routeNodes)
    {
        clearSegments();

        List<RoutingNode> nodes = new ArrayList<>();
        // Used as a set of destination ids that have already closed a segment; a repeated id does
        // not split again.
        Map<Long,Boolean> dests = new HashMap<>();
        for(RoutingNode rn : routeNodes)
        {
            nodes.add(rn);
            // Nodes A, B (destination 7), C, D (destination 7), E (destination 9) give segments
            // [A,B] and [C,D,E]. Trailing nodes not followed by a new destination are not put in
            // any segment.
            if(rn.isDestination() && !dests.containsKey(rn.getNodeId()))
            {
                dests.put(rn.getNodeId(),true);
                RouteSegment seg = new RouteSegment(nodes);
                segments.add(seg);
                nodes = new ArrayList<>();
            }
        }
    }

    public void clearSegments()
    {
        // Each segment is cleared before the list is emptied.
        for(RouteSegment rs : segments)
            rs.clear();

        segments.clear();
    }
}
