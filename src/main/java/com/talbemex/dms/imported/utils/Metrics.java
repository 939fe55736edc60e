package com.talbemex.dms.imported.utils;

import android.util.Log;

import com.talbemex.dms.payload.Payload;

/**
 * Read metrics. No metrics service is known to the SDK, so each read is only logged.
 */
public class Metrics {

    private static final String TAG = "Metrics";
    private static Metrics sInstance;

    public static synchronized Metrics getInstance() {
        if (sInstance == null) {
            sInstance = new Metrics();
        }
        return sInstance;
    }

    public void reportReadMetric(Payload payload) {
        Log.d(TAG, "read: " + payload);
    }
}
