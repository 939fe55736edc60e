/*
 * Map fragment that hosts a retained legacy map view, ties it to the positioning manager and
 * passes location updates, route markers and gestures on to the map. loadMap parks a request as a
 * pending load until onCreateView has run, and onCreateView replays it once the view exists. A
 * load runs only while the fragment is attached; otherwise its callback gets the not-attached
 * error. The fragment registers for mapped-location and location callbacks when its view is
 * created and deregisters in onDestroyView. Entering a mapped location starts a load whose success
 * links the route coordinator and re-applies the gesture listener.
 */
package com.solmenix.mapping.legacy;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.MapEventListener;
import com.solmenix.mapping.MapFragment;
import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.RouteCoordinator;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.mapping.ui.LocationMarker;

import java.util.ArrayList;
import java.util.List;

public class SirlLegacyMapFragment extends MapFragment implements MappedLocationCallback, LocationUpdateListener
{
    /**
     * A map load that was requested before the fragment view was created
     */
    private static class PendingMapLoad implements MapFragment.FragmentReadyListener
    {
        final MappedLocation location;
        final MapEventListener callback;

        PendingMapLoad(MappedLocation location, MapEventListener callback)
        {
            this.location = location;
            this.callback = callback;
        }
    }

    /**
     * The map load callback SirlLegacyMap expects: besides loaded and failed, no location to load and the same
     * location loaded again.
     */
    interface FragmentCallback extends MapLoadCallback
    {
        void onLocationUnavailable();
        void onLocationUnchanged();
    }

    /**
     * Error strings passed to onMapError: the first when a load is attempted while detached, the
     * second for every failure reported by the map itself.
     */
    private static final String ERROR_ACTIVITY_NOT_ATTACHED = "ERROR_ACTIVITY_NOT_ATTACHED";
    private static final String ERROR_INTERNAL = "ERROR_INTERNAL";

    /**
     * Stops a recreated view from registering with the manager a second time; onDestroyView resets
     * it.
     */
    private boolean mRegisteredToManager = false;
    /**
     * Created lazily by loadMap or by the pending replay in onCreateView. Until then it is null,
     * and several methods skip their work while it is.
     */
    private com.solmenix.mapping.legacy.SirlLegacyMap mMap;
    /**
     * Survives view recreation because the instance is retained, so onCreateView reuses it instead
     * of inflating again.
     */
    private View mRootView;
    private SirlMapView mMapView;
    /**
     * Waits for the next onCreateView, where it is fired once and then cleared.
     */
    private MapFragment.FragmentLoadedListener mLoadCallback;
    private com.solmenix.mapping.MapEventListener mExternalMapReadyCallback;
    /**
     * Kept so it can be applied again after each map load; onDestroyView clears it.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener;
    /**
     * Set in onCreate; onCreateView and onDestroyView both use it, so they rely on onCreate having
     * run first.
     */
    private SirlPipsManager mPipsManager;

    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Required public no-argument constructor, used when the system recreates the fragment
     */
    public SirlLegacyMapFragment()
    {
    }

    /**
     * @param externalCallback A callback to notify when the map is ready
     */
    public SirlLegacyMapFragment(MapEventListener externalCallback)
    {
        mExternalMapReadyCallback = externalCallback;
    }

    //------------------------------------------------------------------------------------------------------------------------

