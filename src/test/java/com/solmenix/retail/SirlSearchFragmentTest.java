/*
 * Robolectric tests of the product search fragment over the map screen, plus the wrapper's text
 * search and the id lookup once the server cannot be reached. Setup enters store 7 on the stub
 * server, opens the map and feeds one position. The static helpers queryField and type drive the
 * search box, and the list tests reuse them. Route starts are recorded in starts so that the tests
 * can wait for a route. One test types, taps a result to route and clears the field. The other
 * searches online first, then points the server URL at a closed port and checks the cached
 * results.
 */
package com.solmenix.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.solmenix.core.Common;
import com.solmenix.core.utils.SirlDevice;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.backend.StoreProductFactory;
import com.solmenix.retail.ui.SirlSearchFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Product search over the map screen: typed text, the stand-in's matching products, a tap that routes, clearing
 * that ends the route; and the search from the local cache without a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class SirlSearchFragmentTest {
    static StubServer server;
    SirlDevice device;
    AppCompatActivity activity;
    SirlMapFragment map;
    final List<List<? extends RoutedObject>> starts = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Stores each destinations list exactly as it is passed in, one entry per route start.
     */
    final RouteStatusListener statusListener = new RouteStatusListener() {
        public void onRouteStart(List<? extends RoutedObject> destinations) { starts.add(destinations); }
        public void onRouteFail(RouteError error) { }
        public void onRouteComplete() { }
    };

    @Before
    public void openMap() throws Exception {
        device = new SirlDevice();
        SirlDevice.TestEngine engine = device.enterStore(server, 7);
        map = device.openMap();
        activity = (AppCompatActivity) map.requireActivity();
        engine.feed(17, 2.5);
    }

    /**
     * Returns the first direct child that is an EditText; if there is none, the AssertionError
     * fails the test.
     */
    static EditText queryField(FloatingSearchView searchView) {
        for (int i = 0; i < searchView.getChildCount(); i++) {
            if (searchView.getChildAt(i) instanceof EditText) {
                return (EditText) searchView.getChildAt(i);
            }
        }
        throw new AssertionError("no query field");
    }

    static void type(FloatingSearchView searchView, String text) {
        queryField(searchView).setText(text);
        // Advances the main looper clock by 600 ms, so the search tasks that are posted with a
        // delay after the text changes run before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void typedTextListsProductsAndATapRoutesToOneAndClearingEndsIt() throws Exception {
        // The search fragment is built with the flag set to true and then added over the map like
        // any other fragment.
        SirlSearchFragment search = SirlSearchFragment.newInstance(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        search.registerRouteStatusListener(statusListener);
        search.attachMapFragment(map);
        View root = search.getView();
        FloatingSearchView searchView = root.findViewById(R.id.sirlSearchView);
        final ListView results = root.findViewById(R.id.sirlSearchListView);

        // Two letters give no results, even after the device runs for 2 s.
        type(searchView, "mi");
        device.run(2_000);
        assertEquals(0, results.getAdapter().getCount());
        type(searchView, "milk");
        // "milk" matches two products: Milk first, then Chocolate milk.
        device.await("the products", () -> results.getAdapter().getCount() == 2, 30_000);
        assertEquals("Milk", ((StoreProduct) results.getAdapter().getItem(0)).getProduct().getName());
        assertEquals("Chocolate milk", ((StoreProduct) results.getAdapter().getItem(1)).getProduct().getName());

        // The click passes the row view built for position 0, which is Milk.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        device.await("the route", () -> !starts.isEmpty(), 30_000);
        // One destination, product 0012000001, and one path drawn on the map.
        assertEquals(1, starts.get(0).size());
        assertEquals("0012000001", starts.get(0).get(0).getMetaData().get("productId"));
        SirlMapView mapView = activity.findViewById(com.solmenix.mapping.R.id.sirlmap);
        assertEquals(1, mapView.getPaths().size());

        // the clear button beside the field
        ((ViewGroup) searchView).getChildAt(2).performClick();
        // Lets the clear action finish on the main looper; afterwards the field is empty and the
        // path is gone.
        ShadowLooper.idleMainLooper();
        assertEquals("", queryField(searchView).getText().toString());
        assertEquals(0, mapView.getPaths().size());
    }

    @Test
    public void withoutAConnectionSearchAndLookupUseTheCachedProducts() throws Exception {
        SirlRetailWrapper retail = SirlRetailWrapper.getInstance(RuntimeEnvironment.getApplication());
        final List<List<StoreProduct>> found = new ArrayList<>();
        SirlRetailInterface.ProductTextCallback callback = new SirlRetailInterface.ProductTextCallback() {
            public void onCallback(List<StoreProduct> products) { found.add(products); }
        };
        // This online search comes first; the offline search below finds Chocolate milk, which
        // this search returned.
        retail.getProductFromText("milk", callback);
        device.await("the search", () -> found.size() == 1, 30_000);
        assertEquals(2, found.get(0).size());

        // Starting and then stopping a stub server gives a URL where nothing listens, which sends
        // the later requests to the local cache.
        StubServer closed = StubServer.start();
        closed.stop();
        Common.serverBaseUrl = closed.url();
        retail.getProductFromText("chocolate", callback);
        device.await("the offline search", () -> found.size() == 2, 30_000);
        assertEquals(1, found.get(1).size());
        assertEquals("0012000007", found.get(1).get(0).getProductId());
        // Exact comparison: the cached x coordinate of product 0012000007 is 6.0.
        assertTrue(found.get(1).get(0).getProductX() == 6.0);

        // the picking list's lookup by product id (UPC) falls back to the same cache
        final List<List<StoreProduct>> matched = new ArrayList<>();
        final List<List<String>> unmatched = new ArrayList<>();
        // Product 0012000001 (Milk) was among the earlier results and is matched. Product
        // 0012000005 was not among them and comes back in the unmatched list.
        new StoreProductFactory(RuntimeEnvironment.getApplication()).getProductsFromUPCs(7,
                Arrays.asList("0012000001", "0012000005"), new StoreProductFactory.UpcResultCallback() {
                    public void onResult(List<StoreProduct> products, List<String> upcs) {
                        matched.add(products);
                        unmatched.add(upcs);
                    }
                });
        device.await("the lookup", () -> matched.size() == 1, 30_000);
        assertEquals(1, matched.get(0).size());
        assertEquals("0012000001", matched.get(0).get(0).getProductId());
        assertEquals(Arrays.asList("0012000005"), unmatched.get(0));
    }
}
