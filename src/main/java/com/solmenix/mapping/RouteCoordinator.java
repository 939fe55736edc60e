package com.solmenix.mapping;

import android.util.Log;
import android.util.Pair;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.config.AsyncSettings;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.listeners.BatchListener;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;
import com.solmenix.mapping.models.backend.RouteFactory;
import com.solmenix.mapping.routeutils.RerouteTimer;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteEvent;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteGeometry;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.mapping.ui.LocationMarker;
import com.solmenix.mapping.ui.MarkerGenerator;
import com.solmenix.mapping.ui.NumberedMarkerGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages route actions for a particular {@link MapFragment}. It has the following roles:
 * -It allows the user to view a route to one or more {@link RoutedObject}s
 * -It depicts the route on the map
 * -It updates the user location if necessary to keep them on the route
 * -It listens for when the user has reached their destination
 * -It requests a new route if the user strays from the current route
 */
public class RouteCoordinator extends CentrallyConfigured implements RerouteTimer.RerouteTimerListener,LocationUpdateListener, RouteSegments.SegmentListener {

    /**
     * The key objects required for this class to function.
     */
    private SirlMap map;
    SirlPipsManager pipsManager;

    private MarkerGenerator markerStyle = new NumberedMarkerGenerator();

    // List of ordered objects in a particular route.
    List<? extends RoutedObject> routeObjects;

    // A list of route <object, node> pairs representing each destination's nearest node on the path at
    // beginning of the current route segment.
    List<RouteNodePair> routePairs;

    // The last location sent from the main SirlLocationListener.
    Location lastLocation;

    // Route segments.
    RouteSegments routeSegments;

    // Location validator.
    RouteLocationValidator locationValidator;

    // The timer that will reroute after a set amount of time without the user checking in.
    RerouteTimer rerouteTimer;

    // Listeners.
    private RouteStatusListener routeStatusListener;
    private RouteEventListener routeEventListener;

    // Flags.
    private boolean routeRequestPending = false;
    private boolean hasMap = false;

    // In case there is no map at the time the request is made.
    private RouteRequest pendingRequest;

    /********************************************************************************/
    /******************************** Public methods  *******************************/
    /********************************************************************************/

    /**
     * Constructor for the object.
     */
    public RouteCoordinator(SirlPipsManager pipsManager, SirlMap map) {
        // With a null map, hasMap stays false. displayRoute then reports RouteError(6) and keeps a
        // pending request that setMap replays once a map arrives.
        this.pipsManager = pipsManager;

        if(map != null) {
            this.map = map;
            this.hasMap = true;
        }

        this.routeSegments = new RouteSegments();
        this.routePairs = new ArrayList<>();
        this.rerouteTimer = new RerouteTimer();
        this.locationValidator = new RouteLocationValidator();
    }

    /**
     * De-register route listeners, so nothing is listening to this objects interactions.
     */
    public void deregisterRouteListeners() {
        this.routeStatusListener = null;
        this.routeEventListener = null;
    }

    /**
     * Displays a route to the given route objects.
     * @param routeParams The route objects to route to
     */
    public void displayRoute(List<? extends RoutedObject> routeParams) {

        // Before we begin, clear any old route data.
        stopRoute();

        // If there is no map loaded, notify the listeners and save this routing request for later.
        if(!hasMap) {
            // The route is requested once setMap replays the pending request.
            RouteError err = new RouteError(6);
            if(routeStatusListener != null) routeStatusListener.onRouteFail(err);
            // Keep a copy, so the replay routes to the destinations as they were asked for.
            pendingRequest = new RouteRequest(RouteRequest.ROUTE_TO_PLACE,
                    routeParams == null ? null : new ArrayList<RoutedObject>(routeParams));
            return;
        }

        // Save the ordered route list and request the route.
        this.routeObjects = routeParams == null ? null : new ArrayList<RoutedObject>(routeParams);
        // routeObjects is a copy, so stopRoute and onSegmentComplete, which remove from it, leave
        // the caller's list as it was. The steps in the callback must run in
        // this order: segments are built first, then pairing reads their last nodes, then
        // startRoute reads routePairs.
        requestRoute(this.routeObjects, new BatchListener<RoutingNode>() {
            @Override
            public void onUpdate(List<RoutingNode> routingNodeList) {
                buildRouteSegments(routingNodeList);
                pairDestinationsWithNodes();
                startRoute();
            }
        });
    }

    /*
     * Gets the current route segment.
     */
    public RouteSegment getCurrentRouteSegment() {
        return routeSegments.firstSegment();
    }

