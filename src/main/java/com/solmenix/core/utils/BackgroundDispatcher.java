/*
 * Handles queued intents by their action. The BLE action builds a one-off scanner that gathers
 * every result into a list for a fixed window; it then stops, unregisters its Bluetooth state
 * receiver and broadcasts the list locally. The mapped location action is forwarded as a bare
 * local broadcast, and any other action is ignored. Work arrives through enqueue. The scan
 * callback appends to ScanResultCollector, and the scanner thread reads it when the window ends,
 * both under the collector's lock.
 */
package com.solmenix.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmenix.core.sensors.BleScanner;
import com.solmenix.core.sensors.ScanRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles work enqueued by the PeriodicAlarmReceiver:
 *
 * <ol>
 *     <li><strong>BLE job:</strong>runs a short scan and broadcasts the collected scan records locally</li>
 *     <li><strong>Mapped location job:</strong>forwards the action as a local broadcast</li>
 * </ol>
 */
public class BackgroundDispatcher extends JobIntentService {

    /**
     * enqueueWork requires the same job id on every call for this service.
     */
    private static final int JOB_ID = 2;
    private static final String TAG = "BackgroundBleScanner";


    public static void enqueue(Context context, Intent intent) {
        Log.v(TAG, "Enqueuing job from alarm ... ");
        enqueueWork(context, BackgroundDispatcher.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null action is only logged.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.solmenix.core.utils.TYPE_BLE":
                    Log.d(TAG, "Received background BLE job.");
                    // startScanning only posts work and returns. The scan and its two-second window run
                    // on the scanner's own thread after onHandleWork returns.
                    PeriodicBleScanner periodicBleScanner = new PeriodicBleScanner(this, action);
                    periodicBleScanner.startScanning();
                    break;
                case "com.solmenix.core.utils.TYPE_MAPPED_LOCATION":
                    Log.d(TAG, "Received background ML job.");
                    // The new intent carries only the action; extras of the incoming intent are
                    // not copied.
                    Intent fetchMLIntent = new Intent();
                    fetchMLIntent.setAction(action);
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(fetchMLIntent);
                    break;
                default:
                    break;
            }

        } else {
            Log.d(TAG, "onHandleWork extras did not contain INTENT_ACTION");
        }
    }

    /**
     * Its collector replaces the default callback, so results go into the collector's list and no
     * resultListener is called for them.
     */
    static class PeriodicBleScanner extends BleScanner {

        ScanResultCollector collector;
        private boolean registered = false;
        private BroadcastReceiver receiver;
        private String action;

        PeriodicBleScanner(Context context, String action) {
            super(context);
            this.action = action;
            collector = new ScanResultCollector();


            // scanning is false on a new instance, so this call always replaces the default
            // callback set by the superclass constructor.
            setScanCallback(collector);


            // registered is false in a freshly built instance, so every construction registers the
            // receiver.
            if (!registered) {
                registerStateReceiver();
            }
        }

        private void registerStateReceiver() {
            IntentFilter filter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registration and the later unregistration both use the application context, so the
            // receiver is removed from the same context it was added to.
            Context pContext = context.getApplicationContext();
            if (receiver == null)
                receiver = new BluetoothStateReceiver(this);
            pContext.registerReceiver(receiver, filter);
            registered = true;
        }

        @Override
        public synchronized void startScanning() {
            // super.startScanning leaves handler set, so the delayed post below has a handler to
            // use.
            super.startScanning();
            // The scan window is 2000 ms, measured from when startScanning posts the start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("SirlBle", "Scan window complete.");
                    // stopScanning posts the stop behind this runnable, so the broadcast below is
                    // sent before stopScan runs.
                    stopScanning();
                    if (registered) {
                        Context pContext = context.getApplicationContext();
                        if (receiver == null)
                            receiver = new BluetoothStateReceiver(PeriodicBleScanner.this);
                        pContext.unregisterReceiver(receiver);
                        registered = false;
                    }

                    /* dispatch the scan records */
                    Intent intent = new Intent();
                    intent.setAction(action);
                    // The list is copied under the collector's lock, so results added by the
                    // callback cannot change it mid-copy.
                    synchronized (collector) {
                        // The action string doubles as the extra key, so receivers read the list
                        // with the same action value.
                        intent.putExtra(action, new ArrayList<Parcelable>(collector.getResults()));
                    }
                    LocalBroadcastManager.getInstance(context.getApplicationContext())
                            .sendBroadcast(intent);
                }
            }, 2000);
        }

        @Override
        protected void ensureThread() {
            // Same as the base method but with its own thread name.
            if (scanThread == null) {
                scanThread = new HandlerThread("PeriodicScannerThread");
                scanThread.start();
            }
        }
    }

    static class ScanResultCollector extends ScanCallback {
        /**
         * Only appended to, from onScanResult, under this object's lock.
         */
        private List<ScanRecord> results;

        private ScanResultCollector() {
            results = new ArrayList<>();
        }

        List<ScanRecord> getResults() {
            // Returns the live list, not a copy, so callers must hold the collector's lock while
            // reading it, as the broadcast code does.
            Log.d(TAG, "Received " + results.size() + " scan results since scan start.");
            return results;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            synchronized (this) {
                results.add(new ScanRecord(result));
            }
        }
    }
}
