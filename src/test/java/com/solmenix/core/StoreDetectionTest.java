/*
 * Checks store entry from Bluetooth adverts end to end on a Robolectric device. Each test puts
 * adverts in the air with SirlDevice and runs device time. It then reads the entered location from
 * the Visits callback registered in setUp. A fresh SirlDevice per test drops the SDK singletons,
 * so getInstance in setUp builds a new manager pointed at a new stub server. Besides entry, one
 * test checks the blacklist rows left in the database, and one checks the alarm timing and the
 * scan shutdown when Bluetooth turns off.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.solmenix.core.SirlPipsManagerTest.Visits;
import com.solmenix.core.models.internal.BlacklistDatabaseHelper;
import com.solmenix.core.utils.SirlDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The rules store detection rests on: entry thresholds, the blacklist, the resolver's lock. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetectionTest {
    private StubServer server;
    private SirlDevice device;
    /**
     * Registered as the mapped-location callback; its entered field stays null until a location is
     * entered, and the tests poll it.
     */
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
        // Stopped after every test because setUp starts a new server each time.
        server.stop();
    }

    @Test
    public void entersOnlyOnceTheBestAdvertReachesMinus80() throws Exception {
        // Six distinct addresses at -85 are enough nodes but none is strong enough, so 40 s of
        // device time pass with no entry.
        for (int node = 1; node <= 6; node++) {
            device.advertise("01020304010" + node, -85);
        }
        device.run(40_000);
        assertNull(visits.entered);

        // Raising one address to -75 is the only change, so entry now follows from signal strength
        // alone; the -80 of the test name lies between these two values.
        device.advertise("010203040101", -75);
        device.await("entering", () -> visits.entered != null, 40_000);
        assertEquals(7, visits.entered.getNormId());
    }

    @Test
    public void entersOnlyWithFiveDistinctAddresses() throws Exception {
        // Each of four addresses is advertised twice at strong levels; repeats of an address do
        // not count as a fifth, so no entry follows.
        for (int node = 1; node <= 4; node++) {
            device.advertise("01020304010" + node, -70);
            device.advertise("01020304010" + node, -72);
        }
        device.run(40_000);
        assertNull(visits.entered);

        // A fifth distinct address at the same strength is what brings entry into location 7.
        device.advertise("010203040105", -70);
        device.await("entering", () -> visits.entered != null, 40_000);
        assertEquals(7, visits.entered.getNormId());
    }

    @Test
    public void neverEntersALocationTheBackendIgnoresAndBlacklistsItsBeacons() throws Exception {
        // These five addresses differ from the other tests' in their leading digits; the test
        // expects no entry and five rows in macBlacklist with ml_id 8, one per address.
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
        // Entry within 60 s shows resolving went on past the undecided first frame instead of
        // stopping there.
        device.await("entering", () -> visits.entered != null, 60_000);
        assertNotNull(visits.entered);
    }

    @Test
    public void scansRepeatAtTheAlarmsOwnIntervalAndStopOnceWhenBluetoothGoesOff() throws Exception {
        // run turns the SDK's wall-clock alarm times into device time, so after 15 s every alarm
        // still pending must be due within 5 s of the wall clock.
        device.run(15_000);
        AlarmManager alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 5000);
        }
        // Bluetooth going off in a scan window: turning off, then off
        device.await("a scan", () -> !device.radio().getScanCallbacks().isEmpty(), 30_000);
        // Both states are broadcast in order, each followed by idling the main looper and a short
        // real sleep, so work on other threads finishes before the next state or the final check.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
        // No scan callback left registered means the running scan was stopped.
        assertTrue(device.radio().getScanCallbacks().isEmpty());
    }
}
