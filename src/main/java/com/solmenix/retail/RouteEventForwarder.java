package com.solmenix.retail;

import com.solmenix.mapping.routeutils.RouteEvent;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RoutedObject;

/**
 * Forwards and does actions on route events received.
 * Very much tied to specific concerns of the retail interface wrapper and has a
 * reference to it.
 */
class RouteEventForwarder implements RouteEventListener {
    final SirlRetailWrapper wrapper;
    final RouteEventListener listener;

    RouteEventForwarder(SirlRetailWrapper sirlRetailWrapper, RouteEventListener eventListener) {
        wrapper = sirlRetailWrapper;
        listener = eventListener;
    }

    /**
     * Forward the event to the listener and update relevant components as
     * needed based on the event type.
     *
     * @param routeEvent The route event.
     */
    @Override
    public void onRouteEvent(RouteEvent routeEvent) {
        // Only event code 1 updates the wrapper's routed product; every event is still forwarded.
        if (routeEvent.getEvent() == 1) {
            RoutedObject obj = routeEvent.getRoutedObject();
            // Routed objects of other types leave the previously recorded product in place.
            if (obj != null && obj instanceof RoutedStoreProduct) {
                wrapper.routedProduct = (RoutedStoreProduct) obj;
            }
        }
        // The caller's listener is optional.
        if (listener != null) {
            listener.onRouteEvent(routeEvent);
        }
    }
}
