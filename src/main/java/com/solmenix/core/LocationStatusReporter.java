package com.solmenix.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.solmenix.core.recording.ExecLogRecorder;

public class LocationStatusReporter {
    private Context context;
    private ExecLogRecorder logger;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogger(ExecLogRecorder logger) {
        this.logger = logger;
    }

    /**
     * Logs nothing when no logger is set, and "Not Determined" when no context is set. Background
     * permission is checked from API 29 up. On API 23-28, a granted coarse permission is reported
     * as "Authorized Always".
     */
    public void reportStatus() {
        if (logger == null) {
           return;
        }

        String statusString;

        if (context == null) {
            statusString = "Not Determined";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean coarsePermissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (!coarsePermissionGranted) {
                statusString = "Authorized Never";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                statusString = "Authorized Always";
            } else {
                statusString = "Authorized While in Use";
            }
        } else {
            // Permission is always there for API < 23
            statusString = "Authorized Always";
        }


        logger.reportInfoMessage("Location Service Status: " + statusString);
    }


}
