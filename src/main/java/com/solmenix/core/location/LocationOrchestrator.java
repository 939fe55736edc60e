package com.solmenix.core.location;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.listeners.Listener;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.filters.PredictionAugmenter;
import com.solmenix.core.location.filters.RegionLockAugmenter;
import com.solmenix.core.location.filters.SirlLocationAugmenter;
import com.solmenix.core.location.service.LocationServiceManager;
import com.solmenix.core.location.service.SirlLocationEngineService;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.utils.Pollable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sits between the mapped location resolver, the location engine and the augmenters. Listener is
 * implemented raw, so onUpdate receives an Object that must be a Location.
 */
public class LocationOrchestrator extends LocationPublisher implements
        LocationServiceManager.ServiceManagerListener,
        MappedLocationCallback,
        Listener,
        Pollable {

    /**
     * When true, polling starts and stops on entering and leaving a mapped location, and manual
     * startPolling and stopPolling are refused.
     */
    private boolean backgroundModeEnabled = false;
    private boolean enabled               = false;
    private Context context;
    private Notification serviceNotification;
    private LinkedList<SirlLocationAugmenter> augmenters;
    private LinkedList<SirlLocationAugmenter> filterAugmenters;
    private LocationServiceManager serviceManager;
    private List<LocationUpdateListener> updateListeners;
    private List<MappedLocationCallback> callbacks;
    private Location lastLocation;
    private MappedLocationResolver mlResolver;
    private SirlLocationEngine locationEngine;

    /*
     * Default filters and default ml resolver are defined here so they can be supplied to
     * SirlLocationEngine and MappedLocationResolver if those components are not provided with the
     * LocationProviderConfig object. We're only going to use an instance of these objects if
     * we were not given substitutes.
     */
    private LocationFilters     defaultFilters;
    private MappedLocationResolver defaultResolver;
    private SirlLocationEngine     defaultLocationEngine;

    /**
     * Creates a new LocationOrchestrator with the default MappedLocationResolver
     *
     * @param context A Context for initializing the Service Manager
     */
    public LocationOrchestrator(Context context) {

        // Only the application context is kept, so no shorter-lived Context passed in is held on
        // to.
        this.context = context.getApplicationContext();
        augmenters = new LinkedList<>();
        filterAugmenters = new LinkedList<>();
        // Copy-on-write lists let callbacks and listeners be added or removed while a notification
        // loop runs.
        callbacks = new CopyOnWriteArrayList<>();
        updateListeners = new CopyOnWriteArrayList<>();
        // The default resolver is cached, so a later configure() without a resolver reuses this
        // same instance.
        mlResolver = createDefaultResolver();//by default, the location resolver is the bluetooth location dispatcher

        serviceManager = new LocationServiceManager();
        serviceManager.setContext(this.context);
        serviceManager.addListener(this);
    }

    /**
     * Uses locationEngine without a null check, so configure() must have run before the service
     * connects.
     */
    @Override
    public void onConnected(SirlLocationEngineService service) {

        // The notification is reapplied on every connect, so a notification changed by configure()
        // takes effect at the next connect.
        if(serviceNotification != null)
            serviceManager.setNotification(serviceNotification);

        locationEngine.setContext(service);
        locationEngine.registerListener(this);

        // Brings the engine up to date with an ML that was resolved before the service was bound.
        MappedLocation resolvedMl = mlResolver.getMappedLocation();
        if (resolvedMl != null && resolvedMl.isValid())
            locationEngine.initializeForMappedLocation(resolvedMl);
    }

    /**
     * Unregisters a Augmenter from the SIRL Core framework.
     * <p>
     * A fully functional Augmenter will sit between the device sensors and service use case.
     * They are intended to add, remove, or recalculate data on a 'decorator' basis. Removing
     * an Augmenter will stop this data manipulation from happening.
     *
     * @param augmenter the Augmenter to unregister
     */
    public void removeAugmenter(SirlLocationAugmenter augmenter) {
        // Only general augmenters can be removed here; filter augmenters are rebuilt by
        // setFilters.
        augmenters.remove(augmenter);
    }

    /**
     * Only registers with the resolver. Resolver polling starts here only in background mode;
     * otherwise startPolling must be called.
     */
    public void enable() {

        enabled = true;
        mlResolver.registerListener(this);
        if (backgroundModeEnabled)
            mlResolver.startPolling();
    }

    /**
     * Get the last Mapped Location that was resolved<br/><br/>
     *
     * This will be the latest ML resolved by the MappedLocationResolver implementation
     * within the SIRL Core tool.
     *
     * @return the last resolved Mapped Location from the configured MappedLocationResolver
     */
    public MappedLocation getCurrentMappedLocation() {
        return mlResolver.getMappedLocation();
    }

    /**
     * Returns the last valid {@link Location}
     *
     * @return {@link Location}
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void enteredLocation(MappedLocation mappedLocation) {

        // Null or invalid locations are dropped without notifying callbacks or starting the
        // service.
        if (mappedLocation == null || !mappedLocation.isValid())
            return;

        if (Common.getDebugMode()) {
            String scansTxt = "NEW MAPPED LOCATION ID:" +
                    "\ncust_id: " + mappedLocation.getCustId() +
                    "\napp_id: " + mappedLocation.getAppId() +
                    "\nloc_id: " + mappedLocation.getLocId() +
                    "\nbld_id: " + mappedLocation.getBldId() +
                    "\nNormalized ML_ID: " + mappedLocation.getNormId();
            Common.showLongToast(scansTxt);
            Log.d("SIRL_DBG", scansTxt);
        }

        /*
         * Iterate over a copy of filterAugmenters to avoid ConcurrentModificationException.
         */
        List<SirlLocationAugmenter> iterableFilterAugmenters = new ArrayList<>(filterAugmenters);
        // Filter augmenters are initialized before the general ones, the same order onUpdate
        // applies them in.
        for (SirlLocationAugmenter augmenter : iterableFilterAugmenters)
            augmenter.initializeForMappedLocation(mappedLocation);

        /*
        Iterate over a copy of augmenters to avoid ConcurrentModificationException.
        */
        List<SirlLocationAugmenter> iterableAugmenters = new ArrayList<>(augmenters);
        for (SirlLocationAugmenter augmenter : iterableAugmenters)
            augmenter.initializeForMappedLocation(mappedLocation);

        // If the engine is bound it is initialized directly. Otherwise the service is started
        // unless a connect is already underway, and onConnected later initializes the engine from
        // the resolver's current ML.
        if (serviceManager != null) {
            // If we're disconnected but not in the process of connecting, attempt to connect.
            if (serviceManager.isBound() && locationEngine != null) {
                locationEngine.initializeForMappedLocation(mappedLocation);
            } else if (!serviceManager.isConnecting()) {
                serviceManager.startService();
            }
        } else {
            Log.d("LocationOrchestrator",
                    "Entered location " + mappedLocation + " but service manager is not yet initialized.");
        }

        // Callbacks are notified last, after the augmenters and the engine have been prepared.
        for (MappedLocationCallback callback : callbacks)
            callback.enteredLocation(mappedLocation);
    }

    /*
     * Getters that lazily create the default filter and resolver instances
     */
    LocationFilters getDefaultFilters() {
        // Created on first use; every later call returns the same instance.
        if(defaultFilters == null) {

            defaultFilters = new LocationFilters.Builder()
                                                .shouldLockToRegion(true)
                                                .shouldPredict(true)
                                                .build();
        }

        return defaultFilters;
    }

    /**
     * Despite the name, this returns the cached instance after the first call.
     */
    MappedLocationResolver createDefaultResolver() {
        if(defaultResolver == null) {
            defaultResolver = new BleLocationResolver(context);
        }

        return defaultResolver;
    }

    public SirlLocationEngine getLocationEngine() {
        return locationEngine;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isResolverActive() {
        // The cast requires the current resolver to be a BleLocationResolver; any other resolver
        // throws ClassCastException. A null receiver counts as inactive.
        BleLocationResolver bleResolver = (BleLocationResolver) mlResolver;
        return bleResolver.bleReceiver == null ? false : bleResolver.getBleReceiver().isRegistered();
    }

    /**
     * Check if location updates are actively being polled by the
     * current LocationEngine.
     *
     * @return true if currently polling, otherwise false
     */
    public boolean isPollingActive() {
        // Calls locationEngine whenever the service is bound, so an engine must be set by then.
        return serviceManager.isBound() && locationEngine.isPolling();
    }

    /**
     * Augmenters are reset in the same filter-then-general order used elsewhere.
     */
    @Override
    public void leftLocation() {

        /*
         * Iterate over a copy of filterAugmenters to avoid ConcurrentModificationException.
         */
        for (SirlLocationAugmenter augmenter : new ArrayList<SirlLocationAugmenter>(filterAugmenters))
            augmenter.reset();

        /*
         * Iterate over a copy of augmenters to avoid ConcurrentModificationException.
         */
        for (SirlLocationAugmenter augmenter : new ArrayList<SirlLocationAugmenter>(augmenters))
            augmenter.reset();

        if (serviceManager != null) {
            // Only background mode stops the service on leaving; otherwise it keeps running until
            // stopPolling is called.
            if (backgroundModeEnabled) {
                serviceManager.stopService();
            } else {
                Log.d("LocationOrchestrator", "Left location but will not stop service because background state control is disabled.");
            }
        } else {
            Log.d("LocationOrchestrator", "Left location but service manager is not yet initialized.");
        }

        for (MappedLocationCallback callback : callbacks)
            callback.leftLocation();
    }

    /**
     * Implementation of Listener providing location update functionality.<br/><br/>
     *
     * @param data the new {@link Location}
     */
    @Override
    public void onUpdate(Object data) {

        Location location = (Location) data;

        // Update listeners get the raw engine location before any filtering, so they may see
        // positions that filters later drop. All listeners share this one copy.
        Location updateLoc = new Location(location);
        for (LocationUpdateListener listener : updateListeners)
            listener.onLocationUpdate(updateLoc);

        // A second copy keeps the augmenters off both the engine's instance and the copy given to
        // listeners.
        location = new Location(location);
        // A filter that returns null drops the location, and the remaining filters are skipped.
        for (SirlLocationAugmenter augmenter : new ArrayList<>(filterAugmenters)) {
            if (location != null)
                location = augmenter.augment(location);
            else
                break;
        }

        // Holds the last result that passed the filters, before general augmenters. An update that
        // a filter drops leaves the previous value in place.
        if (location != null)
            lastLocation = location;

        if (location != null) {
            for (SirlLocationAugmenter augmenter : new ArrayList<>(augmenters)) {
                if (location != null)
                    location = augmenter.augment(location);
                else
                    break;
            }
        }

        if (location != null) {

            // Only locations that every augmenter passed on are dispatched.
            dispatchLocation(location);
        }
    }

    @Override
    public void startPolling() {

        // enable() must be called first, or manual start does nothing.
        if (!enabled) {

            Log.d("LocationOrchestrator", "Will not start because tool is currently disabled");
            return;
        }

        // Manual start only starts resolver polling. The service itself is started from
        // enteredLocation once an ML resolves.
        if (!backgroundModeEnabled) {
            if (!serviceManager.isBound() && !serviceManager.isConnecting()) {
                Log.d("LocationOrchestrator", "Invoking ML Resolver startPolling ... ");
                mlResolver.startPolling();
            } else {
                Log.e("LocationOrchestrator", "Will not invoke ML resolver startPolling because service manager is connected or is already connecting.");
            }
        } else {
            Log.e("LocationOrchestrator", "Manual start is disabled because background state control is currently enabled.");
        }
    }

    @Override
    public void stopPolling() {

        //if we're running background service, then don't allow manual start/stop
        if (!backgroundModeEnabled) {
            // Stopping the resolver sends leftLocation to this orchestrator, which resets the
            // augmenters and notifies callbacks before the service is stopped.
            // The resolver stops also when no location was entered yet, so no service is bound.
            mlResolver.stopPolling();
            if (serviceManager.isBound() && !serviceManager.isDisconnecting()) {
                serviceManager.stopService();
            } else {
                Log.e("LocationOrchestrator", "Will not invoke ServiceManager stopService because manager is disconnected or is already disconnecting.");

            }
        } else {
            Log.e("LocationOrchestrator", "Manual stop is disabled because background state control is currently enabled.");
        }
    }

    public void addCallback(MappedLocationCallback callback) {

        // Duplicate callbacks are ignored.
        if (!callbacks.contains(callback))
            callbacks.add(callback);

        MappedLocation mlId = mlResolver.getMappedLocation();

        // An already resolved ML is replayed only to the callback being added.
        if (mlId != null && mlId.isValid()) {
            callback.enteredLocation(mlId);
        }
    }

    public void addUpdateListener(LocationUpdateListener listener) {

        // Duplicate listeners are ignored.
        if (!updateListeners.contains(listener))
            updateListeners.add(listener);
    }

    public void removeUpdateListener(LocationUpdateListener listener) {
        updateListeners.remove(listener);
    }

    @Override
    public void onDisconnected() {
        locationEngine.clearContext();
        locationEngine.deregisterListener(this);
    }

    public void configure(LocationProviderConfig config) {

        // Background mode defaults to true when the config is null or the flag was never set on
        // the Builder.
        backgroundModeEnabled = config != null && config.autoTripStartStopEnabled != null ? config.autoTripStartStopEnabled : true;
        if(backgroundModeEnabled) {
            Log.d("LocationOrchestrator","Background mode is ENABLED");
        }else{
            Log.d("LocationOrchestrator","Background mode is DISABLED");
        }

        // Without configured filters, the defaults enable both prediction and region locking.
        if (config != null && config.locationFilters != null) {
            setFilters(config.locationFilters);
        } else {
            Log.w("LocationOrchestrator", "Initialized with null location filters. Using default location filters.");
            setFilters(getDefaultFilters());
        }

        if(config != null && config.locationEngine != null) {
            setLocationEngine(config.locationEngine);
        } else {
            Log.w("LocationOrchestrator","Initialized with null location engine. Using default location engine.");
            // The default engine is created once and reused on later configure calls.
            if(defaultLocationEngine == null) {
                getDefaultFilters();
                defaultLocationEngine = new SirlPipsLocationEngine();
            }

            setLocationEngine(defaultLocationEngine);
        }

        /* Un-register listeners from existing Mapped Location Dispatcher
           and stop polling immediately if necessary.*/
        if (config != null && config.mlResolver != null) {
            // Runs after the engine is set, so the engine is already in place when the new
            // resolver starts polling.
            setMappedLocationResolver(config.mlResolver);
        } else {
            Log.w("LocationOrchestrator", "Initialized with null Mapped Location Resolver. Using default Mapped Location Resolver.");
            if(defaultResolver == null)
                defaultResolver = new BleLocationResolver(context);
            setMappedLocationResolver(defaultResolver);
        }

        // Only positive ids are applied, and to the newly set resolver. Zero, negative or unset
        // ids leave the resolver's current value unchanged.
        if(config != null && config.singleStoreId != null && config.singleStoreId > 0) {
            mlResolver.setSingleStoreLocationId(config.singleStoreId);
        }

        // A null config keeps the previous notification. A new one is applied at the next service
        // connect.
        if (config != null) {
            serviceNotification = config.serviceNotification;
        }
    }

    /**
     * Registers a Augmenter for use in the SIRL Core framework.
     * <p>
     * A fully functional Augmenter will sit between the device sensors and service use case. They are
     * intended to add, remove, or recalculate data on a 'decorator' basis.
     *
     * @param augmenter the Augmenter implementation of the 'decorator'
     */
    public void addAugmenter(SirlLocationAugmenter augmenter) {

        // A new augmenter is initialized immediately with the current ML, which may be null.
        if (!augmenters.contains(augmenter)) {
            augmenters.add(augmenter);
            augmenter.initializeForMappedLocation(mlResolver.getMappedLocation());
        }
    }

    public void removeCallback(MappedLocationCallback callback) {
        callbacks.remove(callback);
    }

    /*
     * Helper function for setting the location engine in this orchestration engine.
     * the location engine is responsible for polling device sensors.
     *
     * This function:
     * - Unregisters the current location engine from this orchestrator
     * - Attaches the new location engine to the bound service, if any, and registers this orchestrator with it
     *
     * @param newLocationEngine the new SirlLocationEngine to use for this orchestrator
     */
    private void setLocationEngine(SirlLocationEngine newLocationEngine) {

        // Deregistering first stops the old engine from delivering updates to this orchestrator
        // after the swap.
        if(locationEngine != null)
            locationEngine.deregisterListener(LocationOrchestrator.this);

        locationEngine = newLocationEngine;
        // If not bound, the engine is attached later in onConnected.
        if(serviceManager.isBound()) {

            locationEngine.setContext(serviceManager.getService());
            locationEngine.registerListener(LocationOrchestrator.this);

            MappedLocation resolvedMl = mlResolver.getMappedLocation();
            if(resolvedMl != null && resolvedMl.isValid())
                locationEngine.initializeForMappedLocation(resolvedMl);
        }
    }

    /*
     * Helper function for setting the mapped location resolver in this orchestration engine.
     * the mapped location resolver is responsible for resolving the User's location to a Mapped
     * location ID
     *
     * This function:
     * - Unregisters the current mapped location resolver from this orchestrator
     * - Registers this orchestrator as a mapped location resolve callback
     *
     * @param mappedLocationResolver the new MappedLocationResolver to use for this orchestrator
     */
    private void setMappedLocationResolver(MappedLocationResolver mappedLocationResolver) {

        // Deregistering before stopPolling means the leftLocation sent by the old resolver does
        // not reach this orchestrator. Swapping resolvers therefore neither resets augmenters nor
        // stops the service. Setting the same instance again stops it and then restarts it.
        mlResolver.deregisterListener(LocationOrchestrator.this);
        mlResolver.stopPolling();

        mlResolver = mappedLocationResolver;
        // When not enabled, the new resolver is left unregistered until enable() is called.
        if(enabled) {
            mlResolver.registerListener(LocationOrchestrator.this);
            if (backgroundModeEnabled) {
                mlResolver.startPolling();
            }
        }
    }

    /*
     * Helper function for handling location filter changes in this orchestration engine.
     * location filters eliminate noise and prediction errors from location data
     * results before this data is sent to the client app.
     *
     * This function:
     * - Clears existing filters
     * - Reconstructs the filters if needed
     *
     * @param locationFilters The updated filters object
     */
    private void setFilters(LocationFilters locationFilters){

        // Filters are rebuilt from scratch on each configure, so earlier filter augmenter
        // instances and their state are discarded.
        filterAugmenters.clear();

        // Prediction is added before region locking, so onUpdate predicts first and then locks to
        // a region.
        if (locationFilters.shouldPredict())
            filterAugmenters.add(new PredictionAugmenter());

        if (locationFilters.shouldLockToRegion())
            filterAugmenters.add(new RegionLockAugmenter(context));
    }
}
