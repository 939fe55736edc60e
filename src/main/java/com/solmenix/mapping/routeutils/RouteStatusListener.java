package com.solmenix.mapping.routeutils;

import java.util.List;

/**
 * Route updates, status changes etc. are dispatched through this, indicating navigation
 * status change.
 */

public interface RouteStatusListener {
    void onRouteStart(List<? extends RoutedObject> prodList);
    /**
     * The error carries a code from RouteError and a message.
     */
    void onRouteFail(RouteError error);
    void onRouteComplete();
}
