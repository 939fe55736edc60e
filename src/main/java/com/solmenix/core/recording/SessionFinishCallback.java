/*
 * Carries the coordinator into FinishTripTask, which casts the finish callback back to this type
 * to reach it.
 */
package com.solmenix.core.recording;

class SessionFinishCallback implements TripDataCollector.FinishCallback
{
    final TripSessionCoordinator coordinator;

    SessionFinishCallback(TripSessionCoordinator coordinatorRef)
    {
        this.coordinator = coordinatorRef;
    }
}