    /**
     * Callback function for when a {@link com.solmenix.core.location.filters.SirlLocationFilter} filters a position.
     * @param newFix The {@link Location} this localizer returns. For example, this might be a more precise
     *                        location after the filter attempts refinement, or it might be the same location that
     *                        was put in if the filter doesn't do anything.
     */
    @Override
    public void onLocationUpdate(Location newFix) {
        lastLocation = newFix;
        // The path is redrawn only when the segments report a change. Every fix restarts the
        // reroute timer, so the timer fires only after a gap with no fixes at all.
        if(routeSegments.updateLocation(newFix)) {
            renderRoutePath();
        }
        rerouteTimer.interruptAndRestart();
    }

    /**
     * The function that is called if the map has gone longer than the allotted time without either
     * finding a reliable location to update to, or confirming that the user location hasn't changed.
     */
    @Override
    public void onRerouteTimerUp() {
        Log.d("RouteCoordinator", "No valid location update seen for the timeout duration. Requesting reroute...");

        // The timer and all listeners are detached before the new request. This stops segment and
        // location callbacks from acting on the old route while the new one loads.
        rerouteTimer.stop();
        routeSegments.clearListener();
        pipsManager.removeLocationAugmenter(locationValidator);
        pipsManager.deregisterLocationListener(this);

        // If a request is already pending, requestRoute returns at once and the listeners detached
        // above stay detached.
        requestRoute(routeObjects, new RouteUpdateListener(this));
    }

    /**
     * Callback function for when the next path segment reaches it's destination. May or may not
     * represent the final destination.
     * @param isFinalSegment Whether the segment finished is the last one of the route
     */
    @Override
    public void onSegmentComplete(boolean isFinalSegment) {

        // Determine the current nearest route object (the current destination).
        RouteNodePair closest = routePairs.get(0);

        // routePairs must be non-empty here. Index 0 is the current destination because pairs
        // follow segment order.
        RouteEvent ev = new RouteEvent(1, closest.first);
        if(routeEventListener != null) routeEventListener.onRouteEvent(ev);

        // Determine whether to stop the route or continue.
        if(isFinalSegment) {
            // stopRoute clears all route data before onRouteComplete, so the listener sees an
            // empty route.
            stopRoute();
            if(routeStatusListener != null) routeStatusListener.onRouteComplete();
        } else {
            // The validator switches to the new first segment before the finished destination is
            // dropped. routeObjects removes by object, routePairs by index.
            locationValidator.useRouteSegment(routeSegments.firstSegment());
            routeObjects.remove(closest.first);
            routePairs.remove(0);
            renderRoutePath();
            updateMarkers();
        }
    }

    /**
     * Allows one to attach route listeners.
     */
    public void registerRouteListeners(RouteStatusListener statusListener, RouteEventListener eventListener) {
        this.routeStatusListener = statusListener;
        this.routeEventListener = eventListener;
    }

    /**
     * Called if this object needs to update it's reference to the underlying map. NOTE: Bear in mind
     * it's possible for the map to be null. Keep that in mind when trying to update it or you'll
     * get a null object exception.
     * @param map The map this fragment should be displaying in (or null, for no map)
     */
    public void setMap(SirlMap map) {
        // This only acts when the reference changes, and any change stops the current route.
        // hasMap is never set back to false, even for a null map.
        if(map != this.map) {
            stopRoute();
            this.map = map;
            if(!hasMap) {
                hasMap = true;
                // The pending request is replayed only on the first map assignment. Because hasMap
                // is already true, displayRoute won't store a new pending request, so clearing it
                // afterwards is safe.
                if(pendingRequest != null) {
                    List<? extends RoutedObject> rParam = (List)pendingRequest.toMap().get(RouteRequest.ROUTE_PARAM);
                    displayRoute(rParam);
                    pendingRequest = null;
                }
            }
        }
    }

    /**
     * Stop and clear the route
     */
    public void stopRoute() {

        // Clear the data and halt remaining processes.
        rerouteTimer.stop();
        // These null checks allow stopRoute before any route exists. routeObjects stays null until
        // the first displayRoute.
        if(routePairs != null) routePairs.clear();
        if(routeSegments != null) {
            routeSegments.reset();
            routeSegments.clearListener();
        }
        // This empties the copy of the list last passed to displayRoute.
        if(routeObjects != null) routeObjects.clear();
        pipsManager.removeLocationAugmenter(locationValidator);
        pipsManager.deregisterLocationListener(this);

        // Remove and reset display items.
        if(map != null) {
            map.removeAdditionalUIComponents();
        }

    }

