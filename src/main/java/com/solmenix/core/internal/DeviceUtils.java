/*
 * Static helpers: one renders a byte range as lowercase hex, the other reports whether both
 * location permissions are granted.
 */
package com.solmenix.core.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {

    public static String toHex(byte[] bytes, int offset, int length) {

        StringBuilder hexsb = new StringBuilder();

        // Length acts as an end index, not a count; for example, offset 2 and length 4 render only
        // bytes 2 and 3.
        for (int b = offset; b < length; b++) {
            hexsb.append(String.format("%02X", bytes[b]));
        }

        // %02X yields two uppercase characters per byte, so 0x0A becomes 0A here and 0a after
        // lowercasing.
        return hexsb.toString().toLowerCase();
    }

    public static boolean hasLocationPermission(Context context) {

        if(context == null)
            return false;

        boolean hasLocationPermissions = true;
        // Before API 23 (M), permissions are granted at install time, so the default true stands.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = context.getApplicationContext();
            // Both coarse and fine permission must be granted for true.
            hasLocationPermissions = context.checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return hasLocationPermissions;
    }
}
