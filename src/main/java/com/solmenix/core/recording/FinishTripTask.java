/*
 * Runs 200 ms after endTrip has moved the trip's files. If the coordinator allows uploads on the
 * current network, it uploads pending files, and a SessionUpdateListener removes each reported
 * cached token.
 */
package com.solmenix.core.recording;

class FinishTripTask implements Runnable
{
    final TripDataCollector.FinishCallback callback;

    FinishTripTask(TripDataCollector recorderArg, TripDataCollector.FinishCallback callbackArg)
    {
        callback = callbackArg;
    }

    @Override
    public void run()
    {
        // The callback must be a SessionFinishCallback, because the coordinator is reached only
        // through it.
        SessionFinishCallback c = (SessionFinishCallback) callback;
        if (c.coordinator.isUploadAllowed(c.coordinator.appContext))
        {
            c.coordinator.uploader.uploadPendingFiles(new SessionUpdateListener(c));
        }
    }
}
