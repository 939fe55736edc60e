package com.solmenix.retail;

import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.ips.position.Geofence;
import com.solmenix.retail.models.Promotion;

import java.util.ArrayList;
import java.util.List;

/**
 * This implements the GeofenceRangeCallback interface when we're setting up a geofence. The callback
 * is called when a geofence detects the user entering the vicinity of a product with an active promotion.
 */
class GeofenceTriggerCallback implements Geofence.GeofenceRangeCallback {

    final RetailPromotionNotifier notifier;
    final List promotions;

    /**
     * Holds the same list the matcher filled, so any promotion sharing the triggered product id
     * can match.
     */
    GeofenceTriggerCallback(RetailPromotionNotifier promotionNotifier, List responsePromos) {
        notifier = promotionNotifier;
        promotions = responsePromos;
    }

    /**
     * Upon entering the geofence, look through all promotions to find which ones match the product.
     * Then notify all the listeners with each matching promotion.
     *
     * @param productId The product ID of the store product that we've entered the geofence of.
     */
    @Override
    public void onEntered(String productId) {
        if (notifier.listeners == null) {
            // No listeners.
            return;
        }
        // Get the corresponding promotion to point the user to.
        for (Object o : promotions) {
            // Every promotion with the triggered product id fires, so two promotions on one
            // product both reach the listeners.
            if (productId.equals(((Promotion) o).getProductId())) {
                // We've found a Promotion corresponding to the triggered geofence.
                // Let's notify the user.
                ExecLogRecorder.getInstance().reportPromotionEvent(
                        "TRIGGERED",
                        ((Promotion) o).getId()
                );

                // Copy ensures that any removed listeners don't cause a ConcurrentModificationException
                List<PromotionNotifier.OnPromotionListener> tmp = new ArrayList<>(notifier.listeners);
                for (PromotionNotifier.OnPromotionListener listener : tmp) {
                    // A listener that deregisters during this loop still receives the current
                    // promotion, since the loop runs over the copy.
                    listener.onPromotion((Promotion) o);
                }
            }
        }
    }

}
