package com.solmenix.core.sensors;

/**
 * BleScanner implements this, and its startScanning posts the scan start onto the scan thread.
 */
public interface ScanStarter {


    void startScanning();


}
