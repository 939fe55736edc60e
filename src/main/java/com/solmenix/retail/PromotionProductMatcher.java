package com.solmenix.retail;

import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.ips.position.Point;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.backend.StoreProductFactory;

import java.util.List;

/**
 * Implements the UpcResultCallback to get product info from the UPCs based on the
 * promotions received from the backend API.
 */
class PromotionProductMatcher implements StoreProductFactory.UpcResultCallback {

    final RetailPromotionNotifier notifier;
    /**
     * The same list instance the notifier stores, so setting store products here also changes what
     * getCurrentPromotions returns.
     */
    final List promotions;

    PromotionProductMatcher(RetailPromotionNotifier retailPromotionNotifier, List responsePromos) {
        notifier = retailPromotionNotifier;
        promotions = responsePromos;
    }


    /**
     * Callback that's called when the store products we're interested in are loaded from their UPCs.
     *
     * @param storeProducts A list of store products.
     * @param upcs          A list of corresponding UPCs.
     */
    @Override
    public void onResult(List<StoreProduct> storeProducts, List<String> upcs) {
        // Listeners may have been removed while the lookup ran; then no geofences are set.
        if (notifier.listeners.isEmpty()) {
            return;
        }

        // Merge the two lists. Get the actual product position details from the store products.
        for (int i = 0; i < promotions.size(); i++) {
            // Each promotion takes the first store product with the same id; a promotion with no
            // match is left unchanged.
            for (StoreProduct sp : storeProducts) {
                // Products without an id can never match a promotion.
                if (sp.getProductId() == null) {
                    continue;
                }
                if (sp.getProductId().equals(((Promotion) promotions.get(i)).getProductId())) {
                    ((Promotion) promotions.get(i)).setStoreProduct(sp);
                    break;
                }
            }
        }
        // Now the promotions each have their store product info.
        registerGeofencesForPromotions(promotions);
    }


    /**
     * Creates the geofence.
     *
     * @param promos A list of RETAIL promotions to add to the geofence.
     */
    private void registerGeofencesForPromotions(List<Promotion> promos) {
        // Logs and skips setup rather than registering fences on a missing geofence.
        if (notifier.geofence == null) {
            ExecLogRecorder.getInstance().reportErrorMessage("Geofence not setup for registerGeofencesForPromotions");
            return;
        }
        // Clear the remains of previous geofence events.
        notifier.geofence.resetGeofence();
        // Register a geofence at each promoted product's position.
        for (Promotion p : promos) {
            // Promotions without a matched product get no fence but stay in the list passed to the
            // trigger callback.
            if (p.getStoreProduct() != null) {
                notifier.geofence.addGeofence(
                        p.getProductId(),
                        new Point(p.getStoreProduct().getProductX(), p.getStoreProduct().getProductY()),
                        p.getMargin(), p.getRequiredDwellDuration());
            }
        }

        // Set after all fences are added; it receives the full promotion list, not only those with
        // a fence.
        notifier.geofence.setGeofenceRangeCallback(new GeofenceTriggerCallback(notifier, promotions));
    }


}
