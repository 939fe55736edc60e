/*
 * Robolectric tests of SirlRetailWrapper after entering store 7 on the stub server in single-store
 * mode. A promotion test feeds positions on the wall clock through stay and checks that the
 * geofence fires only after the required dwell inside the margin. Other tests claim coupons in
 * sequence and read the server's messages, check that the store is cached for a week and refetched
 * after that, and update a product's position and then find it there by search. Every test gets a
 * fresh device and the wrapper instance for the application.
 */
package com.solmenix.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmenix.core.Common;
import com.solmenix.core.utils.SirlDevice;
import com.solmenix.retail.models.ProductUpdater;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.RetailCoupon;
import com.solmenix.retail.models.Store;
import com.solmenix.retail.models.backend.CouponHelper;
import com.solmenix.retail.models.internal.RetailCacheHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The retail facade in the stand-in store: promotions at dwelling, coupons, the store, a product's position.
 */
@RunWith(RobolectricTestRunner.class)
public class RetailWrapperTest {
    static StubServer server;
    SirlDevice device;
    SirlDevice.TestEngine engine;
    /**
     * The wrapper instance returned for the application, fetched again before each test.
     */
    SirlRetailWrapper retail;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void enterStore() throws Exception {
        device = new SirlDevice();
        // an app in single-store mode, its one store the one entered
        engine = device.enterStore(server, 7, 7);
        retail = SirlRetailWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Positions at (x, y) every 100 ms for the given time (the geofence dwells on the wall clock). */
    void stay(double x, double y, long millis) throws InterruptedException {
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < millis; ) {
            engine.feed(x, y);
            Thread.sleep(100);
        }
        engine.feed(x, y);
    }

    @Test
    public void aPromotionFiresOnceTheUserDwellsAtItsProductAndNotBefore() throws Exception {
        final List<Promotion> fired = new ArrayList<>();
        retail.registerForPromotionUpdates(new PromotionNotifier.OnPromotionListener() {
            public void onPromotion(Promotion promotion) { fired.add(promotion); }
        });
        // Promotions load asynchronously, so the test waits until the list exists and its first
        // entry has its product.
        retail.startPromotionUpdates();
        device.await("the promotions", () -> retail.getCurrentPromotions() != null
                && retail.getCurrentPromotions().get(0).getStoreProduct() != null, 30_000);
        assertEquals("Coffee: two for one", retail.getCurrentPromotions().get(0).getTitle());

        // Coffee is at (14, 8.5), margin 2 m, dwell 1 s: 3 m away for long, then inside but only briefly
        stay(14, 11.5, 1500);
        stay(14, 9.5, 400);
        stay(17.5, 8.5, 200);
        assertTrue(fired.isEmpty());
        // (14.5, 9) is about 0.71 m from the product, held 1.3 s, past the 1 s dwell, so exactly
        // one promotion fires.
        stay(14.5, 9, 1300);
        assertEquals(1, fired.size());
        assertEquals("0012000003", fired.get(0).getProductId());

        retail.stopPromotionUpdates();
        // Stopping updates sets the current promotions back to null.
        assertNull(retail.getCurrentPromotions());
    }

    @Test
    public void anEligibleCouponIsClaimedOnceAndRefusedAfter() throws Exception {
        final List<List<RetailCoupon>> eligible = new ArrayList<>();
        retail.getEligibleCoupons(new SirlRetailInterface.EligibleCouponCallback() {
            public void onCallback(List<RetailCoupon> coupons) { eligible.add(coupons); }
        });
        device.await("the coupons", () -> !eligible.isEmpty(), 30_000);
        // The server offers two coupons, the first with id 11.
        assertEquals(2, eligible.get(0).size());
        RetailCoupon coupon = eligible.get(0).get(0);
        assertEquals(11, coupon.getCouponId());

        final List<String> outcomes = new ArrayList<>();
        SirlRetailInterface.ActivatedCouponCallback callback = new SirlRetailInterface.ActivatedCouponCallback() {
            public void onClaimed(RetailCoupon claimed) { outcomes.add("claimed " + claimed.getCouponId()); }
            public void onError(String message) { outcomes.add(message); }
        };
        // Each claim is awaited before the next one starts, so the outcomes line up with the
        // calls: claimed, then refused as already claimed, then refused for lack of codes.
        retail.claimCoupon(coupon, callback);
        device.await("the claim", () -> outcomes.size() == 1, 30_000);
        retail.claimCoupon(coupon, callback);
        device.await("the second claim", () -> outcomes.size() == 2, 30_000);
        retail.claimCoupon(eligible.get(0).get(1), callback);
        device.await("the third claim", () -> outcomes.size() == 3, 30_000);
        assertEquals("claimed 11", outcomes.get(0));
        assertEquals("Coupon code of this type has already been claimed and has expired.", outcomes.get(1));
        assertEquals("No available coupon codes of this type.", outcomes.get(2));

        // the single store's coupons, as the app in single-store mode asks for them
        retail.getEligibleCouponsForSingleStore(new SirlRetailInterface.EligibleCouponCallback() {
            public void onCallback(List<RetailCoupon> coupons) { eligible.add(coupons); }
        });
        device.await("the single store's coupons", () -> eligible.size() == 2, 30_000);
        assertEquals(2, eligible.get(1).size());
        assertEquals(11, eligible.get(1).get(0).getCouponId());

        // a floor the server does not know answers 404: no coupons
        new CouponHelper(RuntimeEnvironment.getApplication()).getEligibleCoupons(99, "installation", new CouponHelper.CouponCallback() {
            public void onCallback(List<RetailCoupon> coupons) { eligible.add(coupons); }
        });
        device.await("the unknown floor's answer", () -> eligible.size() == 3, 30_000);
        // The callback receives null rather than an empty list.
        assertNull(eligible.get(2));
    }

