/*
 * Declares a recorder's calls: start with mapped location data, record speed, BLE and IMU samples,
 * end returning a String, and upload.
 */
package com.solmenix.core.sensors;

import com.solmenix.core.models.MappedLocationData;

public interface RecordInterface {
    void startRecording(MappedLocationData mappedLocationData);
    void recordSpeed(int speed);
    void recordBleData(ScanRecord scanRecord);
    void recordImuReading (float[] imuValues);
    String endRecording();
    boolean uploadDataFile(String server_url, String serverKey);
}
