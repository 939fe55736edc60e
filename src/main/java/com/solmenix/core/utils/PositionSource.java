/*
 * Lists the two position sources that PeriodicAlarmFactory maps to alarm actions.
 */
package com.solmenix.core.utils;

public enum PositionSource {
    BLE,
    ML
}
