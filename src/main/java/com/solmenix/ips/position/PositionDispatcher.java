package com.solmenix.ips.position;

import android.os.Handler;
import android.util.Log;

import com.solmenix.core.Common;

import java.util.List;

public class PositionDispatcher {

// region Constructors

    public PositionDispatcher(PositionEngine positionWrapper, Geofence geofence, Handler handler,
                                 PositionListener positionListener) {
        this.positionListener = positionListener;
        this.geofence = geofence;
        regionLockHelper = new RegionLockHelper(positionWrapper);
        predictionScheduler = new PredictionScheduler(positionWrapper, handler,
            new PredictionScheduler.PredictionCallback() {
                @Override
                public void onPredicted(List<Point> predictedPoints) {
                    // Prediction was switched off: stop ticking and make the next point a fresh
                    // starting point.
                    if (!Common.sShouldPredictPosition) {
                        predictionScheduler.stop();
                        firstUpdate = true;
                        return;
                    }
                    if (PositionDispatcher.this.positionListener != null) {
                        // Only the last predicted point is used; the aisle fix may move it in
                        // place before it is reported.
                        Point lastPrediction = predictedPoints.get(predictedPoints.size() - 1);
                        // Skip the prediction if it cannot be locked to an aisle region
                        if (!Common.sShouldAdjustRegion || fixPointToAisle(lastPrediction)) {
                            updatePoints(previousPoint, lastPrediction);
                            PositionDispatcher.this.positionListener.onPositionChanged(
                                previousPoint, lastPrediction);
                        }
                    }
                }
            });
        currentPoint = new Point();
    }

    // endregion

// region State

    /**
     * Reset the PositionDispatcher to allow redrawing of a new set of points
     */
    public void clearState() {
        // If there's still a prediction task running, ensure it's stopped
        predictionScheduler.stop();

        // Reset flags
        firstUpdate = true;

        // Clear points
        previousPoint = null;
        currentPoint = new Point();
    }

// endregion

// region Public Methods

    /**
     * Clear the state of the PositionDispatcher, including the scheduled prediction task,
     * and drop the registered callbacks.
     */
    public void clearAll() {
        // With the listener dropped and currentPoint null, later updates reach no one.
        clearState();
        positionListener = null;
        regionsReadyCallback = null;
        currentPoint = null;
    }

    public boolean fixPointToAisle(Point point) {
        return areRegionsSet() && regionLockHelper.fixPointToAisle(point);
    }


    public boolean areRegionsSet() {
        return regionsSet;
    }

    /**
     * Set the regions from the currently-active aisle (if any)
     */
    public boolean initializeAisleRegions(String newAisleName) {
        // Clear the regions registered for the previous aisle
        regionLockHelper.clearRegions();
        // With a null aisle the regions stay cleared and aisleName keeps its previous value.
        if (newAisleName == null) {
            regionsSet = false;
        } else {
            regionsSet = regionLockHelper.initRegions(newAisleName);

            // Only notify of a change if this is a newly-registered RegionSet
            if (aisleName == null || !aisleName.equals(newAisleName)) {
                // The callback fires on a new name even if initRegions failed, and stays
                // registered for later changes.
                aisleName = newAisleName;
                if (regionsReadyCallback != null) {
                    regionsReadyCallback.onRegionsReady();
                }
            }
        }
        return regionsSet;
    }

    /**
     * Reapplies the last registered aisle; with none yet, regions stay cleared and false is
     * returned.
     */
    public boolean reset() {
        clearState();
        return initializeAisleRegions(aisleName);
    }

    /**
     * Send a data-fusion result to the PositionWrapper for filtering/optimization
     */
    public void sendUpdate(Point point, Velocity velocity, double positionConfidence) {
        // Every update feeds the geofence, whether or not prediction is on.
        geofence.feedLocation(new Point(point));
        if (Common.sShouldPredictPosition) {
            Point previousPointCopy = new Point(point);
            // The velocity is only estimated from the previous point when the reported one is non-zero
            Velocity computedVelocity = new Velocity(0,0);
            // The reported velocity only decides whether an estimate is made; its own value is
            // never used.
            if (previousPoint != null && (velocity.x != 0 || velocity.y != 0)) {
                computedVelocity = Velocity.getVelocityBetween(previousPoint, point, 1);
            }

            // While predicting, previousPoint tracks the raw input and listeners are told from the
            // prediction callback instead.
            previousPoint =  new Point(point);
            predictionScheduler.request(previousPointCopy, computedVelocity, positionConfidence);
        } else if (currentPoint != null
                && (!Common.sShouldAdjustRegion || fixPointToAisle(point))) {
            // Reached only with prediction off; points that cannot be locked to an aisle are
            // dropped when region adjustment is on.
            updatePoints(previousPoint, point);
            if (positionListener != null) {
                positionListener.onPositionChanged(previousPoint, currentPoint);
            }
            previousPoint = new Point(currentPoint);
        }
    }

    public void setRegionsReadyCallback(RegionsReadyCallback callback) {
        // Once regions are set the callback runs at once and is not kept.
        if (!regionsSet) {
            regionsReadyCallback = callback;
        } else {
            callback.onRegionsReady();
        }
    }

// endregion

// region Private Methods

    final void updatePoints(Point nativePrevious, Point nativeCurrent) {
        // On the first update, don't draw anything, just set the initial point
        if (firstUpdate) {
            // The first update only seeds previousPoint; when none exists it starts equal to the
            // current point.
            if (nativePrevious != null) {
                previousPoint.copy(nativePrevious);
            } else {
                previousPoint = new Point(nativeCurrent);
            }
            firstUpdate = false;
        } else {
            if (previousPoint == null) {
                previousPoint = new Point(currentPoint);
            } else {
                previousPoint.copy(currentPoint);
            }
        }
        // currentPoint is null after clearAll, and is then left untouched.
        if (currentPoint != null) {
            currentPoint.copy(nativeCurrent);
        }
        if (Common.getDebugMode()) {
            String str = String.format("prev: %.2f, %.2f\tcurr: %.2f, %.2f",
                previousPoint.x,
                previousPoint.y,
                currentPoint.x, currentPoint.y);
            Log.d("SIRL_DBG", str);
        }
    }

// endregion

// region Members

    PredictionScheduler predictionScheduler;

    PositionListener positionListener;
    private Geofence geofence;

    private RegionLockHelper regionLockHelper;
    // Name of the aisle whose regions were last registered
    private String aisleName;

    boolean firstUpdate = true;
    private boolean regionsSet = false;
    private RegionsReadyCallback regionsReadyCallback;

    Point previousPoint;
    private Point currentPoint;

// endregion

    public interface RegionsReadyCallback {
        void onRegionsReady();
    }

    public interface PositionListener {
        void onPositionChanged(Point previous, Point current);
    }
}