    /********************************************************************************/
    /******************************* Private methods  *******************************/
    /********************************************************************************/

    /**
     * Builds the route segments from the given nodes.
     * @param routingNodeList The nodes of the route
     */
    void buildRouteSegments(List<RoutingNode> routingNodeList) {

        // Use the last location and the nearest route point for first point display to create first guess
        // at the actual position.
        if(lastLocation != null) {
            // The list is non-empty here because requestRoute rejects null and empty routes. The
            // synthetic start point lies one third of the way from the last location toward the
            // first node. For example, location (0,0) and node (9,6) give (3,2).
            RoutingNode firstNode = routingNodeList.get(0);
            Point firstPoint = new Point(firstNode.getNodeX() * 1.0 / 3.0 + lastLocation.getX() * 2.0 / 3.0,
                    firstNode.getNodeY() * 1.0 / 3.0 + lastLocation.getY() * 2.0 / 3.0);
            // This inserts into the list received from the route request, so every segment after
            // it includes the synthetic point.
            routingNodeList.add(0, new RoutingNode(-1L, -1L, firstPoint.x, firstPoint.y, false));
        }

        // Build the segment conversion. In other words the robust segmenting and logic for handling the users path
        // during route and interpolating their position onto it between position updates.
        routeSegments.buildSegments(routingNodeList);
    }

    /**
     * Pairs the last node of each segment with the nearest destination.
     */
    void pairDestinationsWithNodes() {

        // With the beginning segment(s) built, determine the position on the segment nearest each destination
        // to act as that destinations display point.
        List<RoutingNode> nodes = routeSegments.getLastNodes();
        routePairs.clear();
        if(!nodes.isEmpty()) {
            for (RoutingNode n : nodes) {
                double nearDist = Double.POSITIVE_INFINITY;
                // This requires routeObjects to be non-empty whenever there are nodes.
                RoutedObject near = routeObjects.get(0);
                for (RoutedObject dest : routeObjects) {
                    double distance = RouteGeometry.distanceBetween(dest.getX(), dest.getY(), n.getNodeX(), n.getNodeY());
                    if(distance < nearDist) {
                        near = dest;
                        nearDist = distance;
                    }
                }
                routePairs.add(new RouteNodePair(near, n));
            }
        }
    }

    /**
     * Starts following the route and displays it.
     */
    void startRoute() {

        // Start timers, add listeners, etc. so that the pips module can start getting positions.
        rerouteTimer.start(this);
        // The validator needs a segment before it is added as an augmenter, because
        // augmentLocation reads it on the second fix.
        locationValidator.useRouteSegment(this.routeSegments.firstSegment());
        this.routeSegments.setListener(this);
        pipsManager.addLocationAugmenter(locationValidator);
        pipsManager.registerLocationListener(this);

        // At this point we can now display the route.
        renderRoutePath();
        updateMarkers();

        // Notify the route status listener the route has begun.
        notifyRouteStart();
    }

    /**
     * Tells the route status listener the route has begun, with its destinations.
     */
    private void notifyRouteStart() {
        if(routeStatusListener != null) {
            // Destinations are reported in pair order, and duplicates are possible.
            ArrayList<RoutedObject> remainingDests = new ArrayList<>();
            for(RouteNodePair pair : routePairs) remainingDests.add(pair.first);
            routeStatusListener.onRouteStart(remainingDests);
        }
    }

    /**
     * Re-attaches the segment listener, the location augmenter and the location listener.
     */
    void resumeRoute() {
        // Unlike startRoute, this neither restarts the reroute timer nor redraws the route.
        this.routeSegments.setListener(this);
        pipsManager.addLocationAugmenter(locationValidator);
        pipsManager.registerLocationListener(this);
    }

    /**
     * Builds the segments and destination pairs of a route received again after a reroute, as displayRoute does.
     */
    void translateRoutingNodes(List<RoutingNode> routingNodeList) {
        buildRouteSegments(routingNodeList);
        pairDestinationsWithNodes();
    }

    /**
     * Drops the segments, and their pairs, of destinations that are no longer in the route objects.
     */
    void purgeCompletedRouteNodes() {
        // Pairs follow segment order, so index i of both lists belongs to the same destination.
        for (int i = routePairs.size() - 1; i >= 0; i--) {
            if (!routeObjects.contains(routePairs.get(i).first)) {
                routePairs.remove(i);
                routeSegments.getSegments().remove(i);
            }
        }
    }

