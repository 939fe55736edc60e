package com.solmenix.retail;

import android.content.Context;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.RetailCoupon;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.backend.CouponHelper;
import com.solmenix.retail.models.backend.StoreFactory;
import com.solmenix.retail.models.backend.StoreProductFactory;
import com.solmenix.retail.models.internal.RetailCacheHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.NotImplementedError;

/**
 * Manager class to allow for simple interaction with the SIRL context and
 * services through a simple, easy to use interface.
 */
public final class SirlRetailWrapper implements SirlRetailInterface {

    /**
     * One instance per process, created by the first getInstance call.
     */
    private static SirlRetailWrapper instance;

    private Context context;
    private SirlPipsManager pipsManager;
    private RetailCacheHelper cacheHelper;
    private PromotionNotifier promotionNotifier;
    private SirlMapFragment mapFragment;
    RoutedStoreProduct routedProduct = null;

    /**
     * Create an instance of this wrapper class based off the provided context.
     * @param context Reference to the current context.
     */
    private SirlRetailWrapper(Context context) {
        // Holds the application context so the long-lived instance does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        // Create dependencies.
        pipsManager = SirlPipsManager.getInstance(this.context);
        cacheHelper = RetailCacheHelper.getInstance(this.context);
        // The wrapper owns this notifier; every PromotionNotifier call below is forwarded to it.
        promotionNotifier = new RetailPromotionNotifier(pipsManager);
    }

    /**
     * Get the current instance of the retail-centric Sirl interface, loading it
     * fresh if not currently used.
     * @param context The context with which to work.
     * @return Retail interface.
     */
    public static SirlRetailWrapper getInstance(Context context) {
        // Later calls return the existing instance whatever context they pass.
        if (instance == null) {
            instance = new SirlRetailWrapper(context);
        }
        return instance;
    }

    /**
     * Set a coupon for claiming in the database.
     *
     * @param id The coupon to claim.
     * @param cb The callback function to handle the coupon.
     */
    @Override
    public void claimCoupon(RetailCoupon id, ActivatedCouponCallback cb) {
        // Claiming needs active location updates and a valid current location; otherwise the
        // callback gets an error message and no request is made.
        if (pipsManager.isUpdatingLocation() &&
                pipsManager.getCurrentMlid() != null &&
                pipsManager.getCurrentMlid().isValid()) {
            new CouponHelper(pipsManager.getContext())
                    .claimCoupon(pipsManager.getCurrentMlid().getNormId(),
                            id,
                            pipsManager.getInstallationUuid(),
                            cb);
        }
        else {
            cb.onError("Please enter a supported store before attempting to activate a coupon.");
        }
    }

    /**
     * Cleanup method to clear our store cache.
     */
    @Override
    public void clearCache() {
        if (cacheHelper != null) {
            cacheHelper.deleteAll();
        }
    }

    /**
     * Clear the current route if one has been generated.
     */
    @Override
    public void clearRoute() {
        if (mapFragment != null) {
            mapFragment.clearRoute();
        }
        // The reference is dropped in both cases, so a later clearRoute does nothing until
        // showRoute stores a map again.
        mapFragment = null;
    }

    /**
     * Stop getting promotion updates when available.
     *
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    @Override
    public void deregisterFromPromotionUpdates(OnPromotionListener listener) {
        promotionNotifier.deregisterFromPromotionUpdates(listener);
    }

    /**
     * Get the promotions associated with a detected store, if any.
     * This information can be used to let the consumer know what promotions
     * are available at their current location.
     *
     * @return A list of current promotions.
     */
    @Override
    public List<Promotion> getCurrentPromotions() {
        return promotionNotifier.getCurrentPromotions();
    }

    /**
     * Get the current store in which the detected position is contained.
     *
     * @param cb Callback function to handle the database result.
     */
    @Override
    public void getCurrentStore(SirlRetailInterface.SingleStoreCallback cb) {
        // Without a valid current location the callback is called with null, so callers must
        // handle a null store.
        if (pipsManager.getCurrentMlid() != null && pipsManager.getCurrentMlid().isValid()) {
            new StoreFactory(context).getStore(pipsManager.getCurrentMlid().getStoreId(), cb);
        }
        else {
            cb.onCallback(null);
        }
    }

    /**
     * Get any information about current coupon information that is currently
     * marked as eligible for a user.
     * @param cb A callback function to handle the response from the server.
     */
    @Override
    public void getEligibleCoupons(EligibleCouponCallback cb) {
        // Without a valid current location the callback receives null instead of a coupon list.
        if (pipsManager.getCurrentMlid() != null && pipsManager.getCurrentMlid().isValid()) {
            new CouponHelper(pipsManager.getContext())
                    .getEligibleCoupons(pipsManager.getCurrentMlid().getNormId(), pipsManager.getInstallationUuid(), cb);
        }
        else {
            cb.onCallback(null);
        }
    }

