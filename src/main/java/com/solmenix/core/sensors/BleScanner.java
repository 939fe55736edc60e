/*
 * Drives an Android BLE scan on a dedicated HandlerThread. startScanning creates the thread and
 * handler on demand and posts the scan start to them. stopScanning posts a stop that also drops
 * queued work, quits the thread and nulls both fields, so the next start builds fresh ones. The
 * scanner and adapter are looked up by initScanner, and a scan begins only if that lookup
 * succeeded and Bluetooth is on when the posted start runs. Results reach the current
 * scanCallback; the default ScanCallbackImpl wraps each one in a ScanRecord for resultListener,
 * and the callback can be swapped only while scanning is false.
 */
package com.solmenix.core.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.internal.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner implements ScanStarter {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    protected ScanCallback scanCallback;
    /**
     * Read only by getScanSettings: when true and the adapter supports offloaded batching, results
     * arrive in batches with a 100 ms report delay instead of one at a time.
     */
    private boolean batchingEnabled = false;
    /**
     * Null before the first start and after each stop; startScanning recreates it on scanThread's
     * looper.
     */
    protected Handler handler;
    protected HandlerThread scanThread;
    /**
     * Set true by the posted start once startScan is called, and set false by a stop;
     * setScanCallback refuses changes while it is true.
     */
    protected boolean scanning;
    protected Context context;
    private ScanResultListener resultListener;

    public BleScanner(Context context) {
        this.context = context;
        // Without location permission leScanner stays null, and startScanning then only logs.
        initScanner();
    }

    /**
     * Starts a thread only when none exists, so repeated starts reuse one thread until a stop
     * quits it.
     */
    protected void ensureThread() {
        if (scanThread == null) {
            scanThread = new HandlerThread("SirlBleScanThread");
            scanThread.start();
        }
    }


    /**
     * Does nothing before startScanning and again after a stop, while handler is null.
     */
    public void stopScanning() {
        // handler is null before any start and after stopScanningNow has run, so there is no
        // thread to post to.
        if (this.handler == null) {
            return;
        }
        // The stop is queued on the scan thread behind any start already posted, so that start
        // runs first and is then stopped.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    stopScanningNow();
                } catch (IOException e) {
                    scanning = false;
                    Log.e("SirlBle", "Already stopped scanning.");
                }
            }
        });
    }

    /**
     * Shares the object lock with startScanning. stopScan is called only with a scanner, a
     * callback and Bluetooth on; otherwise scanning keeps its value, but the teardown below runs
     * in every case.
     */
    private synchronized void stopScanningNow() throws IOException {
        Log.v("SirlBle", "Stopping Scanning");
        if (leScanner != null &&
                scanCallback != null &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            leScanner.stopScan(scanCallback);
            scanning = false;
        }

        // Drops any queued work, including a scan start that has not run yet. startScanning recreates the
        // handler and thread.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // quit ends the looper once this runnable returns; nulling scanThread makes ensureThread
        // start a new one.
        scanThread.quit();
        scanThread = null;
    }

    /**
     * A null argument installs a fresh ScanCallbackImpl rather than leaving no callback.
     */
    public void setScanCallback(ScanCallback scanCallback) {
        if (!this.scanning) {
            /* reset the callback */
            if (scanCallback == null) {
                Log.i("SirlBle", "Passed null ScanCallback instance. Resetting callback to default.");
                this.scanCallback = new ScanCallbackImpl();
            } else {
                this.scanCallback = scanCallback;
            }
        } else {
            Log.e("SirlBle", "Cannot set scan callback during scan. Call stopScanning before set");
        }
    }


    /**
     * The system lookup runs only while leScanner is null and location permission is granted, so a
     * later call can pick the scanner up once permission exists.
     */
    public void initScanner() {
        if (context == null) {
            return;
        }

        if (leScanner == null && DeviceUtils.hasLocationPermission(context)) {
            BluetoothManager mBluetoothManager = (BluetoothManager)
                    context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager != null) {
                this.bluetoothAdapter = mBluetoothManager.getAdapter();
                if (this.bluetoothAdapter != null) {
                    this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                }
            }
        }

        // Keeps a callback set earlier and installs the default only when none is set.
        if (scanCallback == null) {
            scanCallback = new ScanCallbackImpl();
        }

    }
    @Override
    public synchronized void startScanning() {
        ensureThread();

        // getLooper blocks until the started thread has created its looper, so the handler is
        // bound to the scan thread.
        if (handler == null && scanThread != null) {
            Log.d("SirlBle", "Initializing new Scan Handler");
            handler = new Handler(scanThread.getLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state is checked when this runs on the scan thread, not when startScanning
                // is called; if the check fails, scanning stays false and nothing retries.
                if (leScanner != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    Log.d("SirlBle", "Starting scan ... ");
                    leScanner.flushPendingScanResults(scanCallback);
                    leScanner.startScan(getScanFilters(), getScanSettings(), scanCallback);
                    scanning = true;
                } else {
                    Log.d("SirlBle", "BluetoothLe Scanner is null or Bluetooth is off");
                }
            }
        });
    }

    public void setResultListener(ScanResultListener resultListener) {
        this.resultListener = resultListener;
    }


    /**
     * Sets a hardware filter on the scan specifically for picking up
     * SirlCore devices
     * @return all filters required for SirlCore operation
     */

    private List<ScanFilter> getScanFilters() {
        // The platform reports an advertisement that matches either of the two filters.
        List<ScanFilter> filters = new ArrayList<>();

        ParcelUuid uuid = new ParcelUuid(UUID.fromString("00000b0a-0000-1000-8000-00805f9b34fb"));

        // Compares service data under the fixed UUID with Common.serviceData, using only the bits
        // set in Common.serviceDataMask.
        ScanFilter serviceDataFilter = new ScanFilter.Builder()
                .setServiceData(uuid, Common.serviceData, Common.serviceDataMask)
                .build();

        // Matches manufacturer-specific data for company id 89, masked the same way with
        // Common.manufacturerDataMask.
        ScanFilter sirlTwoFilter = new ScanFilter.Builder()
                .setManufacturerData(
                        89, Common.manufacturerData, Common.manufacturerDataMask)
                .build();
        filters.add(serviceDataFilter);
        filters.add(sirlTwoFilter);

        return filters;
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if (batchingEnabled && this.bluetoothAdapter.isOffloadedScanBatchingSupported()) {
            builder.setReportDelay(100);
        }

        return builder.build();
    }

    protected class ScanCallbackImpl extends ScanCallback {
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Batched results are re-posted to the scan thread and passed one by one to
            // onScanResult with callbackType 0, so a listener sees the same calls as for single
            // results.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        onScanResult(0, result);
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {

            super.onScanFailed(errorCode);
            Log.e("SirlBle", "Start scan failed!! with error code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are dropped while no listener is set; each delivered result becomes a new
            // ScanRecord.
            if (resultListener != null) {
                resultListener.onScanResult(new ScanRecord(result));
            }
        }
    }
}
