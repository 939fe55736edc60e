/*
 * Checks how the SIRL map cache keeps and drops locations under MapCacheHelper. The manager is
 * built only so that its setMapTTL and clearCache calls act on that cache. A row's age is set
 * directly in its database.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.preference.PreferenceManager;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.utils.SirlDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapCacheTest {

    @Test
    public void keepsCachedLocationsForTheMapTtlAndClearsThemOnRequest() throws Exception {
        SirlDevice device = new SirlDevice();
        SirlPipsManager manager = SirlPipsManager.getInstance(
                new SirlPipsManager.Config(device.app).setAPIKey("key").setServerUrl("http://127.0.0.1:9"));
        MapCacheHelper cache = MapCacheHelper.getInstance(device.app);
        cache.saveLocation(new MappedLocation(1, 2, 3, 4, 7, 42));
        // Cached two hours ago.
        cache.getWritableDatabase().execSQL("UPDATE mappedLocationId SET time_millis = time_millis - 7200000");

        // The row was saved and then aged by 7200000 ms (two hours), which the default TTL still
        // keeps.
        assertNotNull("within the default week", cache.loadLocation(7));
        // With a TTL of 60 the two-hour-old row is no longer found, and with 180 it is found
        // again. This matches the assertion messages' reading of the TTL as minutes: 120 is over
        // 60 and under 180.
        manager.setMapTTL(60);
        assertNull("older than an hour", cache.loadLocation(7));
        manager.setMapTTL(180);
        // The row is looked up by 7 and carries store id 42 from its constructor.
        assertEquals(42, cache.loadLocation(7).getStoreId());

        manager.clearCache();
        assertNull(cache.loadLocation(7));
        // clearCache also removes the stored API key preference, not just the cached rows.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app)
                .contains("com.solmenix.core.models.internal.PREF_API_KEY"));
    }

    @Test
    public void aisleRegionsWithoutTheirLocationIdAreNotCached() throws Exception {
        MapCacheHelper cache = MapCacheHelper.getInstance(new SirlDevice().app);
        // Regions JSON with no location id makes saveAisleRegions return false.
        assertFalse(cache.saveAisleRegions("{\"aisleRegions\":{\"regions\":[]}}"));
    }
}