    @Test
    public void theStoreIsReadThenServedFromTheCacheForAWeek() throws Exception {
        final List<Store> stores = new ArrayList<>();
        SirlRetailInterface.SingleStoreCallback callback = new SirlRetailInterface.SingleStoreCallback() {
            public void onCallback(Store store) { stores.add(store); }
        };
        // The first read goes to the server and fills the cache.
        retail.getCurrentStore(callback);
        device.await("the store", () -> !stores.isEmpty(), 30_000);
        assertEquals("Stand-in store", stores.get(0).getName());
        assertEquals(50.85, stores.get(0).getGeopoint().latitude, 1e-9);

        // cached: answered at once, even with the server out of reach
        String online = Common.serverBaseUrl;
        // Starting and then stopping a stub server gives a URL where nothing listens, so any
        // network request would fail.
        StubServer closed = StubServer.start();
        closed.stop();
        Common.serverBaseUrl = closed.url();
        retail.getCurrentStore(callback);
        // No await is needed: the cached store is delivered before getCurrentStore returns.
        assertEquals(2, stores.size());
        assertEquals("1 Market Street", stores.get(1).getAddress());

        // eight days old: no longer current, so read again from the server
        RetailCacheHelper cache = RetailCacheHelper.getInstance(RuntimeEnvironment.getApplication());
        // Moves every Store row back eight days; getStore treats that as expired and returns null.
        cache.getWritableDatabase().execSQL("UPDATE Store SET timestamp = ?",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000});
        assertNull(cache.getStore(7));
        // The working URL is restored, so the expired store can be fetched again.
        Common.serverBaseUrl = online;
        retail.getCurrentStore(callback);
        device.await("the store again", () -> stores.size() == 3, 30_000);
        assertNotNull(stores.get(2));
        // The refetch writes the store back into the cache.
        assertNotNull(cache.getStore(7));
    }

    @Test
    public void aProductPositionIsUpdated() throws Exception {
        final List<String> results = new ArrayList<>();
        // Moves product 0012000002 in store 7 to (12.25, 7.5, 1.0); the test waits for the first
        // message the callback reports and checks it names that id and position.
        new ProductUpdater(RuntimeEnvironment.getApplication()).updateRelevantStoreProduct(7, "0012000002",
                new double[]{12.25, 7.5, 1.0}, new ProductUpdater.UpdateCallback() {
                    public void onError(String message) { results.add(message); }
                });
        device.await("the update", () -> !results.isEmpty(), 30_000);
        assertEquals("ID=0012000002, XYZ=(12.25,7.5,1.0)", results.get(0));
        // the server has it there now
        final List<List<com.solmenix.retail.models.StoreProduct>> found = new ArrayList<>();
        // A search for "bread" returns the moved product first, with x = 12.25, showing that the
        // server stored the change.
        retail.getProductFromText("bread", new SirlRetailInterface.ProductTextCallback() {
            public void onCallback(List<com.solmenix.retail.models.StoreProduct> products) { found.add(products); }
        });
        device.await("the search", () -> !found.isEmpty(), 30_000);
        assertEquals(12.25, found.get(0).get(0).getProductX(), 1e-9);
    }
}
