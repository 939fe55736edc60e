/*
 * Drives SirlPipsManager on a simulated SirlDevice whose beacons are advertised and heard by test
 * code, with a stub server per test behind the manager's config. The first test enters store 7
 * from advertisements and leaves it once they fall silent. The second runs location updates and
 * reads positions near node 2. The third replaces the resolver, engine and filters through
 * LocationProviderConfig so positions come from fixed test code. Each test waits on device.await
 * with a bound, since the callbacks arrive later than the calls that trigger them.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.utils.SirlDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SirlPipsManagerTest {
    private StubServer server;
    private SirlDevice device;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown.
        server = StubServer.start();
        device = new SirlDevice();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records the latest entered location and counts leave callbacks. Both fields are volatile so
     * the await conditions see the callback writes.
     */
    static class Visits implements MappedLocationCallback {
        volatile MappedLocation entered;
        volatile int left;

        @Override
        public void enteredLocation(MappedLocation mappedLocation) {
            entered = mappedLocation;
        }

        @Override
        public void leftLocation() {
            left++;
        }
    }

    @Test
    public void entersTheStoreItsBeaconsAdvertiseAndLeavesWhenTheyFallSilent() throws Exception {
        SirlPipsManager manager = SirlPipsManager.getInstance(
                new SirlPipsManager.Config(device.app).setAPIKey("key").setServerUrl(server.url()));
        Visits visits = new Visits();
        manager.registerMappedLocationCallback(visits);
        for (int node = 1; node <= 6; node++) {
            // Nodes 1 to 6 advertise with RSSI -62 minus the node number: node 1 at -63 down to
            // node 6 at -68.
            device.advertise("01020304010" + node, -62 - node);
        }

        device.await("entering", () -> visits.entered != null, 60_000);
        // The location the beacons lead to has norm id and store id 7, and the manager reports it
        // as current.
        assertEquals(7, visits.entered.getNormId());
        assertEquals(7, visits.entered.getStoreId());
        assertEquals(7, manager.getCurrentMlid().getNormId());

        // After silencing, leaving gets a bound of 1_200_000, twenty times the one allowed for
        // entering.
        device.silence();
        device.await("leaving", () -> visits.left > 0, 1_200_000);
        // Leaving clears the manager's current mapped location.
        assertNull(manager.getCurrentMlid());
    }

    @Test
    public void reportsPositionsInTheStoreWhileLocationUpdatesRun() throws Exception {
        // Auto trip start/stop is turned off, so this test starts and stops updates itself.
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(device.app)
                .setAPIKey("key").setServerUrl(server.url())
                .setLocationConfig(new LocationProviderConfig.Builder(device.app).enableAutoTripStartStop(false).build()));
        List<Location> positions = new CopyOnWriteArrayList<>();
        manager.registerLocationListener(positions::add);
        for (int node = 1; node <= 6; node++) {
            device.advertise("01020304010" + node, -65);
        }
        manager.startLocationUpdates();
        device.await("location updates", manager::isUpdatingLocation, 60_000);

        // Standing in the front aisle by node 2 at (10, 2).
        for (int i = 0; i < 60 && manager.getCurrentLocation() == null; i++) {
            // Each round node 2 is heard strongest at -60, nodes 1 and 3 at -70 and nodes 4 to 6
            // at -80. Then 500 is run, for up to 60 rounds until a current location exists.
            device.hear("010203040102", -60);
            device.hear("010203040101", -70);
            device.hear("010203040103", -70);
            for (int node = 4; node <= 6; node++) {
                device.hear("01020304010" + node, -80);
            }
            device.run(500);
        }
        // The last raw position the listener got must lie within 0.5 of (10, 2.2). The filtered
        // current location must too.
        Location raw = positions.get(positions.size() - 1);
        assertEquals(10.0, raw.getX(), 0.5);
        assertEquals(2.2, raw.getY(), 0.5);
        assertEquals(10.0, manager.getCurrentLocation().getX(), 0.5);
        assertEquals(2.2, manager.getCurrentLocation().getY(), 0.5);
        assertNotNull(manager.getCurrentRawLocation());

        manager.stopLocationUpdates();
        device.await("updates stopping", () -> !manager.isUpdatingLocation(), 30_000);
        // Stopping updates also clears the current mapped location.
        assertNull(manager.getCurrentMlid());
    }

    @Test
    public void runsTheEngineResolverAndFiltersTheConfigHandsIn() throws Exception {
        // The resolver reports store 7 at once, with no beacons involved.
        MappedLocationResolver fixedStore = new MappedLocationResolver(device.app) {
            @Override
            public void determineMappedLocation(MappedLocationResolveCallback callback) {
                callback.enteredLocation(new MappedLocation(7));
            }
        };
        // The engine pushes one fixed position, (11.5, 4.5, 1.5), as soon as polling starts.
        SirlLocationEngine engine = new SirlLocationEngine() {
            @Override
            public void startPolling() {
                update(new Location(11.5, 4.5, 1.5));
            }

            @Override
            public void stopPolling() {
            }

            @Override
            public void initializeForMappedLocation(MappedLocation ml) {
            }

            @Override
            public String getEngineVersion() {
                return "Test Engine";
            }
        };
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(device.app)
                .setAPIKey("key").setServerUrl(server.url())
                .setLocationConfig(new LocationProviderConfig.Builder(device.app).enableAutoTripStartStop(false)
                        .useMappedLocationResolver(fixedStore).useLocationEngine(engine)
                        .useLocationFilters(new LocationFilters.Builder().build()).build()));
        List<Location> positions = new CopyOnWriteArrayList<>();
        manager.registerLocationListener(positions::add);
        manager.startLocationUpdates();

        device.await("a position", () -> manager.getCurrentLocation() != null, 30_000);
        assertEquals(7, manager.getCurrentMlid().getNormId());
        // A delta of 0 demands exact values, so the single position must pass through the filters
        // unchanged.
        assertEquals(11.5, positions.get(0).getX(), 0);
        assertEquals(4.5, manager.getCurrentLocation().getY(), 0);
    }
}
