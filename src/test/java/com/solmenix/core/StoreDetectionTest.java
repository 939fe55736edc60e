package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.solmenix.core.SirlPipsManagerTest.Visits;
import com.solmenix.core.models.internal.BlacklistDatabaseHelper;
import com.solmenix.core.utils.SirlDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The rules store detection rests on: entry thresholds, the blacklist, the resolver's lock. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetectionTest {
    private StubServer server;
    private SirlDevice device;
    private final Visits visits = new Visits();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        device = new SirlDevice();
        SirlPipsManager.getInstance(new SirlPipsManager.Config(device.app).setAPIKey("key").setServerUrl(server.url()))
                .registerMappedLocationCallback(visits);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void entersOnlyOnceTheBestAdvertReachesMinus80() throws Exception {
        for (int node = 1; node <= 6; node++) {
            device.advertise("01020304010" + node, -85);
        }
        device.run(40_000);
        assertNull(visits.entered);

        device.advertise("010203040101", -75);
        device.await("entering", () -> visits.entered != null, 40_000);
        assertEquals(7, visits.entered.getNormId());
    }

    @Test
    public void entersOnlyWithFiveDistinctAddresses() throws Exception {
        for (int node = 1; node <= 4; node++) {
            device.advertise("01020304010" + node, -70);
            device.advertise("01020304010" + node, -72);
        }
        device.run(40_000);
        assertNull(visits.entered);

        device.advertise("010203040105", -70);
        device.await("entering", () -> visits.entered != null, 40_000);
        assertEquals(7, visits.entered.getNormId());
    }

    @Test
    public void neverEntersALocationTheBackendIgnoresAndBlacklistsItsBeacons() throws Exception {
        for (int node = 1; node <= 5; node++) {
            device.advertise("09020304010" + node, -65);
        }
        device.run(60_000);
        assertNull(visits.entered);
        assertEquals(5, DatabaseUtils.queryNumEntries(
                BlacklistDatabaseHelper.getInstance(device.app).getReadableDatabase(), "macBlacklist", "ml_id = 8"));
    }

    @Test
    public void goesOnResolvingAfterAFrameWhereNoFloorHasMostAddresses() throws Exception {
        // Three beacons of the store and three of its upper floor: neither floor wins the first frame.
        for (int node = 1; node <= 3; node++) {
            device.advertise("01020304010" + node, -65);
            device.advertise("01020305010" + node, -65);
        }
        device.await("entering", () -> visits.entered != null, 60_000);
        assertNotNull(visits.entered);
    }
}
