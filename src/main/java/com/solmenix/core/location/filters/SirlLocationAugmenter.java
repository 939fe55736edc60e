/*
 * Base for filters that rewrite a Location once they are set up for a mapped location. Subclasses
 * supply augmentLocation and initializeForMl and set mInitialized when ready, and augment gates
 * calls on the enabled and initialized flags.
 */
package com.solmenix.core.location.filters;

import com.solmenix.core.MappedLocationRequired;
import com.solmenix.core.location.Location;
import com.solmenix.core.models.MappedLocation;

public abstract class SirlLocationAugmenter implements MappedLocationRequired
{
	protected MappedLocation mCurrentMappedLocation;
	protected boolean mEnabled;
	protected boolean mInitialized;

	public SirlLocationAugmenter() {
		mInitialized = false;
		mEnabled = true;
	}

	public Location augment(Location originalLocation) {
		// A disabled augmenter passes its input through, even null; an enabled one yields null
		// until it is initialized, and also for null input.
		if (!mEnabled) {
			return originalLocation;
		} else if ( !mInitialized || originalLocation == null) {
			return null;
		}
		return augmentLocation(originalLocation);
	}

	protected abstract Location augmentLocation(Location originalLocation);

	public void disable() {
		mEnabled = false;
	}

	public void enable() {
		mEnabled = true;
	}
	protected abstract void initializeForMl(MappedLocation mappedLocation);

	@Override
	public void initializeForMappedLocation(MappedLocation mappedLocation) {
		// Null clears state, and the same mapped location is not reloaded once initialized.
		if (mappedLocation == null) {
			reset();
		} else if ( mInitialized &&  mappedLocation.equals(mCurrentMappedLocation)) {
			// Already initialized for this mapped location
			return;
		} else {
			mCurrentMappedLocation = mappedLocation;
			initializeForMl(mappedLocation);
		}
	}

	public void reset() {
		mInitialized = false;
		mEnabled = true;
		mCurrentMappedLocation = null;
	}
}
