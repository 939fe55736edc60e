/*
 * Builds a PeriodicAlarm with the minimum 5000 ms interval, since -1 is clamped. Its intent action
 * depends on the position source, so the receiver can tell BLE alarms from mapped-location ones.
 */
package com.solmenix.core.utils;

import android.content.Context;

/**
 * Factory for pre-configured PeriodicAlarms
 */
public class PeriodicAlarmFactory {

    public static PeriodicAlarm create(Context context, PositionSource positionSource) {
        PeriodicAlarm mAlarm = new PeriodicAlarm(context, -1);
        switch (positionSource) {
            case BLE:
                mAlarm.setAction("com.solmenix.core.utils.TYPE_BLE");
                break;
            case ML:
                mAlarm.setAction("com.solmenix.core.utils.TYPE_MAPPED_LOCATION");
                break;
        }
        return mAlarm;
    }
}
