package com.solmenix.ips.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmenix.core.location.Location;
import com.solmenix.core.location.filters.PredictionAugmenter;
import com.solmenix.core.location.filters.RegionLockAugmenter;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.utils.SirlDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The position library's rules under the SDK's filters and retail's promotions. */
@RunWith(RobolectricTestRunner.class)
public class PositionFiltersTest {

    private static Location at(double x, double y, double xSpeed, double ySpeed, double confidence) {
        return new Location.Builder().setX(x).setY(y).setXSpd(xSpeed).setYSpd(ySpeed).setConf(confidence).build();
    }

    @Test
    public void predictionLeadsTheEstimateByItsVelocity() {
        PredictionAugmenter prediction = new PredictionAugmenter();
        prediction.initializeForMappedLocation(new MappedLocation(7));

        Location first = prediction.augment(at(2, 2, 1, 0, 1));
        assertEquals(3, first.getX(), 1e-9);
        assertEquals(2, first.getY(), 1e-9);
        // Half confidence: the estimate is halfway between the fix and where the last one was heading.
        Location second = prediction.augment(at(4, 2, 1, 0, 0.5));
        assertEquals(4.5, second.getX(), 1e-9);
    }

    @Test
    public void regionLockSnapsNearbyPositionsIntoTheAislesAndDropsFarOnes() throws Exception {
        SirlDevice device = new SirlDevice();
        MapCacheHelper.getInstance(device.app).saveAisleRegions(
                "{\"aisleRegions\":{\"mlId\":7,\"regions\":[{\"xMin\":0,\"yMin\":0,\"xMax\":20,\"yMax\":4},"
                        + "{\"xMin\":8,\"yMin\":4,\"xMax\":12,\"yMax\":8}]}}");
        RegionLockAugmenter regionLock = new RegionLockAugmenter(device.app);
        regionLock.initializeForMappedLocation(new MappedLocation(7));

        Location inside = regionLock.augment(at(10, 6, 0, 0, 1));
        assertEquals(10, inside.getX(), 1e-9);
        assertEquals(6, inside.getY(), 1e-9);
        Location near = regionLock.augment(at(6, 5, 0, 0, 1));
        assertEquals(6, near.getX(), 1e-9);
        assertEquals(4, near.getY(), 1e-9);
        assertNull(regionLock.augment(at(5, 7, 0, 0, 1)));
    }

    @Test
    public void geofenceReportsEnteringOnceTheDwellTimeHasPassed() throws Exception {
        Geofence geofence = Position.getDefaultGeofence();
        List<String> entered = new ArrayList<>();
        geofence.resetGeofence();
        geofence.addGeofence("milk", new Point(5, 5), 1.0, 300);
        geofence.addGeofence("bread", new Point(15, 5), 1.0, 300);
        geofence.setGeofenceRangeCallback(entered::add);

        assertFalse(geofence.feedLocation(new Point(5.5, 5)));
        assertFalse(geofence.feedLocation(new Point(7, 5)));
        assertFalse(geofence.feedLocation(new Point(5.5, 5)));
        Thread.sleep(350);
        assertTrue(geofence.feedLocation(new Point(5.2, 5.2)));
        assertFalse(geofence.feedLocation(new Point(5, 5)));
        assertEquals("[milk]", entered.toString());
        geofence.resetGeofence();
    }
}
