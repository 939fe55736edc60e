/*
 * Callback told once a map is ready, or given an error description.
 */
package com.solmenix.mapping;

public interface MapEventListener {
    void onMapReady(SirlMap map);
    void onMapError(String description);
}
