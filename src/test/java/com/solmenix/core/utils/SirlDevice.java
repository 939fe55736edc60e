package com.solmenix.core.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.service.SirlLocationEngineService;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.mapping.MapEventListener;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.SirlMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The device around the SDK in tests: it plays the system's part that Robolectric leaves out.
 * Due alarms reach their receiver and their jobs run, the location service is created, bound and
 * destroyed as the SDK starts and stops it, the Bluetooth radio carries the adverts a test puts in
 * the air, and the network is Wi-Fi. A new device also drops the SDK's process-wide singletons, as a new process would.
 */
public class SirlDevice {
    /** A location engine whose positions the test hands in, in place of the plugin's test engine. */
    public static class TestEngine extends SirlLocationEngine {
        @Override
        public String getEngineVersion() {
            return "Test engine";
        }

        @Override
        public void initializeForMappedLocation(MappedLocation ml) {
        }

        @Override
        public void startPolling() {
            mPolling = true;
        }

        @Override
        public void stopPolling() {
            mPolling = false;
        }

        public void feed(double x, double y) {
            update(new Location(x, y, 1.2));
            ShadowLooper.idleMainLooper();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter;
    private final ServiceController<BackgroundDispatcher> jobs;
    private ServiceController<SirlLocationEngineService> service;
    /**
     * The device time each alarm goes off at. The SDK sets them on the wall clock, while the
     * device runs on Robolectric's clock, which the tests move on faster.
     */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> dueAt = new IdentityHashMap<>();

    public SirlDevice() throws Exception {
        for (String[] singleton : new String[][]{
                {"com.solmenix.core.SirlPipsManager", "instance"},
                {"com.solmenix.core.recording.TripSessionCoordinator", "instance"},
                {"com.solmenix.core.recording.ExecLogRecorder", "instance"},
                {"com.solmenix.core.recording.ExternalLogger", "instance"},
                {"com.solmenix.core.models.internal.MapCacheHelper", "instance"},
                {"com.solmenix.core.models.internal.BlacklistDatabaseHelper", "instance"},
                {"com.solmenix.core.config.FeatureFlags", "sFlags"},
                {"com.solmenix.retail.SirlRetailWrapper", "instance"},
                {"com.solmenix.retail.models.internal.RetailCacheHelper", "instance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}}) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        // Play services read the app's meta-data once a process; they read it here, while an app is
        // up, not from a thread left over from an earlier test.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        jobs = Robolectric.buildService(BackgroundDispatcher.class).create();
        prepareService();
    }

    /** The location service the next bind reaches. */
    private void prepareService() {
        Intent intent = new Intent(app, SirlLocationEngineService.class);
        service = Robolectric.buildService(SirlLocationEngineService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SirlLocationEngineService.class), service.get().onBind(intent));
    }

    /**
     * Starts the SDK on the stand-in as the plugin does with a store id and test mode (a resolver that enters that
     * mapped location, its id also the store's; an engine the test feeds; filters off), and runs the device until
     * the store is entered.
     */
    public TestEngine enterStore(StubServer server, int mlId) throws Exception {
        return enterStore(server, mlId, -1);
    }

    /** The same, for an app in single-store mode with this single store mapped location id (-1: none). */
    public TestEngine enterStore(StubServer server, int mlId, int singleStoreId) throws Exception {
        final MappedLocation store = new MappedLocation(-1, -1, -1, -1, mlId, mlId);
        TestEngine engine = new TestEngine();
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(app)
                .setAPIKey("key").setServerUrl(server.url())
                .setLocationConfig(new LocationProviderConfig.Builder(app).enableAutoTripStartStop(false)
                        .setSingleStoreId(singleStoreId)
                        .useMappedLocationResolver(new MappedLocationResolver(app) {
                            @Override
                            public void determineMappedLocation(MappedLocationResolveCallback callback) {
                                callback.enteredLocation(store);
                            }
                        })
                        .useLocationEngine(engine)
                        .useLocationFilters(new LocationFilters.Builder().shouldLockToRegion(false).shouldPredict(false).build())
                        .build()));
        manager.startLocationUpdates();
        await("entering the store", () -> manager.getCurrentMlid() != null && manager.isUpdatingLocation(), 30_000);
        return engine;
    }

    /** Shows the map screen in a new activity and runs the device until its map is ready. */
    public SirlMapFragment openMap() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SirlMapFragment fragment = new SirlMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final SirlMap[] ready = new SirlMap[1];
        fragment.getMap(new MapEventListener() {
            public void onMapReady(SirlMap map) { ready[0] = map; }
            public void onMapError(String description) { }
        });
        await("the map", () -> ready[0] != null, 30_000);
        return fragment;
    }

    public ShadowBluetoothLeScanner radio() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Puts an advert of the node with this address (12 hex digits) in the air at this strength. */
    public void advertise(String address, int rssi) {
        radio().addScanResult(advert(address, rssi));
    }

    /** Hands a new advert of the node to the scans that are running. */
    public void hear(String address, int rssi) {
        ScanResult advert = advert(address, rssi);
        for (ScanCallback callback : radio().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    private ScanResult advert(String address, int rssi) {
        byte[] raw = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 27, 0x16, 0x0a, 0x0b, 'W', 'L', 'A', 'B'};
        System.arraycopy(head, 0, raw, 0, head.length);
        for (int i = 0; i < 6; i++) {
            raw[11 + i] = (byte) Integer.parseInt(address.substring(2 * i, 2 * i + 2), 16);
        }
        raw[24] = 1;
        raw[25] = 2;
        return new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:" + address.substring(10)),
                android.bluetooth.le.ScanRecord.parseFromBytes(raw), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Takes every advert out of the air. */
    public void silence() throws Exception {
        Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
        results.setAccessible(true);
        ((Set<?>) results.get(radio())).clear();
    }

    /** Lets the device run until the condition holds, failing after this much device time. */
    public void await(String what, BooleanSupplier condition, long maxMillis) throws Exception {
        for (long spent = 0; !condition.getAsBoolean(); spent += 500) {
            if (spent > maxMillis) fail("Timed out waiting for " + what);
            run(500);
        }
    }

    /** Runs the device for this much time, in half-second steps. */
    public void run(long millis) throws Exception {
        for (long spent = 0; spent < millis; spent += 500) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (!dueAt.containsKey(alarm)) {
                    dueAt.put(alarm, SystemClock.uptimeMillis() + Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(dueAt.keySet())) {
                if (dueAt.get(alarm) <= SystemClock.uptimeMillis()) {
                    dueAt.remove(alarm);
                    Intent fired = shadowOf(alarm.operation).getSavedIntent();
                    alarmManager.cancel(alarm.operation);
                    new PeriodicAlarmReceiver().onReceive(app, fired);
                    jobs.get().onHandleWork(new Intent(fired.getAction()));
                }
            }
            dueAt.keySet().retainAll(shadowOf(alarmManager).getScheduledAlarms());
            if (shadowOf(app).getNextStoppedService() != null) {
                service.destroy();
                prepareService();
            }
            shadowOf(app).clearStartedServices();
            for (int i = 0; i < 4; i++) {
                ShadowLooper.idleMainLooper();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    try {
                        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // The looper's thread ended while being idled.
                    }
                }
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
