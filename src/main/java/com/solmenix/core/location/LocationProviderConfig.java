package com.solmenix.core.location;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.solmenix.core.location.filters.LocationFilters;

/**
 * The LocationProviderConfig is the main object for user-config
 * of the filters and mapped location resolver. This object is
 * the primary way to configure the {@link LocationOrchestrator} and
 * other mechanisms within the tool.
 */
public class LocationProviderConfig {
    /**
     * Tag used when logging the deprecated builder method.
     */
    private final static String TAG = "LocationProviderConfig";

    /**
     * A null field means the option was never set; LocationOrchestrator then uses its own default.
     */
    final Boolean autoTripStartStopEnabled;
    /**
     * The Builder takes this context, and it is kept only so a copying Builder can pass it on.
     */
    final Context context;
    /**
     * Boxed so an unset id is null. LocationOrchestrator applies only values greater than zero.
     */
    final Integer singleStoreId;
    final LocationFilters locationFilters;
    final MappedLocationResolver mlResolver;
    final Notification serviceNotification;
    final SirlLocationEngine locationEngine;

    public SirlLocationEngine getLocationEngine() { return locationEngine; }

    public LocationFilters getLocationFilters() {
        return locationFilters;
    }

    public MappedLocationResolver getMappedLocationResolver() {
        return mlResolver;
    }

    /**
     * Lists the background flag, the engine and resolver class names, and the filters. The
     * context, store id and notification are left out.
     */
    @Override
    public String toString() {

        String optionsStr = "";

        optionsStr += "Background Mode Enabled: " + autoTripStartStopEnabled + "\n";
        optionsStr += "Location Engine: " + ((locationEngine == null)? "null" : locationEngine.getClass().getName()) + "\n";
        optionsStr += "ML Resolver: " + ((mlResolver == null)? "null" : mlResolver.getClass().getName()) + "\n";

        if(locationFilters != null) {
            optionsStr += "Location Filters: {" + locationFilters + "}\n";
        } else {
            // Unlike the other lines, this one has no trailing newline.
            optionsStr += "Location Filters: null";
        }

        return optionsStr;
    }

    /**
     * Instances are created only through the Builder.
     */
    private LocationProviderConfig(Builder builder) {
        context = builder.context;
        mlResolver = builder.mlResolver;
        locationEngine = builder.locationEngine;
        locationFilters = builder.locationFilters;
        serviceNotification = builder.serviceNotification;
        autoTripStartStopEnabled = builder.autoTripStartStopEnabled;
        singleStoreId = builder.singleStoreId;
    }

    /**
     * Setters return the Builder for chaining; any option left unset stays null.
     */
    public static final class Builder {
        private Boolean autoTripStartStopEnabled;
        private Context context;
        private Integer singleStoreId;
        private LocationFilters locationFilters;
        private Notification serviceNotification;
        private MappedLocationResolver mlResolver;
        private SirlLocationEngine locationEngine;
        private long updateInterval;

        /**
         * Instantiates a builder for creating a LocationProviderConfig
         * object.
         *
         * @param context A Context for initializing this configuration
         *                object
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Instantiates a builder initialized with the options of an
         * existing LocationProviderConfig.
         *
         * @param config the configuration to copy
         */
        public Builder(LocationProviderConfig config) {
            // Copies references, so the new config shares the same resolver, engine, filters and
            // notification instances.
            this.context = config.context;
            this.mlResolver = config.mlResolver;
            this.locationEngine = config.locationEngine;
            this.locationFilters = config.locationFilters;
            this.serviceNotification = config.serviceNotification;
            this.autoTripStartStopEnabled = config.autoTripStartStopEnabled;
            this.singleStoreId = config.singleStoreId;
        }

        /**
         * Builds a new LocationProviderConfig from the specified options
         *
         * @return a new LocationProviderConfig
         */
        public LocationProviderConfig build() {
            return new LocationProviderConfig(this);
        }

        /**
         * Enables auto trip start/stop, in which mapped location polling is started
         * and stopped automatically instead of manually.
         *
         * @param autoTripStartStopEnabled Set to true to enable. Set to false to disable
         *
         * @return this Builder object
         */
        public Builder enableAutoTripStartStop(boolean autoTripStartStopEnabled) {
            // Once called, the flag is no longer null, so an explicit false overrides the
            // orchestrator's default of true.
            this.autoTripStartStopEnabled = autoTripStartStopEnabled;
            return this;
        }

        /**
         * @deprecated in favor of 'enableAutoTripStartStop'
         */
        @Deprecated
        public Builder enableBackgroundMode(boolean enable){
            // Logs on every call, then applies exactly as enableAutoTripStartStop.
            Log.d(TAG,"Using deprecated 'enableBackgroundMode'. Redirecting to 'enableAutoTripStartStop'.");
            return enableAutoTripStartStop(enable);
        }

        /**
         * Sets the Single Store Id that should be used when the tool is running in
         * single store (SS) mode.
         *
         * @param storeId the store's Single ML Id
         *
         * @return this Builder object
         */
        public Builder setSingleStoreId(int storeId) {
            // Stored as given; LocationOrchestrator ignores ids of zero or below.
            this.singleStoreId = storeId;
            return this;
        }

        /**
         * Sets the SIRL Location Engine to which the service will be bound.
         * <p>
         * The Location Engine is the mechanism via which location updates are sent from the service to the client.
         * Configure the engine with your own location-getter implemenation, comprising
         * any combination of location providers.
         *
         * @param locationEngine The SirlLocationEngine to associate with Provider
         *
         * @return this Builder object
         */

        public Builder useLocationEngine(SirlLocationEngine locationEngine) {
            this.locationEngine = locationEngine;
            return this;
        }

        /**
         * Sets the LocationFilters instance to use for this Builder<br/><br/>
         *
         * @param filters LocationFilters instance
         * @return this Builder object for call chaining
         */
        public Builder useLocationFilters(LocationFilters filters){
            this.locationFilters = filters;
            return this;
        }

        /**
         * Sets the MappedLocationResolver instance to use for this Builder<br/><br/>
         *
         * @param resolver MappedLocationResolver instance
         * @return this Builder object for call chaining
         */
        public Builder useMappedLocationResolver(MappedLocationResolver resolver){
            this.mlResolver = resolver;
            return this;
        }

        /**
         * Sets a customized notification for display via background service.
         * <p>
         * Include your own implementation of an Android notification to localize the background
         * service to your brand or other requirements.
         * <p>
         * It is strongly recommended that you make an effort to include text and an icon
         * to represent your app.
         *
         * @param notification the Android Notification object to display
         *
         * @return this Builder object
         */
        public Builder useServiceNotification(Notification notification){
            this.serviceNotification = notification;
            return this;
        }

        /**
         * Sets the update interval to use for getting location updates
         *
         * @param interval the update rate
         *
         * @return this Builder object
         */
        public Builder withUpdateInterval(long interval){
            this.updateInterval = interval;
            return this;
        }
    }
}
