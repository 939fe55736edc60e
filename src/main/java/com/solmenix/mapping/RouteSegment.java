package com.solmenix.mapping;

import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the list of {@link RoutingNode}s that comprise a section of the route
 * the routing module is operating on.
 */
public class RouteSegment {

    // A list of nodes and points defining this segment.
    private List<RoutingNode> nodes;
    private List<Point> points;

    /***********************************************************************************************/
    /************************************* Public methods **************************************/
    /***********************************************************************************************/

    public RouteSegment(List<RoutingNode> destination) {
        // The caller's node list is kept as is, so clear and moveForward change it. Points are
        // copied from the nodes only once, here.
        this.nodes = destination;
        points = new ArrayList<>();
        for (RoutingNode currentNode : destination) {
            Point currentPoint = new Point(currentNode.getNodeX(), currentNode.getNodeY());
            points.add(currentPoint);
        }
    }

    public void clear() {
        nodes.clear();
    }

    /**
     * Returns the last node in this segment.
     */
    public RoutingNode getLastNode() {
        // This returns null for an empty segment.
        return nodes.size() == 0 ? null : nodes.get(nodes.size() - 1);
    }

    /**
     * Returns the list of nodes.
     */
    public List<RoutingNode> getSegmentNodes() {
        return this.nodes;
    }

    /**
     * Gets the list of points making up this segment.
     */
    public List<Point> getSegmentPoints() {
        return this.points;
    }

    /**
     * Returns the number of nodes in this segment.
     */
    public int length() {
        return nodes.size();
    }

    public void moveForward(int point) {

        // Drop the first nodes and points, or all of them if there are fewer.
        if(this.nodes.size() < point) {
            nodes.clear();
        } else if (point > 0) {
            nodes.subList(0, point).clear();
        }
        if(this.points.size() < point) {
            points.clear();
        } else if (point > 0) {
            points.subList(0, point).clear();
        }
    }
}
