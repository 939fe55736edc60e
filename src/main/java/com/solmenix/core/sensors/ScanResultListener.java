package com.solmenix.core.sensors;

/**
 * Registerable listener for {@link android.bluetooth.le.ScanResult}
 */
public interface ScanResultListener {
    /**
     * This is called when Android OS detects a BLE scan result.
     *
     * @param scanRecord The corresponding scan result that was detected.
     */
    void onScanResult(ScanRecord scanRecord);
}