    private void initializeMap(MappedLocation initialLocation, final MapEventListener externalCallback)
    {
        // Both failure paths report ERROR_INTERNAL and both success paths report ready with this
        // fragment's map, so an unchanged location also counts as ready.
        MapLoadCallback callback = new FragmentCallback()
        {
            @Override
            public void onLocationUnavailable()
            {
                // externalCallback is used without a null check, so callers must pass a non-null
                // listener.
                externalCallback.onMapError(ERROR_INTERNAL);
            }

            @Override
            public void onLocationUnchanged()
            {
                externalCallback.onMapReady(mMap);
            }

            @Override
            public void onMapLoadFailed()
            {
                externalCallback.onMapError(ERROR_INTERNAL);
            }

            @Override
            public void onMapLoaded()
            {
                externalCallback.onMapReady(mMap);
            }
        };

        // mMap must be non-null here; both callers create it first if needed.
        mMap.initialize(initialLocation, mMapView, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRoute()
    {
        mRouteCoordinator.stopRoute();
        mRouteCoordinator.deregisterRouteListeners();

        ExecLogRecorder.getInstance().reportEvent("MAPPING", "ROUTE", "ROUTE_CANCELLED");
    }

    /**
     * Clear all map tile caches
     */
    public void clearTileCache()
    {
        // Without a context, as when the fragment is detached, no cache is cleared.
        if (getContext() != null)
        {
            TileCacheHelper cacheHelper = new TileCacheHelper(getContext().getApplicationContext());
            cacheHelper.clearCaches();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //{Interface} MappedLocationCallback

    /**
     * {@inheritDoc}
     */
    @Override
    public void enteredLocation(MappedLocation location)
    {
        // Each entered location starts a new load. The optional external callback is null-checked
        // here before it is used.
        loadMap(location, new MapEventListener()
        {
            @Override
            public void onMapError(String message)
            {
                Log.e("SirlLegacyMapFragment", "Unable to get map: " + message);

                if (mExternalMapReadyCallback != null)
                    mExternalMapReadyCallback.onMapError(message);
            }

            @Override
            public void onMapReady(SirlMap map)
            {
                // The location listener is registered again on every successful load, in addition
                // to the registration in onCreateView.
                mPipsManager.registerLocationListener(SirlLegacyMapFragment.this);

                // The coordinator was built in onCreate with mMap as it stood then, possibly null,
                // so the loaded map is handed over here.
                if (mRouteCoordinator != null)
                    mRouteCoordinator.setMap(map);

                setSimpleOnGestureListener(mGestureListener);

                if (mExternalMapReadyCallback != null)
                    mExternalMapReadyCallback.onMapReady(map);
            }
        });
    }

    protected SirlPipsManager getPipsManager()
    {
        // getActivity() must be non-null, so this is only usable while attached; onCreate is one
        // such point.
        return SirlPipsManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Loads the map for the given location, or defers loading until the fragment view has been created.
     *
     * @param location A MappedLocation instance that represents where the map should be loaded
     * @param callback An event callback for when loading has finished
     */
    @Override
    public void loadMap(MappedLocation location, MapEventListener callback)
    {
        // mReady becomes true in onCreateView. Before that, the request is stored, and a later
        // request replaces it, so only the latest callback is ever called.
        if (mReady)
        {
            if (mMap == null)
                mMap = new SirlLegacyMap();

            if (mAttached)
            {
                initializeMap(location, callback);
                // Re-applied because mMap may have just been created without the listener.
                setSimpleOnGestureListener(mGestureListener); // Register GestureListener
            }
            else
                callback.onMapError(ERROR_ACTIVITY_NOT_ATTACHED);
        }
        else
        {
            mFragmentReadyListener = new PendingMapLoad(location, callback);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //{region} Fragment

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep fragment in memory across rotations
        setRetainInstance(true);

        // With a retained instance, onCreate runs once, so this manager and coordinator persist
        // across configuration changes.
        mPipsManager = getPipsManager();
        mRouteCoordinator = new RouteCoordinator(mPipsManager, mMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The first call inflates the layout; later calls reuse the retained root view.
        if (mRootView == null)
        {
            mRootView = inflater.inflate(R.layout.fragment_sirl_legacy_map, container, false);
            mMapView = mRootView.findViewById(R.id.sirlmap);
        }
        else
        {
            // Detach the retained view from its previous parent
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            // A view that still has a parent throws when another container adds it, so it is
            // detached first.
            if (parent != null)
                parent.removeView(mRootView);
        }

        // Pairs with the deregistration in onDestroyView, which resets the flag.
        if (!mRegisteredToManager)
        {
            mPipsManager.registerMappedLocationCallback(this);
            mPipsManager.registerLocationListener(this);
            mRegisteredToManager = true;
        }

        FloatingActionButton centerButton = mRootView.findViewById(R.id.center_location);
        centerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps before any map exists do nothing.
                if(mMap != null)
                {
                    mMap.centerOnCurrentLocation();
                }
            }
        });

        // Set before the replay below so that any loadMap call from now on runs directly instead
        // of being parked.
        mReady = true;

        if (mFragmentReadyListener != null)
        {
            // Run the map load that was requested before the view existed
            PendingMapLoad pendingLoad = (PendingMapLoad) mFragmentReadyListener;
            mReady = true;

            if (mMap == null)
                mMap = new SirlLegacyMap();

            if (mAttached)
            {
                // Same steps as the ready branch of loadMap.
                initializeMap(pendingLoad.location, pendingLoad.callback);
                setSimpleOnGestureListener(mGestureListener);
            }
            else
                pendingLoad.callback.onMapError(ERROR_ACTIVITY_NOT_ATTACHED);

            // Cleared so that the pending load is not replayed on a later view creation.
            mFragmentReadyListener = null;
        }

        // Fires after any pending load has been started, not after it has finished.
        if (mLoadCallback != null)
        {
            mLoadCallback.onLoaded();
            mLoadCallback = null;
        }

        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Callbacks stop while there is no view; the reset flag lets the next onCreateView
        // register again.
        mPipsManager.deregisterLocationListener(this);
        mPipsManager.deregisterMappedLocationCallback(this);
        mRegisteredToManager = false;

        // Later loads apply this null value until setSimpleOnGestureListener is called again.
        mGestureListener = null;
    }

    //------------------------------------------------------------------------------------------------------------------------
    //{region} Others

    @Override
    public void onFragmentLoaded(MapFragment.FragmentLoadedListener callback)
    {
        // With a map present, the callback fires at once. Otherwise it waits for the next
        // onCreateView, and a later call replaces a waiting one.
        if (mMap != null)
            callback.onLoaded();
        else
            mLoadCallback = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationUpdate(Location location)
    {
        // Updates that arrive before a map exists are dropped; only x and y are passed on.
        if (mMap != null)
        {
            // Set the location of the map
            Point newPoint = new Point(location.getX(), location.getY());
            mMap.setCurrentLocation(newPoint);
        }
    }

    /**
     * Stores the gesture listener and adds it to the map if one is loaded
     */
    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener)
    {
        mGestureListener = listener;

        // Without a map the listener is only stored; loadMap and the load-ready path apply it
        // later.
        if (mMap != null)
            mMap.addSimpleOnGestureListener(getContext(), mGestureListener);
    }

    @Override
    public void showRouteToItems(List<? extends RoutedObject> routedItems, RouteStatusListener statusListener, RouteEventListener eventListener)
    {
        // The coordinator gets the listeners and route whether or not a map exists; markers are
        // added only once one is loaded.
        mRouteCoordinator.registerRouteListeners(statusListener, eventListener);
        mRouteCoordinator.displayRoute(routedItems);

        if (mMap != null)
        {
            Log.d("SirlLegacyMapFragment", "Route Request is disabled. Will only show markers.");

            ArrayList<LocationMarker> locationMarkers = new ArrayList<>();

            // Each routed item becomes one marker, labelled with its "info" metadata value and
            // placed at its x and y.
            for(RoutedObject routedObject : routedItems)
            {
                // Add markers to the map
                String label = routedObject.getMetaData().get("info");
                Point routedPoint = new Point(routedObject.getX(), routedObject.getY());
                LocationMarker locationMarker = new LocationMarker(label, routedPoint);

                locationMarkers.add(locationMarker);
            }

            // The full list is passed in one call.
            mMap.setMarkers(locationMarkers);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void leftLocation()
    {
        // Do Nothing
    }
}
