package com.solmenix.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the SIRL map fragment class - a Fragment which contains one (and only one) {@link SirlMap}.
 * A {@link SirlMap} can be accessed using getMap(MapEventListener l).
 */
public abstract class MapFragment extends Fragment implements MappedLocationCallback {

    // The current map this fragment is affiliated with.
    protected SirlMap mMap;

    // This classes route manager.
    protected RouteCoordinator mRouteCoordinator = null;

    // Layout elements to manage the map unavailability screen.
    private FrameLayout mMapNotAvailableLayout;
    private TextView mMapNotAvailableTv;

    // List of listeners currently waiting for the map to be loaded.
    private List<MapEventListener> mGetMapReadyCallbacks;

    // Listener for when the MapFragment is ready for operation.
    public interface FragmentReadyListener { }
    protected MapFragment.FragmentReadyListener mFragmentReadyListener;

    // Listener notified when the MapFragment is attached.
    public interface FragmentAttachedListener { void onFragmentAttached(); }
    protected FragmentAttachedListener mFragmentAttachedListener;

    // Determines whether or not the fragment has been attached to a parent activity.
    protected boolean mAttached = false;

    // Determines whether or not the map has been loaded and is ready to be used.
    protected boolean mReady = false;

    public abstract void loadMap(final MappedLocation mappedLocation, final MapEventListener callback);

    /**
     * Encapsulating the retrieval of the {@link SirlMap} object.
     */
    public void getMap(final MapEventListener l) {
        // If the map already exists, the listener runs at once on the caller's thread. Otherwise
        // it is queued until notifyMapReady or notifyMapError. The waiting list is only created in
        // onCreate, so this must not be called earlier while no map is set.
        if(mMap != null) {
            l.onMapReady(mMap);
        // If the map hasn't been loaded yet, add the user to the list of listeners.
        } else if(!mGetMapReadyCallbacks.contains(l)) {
            // The contains check keeps a listener from being queued twice, so each waiting
            // listener is told about the map only once.
            mGetMapReadyCallbacks.add(l);
        }
    }

    public abstract void onFragmentLoaded(final FragmentLoadedListener callback);
    public interface FragmentLoadedListener { void onLoaded(); }

    /**
     * Shows a route on the map to the specified destinations.
     * @param destinations The destinations to route to.
     * @param statusListener Listener for route status changes
     * @param eventListener Listener for route events
     */
    public abstract void showRouteToItems(List<? extends RoutedObject> destinations, RouteStatusListener statusListener, RouteEventListener eventListener);
    public void showRouteToItems(List<RoutedObject> destinations, RouteStatusListener statusListener) {
        showRouteToItems(destinations, statusListener, null);
    }

    /**
     * Clears the current route.
     */
    public abstract void clearRoute();

    /**
     * Encapsulating retrieval of the {@link RouteCoordinator} object being used for this fragment.
     * @return The map fragment's route coordinator currently associated with it
     */
    RouteCoordinator getRouteCoordinator() {
        return mRouteCoordinator;
    }

    /**
     * Initializes the list of listeners waiting for the map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list exists from onCreate on; getMap, notifyMapReady and notifyMapError all read it
        // without a null check.
        mGetMapReadyCallbacks = new ArrayList<>();

    }

    /**
     * Sets up the map not available UI for the first time.
     * @param layout The root UI element for it
     * @param tv The title of it
     */
    void setupMapNotAvailableElements(FrameLayout layout, TextView tv) {
        mMapNotAvailableLayout = layout;
        mMapNotAvailableTv = tv;
        // Must run before hideMapNotAvailable, which does nothing while the layout is still null.
        mMapNotAvailableTv.setText(R.string.map_currently_unavailable);
    }

    /**
     * Hides the map not available layout.
     */
    void hideMapNotAvailable() {
        // This returns silently when the layout isn't set up or the fragment has no activity. The
        // visibility change is posted to the UI thread, so callers may be on any thread.
        if(mMapNotAvailableLayout == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapNotAvailableLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Notifies all listeners waiting on the map being ready that an error occurred.
     * @param err The error message that occurred
     */
    protected void notifyMapError(String err) {
        // This iterates over a copy because entries are removed inside the loop. Removing from the
        // live list while iterating it would throw ConcurrentModificationException.
        for(MapEventListener listener : new ArrayList<>(mGetMapReadyCallbacks)) {
            listener.onMapError(err);
            mGetMapReadyCallbacks.remove(listener);
        }
    }

    /**
     * Notify all listeners waiting on the map being ready.
     */
    protected void notifyMapReady() {
        // mMap must be assigned before this call, since every waiting listener receives the
        // current value. Each listener is removed after it is notified, so it fires at most once.
        for (MapEventListener listener : new ArrayList<>(mGetMapReadyCallbacks)) {
            listener.onMapReady(mMap);
            mGetMapReadyCallbacks.remove(listener);
        }
    }

    /**
     * A lifecycle listener. Sets mAttached to true and notifies the attached listener, if any.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAttached = true;
        if(mFragmentAttachedListener != null) mFragmentAttachedListener.onFragmentAttached();
    }

    /**
     * A lifecycle listener. Sets mAttached to false.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    public void setMapFragmentAttachedListener(FragmentAttachedListener listener) {
        // When already attached, the listener is invoked immediately and not stored, so it will
        // not fire on a later re-attach.
        if(mAttached) {
            listener.onFragmentAttached();
        } else {
            mFragmentAttachedListener = listener;
        }
    }

}
