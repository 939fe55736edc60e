package com.solmenix.retail;

import android.util.Log;

import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Geofence;
import com.solmenix.ips.position.Point;
import com.solmenix.ips.position.Position;
import com.solmenix.retail.models.Promotion;
import com.solmenix.retail.models.backend.PromotionFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows applications to register for promotion updates, deriving information
 * from current promotions and their known position levels.
 */
public class RetailPromotionNotifier implements PromotionNotifier, MappedLocationCallback, LocationUpdateListener {

    /**
     * Duplicates are refused on register, so each listener is told once per triggered promotion,
     * in registration order.
     */
    List<OnPromotionListener> listeners = new ArrayList<OnPromotionListener>();
    Geofence geofence;
    /**
     * Null until a store's promotions arrive, and set back to null when updates stop.
     */
    List<Promotion> promotions;
    SirlPipsManager pipsManager;
    /**
     * Guards start and stop so manager registration and deregistration happen once per cycle.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Create an instance of the PromotionNotifier for retail.
     * @param manager A reference to the current instance of the SIRL pips
     *                manager.
     */
    RetailPromotionNotifier(SirlPipsManager manager) {
        pipsManager = manager;
        // Uses the shared default geofence; stopping updates resets it and clears its callback.
        geofence = Position.getDefaultGeofence();
    }

    /**
     * Stop getting promotion updates when available.
     *
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    @Override
    public void deregisterFromPromotionUpdates(OnPromotionListener listener) {
        listeners.remove(listener);
    }

    /**
     * An event callback for when a location becomes active again after being inactive.
     *
     * @param loc The MappedLocation of the location.
     */
    @Override
    public void enteredLocation(MappedLocation loc) {
        if (listeners.isEmpty()) {
            // No handlers currently registered. This method should no longer
            // handle events for promotion updates.
            return;
        }
        // The response continues in StorePromotionsCallback, which checks for listeners again once
        // it arrives.
        int id = loc.getStoreId();
        PromotionFetcher pf = new PromotionFetcher(pipsManager.getContext());
        StorePromotionsCallback spc = new StorePromotionsCallback(this, id, loc);
        pf.getPromotions(id, spc);
    }

    /**
     * An event callback for when a location becomes inactive.
     */
    @Override
    public void leftLocation() {
        // Nothing to do when leaving a location.
    }

    @Override
    public List<Promotion> getCurrentPromotions() {
        return promotions;
    }

    /**
     * Callback set up in the SirlPipsManager to get set as the location update listener.
     * @param location The location update.
     */
    @Override
    public void onLocationUpdate(Location location) {
        // Feed the user's location to the geofence so it can trigger
        // promotion notifications.
        geofence.feedLocation(new Point(location));
    }

    /**
     * Start getting promotion updates when available.
     *
     * @param listener An implementation of an interface class that will handle
     *                 promotional information.
     */
    @Override
    public void registerForPromotionUpdates(OnPromotionListener listener) {
        // A listener registered twice is kept once, so a single deregister call removes it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Start the update process to detect and fetch promotions, if available.
     */
    @Override
    public void startPromotionUpdates() {
        // Calling start while already running only logs; the callbacks are not registered again.
        if (!updating.get()) {
            updating.set(true);
            pipsManager.registerMappedLocationCallback(this);
            pipsManager.registerLocationListener(this);
        }
        else {
            Log.e("RetailPromotionNotifier", "Attempted to start promotion updates when already updating.");
        }
    }

    /**
     * Stop the update process to detect and fetch promotions, if available.
     */
    @Override
    public void stopPromotionUpdates() {
        if (updating.get()) {
            updating.set(false);
            // Resetting the fences and dropping the callback means a later start has no fences
            // until a store is entered again.
            geofence.resetGeofence();
            geofence.setGeofenceRangeCallback(null);
            pipsManager.deregisterMappedLocationCallback(this);
            pipsManager.deregisterLocationListener(this);
            // getCurrentPromotions returns null after a stop.
            promotions = null;
        }

        else {
            Log.e("RetailPromotionNotifier", "Attempted to stop promotion updates when not already not updating.");
        }
    }
}
