package com.solmenix.mapping.routeutils;

/**
 * Listen for route events.
 */

public interface RouteEventListener {
    /**
     * The event carries its code and the routed object it concerns.
     */
    void onRouteEvent(RouteEvent event);
}
