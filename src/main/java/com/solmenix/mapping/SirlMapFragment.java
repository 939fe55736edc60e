/*
 * Wraps a concrete map fragment, legacy or mapbox, chosen at view creation. It attaches that
 * fragment as a child and forwards lifecycle and map calls to it. Mapbox is used only when its
 * class is on the classpath and the "mapping-map" feature flag says "mapbox". A loadMap or
 * onFragmentLoaded call that comes before the delegate exists is queued, and is replayed on attach
 * or on map ready. The wrapper registers itself as the delegate's MapEventListener, so it can
 * update its loading views first and then pass one ready or error result to the caller's listener
 * and to notifyMapReady or notifyMapError.
 */
package com.solmenix.mapping;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmenix.core.config.FeatureFlags;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.mapping.legacy.SirlLegacyMapFragment;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SirlMapFragment extends MapFragment implements MapEventListener {
    /**
     * Created in onCreate; it runs the delayed FragmentLoadTask, and onDestroy removes anything
     * still pending on it.
     */
    protected Handler handler;

    /**
     * Null until attachMapFragment; every forwarding method checks it.
     */
    private MapFragment delegate;
    private FrameLayout container;
    private ProgressBar loadingBar;
    private FrameLayout loadingScreen;

    /**
     * An onFragmentLoaded callback received before a delegate exists. It is handed over in
     * onMapReady, not on attach.
     */
    private FragmentLoadedListener pendingFragmentLoad = null;
    /**
     * The caller's listener for the current load; it is cleared after one ready or error, so it
     * fires only once.
     */
    private MapEventListener mapCallback = null;

    private class PendingMapLoad{
        public MappedLocation location;
        public MapEventListener callback;

        public PendingMapLoad(MappedLocation location, MapEventListener callback) {
            this.location = location;
            this.callback = callback;
        }
    }

    /**
     * Only the latest loadMap made before attach is kept, because a second one overwrites it.
     */
    private PendingMapLoad pendingLoad = null;

    @Override
    public void clearRoute() {
        if(delegate != null) {
            delegate.clearRoute();
        }
    }

    @Override
    public void enteredLocation(MappedLocation location) {
        if(delegate != null) {
            delegate.enteredLocation(location);
        }
    }

    @Override
    public RouteCoordinator getRouteCoordinator() {
        if(delegate != null)
            return delegate.getRouteCoordinator();
        // With no delegate, this falls back to the mRouteCoordinator field inherited from
        // MapFragment.
        return mRouteCoordinator;
    }

    @Override
    public void leftLocation() {
        if(delegate != null) {
            delegate.leftLocation();
        }
    }

    @Override
    public void loadMap(MappedLocation location, MapEventListener listener) {
        // Keeps mMap null until onMapReady sets the new map.
        mMap = null;

        if(delegate != null) {
            mapCallback = listener;
            // Passes this fragment, not the listener, so onMapReady and onMapError here update the
            // views before forwarding.
            delegate.loadMap(location, this);
        }
        else {
            pendingLoad = new PendingMapLoad(location,listener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The delegate is set only from onCreateView onward, so on a first attach it is still
        // null.
        if(delegate != null)
            delegate.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A no-argument Handler binds to the calling thread's looper, which is the main thread in
        // onCreate.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sirl_map_container, container, false);

        loadingScreen = root.findViewById(R.id.loading_screen);
        this.container = root.findViewById(R.id.fragment_container);
        this.loadingBar = root.findViewById(R.id.loading_bar);

        setupMapNotAvailableElements(root.findViewById(R.id.map_not_available_container),root.findViewById(R.id.map_not_available_tv));

        // Probing the class by name detects the mapbox module without a compile-time dependency.
        boolean mapboxLoaded = true;
        try {
            Class.forName("com.solmenix.mapping_mapbox.SirlMapboxMapFragment");
        } catch (ClassNotFoundException e) {
            mapboxLoaded = false;
        }

        // Without mapbox, the legacy map is attached at once and the feature flags are never
        // consulted.
        if(!mapboxLoaded) {
            Log.d("BaseSirlMapFragment","No mapbox loaded, defaulting to legacy map");
            Log.d("BaseSirlMapFragment","Initializing Legacy map fragment ... ");
            attachMapFragment(new SirlLegacyMapFragment(this));
        }
        else {
            // If the flags are not loaded, one retry runs after 5000 ms. That retry calls
            // initMapFragment without rechecking isLoaded, and loadMap calls made meanwhile are
            // queued in pendingLoad.
            if (FeatureFlags.getInstance().isLoaded()) {
                initMapFragment();
            } else {
                //Feature flags not loaded yet, try again after 5 seconds.
                handler.postDelayed(new FragmentLoadTask(this), 5000L);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes a still-pending FragmentLoadTask so that it cannot attach a fragment after
        // destruction.
        handler.removeCallbacksAndMessages(null);

        if(delegate != null)
            delegate.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(delegate != null)
            delegate.onDetach();
    }

    @Override
    public void onFragmentLoaded(FragmentLoadedListener callback) {
        if(delegate != null) {
            delegate.onFragmentLoaded(callback);
        }
        else {
            // Only the last callback is kept until the delegate exists.
            pendingFragmentLoad = callback;
        }
    }

    @Override
    public void onMapError(String description) {
        Log.e("BaseSirlMapFragment",description);

        if(mapCallback != null) {
            mapCallback.onMapError(description);
            mapCallback = null;
        }


        // The container is shown and the loading screen hidden even on error.
        container.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);

        notifyMapError(description);
    }

    @Override
    public void onMapReady(SirlMap map) {
        mMap = map;

        hideMapNotAvailable();

        container.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);
        loadingBar.setVisibility(View.INVISIBLE);

        // The queued onFragmentLoaded callback is given to the delegate only once its map is
        // ready.
        if(pendingFragmentLoad != null) {
            delegate.onFragmentLoaded(pendingFragmentLoad);
            pendingFragmentLoad = null;
        }

        if(mapCallback != null) {
            mapCallback.onMapReady(map);
            mapCallback = null;
        }

        // Runs after the caller's own listener has been told.
        notifyMapReady();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(delegate != null)
            delegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(delegate != null)
            delegate.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(delegate != null)
            delegate.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(delegate != null)
            delegate.onStop();
    }

    @Override
    public void showRouteToItems(List<? extends RoutedObject> items, RouteStatusListener callback, RouteEventListener listener) {
        if(delegate != null)
            delegate.showRouteToItems(items,callback,listener);
    }

    final void initMapFragment() {
        String mappingFlag = FeatureFlags.getInstance().getFlags().get("mapping-map").toString();
        if (mappingFlag == null) {
            throw new IllegalStateException("Unknown map type to initialize fragment");
        }

        // "legacy" and any unrecognised flag value share the legacy branch; only "mapbox" tries
        // reflection.
        switch (mappingFlag) {
            case "legacy":
            default:
                Log.d("BaseSirlMapFragment", "Initializing Legacy map fragment ... ");
                attachMapFragment(new SirlLegacyMapFragment(this));
                break;
            case "mapbox":
                Log.d("BaseSirlMapFragment", "Initializing Mapbox map fragment ... ");
                try {
                    // Reflection keeps the mapbox class out of compile-time dependencies. It must
                    // expose a public constructor taking a MapEventListener. On any failure the
                    // legacy map is attached instead, so a queued load still runs.
                    MapFragment mapFragment = (MapFragment) Class.forName("com.solmenix.mapping_mapbox.SirlMapboxMapFragment")
                                            .getConstructor(MapEventListener.class).newInstance(this);
                    attachMapFragment(mapFragment);
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                        | java.lang.InstantiationException | InvocationTargetException e) {
                    e.printStackTrace();
                    attachMapFragment(new SirlLegacyMapFragment(this));
                }
                break;
        }
    }

    private void attachMapFragment(MapFragment fragment) {
        // Set before the transaction commits, so forwarded calls reach the new fragment
        // immediately.
        delegate = fragment;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // replace swaps out any child fragment already in fragment_container.
        trans.replace(R.id.fragment_container,fragment);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // state is saved, which can happen when the delayed retry runs late.
        trans.commitAllowingStateLoss();

        // Replays a load queued before attach, with this fragment as listener, so the caller is
        // still told the result.
        if(pendingLoad != null) {
            mapCallback = pendingLoad.callback;
            delegate.loadMap(pendingLoad.location, this);
            pendingLoad = null;
        }
    }
}
