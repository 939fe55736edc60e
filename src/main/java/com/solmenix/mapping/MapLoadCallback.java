package com.solmenix.mapping;

/**
 * Carries no methods. SirlLegacyMap casts it to SirlLegacyMapFragment.FragmentCallback.
 */
public interface MapLoadCallback {
}