    /**
     * Get only coupons which are eligible at the current single store location.
     *
     * @param cb A callback function to handle the response from the server.
     */
    @Override
    public void getEligibleCouponsForSingleStore(EligibleCouponCallback cb) {
        if (pipsManager.getCurrentMlid() != null && pipsManager.getCurrentMlid().isValid()) {
            new CouponHelper(pipsManager.getContext())
                    .getEligibleCoupons(pipsManager.getSingleStoreMlid().getNormId(),
                            pipsManager.getInstallationUuid(), cb);
        }
        else {
            cb.onCallback(null);
        }
    }

    /**
     * Get the relevant data on a number of different products based on an
     * array of UPCs.
     *
     * @param query An array of UPCs.
     * @param cb Callback function to handle the database response when available.
     */
    @Override
    public void getProductFromList(List<String> query, StoreProductFactory.UpcResultCallback cb) {
        throw new NotImplementedError();
    }

    /**
     * Resolve relevant product data from the client query.
     *
     * @param query The string of text passed into the application to search for
     *              a specific product or group of products.
     * @param cb    Callback function to handle the database result.
     */
    @Override
    public void getProductFromText(String query, ProductTextCallback cb) {
        // Without a valid current location the callback is never called and no search is logged.
        if (pipsManager.getCurrentMlid() != null && pipsManager.getCurrentMlid().isValid()) {
            StoreProductFactory spf = new StoreProductFactory(pipsManager.getContext(), cacheHelper);
            spf.getRelevantProducts(pipsManager.getCurrentMlid().getNormId(), query, cb);
            // Logged right after the request starts, before any result arrives.
            ExecLogRecorder.getInstance().reportEvent("RETAIL",
                    "SEARCH", query);
        }
    }

    /**
     * Start getting promotion updates when available.
     *
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    @Override
    public void registerForPromotionUpdates(OnPromotionListener listener) {
        promotionNotifier.registerForPromotionUpdates(listener);
    }

    /**
     * Allow a user to flag a product as missing from the database at the current store.
     */
    @Override
    public void reportMissingProduct() {
        // Nothing to report until a routed product has been reached.
        if (routedProduct == null) {
            return;
        }
        // Reports the product last reached on a route, as recorded by RouteEventForwarder.
        ExecLogRecorder.getInstance().reportEvent("RETAIL",
                "MISSPROD",
                routedProduct.getProductId());
    }

    /**
     * Load a set of products to the routing interface and display the route to
     * those products.
     *
     * @param map      Reference to the map fragment to draw the route.
     * @param products The set of products to route to.
     * @param listener A route status listener.
     */
    @Override
    public void showRoute(SirlMapFragment map, List<StoreProduct> products,
                          RouteStatusListener listener) {
        // Delegates with no event listener; the forwarder still records reached products.
        showRoute(map, products, listener, null);
    }

    /**
     * Start the update process to detect and fetch promotions, if available.
     */
    @Override
    public void startPromotionUpdates() {
        promotionNotifier.startPromotionUpdates();
    }

    /**
     * Stop the update process to detect and fetch promotions, if available.
     */
    @Override
    public void stopPromotionUpdates() {
        promotionNotifier.stopPromotionUpdates();
    }

    /**
     * Load a set of products to the routing interface and display the route to
     * those products.
     *
     * @param map      Reference to the map fragment to draw the route.
     * @param products The set of products to route to.
     * @param listener A route status listener.
     * @param eventListener A route event listener.
     */
    @Override
    public void showRoute(SirlMapFragment map, List<StoreProduct> products,
                          RouteStatusListener listener, RouteEventListener eventListener) {

        // Products are wrapped so the map can route to them by position and read their metadata.
        List<RoutedObject> routedProducts = new ArrayList<RoutedObject>();
        for (StoreProduct p : products) {
            routedProducts.add(new RoutedStoreProduct(p));
        }
        // Stored so clearRoute can clear this route later.
        mapFragment = map;
        // The forwarder records the reached product before passing events to the caller's
        // listener, which may be null.
        RouteEventForwarder forwarder = new RouteEventForwarder(this, eventListener);
        mapFragment.showRouteToItems(routedProducts, listener, forwarder);
        // Logs the product ids as an array, e.g. ids A and B give ["A","B"]; a null id appears as
        // "null".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < products.size(); i++) {
            sb.append("\"")
                    .append(products.get(i).getProductId())
                    .append("\"");
            if (i < products.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        ExecLogRecorder.getInstance().reportEvent("RETAIL",
                "ROUTE", sb.toString());
    }
}
