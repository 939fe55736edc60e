package com.solmenix.mapping;

/**
 * Told when a map has loaded or failed to. SirlLegacyMap casts it to SirlLegacyMapFragment.FragmentCallback.
 */
public interface MapLoadCallback {
    void onMapLoaded();
    void onMapLoadFailed();
}
