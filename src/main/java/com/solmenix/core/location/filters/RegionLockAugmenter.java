/*
 * Snaps locations into mapped regions using the default region locker. initializeForMl clears the
 * locker's regions and loads region JSON for the mapped location asynchronously, and the callback
 * decides whether the augmenter counts as initialized. augmentLocation then adjusts each point and
 * drops those the locker cannot place.
 */
package com.solmenix.core.location.filters;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.location.Location;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.MapRegionFactory;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.ips.position.Point;
import com.solmenix.ips.position.Position;
import com.solmenix.ips.position.RegionLockInterface;

public class RegionLockAugmenter extends SirlLocationAugmenter
{
	private Context context;
	private RegionLockInterface regionLocker;

	public RegionLockAugmenter(Context context) {
		this.context  = context;
		regionLocker = Position.getDefaultRegionLocker();
	}

	@Override
	protected Location augmentLocation(Location originalLoc)
	{
		Point point = new Point(originalLoc.getX(), originalLoc.getY());
		// The adjustment is read back from the same point object; a NaN in either coordinate means
		// no usable region, and returning null drops the sample.
		regionLocker.adjustCoordinateToRegion(point);
		if (Double.isNaN(point.x) || Double.isNaN(point.y) ) {
			return null;
		}
		Log.d("LocationRegionLocker", String.format("Moved location from (%s,%s) to (%s,%s)", originalLoc.getX(), originalLoc.getY(), point.getX(), point.getY()));
		return new Location.Builder()
				.setX(point.getX())
				.setY(point.getY())
				.setXSpd(originalLoc.getXSpeed())
				.setYSpd(originalLoc.getYSpeed())
				.setConf(originalLoc.getConfidence())
				.setTimestamp(originalLoc.getTimestamp())
				.build();
	}

	@Override
	protected void initializeForMl(MappedLocation mappedLocation)
	{
		regionLocker.resetRegions();
		MapRegionFactory regionFactory = new MapRegionFactory(context, MapCacheHelper.getInstance(context));
		// Initialization finishes only when this callback runs; mInitialized is set from the JSON
		// parse result, or to false on error.
		regionFactory.loadRegions(mappedLocation, new RemoteObjectCallback() {
			@Override
			public void onCallback(Object obj) {
				// The loaded value is expected to be a String of region JSON; any other type fails
				// this cast.
				String json = (String) obj;
				mInitialized = regionLocker.initializeAisleRegions(json);
				if (!mInitialized ) {
					Log.e("LocationRegionLocker", "Error in initializing returned aisle region JSON data");
				}
			}

			@Override
			public void onError(Throwable throwable)
			{
				Log.e("LocationRegionLocker", "Unable to initialize regions for position library");
				mInitialized = false;
			}
		});
	}
}
