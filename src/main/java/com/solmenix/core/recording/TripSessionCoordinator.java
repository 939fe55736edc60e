/*
 * Drives trip recording from location events through one shared instance. init wires up the
 * recorder, uploader, lifecycle tracker, location status reporter and a connectivity receiver.
 * enteredLocation either resumes a trip whose token the recorder recovered, or asks
 * SessionTokenFactory for a new token, which TokenCallback answers; resumeSession then starts the
 * trip. onLocationUpdate feeds positions to the recorder, and leftLocation ends the trip, after
 * which FinishTripTask uploads pending files. Every upload path first checks isUploadAllowed.
 */
package com.solmenix.core.recording;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.solmenix.core.ForegroundTracker;
import com.solmenix.core.LocationStatusReporter;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.config.AsyncSettings;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.ConfigKey;
import com.solmenix.core.config.FeatureFlags;
import com.solmenix.core.listeners.Listener;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.UserSession;
import com.solmenix.core.models.backend.SessionTokenFactory;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.UserSessionTokenCache;
import com.solmenix.core.utils.ListenableValue;

import java.io.File;
import java.util.UUID;

/**
 * This class is responsible for orchestrating all the different components to enable trip data recording.
 */
public class TripSessionCoordinator extends CentrallyConfigured implements MappedLocationCallback, LocationUpdateListener
{
    // A static reference to the singleton that allows a way to create and return the same instance
    protected static TripSessionCoordinator instance;

    // Context
    Context appContext;

    // Listeners
    ListenableValue<UserSession> sessionListeners;

    // Util classes for session data
    TripDataCollector recorder;
    private ForegroundTracker lifecycleTracker;

    TripDataUploader uploader;

    // State classes
    private LocationStatusReporter sensorRecorder;

    // Receiver for observing system access to the network
    private NetworkChangeReceiver networkReceiver;

    // Session data
    MappedLocation location;
    private String userId;
    /**
     * Empty means there is no token yet, and resumeSession does nothing while it is empty.
     */
    String sessionToken = "";
    /**
     * Stops repeated enteredLocation calls from sending a second token request before
     * TokenCallback answers; both of its outcomes clear the flag.
     */
    boolean requestPending = false;

    // Configuration
    private boolean uploadOnWifiOnly = false;

    // Status Tracking
    private boolean receiverRegistered = false;
    /**
     * Set by resumeSession. leftLocation ends a trip and sends listeners null only while it is
     * true.
     */
    private boolean tripActive = false;

    // Prevents external instantiation
    protected TripSessionCoordinator()
    {
        // Set up listeners
        sessionListeners = new ListenableValue<>();

        // Register for centrally configured objects
        registerConfigSource(FeatureFlags.getInstance());
    }

    // The source hears every session change and takes its settings from the session extras
    void registerConfigSource(Listener<UserSession> source)
    {
        sessionListeners.registerListener(source);
    }

    // Getter for singleton instance
    public static TripSessionCoordinator getInstance()
    {
        if (instance == null) instance = new TripSessionCoordinator();
        return instance;
    }

    @Override
    protected void configure(AsyncSettings settings)
    {
        // Read by isUploadAllowed: when true, only Wi-Fi allows uploads.
        uploadOnWifiOnly = settings.getBooleanConfig(ConfigKey.SHOULD_ONLY_UPLOAD_ON_WIFI);
    }

    @Override
    public void enteredLocation(MappedLocation location)
    {
        this.location = location;
        // This may reopen a recent trip and set the recorder's token, so the trip resumes under
        // its old token without a network request.
        recorder.processInterruptedTrips();

        sessionToken = recorder.getToken();
        if (!sessionToken.equals(""))
        {
            Log.d("TripSessionCoordinator", "Resuming previous trip with token \"" + sessionToken + "\"");

            UserSessionTokenCache cache = new UserSessionTokenCache(appContext);
            UserSession session = cache.loadToken(sessionToken);

            resumeSession();

            sessionListeners.update(session);
        }
        else if (!requestPending)
        {
            requestPending = true;
            SessionTokenFactory factory = new SessionTokenFactory(appContext);
            // A null userId is sent as "N/A". TokenCallback finishes this flow and resets
            // requestPending.
            factory.requestSessionToken(location, userId == null ? "N/A" : userId, "N/A", getInstallationUuid(), -1L, new TokenCallback(this));
        }
    }

    @Override
    public void leftLocation()
    {
        // Listeners get null to mark the end of the session. The token is cleared so a later
        // enteredLocation starts fresh, and SessionFinishCallback leads to the post-trip upload.
        if(tripActive)
        {
            sessionListeners.update(null);

            LocationReporter reporter = new LocationReporter(appContext);
            reporter.fetchLastLocation();

            sessionToken = "";
            tripActive = false;
            if (recorder != null)
            {
                recorder.endTrip(new SessionFinishCallback(this));
            }
        }

        // Flags are cleared even when no trip was active.
        FeatureFlags.getInstance().clearFlags();
    }

    @Override
    public void onLocationUpdate(Location location)
    {
        // The recorder drops these positions unless a trip's files are open.
        if (recorder != null)
        {
            recorder.logPosition(
                    new double[]{location.getX(), location.getY(), location.getZ()},
                    new double[]{location.getXSpeed(), location.getYSpeed()},
                    location.getConfidence()
            );
        }
    }

