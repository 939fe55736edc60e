/*
 * Keeps a process-wide singleton that connects the location orchestrator to the trip session
 * coordinator and keeps its settings in default shared preferences. Every building constructor
 * runs initialize, then reconfigure, then scheduleLocationCheck. initialize creates the cache,
 * orchestrator and recorder and links them. reconfigure can persist a Config, merges it with the
 * cached one and applies it to Common, CentrallyConfigured and the orchestrator. loadCachedConfig
 * rebuilds a Config from those same preference keys plus cached location and notification values.
 * The public methods delegate to the orchestrator or recorder, so they need an instance built
 * through a constructor that takes a Context or Config.
 */
package com.solmenix.core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.ConfigKey;
import com.solmenix.core.config.FeatureParameters;
import com.solmenix.core.config.Setting;
import com.solmenix.core.internal.DeviceUtils;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationConfigCache;
import com.solmenix.core.location.LocationOrchestrator;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.filters.SirlLocationAugmenter;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.recording.TripSessionCoordinator;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class SirlPipsManager
{
    /**
     * Set only by the getInstance overloads that take a Context or Config, and never reset in this
     * class.
     */
    protected static SirlPipsManager instance;

    protected TripSessionCoordinator recorder;
    protected LocationOrchestrator    locationOrchestrator;
    protected MapCacheHelper          cache;
    protected Context                 context;

    // use object to get access to main thread
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs none of the setup steps, so the orchestrator, recorder, cache and context all stay
     * null.
     */
    protected SirlPipsManager()
    {
    }

    /**
     * Applies the configuration last stored in preferences without writing it back, since it was
     * just read from there.
     */
    protected SirlPipsManager(Context context)
    {
        initialize(context);
        reconfigure(loadCachedConfig(), false /* persist */);
        scheduleLocationCheck();
    }

    /**
     * Logs an error and returns null when no instance exists yet, so one of the overloads taking a
     * Context or Config must have run first.
     */
    public static SirlPipsManager getInstance()
    {
        if (instance == null)
        {
            Log.e("SirlPipsManager", "No argument getInstance can only be called if static instance exists");
        }

        return instance;
    }

    /**
     * Builds the instance from cached configuration only on the first call; later calls ignore the
     * argument. The application context is stored rather than the one passed in, so no Activity is
     * held.
     */
    public static SirlPipsManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SirlPipsManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Settings holder whose setters return this for chaining. reconfigure treats a null field as
     * not provided and handles each field differently.
     */
    public static class Config
    {
        String              apiKey;
        String              serverUrl;
        LocationProviderConfig locationConfig;
        Boolean             testMode = false;

        FeatureParameters featureParameters;

        /**
         * Held weakly so a retained Config does not keep an Activity alive; getContext returns
         * null once the context is collected.
         */
        WeakReference<Context> contextRef;

        public Config(Context context)
        {
            this.contextRef = new WeakReference<>(context);
        }

        public Context getContext() {
            if (contextRef != null) {
                 return contextRef.get();
            }
            return null;
        }

        public Config setAPIKey(String apiKey)
        {
            this.apiKey = apiKey;
            return this;
        }

        public Config setLocationConfig(LocationProviderConfig config) {
            this.locationConfig = config;
            return this;
        }

        public Config setServerUrl(String serverUrl)
        {
            this.serverUrl = serverUrl;
            return this;
        }

        public Config setTestMode(boolean testMode)
        {
            this.testMode = testMode;
            return this;
        }

        /**
         * Prints *** for a set API key and null otherwise, so the key itself never reaches the
         * log.
         */
        public String dump()
        {
            return "Context: " + this.contextRef.get() + "\n" +
                   "API Key: " + (this.apiKey != null ? "***" : null) + "\n" +
                   "Server URL: " + serverUrl + "\n" +
                   "Feature Parameters: " + featureParameters + "\n";
        }
    }

    /**
     * The first call builds the instance from this config. Later calls reconfigure the existing
     * instance and persist the new values. Returns null, creating nothing, when the weakly held
     * context is already gone.
     */
    public static SirlPipsManager getInstance(Config config)
    {
        if(instance == null)
        {
            if (config.getContext() == null) {
                Log.e("SirlPipsManager", "Context passed to SirlPipsManager became null");
                return null;
            }
            instance = new SirlPipsManager(config);
        }
        else
        {
            instance.reconfigure(config, true /* persist */);
        }


        return instance;
    }

    protected SirlPipsManager(Config config)
    {
        // context is always null in a fresh instance, so the application context always comes from
        // the config; getInstance(Config) has already checked that it is not null.
        if (context == null) {
            context = config.getContext().getApplicationContext();
        }

        initialize(context);
        reconfigure(config, true /* persist */);
        scheduleLocationCheck();
    }

    /**
     * Common receives the context before the logger, the map cache and the TTL are used. The
     * shared recorder is attached to the new orchestrator both as a mapped-location callback and
     * as an update listener.
     */
    protected void initialize(Context context)
    {
        Log.d("SirlPipsManager", "Initializing manager singleton...");
        this.context = context;
        Common.setAppContext(context);
        Common.initToast();

        ExecLogRecorder.getInstance().reportInfoMessage("Initialized PIPs Mgr");

        this.cache = MapCacheHelper.getInstance(this.context);

        loadMapTtl(this.context);

        this.locationOrchestrator = new LocationOrchestrator(this.context);

        this.recorder = TripSessionCoordinator.getInstance();
        this.recorder.init(this.context);

        this.locationOrchestrator.addCallback(this.recorder);
        this.locationOrchestrator.addUpdateListener(this.recorder);
    }

    /**
     * Requires initialize to have run, because it uses the orchestrator and recorder. With
     * shouldPersist, a non-null API key or server URL overwrites its preference and a null one
     * deletes it. It then reloads the cache and merges the passed feature parameters with the
     * cached ones before applying everything.
     */
    protected void reconfigure(Config config, boolean shouldPersist) {
        // Cache the passed values here

        if (shouldPersist) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

            if (config.apiKey != null) {
                prefs.edit().putString("com.solmenix.core.models.internal.PREF_API_KEY", config.apiKey).apply();
            } else if (prefs.contains("com.solmenix.core.models.internal.PREF_API_KEY")) {
                Log.d("SirlPipsManager", "Removing existing cached API key");
                prefs.edit().remove("com.solmenix.core.models.internal.PREF_API_KEY").apply();
            }

            if (config.serverUrl != null) {
                prefs.edit().putString("com.solmenix.core.SERVER_URL", config.serverUrl).apply();
            } else if (prefs.contains("com.solmenix.core.SERVER_URL")) {
                Log.d("SirlPipsManager", "Removing existing cached server url");
                prefs.edit().remove("com.solmenix.core.SERVER_URL").apply();
            }

            // Cache the feature parameters, one preference per setting plus the set of keys
            SharedPreferences featurePrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            FeatureParameters featureParameters = config.featureParameters;
            // Each setting is stored under its own preference key according to its declared type
            // name. The set of key names is stored separately so loadCachedConfig knows what to
            // read back.
            if (featureParameters != null && featureParameters.hasSettings()) {
                HashSet<String> keys = new HashSet<>();
                for (Setting setting : featureParameters.getSettings()) {
                    keys.add(setting.getKey().getName());
                    String prefsKey = "com.solmenix.core.config.FEATURE_PARAMETER_KEY_" + setting.getKey().getName();
                    switch (setting.getKey().getTypeName())
                    {
                        case "java.lang.Boolean":
                            featurePrefs.edit().putBoolean(prefsKey, (Boolean) setting.getValue()).apply();
                            break;
                        case "java.lang.Integer":
                            featurePrefs.edit().putInt(prefsKey, (Integer) setting.getValue()).apply();
                            break;
                        case "java.lang.Long":
                            featurePrefs.edit().putLong(prefsKey, (Long) setting.getValue()).apply();
                            break;
                        case "java.lang.Float":
                            featurePrefs.edit().putFloat(prefsKey, (Float) setting.getValue()).apply();
                            break;
                        case "java.lang.Double":
                            // SharedPreferences has no double type, so doubles are narrowed to
                            // float and lose precision: 0.1 is read back as 0.10000000149011612.
                            featurePrefs.edit().putFloat(prefsKey, ((Double) setting.getValue()).floatValue()).apply();
                            break;
                        default:
                            // Every type name not listed above is stored as a String value.
                            featurePrefs.edit().putString(prefsKey, (String) setting.getValue()).apply();
                            break;
                    }
                }
                featurePrefs.edit().putStringSet("com.solmenix.core.config.FEATURE_PARAMETER_KEYS", keys).apply();
            } else if (featurePrefs.contains("com.solmenix.core.config.FEATURE_PARAMETER_KEYS")) {
                Log.d("FeatureParameterCache", "Removing feature parameters from cache");
                featurePrefs.edit().remove("com.solmenix.core.config.FEATURE_PARAMETER_KEYS").apply();
            }

            // Called even when locationConfig is null; LocationConfigCache decides what is stored
            // in that case.
            LocationConfigCache.saveConfig(this.context, config.locationConfig);
        }

        // Read after the writes above. With persisting, the cached parameters include the ones
        // just stored; without it, they are whatever an earlier call saved.
        Config cachedConfig = this.loadCachedConfig();

        // Set values from cache if no values provided in this config
        if (config.featureParameters == null) {
            config.featureParameters = cachedConfig.featureParameters;
        } else {
            // combine merges the passed parameters with the cached ones; FeatureParameters decides
            // which value wins when both have the same key.
            config.featureParameters = config.featureParameters.combine(cachedConfig.featureParameters);
        }

        Log.d("SIRL_DBG", config.dump());

        // A null URL leaves Common's base URL as it was. Through the cached-config path the URL is
        // never null, because loadCachedConfig falls back to a built-in default.
        if (config.serverUrl != null) {
            Common.setServerBaseUrl(config.serverUrl);
        }

        config.testMode.booleanValue();

        if (config.featureParameters != null) {
            if (config.featureParameters.hasSettings()) {
                CentrallyConfigured.updateSettings(config.featureParameters);
            }
        }

        // Without a location config, the orchestrator gets a default with region locking and
        // prediction turned on. The cached path always supplies a config, because loadCachedConfig
        // always sets one.
        if (config.locationConfig != null) {
            Log.d("SirlPipsManager", "Loading passed config argument:\n" + config.locationConfig);
            locationOrchestrator.configure(config.locationConfig);
        } else {
            Log.d("SirlPipsManager", "Using default LocationProviderConfig as passed config argument was null.");

            LocationFilters filters = new LocationFilters.Builder()
                    .shouldLockToRegion(true)
                    .shouldPredict(true)
                    .build();

            LocationProviderConfig.Builder builder = new LocationProviderConfig.Builder(this.context);
            builder.useLocationFilters(filters);

            locationOrchestrator.configure(builder.build());
        }

        // The recorder's user id is set from the location engine's version string, read only after
        // the orchestrator has been configured.
        String identifier = locationOrchestrator.getLocationEngine().getEngineVersion();
        this.recorder.setUserId(identifier);
    }

    /**
     * A missing API key stays null and a missing server URL becomes the built-in default. Feature
     * parameters stay null unless a key set was saved. The location config always carries a
     * service notification built from the cached title, text and icon, or from their defaults.
     */
    protected Config loadCachedConfig()
    {
        Config config = new Config(this.context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        config.setAPIKey(prefs.getString("com.solmenix.core.models.internal.PREF_API_KEY", null));
        config.setServerUrl(prefs.getString("com.solmenix.core.SERVER_URL", "https://api.locator.example"));

        // LOAD FEATURE PARAMETERS FROM CACHE
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);

        FeatureParameters parameters = null;
        Set<String> keys = prefs2.getStringSet("com.solmenix.core.config.FEATURE_PARAMETER_KEYS", null);

        if (keys != null) {
            parameters = new FeatureParameters();
            for(String key : keys)
            {
                // Unknown keys are skipped
                ConfigKey configKey = null;
                // Stored names are trimmed and upper-cased before lookup, so " foo " is looked up
                // as FOO. Names with no matching ConfigKey constant are skipped.
                if (key != null) {
                    try {
                        configKey = Enum.valueOf(ConfigKey.class, key.trim().toUpperCase());
                    } catch (IllegalArgumentException e) {
                        configKey = null;
                    }
                }

                if (configKey == null) {
                    continue;
                }

                String prefsKey = "com.solmenix.core.config.FEATURE_PARAMETER_KEY_" + configKey.getName();

                Object value;
                String typeName = configKey.getTypeName();
                // A missing per-key value falls back to false, -1 or null, and that fallback is
                // still added as a setting. A missing value therefore reads the same as a stored
                // -1.
                switch (typeName)
                {
                    case "java.lang.Boolean":
                        value = prefs2.getBoolean(prefsKey, false);
                        break;
                    case "java.lang.Integer":
                        value = prefs2.getInt(prefsKey, -1);
                        break;
                    case "java.lang.Long":
                        value = prefs2.getLong(prefsKey, -1);
                        break;
                    case "java.lang.Float":
                        value = prefs2.getFloat(prefsKey, -1);
                        break;
                    case "java.lang.Double":
                        // Doubles were saved as floats, so widening them back keeps only float
                        // precision.
                        value = (double) prefs2.getFloat(prefsKey, -1);
                        break;
                    default:
                        value = prefs2.getString(prefsKey, null);
                        break;
                }


                parameters.addSetting(configKey, value);
            }
        }

        config.featureParameters = parameters;
        // END CACHED FEATURE PARAMETERS //

        Context context = this.context;
        LocationProviderConfig config2;

        /* Read the cached config values */
        SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(context);
        LocationProviderConfig.Builder configBuilder = new LocationProviderConfig.Builder(context);

        // Auto trip start and stop is enabled when no background-scan value has been cached.
        if (prefs3.contains("com.solmenix.core.BACKGROUND_SCAN_ENABLED")) {
            boolean shouldEnableBackgroundMode = prefs3.getBoolean(
                    "com.solmenix.core.BACKGROUND_SCAN_ENABLED", true);
            Log.d("LocationConfigCache", "Found cached Background Scan Mode: " + shouldEnableBackgroundMode);

            configBuilder.enableAutoTripStartStop(shouldEnableBackgroundMode);
        } else {
            Log.d("LocationConfigCache", "No cached Background Scan Mode. Defaulting to true");
            configBuilder.enableAutoTripStartStop(true);
        }

        // -1 when no store id is cached; getSingleStoreMlid treats only ids above 0 as set.
        int storeId = prefs3.getInt("com.solmenix.core.SINGLE_STORE_ID", -1);
        configBuilder.setSingleStoreId(storeId);

        /* Read the cached notification parameters */
        NotificationCompat.Builder notificationBuilder = SirlNotificationBuilder.get(context);

        // Tapping the notification restarts the app's launch activity as a fresh task. When the
        // package has no launch intent, the notification gets no content intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            ComponentName cn = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(cn);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Android 12 and later require a PendingIntent to declare its mutability, which
            // FLAG_IMMUTABLE does.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    mainIntent,
                    PendingIntent.FLAG_IMMUTABLE);


            notificationBuilder.setContentIntent(pendingIntent);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String contentTitle = pref.getString("com.solmenix.core.NOTIFICATION_CONTENT_TITLE", "Welcome!");
        String contentText = pref.getString("com.solmenix.core.NOTIFICATION_CONTENT_TEXT", "Click here to open the app.");
        int smallIconId = pref.getInt("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID", 0);

        // 0 means no icon was cached, so a system search icon is used, because Android rejects
        // notifications that have no small icon.
        if (smallIconId != 0) {
            notificationBuilder.setSmallIcon(smallIconId);
        } else {
            notificationBuilder.setSmallIcon(android.R.drawable.ic_search_category_default);
        }

        notificationBuilder.setOngoing(true)
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setShowWhen(false);

        configBuilder.useServiceNotification(notificationBuilder.build());

        /* Set config */
        config2 = configBuilder.build();

        // END CACHED LOCATION CONFIG //

        config.setLocationConfig(config2);

        return config;
    }

    public void addLocationAugmenter(SirlLocationAugmenter augmenter) {
        this.locationOrchestrator.addAugmenter(augmenter);
    }

    /**
     * Stops polling first when the resolver is active. It then clears every default preference,
     * including API key, server URL, feature parameters, single store id and map TTL, and finally
     * empties the map cache.
     */
    public void clearCache()
    {
        if (this.locationOrchestrator.isResolverActive()) {
            this.stopLocationUpdates();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        pref.edit().clear().apply();

        if (this.cache != null)
        {
            this.cache.clearCache();
        }
    }

    public Context getContext() {
        return context;
    }

    public Location getCurrentLocation() {
        return this.locationOrchestrator.getLocation();
    }

    public MappedLocation getCurrentMlid() {
        return this.locationOrchestrator.getCurrentMappedLocation();
    }

    public Location getCurrentRawLocation()
    {
        return this.locationOrchestrator.getLastLocation();
    }

    public MappedLocation getSingleStoreMlid() {
        // The single store id cached from the location config, where one above 0 was set.
        int storeId = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("com.solmenix.core.SINGLE_STORE_ID", -1);
        // A cached id of 42 gives MappedLocation(42); -1 or 0 gives null.
        return storeId > 0 ? new MappedLocation(storeId) : null;
    }

    public String getInstallationUuid()
    {
        return recorder.getInstallationUuid();
    }

    /**
     * Returns Common's current value, which reconfigure changes only when it is given a non-null
     * URL.
     */
    public String getServerUrl()
    {
        return Common.serverBaseUrl;
    }

    public void initiatePartialLogUpload()
    {
        recorder.uploadPartialLog();
    }

    // Is the SDK updating the location at a regular interval
    public boolean isUpdatingLocation() {
        return this.locationOrchestrator.isPollingActive();
    }

    /**
     * True only when a store id above 0 is cached in preferences.
     */
    public boolean isSingleStoreMode() {
        return getSingleStoreMlid() != null;
    }

    public void registerLocationListener(LocationUpdateListener updateListener) {
        this.locationOrchestrator.addUpdateListener(updateListener);
        ExecLogRecorder.getInstance().reportDebugMessage("Added Location Update Listener");
    }

    public void deregisterLocationListener(LocationUpdateListener listener) {
        this.locationOrchestrator.removeUpdateListener(listener);
        ExecLogRecorder.getInstance().reportDebugMessage("Removed Location Update Listener");
    }

    public void registerMappedLocationCallback(MappedLocationCallback callback)
    {
        this.locationOrchestrator.addCallback(callback);
        ExecLogRecorder.getInstance().reportDebugMessage("Added Mapped Location Callback");
    }

    public void deregisterMappedLocationCallback(MappedLocationCallback callback) {
        this.locationOrchestrator.removeCallback(callback);
        ExecLogRecorder.getInstance().reportDebugMessage("Removed Mapped Location Callback");
    }

    public void registerTripStateListener(TripStateListener listener) {
        this.recorder.registerSessionListener(listener);
        ExecLogRecorder.getInstance().reportDebugMessage("Added Trip State Listener");
    }

    public void deregisterTripStateListener(TripStateListener listener) {
        this.recorder.unregisterSessionListener(listener);
        ExecLogRecorder.getInstance().reportDebugMessage("Removed Trip State Listener");
    }

    public void removeLocationAugmenter(SirlLocationAugmenter augmenter) {
        this.locationOrchestrator.removeAugmenter(augmenter);
    }

    /**
     * Stores the value and applies it at once. Values of 0 or below fall back to the one-week
     * default in loadMapTtl.
     */
    public void setMapTTL(int ttlMinutes)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        pref.edit().putInt("PREF_TTL", ttlMinutes).apply();
        loadMapTtl(this.context);
    }

    private static void loadMapTtl(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 when never set. A stored 30 gives a 30-minute maximum age, while 0 or -1 gives 60 *
        // 24 * 7 = 10080 minutes.
        int ttl = pref.getInt("PREF_TTL", -1);
        if (ttl > 0)
        {
            Common.maxAgeMinutes = ttl;
        }
        else
        {
            // one week
            Common.maxAgeMinutes = 60 * 24 * 7;
        }
    }

    /**
     * Returns without doing anything when location permission is missing. The orchestrator is
     * enabled here when needed, because the permission retry in scheduleLocationCheck may not have
     * enabled it yet.
     */
    public void startLocationUpdates() {

        if (!DeviceUtils.hasLocationPermission(this.context)) {
            Log.e("SirlPipsManager", "Location Permission not given. Will not start location updates.");
            return;
        }

        if (!locationOrchestrator.isEnabled()) {
            locationOrchestrator.enable();
        }

        locationOrchestrator.startPolling();
    }

    /**
     * Without location permission it returns early and leaves any running polling untouched.
     */
    public void stopLocationUpdates() {
        if (!DeviceUtils.hasLocationPermission(this.context)) {
            return;
        }
        locationOrchestrator.stopPolling();
    }

    /**
     * From API 23 permission is checked at runtime. Without it, a Runnable on the main looper
     * checks again every 2000 ms until permission is granted, then calls this method again, which
     * enables the orchestrator. The retry does not stop on its own while permission is missing.
     * Below API 23 permissions come with installation, so the orchestrator is enabled at once.
     */
    private void scheduleLocationCheck()
    {
        int PERMISSION_CHECK_INTERVAL = 2000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!DeviceUtils.hasLocationPermission(context))
            {
                Log.e("SirlPipsManager", "Location permissions not given - most functionality will not work.");
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!DeviceUtils.hasLocationPermission(context))
                        {
                            Log.d("SirlPipsManager", "Location permissions still not given. Next permission check in " +Integer.toString(PERMISSION_CHECK_INTERVAL) + " " + "ms...");
                            handler.postDelayed(this, PERMISSION_CHECK_INTERVAL);
                        }
                        else
                        {
                            scheduleLocationCheck();
                        }
                    }
                }, PERMISSION_CHECK_INTERVAL);
            }
            else
            {
                locationOrchestrator.enable();
            }
        }
        else
        {
            locationOrchestrator.enable();
        }
    }
}
