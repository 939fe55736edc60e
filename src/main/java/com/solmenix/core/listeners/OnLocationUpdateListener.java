/*
 * Callback interface that receives a location as a raw double array.
 */
package com.solmenix.core.listeners;

public interface OnLocationUpdateListener {
    void onLocationUpdate(double[] location);
}
