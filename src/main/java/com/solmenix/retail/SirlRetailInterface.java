package com.solmenix.retail;

import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.retail.models.RetailCoupon;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.backend.CouponHelper;
import com.solmenix.retail.models.backend.StoreFactory;
import com.solmenix.retail.models.backend.StoreProductFactory;

import java.util.List;

/**
 * The common interface that all wrappers must implement.
 */
public interface SirlRetailInterface extends PromotionNotifier {

    /**
     * Set a coupon for claiming in the database.
     * @param id The coupon to claim.
     * @param cb The callback function to handle the coupon.
     */
    void claimCoupon(RetailCoupon id, ActivatedCouponCallback cb);

    /**
     * Cleanup method to clear our store cache.
     */
    void clearCache();

    /**
     * Clear the current route if one has been generated.
     */
    void clearRoute();

    /**
     * Get the current store in which the detected position is contained.
     * @param cb Callback function to handle the database result.
     */
    void getCurrentStore(SingleStoreCallback cb);

    /**
     * Get any information about current coupon information that is currently
     * marked as eligible for a user.
     * @param cb A callback function to handle the response from the server.
     */
    void getEligibleCoupons(EligibleCouponCallback cb);

    /**
     * Get only coupons which are eligible at the current single store location.
     * @param cb A callback function to handle the response from the server.
     */
    void getEligibleCouponsForSingleStore(EligibleCouponCallback cb);

    /**
     * Get the relevant data on a number of different products based on an
     * array of UPCs.
     * @param query An array of UPCs.
     * @param cb Callback function to handle the database response when available.
     */
    void getProductFromList(List<String> query, StoreProductFactory.UpcResultCallback cb);

    /**
     * Resolve relevant product data from the client query.
     * @param query The string of text passed into the application to search for
     *              a specific product or group of products.
     * @param cb Callback function to handle the database result.
     */
    void getProductFromText(String query, ProductTextCallback cb);

    /**
     * Allow a user to flag a product as missing from the database at the current store.
     */
    void reportMissingProduct();

    /**
     * Load a set of products to the routing interface and display the route to
     * those products.
     * @param map Reference to the map fragment to draw the route.
     * @param products The set of products to route to.
     * @param listener A route status listener.
     */
    void showRoute(SirlMapFragment map, List<StoreProduct> products, RouteStatusListener listener);

    /**
     * Load a set of products to the routing interface and display the route to
     * those products.
     * @param map Reference to the map fragment to draw the route.
     * @param products The set of products to route to.
     * @param listener A route status listener.
     * @param eventListener A route event listener.
     */
    void showRoute(SirlMapFragment map, List<StoreProduct> products, RouteStatusListener listener, RouteEventListener eventListener);

    /**
     * A callback function to handle database response when claiming a coupon.
     */
    interface ActivatedCouponCallback extends CouponHelper.ClaimedCouponCallback {}

    /**
     * A callback function to handle database response when searching for coupon information.
     */
    interface EligibleCouponCallback extends CouponHelper.CouponCallback {}

    /**
     * Callback function to handle database response when a new store object is
     * returned based on a query.
     */
    interface SingleStoreCallback extends StoreFactory.StoreCallback {}

    /**
     * Callback function to handle database response when a new StoreProduct is loaded.
     */
    interface ProductTextCallback extends StoreProductFactory.StoreProductsCallback {}
}
