package com.solmenix.core.sensors;

/**
 * BleScanner implements this, and its start2 posts the scan start onto the scan thread.
 */
public interface ScanStarter {


    void start2();


}