    /**
     * Follows the rerouted route again and tells the status listener its destinations, in route order.
     */
    void notifyRouteReceived() {
        resumeRoute();
        notifyRouteStart();
    }

    /**
     * Shows markers for each of the current destinations.
     */
    final void updateMarkers() {
        if(map != null) {
            ArrayList<LocationMarker> markers = new ArrayList<>();
            for(RouteNodePair destNodePair : routePairs) {
                RoutedObject dest = destNodePair.first;
                // The "info" metadata must be a String or absent; any other type makes this cast
                // throw.
                String info = (String) dest.getMetaData().get("info");
                Point p = new Point(dest.getX(), dest.getY());
                markers.add(new LocationMarker(info, p, markerStyle));
            }

            map.setMarkers(markers);
        }
    }
    
    /**
     * Renders the route path once the path is found.
     */
    final void renderRoutePath() {
        if(map != null) {
            List<RouteSegment> segments = routeSegments.getSegments();
            RouteSegment initialSegment = routeSegments.firstSegment();
            ArrayList<Point> routePoints = new ArrayList<>();

            for(RouteSegment segment : segments) {
                routePoints.addAll(segment.getSegmentPoints());
            }

            if(initialSegment != null) {
                // The offset passed is the node count of the first segment. The points are all
                // segments' points concatenated in order.
                map.renderPath(routePoints, initialSegment.getSegmentNodes().size());
            }
        }
    }

    /**
     * Requests a route.
     * @param callback The callback function
     */
    private void requestRoute(List<? extends RoutedObject> route, BatchListener<RoutingNode> callback) {

        // If we already requested a route, hold on.
        if(routeRequestPending) return;
        else this.routeRequestPending = true;

        // Use the most recent raw location as the route start.
        lastLocation = this.pipsManager.getCurrentRawLocation();
        if(lastLocation == null) {

            // In this case where no location exists to calculate a route from, notify listeners that the
            // route wasn't created and don't request a route.
            this.routeRequestPending = false;
            RouteError routeError = new RouteError(5);
            if(routeStatusListener != null) routeStatusListener.onRouteFail(routeError);
            return;
        }

        // Otherwise, request a route.
        Point routeStartLoc = new Point(lastLocation);
        RouteFactory requestFactory = new RouteFactory(pipsManager.getContext());
        requestFactory.getRouteToLocations(this.pipsManager.getCurrentMlid().getNormId(), route, routeStartLoc, new BatchListener<RoutingNode>() {
            @Override
            public void onUpdate(List<RoutingNode> route) {

                // The flag is cleared before the result is checked, so a failed request still
                // allows another one.
                RouteCoordinator.this.routeRequestPending = false;

                // A null route and an empty route report different error codes. The callback
                // therefore only ever receives a non-empty list, which buildRouteSegments relies
                // on.
                if (route == null) {
                    // If the route request failed.
                    if (routeStatusListener != null)
                        routeStatusListener.onRouteFail(new RouteError(1));
                    return;
                } else if (route.isEmpty()) {
                    // If the route came back empty.
                    if (routeStatusListener != null)
                        routeStatusListener.onRouteFail(new RouteError(2));
                    return;
                }

                // Pass the route to the given batch listener.
                callback.onUpdate(route);
            }
        });
    }

    /**
     * Nothing is configured centrally for this object.
     */
    @Override
    protected void configure(AsyncSettings currSettings) {
    }

    /********************************************************************************/
    /****************************** Internal classes  *******************************/
    /********************************************************************************/

    /**
     * A route object and route node pair.
     */
    private static class RouteNodePair extends Pair<RoutedObject, RoutingNode> {
        /**
         * first is the destination and second is the node on the route nearest to it.
         */
        public RouteNodePair(RoutedObject dest, RoutingNode n) {
            super(dest, n);
        }
    }

    /**
     * A route request object.
     */
    private static class RouteRequest {

        // Flags.
        static final int ROUTE_TO_PLACE = 0;

        // Route parameters.
        static final String ROUTE_TYPE = "routeType";
        static final String ROUTE_PARAM = "routeRequestParam";

        private int routeType;
        private Object requestParams;

        /**
         * The list is stored as given; displayRoute passes a copy. It may be null.
         */
        RouteRequest(int routeType, List<? extends RoutedObject> requestParams) {
            this.routeType = routeType;
            this.requestParams = requestParams;
        }

        Map<String, Object> toMap() {
            HashMap<String, Object> reqMap = new HashMap<>();
            reqMap.put(ROUTE_TYPE, routeType);
            reqMap.put(ROUTE_PARAM, requestParams);
            return reqMap;
        }
    }
}
