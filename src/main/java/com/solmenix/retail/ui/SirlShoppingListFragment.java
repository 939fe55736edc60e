/*
 * Shows a shopping list panel beside the inherited search UI, toggled by a button. Choosing a
 * search result adds it to the list unless its product ID is already there, and a long press on a
 * row removes it after confirmation. The route button turns the list into store products, asks the
 * inherited retail interface to show a route on the map fragment, then hides the panel. The clear
 * button empties the query, the search results, the list and the route. The list is created in
 * onCreateView and nulled in cleanup, so list edits only work between those two calls.
 */
package com.solmenix.retail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.solmenix.retail.R;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.ui.adapters.ShoppingListAdapter;
import com.solmenix.retail.ui.items.PickingItemInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment itself handles the two button clicks, the toggle's state changes and the adapter's
 * long presses.
 */
public class SirlShoppingListFragment extends SearchFragment implements View.OnClickListener, ShoppingListAdapter.ItemLongClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ShoppingListFragment";

    public SirlShoppingListFragment() {
        // Set here and again in onInflate so that the flag is false whether the fragment is built
        // in code or inflated from a layout.
        mShouldClearRouteOnSearchClear = false;
    }

    private AppCompatToggleButton mShowListButton;
    private RelativeLayout mParentLayout;
    private ListView mShoppingListView;
    private ShoppingListAdapter mShoppingListAdapter;
    private Button mRouteBtn;
    private Button mClearListBtn;
    /**
     * The same ArrayList instance is handed to the adapter, so edits here appear in the list view
     * once notifyShoppingListAdapter runs.
     */
    private ArrayList<PickingItemInfo> mShoppingList;

    /**
     * Throws IllegalStateException if either the map fragment or the route status listener is
     * missing; it is only reached when routing a non-empty list.
     */
    private void checkRequiredComponentsAreAttached() {
        if(!isMapFragmentAttached())
        {
            throw new IllegalStateException("Non-null SirlMapFragment reference must be attached to Search Fragment");
        }

        if(mRouteStatusListener == null)
        {
            throw new IllegalStateException("Non-null Route Status Listener must be passed for route functionality to work.");
        }
    }

    @Override
    protected void cleanup() {
        super.cleanup();

        mShoppingList.clear();
        mShoppingList = null;
    }

    @Override
    public void hideFragment() {

        // Unchecking the toggle runs onCheckedChanged, which hides the panel; if the toggle is
        // already unchecked, nothing changes.
        mShowListButton.setChecked(false);
    }

    @Override
    public boolean isShowing() {
        return mParentLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if(isChecked)
        {
            mParentLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, so the panel keeps its space in the layout while hidden.
            mParentLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if(id == R.id.route_to_list_items)
        {
            routeToShoppingListItems();
        }
        else if (id == R.id.clear_list_items)
        {
            clearListItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_sirl_shopping_list, container, false);
        mSirlSearchView = layout.findViewById(R.id.search_view);
        mItemListView = layout.findViewById(R.id.item_list_view);
        mShoppingListView = layout.findViewById(R.id.shopping_item_list_view);
        mRouteBtn = layout.findViewById(R.id.route_to_list_items);
        mShowListButton = layout.findViewById(R.id.toggle_shopping_list);
        mClearListBtn = layout.findViewById(R.id.clear_list_items);
        mParentLayout = layout.findViewById(R.id.sirl_shopping_list_layout);

        // The panel starts hidden and appears only once the toggle is checked.
        mParentLayout.setVisibility(View.INVISIBLE);

        mRouteBtn.setOnClickListener(this);
        mClearListBtn.setOnClickListener(this);
        mShowListButton.setOnCheckedChangeListener(this);
        // Must follow the findViewById calls, because the adapter is bound to mShoppingListView.
        initializeShoppingList();

        return layout;
    }

    private void initializeShoppingList()
    {
        mShoppingList = new ArrayList<>();
        mShoppingListAdapter = new ShoppingListAdapter(getContext(), mShoppingList, mRetailCacheHelper);
        mShoppingListAdapter.setListener(this);
        mShoppingListView.setAdapter(mShoppingListAdapter);
        // The list starts empty, so the list view's height is set to 0.
        ListViewHeightHelper.fitToContent(mShoppingListView);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Set again after super.onInflate, so the false value holds after the base inflation
        // handling has run.
        mShouldClearRouteOnSearchClear = false;
    }

    @Override
    public void onItemLongClick(final PickingItemInfo item) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Remove Item");
        // Locale.US fixes the formatting regardless of the device locale.
        adb.setMessage(String.format(Locale.US, "Would you like to remove %s from your shopping list?", item.getStoreProduct().getProduct().getName()));

        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Finds the stored entry equal to the given item and removes it, then refreshes
                // the adapter and the list height.
                mShoppingList.remove(mShoppingList.get(mShoppingList.indexOf(item)));
                notifyShoppingListAdapter();
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        adb.setNegativeButton("Cancel", null);
        adb.show();
    }

    @Override
    protected void onItemSelected(StoreProduct item) {
        // Duplicates are skipped by product ID, so choosing the same product twice leaves the list
        // unchanged.
        if(isStoreProductInShoppingList(item))
        {
            return;
        }

        mShoppingList.add(new PickingItemInfo(item));
        notifyShoppingListAdapter();
    }

    private boolean isStoreProductInShoppingList(StoreProduct item)
    {
        // Example: with list entries whose IDs are "A" and "B", selecting a product with ID "B"
        // returns true; if the selected ID is null, equals never matches and the product is added.
        String productId = item.getProductId();

        for(PickingItemInfo i : mShoppingList)
        {
            String listProductId = i.getStoreProduct().getProductId();

            // Entries whose product ID is null are skipped rather than compared.
            if(listProductId != null && listProductId.equals(productId))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean shouldAlwaysShow() {
        return false;
    }

    /**
     * The adapter is notified before resizing, so the height is measured over the new rows; then
     * the route and clear buttons are shown only while the list has entries.
     */
    private void notifyShoppingListAdapter()
    {
        mShoppingListAdapter.notifyDataSetChanged();
        ListViewHeightHelper.fitToContent(mShoppingListView);

        if(mShoppingList.isEmpty())
        {
            mRouteBtn.setVisibility(View.INVISIBLE);
            mClearListBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            mRouteBtn.setVisibility(View.VISIBLE);
            mClearListBtn.setVisibility(View.VISIBLE);
        }
    }

    private void clearListItems()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Clear Shopping List");
        adb.setMessage("Are you sure you would like to clear the current shopping list items?");

        adb.setNegativeButton("Cancel", null);
        adb.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clear the search results, the shopping list and the current route
                mSirlSearchView.clearQuery();
                // mItemList holds the search results; it is emptied and its adapter refreshed
                // before the shopping list is cleared.
                mItemList.clear();
                notifyItemListAdapter();

                mShoppingList.clear();
                notifyShoppingListAdapter();
                // Clearing the list also hides the route and clear buttons through
                // notifyShoppingListAdapter.
                mSirlRetailInterface.clearRoute();
            }
        });
        adb.show();
    }

    private void routeToShoppingListItems()
    {
        if(!mShoppingList.isEmpty())
        {
            // With an empty list this check is never reached: a warning is logged and nothing
            // throws.
            checkRequiredComponentsAreAttached();

            ArrayList<StoreProduct> routeItems = new ArrayList<>();

            for(PickingItemInfo i : mShoppingList)
            {
                StoreProduct sp = i.getStoreProduct();

                // Entries without a store product are left out of the route.
                if(sp != null)
                {
                    routeItems.add(sp);
                }
            }

            if(!routeItems.isEmpty())
            {
                mSirlRetailInterface.showRoute(mSirlMapFragment, routeItems, mRouteStatusListener, mRouteEventListener);
                // The panel is hidden only when a route was requested; if no entry had a store
                // product, an error is logged and the panel stays open.
                hideFragment();
            }
            else
            {
                Log.e(TAG, "No valid store products found in shopping list for route.");
            }
        }
        else
        {
            Log.w(TAG, "Route attempted with empty shopping list.");
        }

    }
}
