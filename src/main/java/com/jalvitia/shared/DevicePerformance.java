package com.jalvitia.shared;

/**
 * Tells whether the device is slow. A device with 2 cores or fewer is slow, the same line at which
 * FrameByFrameScanner falls back to the smaller preview size; the page then gets
 * {@code performance.is_slow} and the web view a software layer.
 */
public class DevicePerformance {
    private static DevicePerformance instance;

    private final boolean isSlow;

    private DevicePerformance(int cores) {
        isSlow = cores <= 2;
    }

    public static synchronized DevicePerformance getDevicePerformance() {
        if (instance == null) {
            instance = new DevicePerformance(Runtime.getRuntime().availableProcessors());
        }
        return instance;
    }

    public boolean getIsSlow() {
        return isSlow;
    }
}
