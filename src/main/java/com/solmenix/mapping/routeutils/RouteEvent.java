/*
 * Pairs an event code with the routed object it concerns; the only code defined is 1, for reaching
 * a routed object.
 */
package com.solmenix.mapping.routeutils;

/**
 * Relays specific route events to a listener
 */

public class RouteEvent {
    public final static int EVENT_ROUTED_OBJECT_REACHED = 1;
    private int event;
    private RoutedObject routedObject;

    public RouteEvent(int event, RoutedObject routedObject){
        this.event = event;
        this.routedObject = routedObject;
    }

    public int getEvent(){
        return this.event;
    }

    public RoutedObject getRoutedObject() {
        return routedObject;
    }
}