    /**
     * Called from enteredLocation and TokenCallback. During an open trip, startTrip returns early,
     * so a repeat call only re-reports state.
     */
    final void resumeSession()
    {
        if (sessionToken.equals("")) return;

        tripActive = true;
        recorder.startTrip(sessionToken);
        lifecycleTracker.reportCurrentState();
        sensorRecorder.reportStatus();

        LocationReporter reporter = new LocationReporter(appContext);
        reporter.fetchLastLocation();
    }

    public void registerSessionListener(Listener<UserSession> listener)
    {
        sessionListeners.registerListener(listener);
    }

    /**
     * Uploads the open exec log mid-trip when the network allows; on success, the file passed back
     * in the response is deleted.
     */
    public void uploadPartialLog()
    {
        ExecLogRecorder.getInstance().reportInfoMessage("Begining Partial ELog Upload");

        if (recorder == null)
        {
            Log.e("TripSessionCoordinator", "Failed Partial ELog Upload, TripDataCollector is null");
            return;
        }

        File logFile = recorder.getExecLogFile();
        if (logFile == null) return;

        if (!isUploadAllowed(appContext)) return;

        uploader.uploadFile(logFile, new RemoteObjectCallback() {
            @Override
            public void onCallback(Object response) {

                File file = (File)response;
                // The zipped copy sits among the trip's open files, which a resumed trip reopens.
                file.delete();
                Log.i("TripSessionCoordinator", "Uploaded Partial ELog");
            }

            @Override
            public void onError(Throwable exc) {
                Log.i("TripSessionCoordinator", "Failed to Upload Partial ELog");
            }
        });
    }

    public void unregisterSessionListener(Listener<UserSession> listener)
    {
        sessionListeners.deregisterListener(listener);
    }

    /**
     * Runs only once, because a non-null appContext makes later calls return. It must run before
     * location events, since enteredLocation, resumeSession and leftLocation use the objects it
     * creates.
     */
    public void init(@NonNull Context contextArg)
    {
        if (appContext != null) return;

        appContext = contextArg.getApplicationContext();

        lifecycleTracker = new ForegroundTracker();
        ((Application)appContext).registerActivityLifecycleCallbacks(lifecycleTracker);

        recorder = new TripDataCollector(contextArg);

        uploader = new TripDataUploader(contextArg);
        uploader.setSessionInfo("N/A", "N/A", getInstallationUuid());

        sensorRecorder = new LocationStatusReporter();
        sensorRecorder.setContext(appContext);
        sensorRecorder.setLogger(ExecLogRecorder.getInstance());

        //register network receiver
        if (!receiverRegistered)
        {
            Log.i("TripSessionCoordinator", "Registering Network Change Receiver...");

            if (networkReceiver == null) networkReceiver = new NetworkChangeReceiver();
            // Each connectivity broadcast then reaches NetworkChangeReceiver, which retries
            // pending uploads.
            appContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;

            Log.i("TripSessionCoordinator", "Registered Network Change Receiver.");
        }
        else
        {
            Log.w("TripSessionCoordinator", "Register Network Change Receiver called but receiver is already registered.");
        }
    }

    /**
     * With uploadOnWifiOnly set, only an active Wi-Fi network counts; otherwise isNetworkAvailable
     * also accepts cellular. API 23 and later check the active network's transports, while older
     * versions check NetworkInfo.
     */
    final boolean isUploadAllowed(@NonNull Context context)
    {
        if (uploadOnWifiOnly)
        {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;

            if (Build.VERSION.SDK_INT >= 23)
            {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
            else
            {
                NetworkInfo info = manager.getActiveNetworkInfo();
                return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        else
        {
            return isNetworkAvailable(context);
        }
    }

    //checking network availability
    private boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        }
        else
        {
            // On API 23 and later only Wi-Fi or cellular transports count, so an Ethernet-only
            // network returns false. Older versions accept any network that is connected or
            // connecting.
            if (Build.VERSION.SDK_INT >= 23)
            {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            }
            else
            {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnectedOrConnecting();
            }
        }
    }

    public void setUserId(String user)
    {
        userId = user;
        // uploader is created by init, so init must run first.
        uploader.setSessionInfo(userId, "N/A", getInstallationUuid());
    }

    /**
     * Creates a random UUID on the first call and stores it in the default shared preferences, so
     * later calls and restarts return the same value. It needs appContext from init.
     */
    public String getInstallationUuid()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String uuid = prefs.getString("com.solmenix.core.INSTALLATION_UUID", "");

        if (uuid.isEmpty())
        {
            UUID newUuid = UUID.randomUUID();
            uuid = newUuid.toString();

            prefs.edit().putString("com.solmenix.core.INSTALLATION_UUID", uuid).apply();
        }

        return uuid;
    }

    // Uploads pending trip files when network connectivity changes
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            //when the broadcast receiver receives the intent its time to perform the upload.
            //check network availability, if available proceed with network request
            isNetworkAvailable(context);

            // Runs on every connectivity broadcast, but uploads only when isUploadAllowed passes;
            // each update removes the cached token named by the response.
            if (isUploadAllowed(context))
            {
                uploader.uploadPendingFiles(new Listener() {
                    @Override
                    public void onUpdate(Object response) {
                        // Remove the cached token of the uploaded trip
                        String tripToken = (String) response;
                        UserSessionTokenCache cache = new UserSessionTokenCache(appContext);
                        cache.removeToken(tripToken);
                    }
                });
            }
        }
    }
}
