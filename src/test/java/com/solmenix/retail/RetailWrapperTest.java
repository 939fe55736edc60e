package com.solmenix.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmenix.core.Common;
import com.solmenix.mapping.SirlTestSupport;
import com.solmenix.retail.models.ProductUpdater;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.RetailCoupon;
import com.solmenix.retail.models.Store;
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
    SirlTestSupport.TestEngine engine;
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
        engine = SirlTestSupport.startSirl(server);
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
        retail.startPromotionUpdates();
        SirlTestSupport.waitFor(() -> retail.getCurrentPromotions() != null
                && retail.getCurrentPromotions().get(0).getStoreProduct() != null);
        assertEquals("Coffee: two for one", retail.getCurrentPromotions().get(0).getTitle());

        // Coffee is at (16.5, 10), margin 2 m, dwell 1 s: 3 m away for long, then inside but only briefly
        stay(16.5, 13, 1500);
        stay(16.5, 11, 400);
        stay(20, 10, 200);
        assertTrue(fired.isEmpty());
        stay(17, 10.5, 1300);
        assertEquals(1, fired.size());
        assertEquals("0012000003", fired.get(0).getProductId());

        retail.stopPromotionUpdates();
        assertNull(retail.getCurrentPromotions());
    }

    @Test
    public void anEligibleCouponIsClaimedOnceAndRefusedAfter() throws Exception {
        final List<List<RetailCoupon>> eligible = new ArrayList<>();
        retail.getEligibleCoupons(new SirlRetailInterface.EligibleCouponCallback() {
            public void onCallback(List<RetailCoupon> coupons) { eligible.add(coupons); }
        });
        SirlTestSupport.waitFor(() -> !eligible.isEmpty());
        assertEquals(2, eligible.get(0).size());
        RetailCoupon coupon = eligible.get(0).get(0);
        assertEquals(11, coupon.getCouponId());

        final List<String> outcomes = new ArrayList<>();
        SirlRetailInterface.ActivatedCouponCallback callback = new SirlRetailInterface.ActivatedCouponCallback() {
            public void onClaimed(RetailCoupon claimed) { outcomes.add("claimed " + claimed.getCouponId()); }
            public void onError(String message) { outcomes.add(message); }
        };
        retail.claimCoupon(coupon, callback);
        SirlTestSupport.waitFor(() -> outcomes.size() == 1);
        retail.claimCoupon(coupon, callback);
        SirlTestSupport.waitFor(() -> outcomes.size() == 2);
        retail.claimCoupon(eligible.get(0).get(1), callback);
        SirlTestSupport.waitFor(() -> outcomes.size() == 3);
        assertEquals("claimed 11", outcomes.get(0));
        assertEquals("Coupon code of this type has already been claimed and has expired.", outcomes.get(1));
        assertEquals("No available coupon codes of this type.", outcomes.get(2));
    }

    @Test
    public void theStoreIsReadThenServedFromTheCacheForAWeek() throws Exception {
        final List<Store> stores = new ArrayList<>();
        SirlRetailInterface.SingleStoreCallback callback = new SirlRetailInterface.SingleStoreCallback() {
            public void onCallback(Store store) { stores.add(store); }
        };
        retail.getCurrentStore(callback);
        SirlTestSupport.waitFor(() -> !stores.isEmpty());
        assertEquals("Stand-in store", stores.get(0).getName());
        assertEquals(50.85, stores.get(0).getGeopoint().latitude, 1e-9);

        // cached: answered at once, even with the server out of reach
        String online = Common.serverBaseUrl;
        StubServer closed = StubServer.start();
        closed.stop();
        Common.serverBaseUrl = closed.url() + "/sirl";
        retail.getCurrentStore(callback);
        assertEquals(2, stores.size());
        assertEquals("1 Market Street", stores.get(1).getAddress());

        // eight days old: no longer current, so read again from the server
        RetailCacheHelper cache = RetailCacheHelper.getInstance(RuntimeEnvironment.getApplication());
        cache.getWritableDatabase().execSQL("UPDATE Store SET timestamp = ?",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000});
        assertNull(cache.getStore(1));
        Common.serverBaseUrl = online;
        retail.getCurrentStore(callback);
        SirlTestSupport.waitFor(() -> stores.size() == 3);
        assertNotNull(stores.get(2));
        assertNotNull(cache.getStore(1));
    }

    @Test
    public void aProductPositionIsUpdated() throws Exception {
        final List<String> results = new ArrayList<>();
        new ProductUpdater(RuntimeEnvironment.getApplication()).updateRelevantStoreProduct(1, "0012000002",
                new double[]{12.25, 7.5, 1.0}, new ProductUpdater.UpdateCallback() {
                    public void onError(String message) { results.add(message); }
                });
        SirlTestSupport.waitFor(() -> !results.isEmpty());
        assertEquals("ID=0012000002, XYZ=(12.25,7.5,1.0)", results.get(0));
        // the server has it there now
        final List<List<com.solmenix.retail.models.StoreProduct>> found = new ArrayList<>();
        retail.getProductFromText("bread", new SirlRetailInterface.ProductTextCallback() {
            public void onCallback(List<com.solmenix.retail.models.StoreProduct> products) { found.add(products); }
        });
        SirlTestSupport.waitFor(() -> !found.isEmpty());
        assertEquals(12.25, found.get(0).get(0).getProductX(), 1e-9);
    }
}
