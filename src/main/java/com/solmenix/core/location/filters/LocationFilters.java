/*
 * Holds two immutable switches, prediction and region locking, which are set through a Builder and
 * read by getters; toString renders them as, for example, "Prediction: true, Region Locking:
 * false".
 */
package com.solmenix.core.location.filters;

public class LocationFilters
{

	@Override
	public String toString()
	{
		String toStringBuilder = String.format("Prediction: %s, ", mShouldPredict) +
								 String.format("Region Locking: %s", mShouldLockToRegion);
		return toStringBuilder;
	}

	public static class Builder
	{
		private boolean mShouldLockToRegion;
		private boolean mShouldPredict;

		/**
		 * Each build copies the builder's current values, so later builder calls do not change an
		 * already built instance.
		 */
		public LocationFilters build()
		{
			return new LocationFilters(this);
		}

		public Builder shouldLockToRegion(boolean lockToRegion)
		{
			mShouldLockToRegion = lockToRegion;
			return this;
		}

		public Builder shouldPredict(boolean predict)
		{
			mShouldPredict = predict;
			return this;
		}
	}

	private final boolean mShouldLockToRegion;
	private final boolean mShouldPredict;

	public boolean shouldLockToRegion()
	{
		return mShouldLockToRegion;
	}

	public boolean shouldPredict()
	{
		return mShouldPredict;
	}

	private LocationFilters(Builder builder) {
		mShouldPredict = builder.mShouldPredict;
		mShouldLockToRegion = builder.mShouldLockToRegion;
	}
}
