/*
 * Checks routing on the map screen against the stub server's map. Before each test a fresh device
 * enters store 7 with a test engine and opens the map. The user is placed at (17, 2.5), and a
 * route to milk and rice is requested. Positions are then fed by hand through engine.feed, and the
 * listeners collect route starts, reached-item events, failures and completion for the assertions.
 * The server is shared by the whole class, while the device, map and route state are new in each
 * test.
 */
package com.solmenix.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.utils.SirlDevice;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteEvent;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Routes on the map screen: the route to two items from the stand-in's walkways, the events on the way and the
 * reroute when no position comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Started once for the class in startServer and stopped in stopServer.
     */
    static StubServer server;

    SirlDevice device;
    SirlDevice.TestEngine engine;
    SirlMapFragment fragment;
    SirlMapView view;
    /**
     * One copy of the destination list per route start, in the order the route visits them.
     */
    final List<List<RoutedObject>> starts = new ArrayList<>();
    final List<RouteEvent> events = new ArrayList<>();
    final List<RouteError> failures = new ArrayList<>();
    boolean complete = false;
    final RoutedObject milk = item("Milk", 8.5, 6);
    final RoutedObject rice = item("Rice", 16.5, 5);
    /**
     * The mutable list handed to showRouteToItems; the last routing test checks it keeps this
     * order.
     */
    final List<RoutedObject> route = new ArrayList<>(Arrays.asList(milk, rice));
    final RouteStatusListener status = new RouteStatusListener() {
        public void onRouteStart(List<? extends RoutedObject> destinations) { starts.add(new ArrayList<>(destinations)); }
        public void onRouteFail(RouteError error) { failures.add(error); }
        public void onRouteComplete() { complete = true; }
    };
    final RouteEventListener eventListener = new RouteEventListener() {
        public void onRouteEvent(RouteEvent event) { events.add(event); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Only coordinates and an info entry naming the item are given; the tests compare items by
     * identity.
     */
    static RoutedObject item(final String name, final double x, final double y) {
        return new RoutedObject() {
            public double getX() { return x; }
            public double getY() { return y; }
            public Map<String, String> getMetaData() { return Collections.singletonMap("info", name); }
        };
    }

    @Before
    public void openMapAndRoute() throws Exception {
        device = new SirlDevice();
        engine = device.enterStore(server, 7);
        fragment = device.openMap();
        // The legacy view that holds the drawn paths and markers read by the assertions.
        view = fragment.requireActivity().findViewById(com.solmenix.mapping.R.id.sirlmap);
        engine.feed(17, 2.5);

        fragment.showRouteToItems(route, status, eventListener);
        // Waits for either outcome, so a failed request ends setup instead of timing out; each
        // test then checks which one happened.
        device.await("the route", () -> !starts.isEmpty() || !failures.isEmpty(), 30_000);
    }

    @Test
    public void startsWithBothDestinationsInRouteOrderAndDrawsThePath() {
        // The route reorders the given list and visits Rice before Milk.
        assertEquals(Arrays.asList(rice, milk), starts.get(0));
        // the current segment and the rest, and the two numbered markers beside the user's own two
        assertEquals(2, view.getPaths().size());
        assertEquals(4, view.getMarkerLayout().getChildCount());
    }

    @Test
    public void reachingEachDestinationRaisesItsEventThenCompletes() {
        // down to the front walkway at (17, 2), east to the walkway at x = 18, up to Rice's node (18, 5)
        engine.feed(17, 2.4);
        engine.feed(17, 2);
        engine.feed(18, 2);
        for (int y = 3; y <= 5; y++) {
            engine.feed(18, y);
        }
        // Reaching Rice's node raises exactly one event, the reached event for Rice.
        assertEquals(1, events.size());
        assertSame(rice, events.get(0).getRoutedObject());
        assertEquals(RouteEvent.EVENT_ROUTED_OBJECT_REACHED, events.get(0).getEvent());
        // back down and west along the front walkway to x = 10, and up to Milk's node (10, 6)
        for (int y = 4; y >= 2; y--) {
            engine.feed(18, y);
        }
        for (int x = 17; x >= 10; x--) {
            engine.feed(x, 2);
        }
        for (int y = 3; y <= 6; y++) {
            engine.feed(10, y);
        }
        assertEquals(2, events.size());
        assertSame(milk, events.get(1).getRoutedObject());
        // Reaching Milk ends the route, which removes the drawn paths.
        assertTrue(complete);
        assertEquals(0, view.getPaths().size());
    }

    @Test
    public void reroutesWhenNoPositionComesInAndFollowsTheNewRoute() throws Exception {
        engine.feed(17, 2);
        // Eleven seconds of main-looper time pass with no new position, after which a second route
        // start is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        device.await("the new route", () -> starts.size() == 2, 30_000);
        assertEquals(2, starts.size());
        // The reroute keeps the same visit order and raises no failure.
        assertEquals(Arrays.asList(rice, milk), starts.get(1));
        assertTrue(failures.isEmpty());
        // the new route is followed: walking it reaches Rice
        engine.feed(18, 2);
        for (int y = 3; y <= 5; y++) {
            engine.feed(18, y);
        }
        assertEquals(1, events.size());
        assertSame(rice, events.get(0).getRoutedObject());
    }

    @Test
    public void theSameListShownAgainIsRoutedAgainAndLeftAsItWas() throws Exception {
        fragment.showRouteToItems(route, status, eventListener);
        device.await("the second route", () -> starts.size() == 2 || !failures.isEmpty(), 30_000);
        assertTrue(failures.isEmpty());
        assertEquals(Arrays.asList(rice, milk), starts.get(1));
        // The caller's list keeps its own order, so routing does not reorder it in place.
        assertEquals(Arrays.asList(milk, rice), route);
    }

    @Test
    public void withoutAMapTheRouteFailsAndWaitsForOne() throws Exception {
        // The coordinator is built with a null map, so displayRoute has no map to route on.
        RouteCoordinator coordinator = new RouteCoordinator(SirlPipsManager.getInstance(device.app), null);
        coordinator.registerRouteListeners(status, eventListener);
        coordinator.displayRoute(route);
        device.run(3000);
        // The first failure carries error code 6, and starts still holds only the route from
        // setup.
        assertEquals(6, failures.get(0).getError());
        assertEquals(1, starts.size());
        // once a map is there, the route is requested
        fragment.getMap(new MapEventListener() {
            // Handing the map over through setMap is what lets the waiting route be requested.
            public void onMapReady(SirlMap map) { coordinator.setMap(map); }
            public void onMapError(String description) { }
        });
        device.await("the route on the map", () -> starts.size() == 2, 30_000);
        assertEquals(Arrays.asList(rice, milk), starts.get(1));
    }
}
