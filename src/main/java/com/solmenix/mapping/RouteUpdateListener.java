/*
 * Reacts to each batch of routing nodes by making the RouteCoordinator rebuild its route state,
 * redraw the path and markers, restart the reroute timer, and then announce the new route.
 */
package com.solmenix.mapping;

import com.solmenix.core.listeners.BatchListener;
import com.solmenix.mapping.models.RoutingNode;

import java.util.List;

class RouteUpdateListener implements BatchListener<RoutingNode> {
    final RouteCoordinator coordinator;

    RouteUpdateListener(RouteCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public void onUpdate(List<RoutingNode> nodes) {
        coordinator.translateRoutingNodes(nodes);
        coordinator.purgeCompletedRouteNodes();
        // Runs after the nodes are translated and completed nodes purged, so the validator gets
        // the updated first segment, which is null when there are no segments.
        coordinator.locationValidator.useRouteSegment(coordinator.routeSegments.firstSegment());
        coordinator.renderRoutePath();
        coordinator.updateMarkers();
        coordinator.rerouteTimer.start(coordinator);
        coordinator.notifyRouteReceived();
    }
}
