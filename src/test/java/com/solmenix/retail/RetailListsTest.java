/*
 * Robolectric tests of the shopping list and picking list fragments laid over the map fragment.
 * Before each test a new device enters store 7 on the stub server, opens the map, takes its
 * activity and feeds one position. statusListener copies the destinations of each route start into
 * starts, and the tests poll that list to know a route has begun. The shopping test fills the list
 * from search results, routes to it and clears it. The picking test adds items by id, routes,
 * walks to the first item and picks it through the dialog.
 */
package com.solmenix.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.squareup.picasso.PicassoProvider;
import com.solmenix.core.utils.SirlDevice;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteEvent;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.ui.SirlPickingListFragment;
import com.solmenix.retail.ui.SirlPickingNextItemFragment;
import com.solmenix.retail.ui.SirlShoppingListFragment;
import com.solmenix.retail.ui.items.PickingItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/**
 * The shopping list (search picks routed together, then cleared) and the picking list (looked up, in route
 * order, picked one after another as each is reached).
 */
@RunWith(RobolectricTestRunner.class)
public class RetailListsTest {
    static StubServer server;
    SirlDevice device;
    SirlDevice.TestEngine engine;
    AppCompatActivity activity;
    SirlMapFragment map;
    /**
     * One entry per route start, in order; the tests read the first entry.
     */
    final List<List<? extends RoutedObject>> starts = new ArrayList<>();
    final RouteStatusListener statusListener = new RouteStatusListener() {
        // The destinations are copied, so later changes to the list passed in do not alter the
        // record.
        public void onRouteStart(List<? extends RoutedObject> destinations) { starts.add(new ArrayList<>(destinations)); }
        // Failures and completions are ignored; the tests wait only on route starts.
        public void onRouteFail(RouteError error) { }
        public void onRouteComplete() { }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openMap() throws Exception {
        device = new SirlDevice();
        // Picasso gets its context from this provider, so the provider is set up before any view
        // asks Picasso for an instance.
        Robolectric.setupContentProvider(PicassoProvider.class);
        engine = device.enterStore(server, 7);
        map = device.openMap();
        activity = (AppCompatActivity) map.requireActivity();
        // Starting position (17, 2.5). Route distances are measured from here.
        engine.feed(17, 2.5);
    }

    /**
     * Collects each destination's productId metadata into a set, so the comparison ignores order
     * and duplicates.
     */
    static HashSet<String> productIds(List<? extends RoutedObject> destinations) {
        HashSet<String> ids = new HashSet<>();
        for (RoutedObject destination : destinations) {
            ids.add(destination.getMetaData().get("productId"));
        }
        return ids;
    }

    @Test
    public void shoppingListRoutesToAllItsProductsAndClears() throws Exception {
        SirlShoppingListFragment shopping = new SirlShoppingListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shopping).commitNow();
        shopping.registerRouteStatusListener(statusListener);
        shopping.attachMapFragment(map);
        View root = shopping.getView();
        final ListView results = root.findViewById(R.id.item_list_view);
        ListView list = root.findViewById(R.id.shopping_item_list_view);

        // Reuses the search test's helper, which sets the query text and lets the delayed search
        // run.
        SirlSearchFragmentTest.type((FloatingSearchView) root.findViewById(R.id.search_view), "milk");
        device.await("the products", () -> results.getAdapter().getCount() == 2, 30_000);
        // Clicks rows 0, 1 and 0 again; the list still holds two items, so the repeated product is
        // not added twice.
        results.performItemClick(null, 0, 0);
        results.performItemClick(null, 1, 1);
        results.performItemClick(null, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        // Shows the list panel, which routing hides again.
        root.findViewById(R.id.toggle_shopping_list).performClick();
        assertTrue(shopping.isShowing());

        root.findViewById(R.id.route_to_list_items).performClick();
        device.await("the route", () -> !starts.isEmpty(), 30_000);
        HashSet<String> expected = new HashSet<>();
        expected.add("0012000001");
        expected.add("0012000007");
        // The route covers both chosen products, whatever order the route puts them in.
        assertEquals(expected, productIds(starts.get(0)));
        assertFalse(shopping.isShowing());
        SirlMapView mapView = activity.findViewById(com.solmenix.mapping.R.id.sirlmap);
        // Two paths are drawn while the route runs; clearing the list removes both.
        assertEquals(2, mapView.getPaths().size());

        // Clearing asks for confirmation; the positive button of the newest dialog confirms it.
        root.findViewById(R.id.clear_list_items).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the clearing finish on the main looper before the adapter and the paths are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, mapView.getPaths().size());
    }

    @Test
    public void pickingListFollowsTheRouteAndPickingMovesToTheNextItem() throws Exception {
        final SirlPickingListFragment picking = new SirlPickingListFragment();
        SirlPickingNextItemFragment next = new SirlPickingNextItemFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picking)
                .add(android.R.id.content, next).commitNow();
        // The map, the next-item panel and the listeners are all attached before any item is added
        // or routed.
        picking.attachMapFragment(map);
        picking.attachNextItemFragement(next);
        picking.registerRouteStatusListener(statusListener);
        // as a host does: on reaching an item, the dialog that offers to pick it
        picking.registerRouteEventListener(new RouteEventListener() {
            public void onRouteEvent(RouteEvent event) {
                // Shows the pick dialog for whichever item the route event concerns; the test then
                // finds that dialog as the latest one.
                picking.displayNextItemPopup(null);
            }
        });
        // addItemToList returns the fragment, so the calls chain. Each call takes an id and a
        // quantity, e.g. 0012000001 with 2.
        picking.addItemToList("0012000001", 2).addItemToList("0012000005", 1).addItemToList("0000000000", 1);
        picking.buildAndRoute();
        device.await("the route", () -> !starts.isEmpty(), 30_000);

        // Rice's node is nearer than Milk's: the list follows the route, the next item first
        ListView list = picking.getView().findViewById(R.id.picking_item_list_view);
        assertEquals("Rice", ((PickingItem) list.getAdapter().getItem(0)).getName());
        assertEquals("Milk", ((PickingItem) list.getAdapter().getItem(1)).getName());
        TextView nextName = next.getView().findViewById(R.id.sirl_picking_item_name);
        // Lets the next-item panel pick up the first list entry before its name is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Rice", nextName.getText().toString());
        // Builds the first row the way the list would, to check that its button row is showing.
        View firstRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.sirl_picking_button_row).getVisibility());

        // walk to Rice: the dialog, and Pick
        engine.feed(17, 2.4);
        engine.feed(17, 2);
        engine.feed(18, 2);
        engine.feed(18, 3);
        engine.feed(18, 4);
        // The dialog opened by the route event listener above.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 0 is still Rice, now marked picked, and the panel has moved on to Milk.
        assertTrue(((PickingItem) list.getAdapter().getItem(0)).isPicked());
        assertEquals("Milk", nextName.getText().toString());
        // Milk was added as 0012000001 with quantity 2, so the panel shows "2".
        assertEquals("2", ((TextView) next.getView().findViewById(R.id.sirl_picking_item_quantity)).getText().toString());
    }
}
