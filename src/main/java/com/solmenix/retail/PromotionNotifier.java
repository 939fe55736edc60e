package com.solmenix.retail;

import com.solmenix.retail.models.Promotion;

import java.util.List;

/**
 * Allows applications to register for promotion updates, deriving information
 * from current promotions and their known position levels.
 */
public interface PromotionNotifier {

    /**
     * Stop getting promotion updates when available.
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    public void deregisterFromPromotionUpdates(OnPromotionListener listener);

    /**
     * Get the promotions associated with a detected store, if any.
     * This information can be used to let the consumer know what promotions
     * are available at their current location.
     * @return A list of current promotions.
     */
    public List<Promotion> getCurrentPromotions();

    /**
     * Implement this interface in an activity or fragment to get promotion
     * information from the promotion notifier.
     */
    public interface OnPromotionListener {
        /**
         * Event handler that fires when a promotion is triggered.
         * @param p A promotion.
         */
        public void onPromotion(Promotion p);
    }

    /**
     * Start getting promotion updates when available.
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    public void registerForPromotionUpdates(OnPromotionListener listener);

    /**
     * Start the update process to detect and fetch promotions, if available.
     */
    public void startPromotionUpdates();

    /**
     * Stop the update process to detect and fetch promotions, if available.
     */
    public void stopPromotionUpdates();
}
