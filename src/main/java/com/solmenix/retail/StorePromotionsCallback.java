package com.solmenix.retail;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.backend.PromotionFetcher;
import com.solmenix.retail.models.backend.StoreProductFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the PromotionCallback interface to set up a promotion geofence for all promotions
 * associated with the store we're in.
 */
class StorePromotionsCallback implements PromotionFetcher.PromotionCallback {

    final RetailPromotionNotifier notifier;

    final int storeId;

    final MappedLocation location;

    StorePromotionsCallback(RetailPromotionNotifier pn, int id, MappedLocation loc) {
        notifier = pn;
        storeId = id;
        location = loc;
    }

    /**
     * Method that is called when the backend API responds with a list of promotions
     * available at this store.
     *
     * @param responsePromos A list of promotions available at this store. May be null
     * or empty.
     */
    @Override
    public void onCallback(List<Promotion> responsePromos) {
        // When no listener is registered by the time the response arrives, nothing is stored and
        // no product lookup starts.
        if (notifier.listeners.isEmpty()) {
            // No listeners. Nothing to set up.
            Log.d("RetailPromotionNotifier", String.format(Locale.US,
                    "Fetched available promotions for store id %d but no promotion listeners.",
                    storeId));
            return;
        }

        // A null or empty response leaves the previously stored promotions in place.
        if (responsePromos == null || responsePromos.isEmpty()) {
            // No promotions. Nothing to do here.
            String log = String.format(Locale.US,
                    "No available promotions fetched for store id %d",
                    storeId);
            Log.d("RetailPromotionNotifier", log);
            ExecLogRecorder.getInstance().reportInfoMessage(log);
            return;
        }
        else {
            // Stored before product details arrive, so getCurrentPromotions can return promotions
            // whose store product is not yet set.
            notifier.promotions = responsePromos;
            Context ctx = notifier.pipsManager.getContext();
            // One UPC per promotion, in promotion order; duplicates are kept.
            ArrayList<String> upcs = new ArrayList<>();
            for (Promotion p : responsePromos) {
                upcs.add(p.getProductId());
            }
            PromotionProductMatcher ppm = new PromotionProductMatcher(notifier, responsePromos);
            StoreProductFactory factory = new StoreProductFactory(ctx);
            // Looks up products at the entered location; PromotionProductMatcher then sets up the
            // geofences.
            factory.getProductsFromUPCs(location.getNormId(), upcs, ppm);
        }
    }

}
