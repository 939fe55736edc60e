/*
 * Abstract base for retail fragments that work beside a map fragment. onCreate fetches the cache
 * helper and retail interface singletons, and attachMapFragment stores the map reference and
 * creates a main-thread Handler. onDestroy calls cleanup, which drops every reference and pending
 * Handler message. Subclasses read these protected fields and may set the two route listeners
 * through the register methods. The Handler exists only after attachMapFragment, so any code that
 * posts to it needs that call first.
 */
package com.solmenix.retail.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.retail.SirlRetailInterface;
import com.solmenix.retail.SirlRetailWrapper;
import com.solmenix.retail.models.internal.RetailCacheHelper;

/**
 * RetailMapFragment
 *
 * The parent class for SIRL retail Fragments that work alongside an attached SIRL Map fragment.
 */

public abstract class RetailMapFragment extends Fragment {
    protected RetailCacheHelper mRetailCacheHelper;
    protected SirlRetailInterface mSirlRetailInterface;
    protected Handler mHandler;

    protected SirlMapFragment mSirlMapFragment;
    protected RouteStatusListener mRouteStatusListener;
    protected RouteEventListener mRouteEventListener;

    /** ------------------------------------------------------------------------
     * Initialization Methods
     -------------------------------------------------------------------------*/

    // Parent handles initial assignment of SIRL Map Fragment Reference
    public void attachMapFragment(SirlMapFragment mapFragment) {
        this.mSirlMapFragment = mapFragment;
        // Bound to the main looper, so runnables posted here run on the UI thread whichever thread
        // attaches the map.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    protected void cleanup() {
        this.mSirlMapFragment = null;
        this.mRetailCacheHelper = null;
        this.mSirlRetailInterface = null;

        this.mRouteStatusListener = null;
        this.mRouteEventListener = null;

        if (this.mHandler != null) {
            // A null token removes every pending callback and message, so delayed work queued by
            // subclasses does not run after destroy.
            this.mHandler.removeCallbacksAndMessages(null);
        }
        this.mHandler = null;
    }

    protected boolean isMapFragmentAttached() {
        return this.mSirlMapFragment != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache helper is given the application context, while the retail wrapper is given the
        // fragment's own context.
        this.mRetailCacheHelper = RetailCacheHelper.getInstance(getContext().getApplicationContext());
        this.mSirlRetailInterface = SirlRetailWrapper.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    /** ------------------------------------------------------------------------
     * Retail Functionality
     -------------------------------------------------------------------------*/

    public void registerRouteEventListener(RouteEventListener listener) {
        this.mRouteEventListener = listener;
    }

    public void registerRouteStatusListener(RouteStatusListener listener) {
        this.mRouteStatusListener = listener;
    }

    /**
     * Empty default that subclasses can override.
     */
    public void hideFragment() {

    }

    /**
     * Both visibility queries return a fixed true here; subclasses can override them.
     */
    public boolean isShowing() {
        return true;
    }

    public boolean shouldAlwaysShow() {
        return true;
    }
}
