/*
 * Supplies a test location engine. Once polling starts, it sends a random position to update about
 * once a second on the handler's thread, and stopPolling ends the loop by clearing every pending
 * post.
 */
package com.solmenix.core;

import android.os.Handler;

import com.solmenix.core.location.Location;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.models.MappedLocation;

import java.util.Random;

/**
 * The `getTutorialTestEngine()` method returns an engine that reports a random location
 * every second, useful for local testing of location updates.
 */

public class SirlCrossPlatformTools {
    public static SirlLocationEngine getTutorialTestEngine() {
        return new SirlLocationEngine() {
            // The no-argument Handler binds to the Looper of the thread that calls
            // getTutorialTestEngine, so the engine must be created on a thread that has one, such
            // as the main thread.
            private Handler pollHandler = new Handler();
            @Override
            public void startPolling() {
                pollHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pollHandler.postDelayed(this, 1000);
                        Random rand = new Random();
                        // nextDouble is in [0, 1), so x falls in [11.0, 12.0) and y in [4.0, 5.0),
                        // with z fixed at 1.5; a draw of 0.25 gives x = 11.25.
                        Location location = new Location(rand.nextDouble() + 11.5 - 0.5, rand.nextDouble() + 4.5 - 0.5, 1.5);
                        update(location);
                    }
                });
            }

            @Override
            public void stopPolling() {
                pollHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public String getEngineVersion() {
                return "Tutorial Test Engine";
            }

            @Override
            public void initializeForMappedLocation(MappedLocation mappedLocation) {

            }

        };
    }
    public static int getInt() { return 5; }
}
