package com.solmenix.retail.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.retail.R;
import com.solmenix.retail.models.StoreProduct;

import java.util.ArrayList;

/**
 * Routes to a single product the user selects from the search results.
 */
public class SirlSearchFragment extends SearchFragment {

    /**
     * Checks that the selected product is known to the cache, then routes to it.
     * @param item
     *          Selected item from list
     */
    private void getProductAndRoute(StoreProduct item) {

        // Products the cache does not know are ignored without an error. The checks below throw
        // only for known products.
        if (mRetailCacheHelper.getProductFromId(item.getProductId()) != null) {
            if (!isMapFragmentAttached()) {
                throw new IllegalStateException("Non-null SirlMapFragment reference must be " +
                        "attached to Search Fragment");
            }

            if (mRouteStatusListener == null) {
                throw new IllegalStateException("Non-null Route Status Listener must be passed" +
                        " for route functionality to work.");
            }

            userSelectedSingleProduct(item);
        }
    }

    /**
     * Creates the search fragment, letting the user set whether or not clearing the search
     * clears the current active route
     * @param clearRouteOnSearchClear whether or not a selection would clear the active route
     * @return
     *          New SirlSearchFragment with the given argument
     */
    public static SirlSearchFragment newInstance(boolean clearRouteOnSearchClear) {

        Bundle args = new Bundle();
        // Kept in the arguments bundle, so the flag survives when the fragment is re-created.
        args.putBoolean("clear_route_on_search_clear", clearRouteOnSearchClear);

        SirlSearchFragment fragment = new SirlSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When user selects an item in the search bar that is known, we route to that item
     * @param item
     *          Item the user selected from the search
     */
    private void userSelectedSingleProduct(StoreProduct item) {
        ArrayList<StoreProduct> routeProducts = new ArrayList<>();
        routeProducts.add(item);
        // Routes to a one-product list using the caller's status and event listeners directly.
        mSirlRetailInterface.showRoute(mSirlMapFragment, routeProducts,
                mRouteStatusListener, mRouteEventListener);
    }

    /**
     * Attaches a map fragment to be used for route functionality.
     * @param mapFragment
     *          Map Fragment with which to use for route functionality
     */
    @Override
    public void attachMapFragment(SirlMapFragment mapFragment) {
        super.attachMapFragment(mapFragment);
        attachMapFragment(mapFragment, true);
    }

    /**
     * SIRL use of the OnCreate to build the search fragment. Grabs the Various views associated with
     * the search fragment to use for later use
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sirl_search, container, false);

        // The superclass's search view and list view fields are filled from this fragment's own
        // layout.
        mSirlSearchView = view.findViewById(R.id.sirlSearchView);
        mItemListView = view.findViewById(R.id.sirlSearchListView);
        return view;
    }

    /**
     * Overridden Search Fragement on item select allowing the ability for SIRL extension to
     * capture when an item is selected from the drop down menu (this gives the ability to overwrite
     * and facilitate the press action
     * @param item
     *          Item the user selected from the search
     */
    @Override
    protected void onItemSelected(StoreProduct item) {
        // A null selection is not routed; it is reported through ExecLogRecorder.
        if (item != null) {
            getProductAndRoute(item);
        } else {
            ExecLogRecorder.getInstance().reportErrorMessage
                    ("Selected list item product was null");
        }
    }

    private void attachMapFragment(SirlMapFragment mapFragment, boolean enabled) {}
}
