/*
 * Robolectric tests that start a stub server once per class, enter a store on a fresh device and
 * attach the map fragment to a new activity. Each test then checks one outcome: the ready callback
 * and the tiles written under the app's files directory, the notice for a store with no map, the
 * expiry of the unpacked tiles and the downloaded zip, or a tap converted into map coordinates.
 * openMap is the shared setup every test calls first. It fills the map or error field through the
 * listener and waits for one of them to be set.
 */
package com.solmenix.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solmenix.core.utils.SirlDevice;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.legacy.TileCacheHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * The map screen: the map of the store the SDK entered, with its tiles; the notice when the store has none; the
 * tile cache's age; a tap read back in map coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class SirlMapFragmentTest {
    /**
     * Shared by every test in the class: started once before the first test and stopped after the
     * last.
     */
    static StubServer server;
    SirlDevice device;
    AppCompatActivity activity;
    SirlMap map;
    /**
     * Set only by onMapError, so it stays null when the map loads, and the first assertion shows
     * it as the reason for any failure.
     */
    String error;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Enters the given store before the fragment is added and asked for its map, so the request
     * follows the store just entered; returns the fragment once either callback has fired.
     */
    SirlMapFragment openMap(int mlId) throws Exception {
        device = new SirlDevice();
        device.enterStore(server, mlId);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SirlMapFragment fragment = new SirlMapFragment();
        // commitNow attaches the fragment at once, so its views exist before getMap is called and
        // before tests look up views by id.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMap(new MapEventListener() {
            public void onMapReady(SirlMap ready) { map = ready; }
            public void onMapError(String description) { error = description; }
        });
        // Returns as soon as either field is set, so each test checks for itself whether the map
        // or the error arrived.
        device.await("the map or its error", () -> map != null || error != null, 30_000);
        return fragment;
    }

    @Test
    public void showsTheMapOfTheEnteredStoreWithItsTiles() throws Exception {
        openMap(7);
        assertNotNull("error: " + error, map);
        // The first tile of layer 1000 is written under the store's ML_ID-7 folder once the map is
        // ready.
        assertTrue(new File(activity.getFilesDir(), "Pictures/map/ML_ID-7/1000/tile-0-0.png").isFile());
        SirlMapView view = activity.findViewById(com.solmenix.mapping.R.id.sirlmap);
        // Tiles are drawn after the ready callback, so the test waits for them separately.
        device.await("tiles drawn", () -> !view.getTileCanvasViewGroup().getRenderedTiles().isEmpty(), 30_000);
        assertFalse(view.getTileCanvasViewGroup().getRenderedTiles().isEmpty());
        assertEquals(View.GONE, activity.findViewById(com.solmenix.mapping.R.id.loading_screen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(com.solmenix.mapping.R.id.map_not_available_container).getVisibility());
    }

    @Test
    public void saysTheMapIsUnavailableForAStoreWithoutOne() throws Exception {
        // the store's upper floor has no map yet
        openMap(9);
        assertNull(map);
        assertEquals("ERROR_INTERNAL", error);
        assertEquals(View.GONE, activity.findViewById(com.solmenix.mapping.R.id.loading_screen).getVisibility());
        TextView notice = activity.findViewById(com.solmenix.mapping.R.id.map_not_available_tv);
        assertTrue(notice.isShown());
        assertEquals("Map currently unavailable", notice.getText().toString());
    }

    @Test
    public void usesUnpackedTilesForAWeekThenUnpacksOrDownloadsAgain() throws Exception {
        openMap(7);
        TileCacheHelper cache = new TileCacheHelper(activity);
        // Layer folder names come back in no fixed order, so they are sorted; as strings "1000"
        // sorts before "500".
        String[] layers = cache.listLayers(7);
        Arrays.sort(layers);
        assertArrayEquals(new String[]{"1000", "500"}, layers);
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, one day past the week the cache accepts.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        File unpacked = new File(activity.getFilesDir(), "Pictures/map/ML_ID-7");
        File zip = new File(activity.getFilesDir(), "Download/ML_ID-7/tiles.zip");
        // stale tiles, fresh zip: unpacked again from the zip
        assertTrue(unpacked.setLastModified(eightDaysAgo));
        // Even with the unpacked folder stale, both layers are still listed, because the zip is
        // recent.
        layers = cache.listLayers(7);
        Arrays.sort(layers);
        assertArrayEquals(new String[]{"1000", "500"}, layers);
        // both stale: nothing cached, the download is dropped so the map is downloaded again
        assertTrue(unpacked.setLastModified(eightDaysAgo));
        assertTrue(zip.setLastModified(eightDaysAgo));
        // With both copies stale, listLayers returns null and deletes the zip, as the next
        // assertion shows.
        assertNull(cache.listLayers(7));
        assertFalse(zip.exists());
    }

    @Test
    public void aTapIsReadBackInMapCoordinatesWithYUpward() throws Exception {
        openMap(7);
        // A one-element array lets the anonymous listener store the clicked point in a local that
        // must be final.
        final double[][] clicked = new double[1][];
        map.registerOnClickLocationCallbackWithMarker(new LocationClickListener() {
            public void onLocationClicked(double[] xy) { clicked[0] = xy; }
        });
        SirlMapView view = activity.findViewById(com.solmenix.mapping.R.id.sirlmap);
        // Marker count before the tap; the last assertion expects exactly one marker added.
        int markers = view.getMarkerLayout().getChildCount();
        // A quarter of the width across and half the height down, e.g. (100, 120) on a 400 x 240
        // view.
        float x = view.getWidth() / 4f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work queued on the main looper, so the click callback has fired before its
        // result is read.
        ShadowLooper.idleMainLooper();
        // the floor plan is 20 x 12 m on 400 x 240 px, y counted up from the bottom
        double pixelsPerMetre = 20 * view.getScale();
        assertEquals((view.getScrollX() + x) / pixelsPerMetre, clicked[0][0], 0.01);
        // The y axis is flipped: with no scroll, y = 120 gives 120 / 20 = 6 m down, so 12 - 6 = 6
        // m up from the bottom.
        assertEquals(12 - (view.getScrollY() + y) / pixelsPerMetre, clicked[0][1], 0.01);
        assertEquals(markers + 1, view.getMarkerLayout().getChildCount());
    }
}
