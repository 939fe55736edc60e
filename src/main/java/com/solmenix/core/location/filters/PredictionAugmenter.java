/*
 * Moves each incoming location to the position the default predictor expects from its point,
 * velocity and confidence. Speed, confidence and timestamp are copied unchanged into a new
 * Location.
 */
package com.solmenix.core.location.filters;

import android.util.Log;

import com.solmenix.core.location.Location;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.ips.position.Position;
import com.solmenix.ips.position.PositionWrapper;
import com.solmenix.ips.position.Predictor;
import com.solmenix.ips.position.Velocity;

public class PredictionAugmenter extends SirlLocationAugmenter
{
	private Predictor predictor;

	public PredictionAugmenter()
	{
		predictor = Position.getDefaultPredictor();
	}

	@Override
	protected Location augmentLocation(Location originalLoc)
	{
		Point point = new Point(originalLoc.getX(), originalLoc.getY());
		Velocity vel = new Velocity(originalLoc.getXSpeed(), originalLoc.getYSpeed());
		// The default predictor must be a PositionWrapper, or this cast throws.
		Point[] mapped = ((PositionWrapper) predictor).predictPositions(point, vel, originalLoc.getConfidence());
		// The second predicted point wins when present; otherwise the first is used.
		Point finalPoint = mapped[1] == null ? mapped[0] : mapped[1];
		Log.d("LocationPredictor", String.format("Moved location from (%s,%s) to (%s,%s)", originalLoc.getX(), originalLoc.getY(), finalPoint.getX(), finalPoint.getY()));
		return new Location.Builder()
				.setX(finalPoint.getX())
				.setY(finalPoint.getY())
				.setXSpd(originalLoc.getXSpeed())
				.setYSpd(originalLoc.getYSpeed())
				.setConf(originalLoc.getConfidence())
				.setTimestamp(originalLoc.getTimestamp())
				.build();
	}

	@Override
	public void initializeForMl(MappedLocation mappedLocation)
	{
		((PositionWrapper) predictor).resetPredictionNative();
		// Resetting is synchronous, so the augmenter is ready at once, and the mapped location is
		// not consulted.
		mInitialized = true;
	}
}
