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

import com.solmenix.core.location.service.SirlLocationEngineService;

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

/**
 * The device around the SDK in tests: it plays the system's part that Robolectric leaves out.
 * Due alarms reach their receiver and their jobs run, the location service is created, bound and
 * destroyed as the SDK starts and stops it, the Bluetooth radio carries the adverts a test puts in
 * the air, and the network is Wi-Fi. A new device also drops the SDK's process-wide singletons, as a new process would.
 */
public class SirlDevice {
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
