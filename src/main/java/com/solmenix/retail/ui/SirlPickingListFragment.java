package com.solmenix.retail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.solmenix.core.Common;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteEvent;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.R;
import com.solmenix.retail.RoutedStoreProduct;
import com.solmenix.retail.models.Product;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.backend.StoreProductFactory;
import com.solmenix.retail.ui.adapters.PickingListAdapter;
import com.solmenix.retail.ui.items.PickingItem;
import com.solmenix.retail.ui.items.PickingItemInfo;
import com.solmenix.retail.ui.items.PickingItemListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.NotImplementedError;

/**
 * Shows a picking list built from product IDs added through addItemToList, routes to the items not
 * yet picked, and keeps the attached next-item fragment in step with the list. Independent mode
 * keeps the list always visible and hides the toggle button.
 */
public class SirlPickingListFragment extends RetailMapFragment implements
        PickingItemListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SIRLPickingListFragment";

    /**
     * ListView containing our shopping list to display to user
     */
    private ListView mPickingListView;

    /**
     * Layout that holds our toggle button and picking list view
     */
    private RelativeLayout mParentLayout;

    /**
     * Adapter for our shopping list
     */
    private PickingListAdapter mPickingListAdapter;

    /**
     * List of our picking items
     */
    private ArrayList<PickingItem> mPickingList;

    /**
     * List of missing picking items (if any)
     */
    private ArrayList<PickingItem> mShoppingMissingList;

    private AppCompatToggleButton mShowListButton;

    /**
     * Set only from the SIRL_independentList layout attribute in onInflate, so a fragment created
     * in code always starts in toggle mode.
     */
    private Boolean mIndependentMode = false;

    /**
     * Set only from the SIRL_disablePickingButtons layout attribute; when true,
     * initializeShoppingList disables the adapter's action buttons.
     */
    private Boolean mDisablePickingListButtons = false;

    /**
     * Temporary map to hold what items the caller adds. Maps each product ID to its display name
     * (may be null) and quantity.
     */
    private Map<String, Pair<String, Integer>> mTemporaryList = new HashMap<>();

    /**
     * Next item fragment to display
     */
    private SirlPickingNextItemFragment mNextFragment = null;

    /**
     * Adds an item to the list (converted to the store product in the call to {@link #buildAndRoute()}).
     * @param productId
     *          UPC of the item to add to the shopping list
     * @param quantity
     *          Quantity of the item
     * @return
     *          Reference to our SirlPickingListFragment
     */
    public SirlPickingListFragment addItemToList(String productId, int quantity) {
        // Adding an ID a second time replaces the earlier name and quantity rather than adding to
        // them. The name is null here, so if this ID is not matched, buildNonMatchingUPCs shows
        // the ID itself as the name.
        mTemporaryList.put(productId, new Pair<String, Integer>(null, quantity));
        return this;
    }

    /**
     * Adds an item to the list with the name of the item provided (converted to the store product
     * in the call to {@link #buildAndRoute()}).
     * @param productId
     *          UPC of the item to add to the shopping list
     * @param itemName
     *          Name of the item to display temporarily
     * @param quantity
     *          Quantity of the item
     * @return
     *          Reference to our SirlPickingListFragment
     */
    public SirlPickingListFragment addItemToList(String productId, String itemName, int quantity) {
        // Adding the same ID again replaces the entry. A non-null name overrides the matched
        // product's own name in buildMatchedProducts.
        mTemporaryList.put(productId, new Pair<String, Integer>(itemName, quantity));
        return this;
    }

    /**
     * Attaches a SirlPickingNextItemFragment to this SirlPickingListFragment
     * @param fragment
     *          Fragment to attach
     */
    public void attachNextItemFragement(SirlPickingNextItemFragment fragment) {
        mNextFragment = fragment;
        // The fragment must not be null. This fragment registers itself, so pick and substitute
        // clicks in the next-item fragment reach onPickedClick and onSubstitutionClick here.
        mNextFragment.setOnPickingItemClickListener(this);
    }

    /**
     * Builds the picking list from the added items and routes to the items not yet picked
     */
    public void buildAndRoute() {
        // Building runs before routing because routeToKownItems reads the mPickingList that build
        // fills.
        StoreProductFactory.UpcResultCallback resultCallback =
                new StoreProductFactory.UpcResultCallback() {
                    @Override
                    public void onResult(List<StoreProduct> matchedList,
                                         List<String> nonMatchingUpcs) {
                        build(matchedList, nonMatchingUpcs);
                        routeToKownItems();
                    }
                };

        // Without a current location ID no lookup is made. The callback gets two nulls, so nothing
        // is added and only the adapter is refreshed. Routing then works only with items already
        // in the list.
        if (SirlPipsManager.getInstance().getCurrentMlid() == null) {
            resultCallback.onResult(null, null);
            return;
        }

        // The lookup takes the map's key set, so an ID added twice is requested once, with the
        // quantity from the last add.
        new StoreProductFactory(getContext()).getProductsFromUPCs(
                SirlPipsManager.getInstance().getCurrentMlid().getNormId(),
                new ArrayList<String>(mTemporaryList.keySet()),
                resultCallback);
    }

    @Override
    protected void cleanup() {
        // Both lists are nulled here. Anything that reads them needs initializeShoppingList, which
        // onStart calls, to run again first.
        super.cleanup();
        mPickingList.clear();
        mPickingList = null;
        mShoppingMissingList.clear();
        mShoppingMissingList = null;
    }

    /**
     * Displays the product reached dialog for the next {@link PickingItem}; onPickedItem is run
     * when a dialog button is clicked. If there are no more items in the picking list,
     * onPickedItem is run and the function returns.
     * @param onPickedItem
     *          Runnable to run when the dialog is answered
     */
    public void displayNextItemPopup(Runnable onPickedItem) {
        // This is the first unpicked item in list order, which is route order once onRouteStart
        // has sorted the list.
        final PickingItem nextItem = getNextItem();
        if (nextItem == null) {
            onPickedItem.run();
            return;
        }
        // The dialog is built on the UI thread. Its Pick button marks the item picked before
        // onPickedItem runs.
        getActivity().runOnUiThread(new PickingReachedDialog(this, nextItem, onPickedItem));
    }

    /**
     * Displays a dialog informing the user of their next item and substitution options.
     * "None Available" action is a negative button in the dialog; both buttons only run the
     * close listener.
     * @param closeListener
     *          Runnable when the popup is closed.
     */
    public void displaySubstituteItemPopup(final Runnable closeListener) {

        // Uses the same selection as displayNextItemPopup. When nothing is left, the listener runs
        // at once and no dialog appears.
        final PickingItem nextItem = getNextItem();

        if (nextItem == null) {
            closeListener.run();
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = LayoutInflater.from(getActivity());

                ImageView imageView = new ImageView(getContext());
                nextItem.getStoreProduct().getProduct().setupImageViewMaxHeight(imageView, 200);

                final String title = "Product Reached";

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Please collect product:");
                stringBuilder.append(nextItem.getName());
                stringBuilder.append(" \nQuantity: ");
                stringBuilder.append(nextItem.getQuantity());
                stringBuilder.append(". Click to Continue!");

                builder.setTitle(title)
                        .setMessage(stringBuilder.toString())
                        .setCancelable(false)
                        .setView(imageView)
                        .setNegativeButton("None Available", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (closeListener != null)
                                    closeListener.run();
                            }
                        })
                        .setPositiveButton("Choose", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (closeListener != null)
                                    closeListener.run();
                            }
                        });

                AlertDialog alertDialog = builder.create();

                // The dialog is skipped when the activity is finishing, and in that case the close
                // listener never runs.
                if (!getActivity().isFinishing()) {
                    // must be called from Main/UI thread
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public void hideFragment() {
        // Hiding goes through the toggle: unchecking fires onCheckedChanged, which makes the
        // layout invisible. In independent mode no listener is set, so the list stays visible.
        mShowListButton.setChecked(false);
    }

    @Override
    public boolean isShowing() {
        // INVISIBLE counts as not showing, even though the layout keeps its space.
        return mParentLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            mParentLayout.setVisibility(View.VISIBLE);
        else
            mParentLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onStart and initializeShoppingList use the three views looked up here, and the lifecycle
        // runs onCreateView before onStart.
        View view = inflater.inflate(R.layout.fragment_sirl_picking_list, container, false);

        mPickingListView = view.findViewById(R.id.picking_item_list_view);
        mShowListButton = view.findViewById(R.id.toggle_picking_list);
        mParentLayout = view.findViewById(R.id.sirl_picking_layout);

        return view;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        Log.v(TAG, "onInflate called");
        // onInflate runs only when the fragment is declared in a layout file. The TypedArray must
        // be recycled once both flags are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SIRL);
        Boolean independentList = a.getBoolean(R.styleable.SIRL_independentList, false);
        if (independentList) {
            Log.v(TAG, "running in independent mode");
            mIndependentMode = independentList;
        }
        mDisablePickingListButtons = a.getBoolean(R.styleable.SIRL_disablePickingButtons,
                false);

        a.recycle();
    }

    @Override
    public void onItemLongClick(final PickingItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Remove Item");
        builder.setMessage(String.format(Locale.US,
                "Would you like to remove %s from your shopping list?",
                item.getStoreProduct().getProduct().getName()));
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the item from the list shared with the adapter. No new route is
                // requested here.
                mPickingList.remove(mPickingList.get(mPickingList.indexOf(item)));
                notifyShoppingListAdapter();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public void onPickedClick(final PickingItem item) {
        Common.showShortToast("Picked" + item.getName());
        // Picked items stay in the list; getNextItem and routeToKownItems skip them.
        item.setPicked(true);
        notifyShoppingListAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The mode comes from onInflate, which runs before onStart.
        if (mIndependentMode) {
            //always display the list
            if (mParentLayout != null) mParentLayout.setVisibility(View.VISIBLE);
            //hide the toggle button
            if (mShowListButton != null) mShowListButton.setVisibility(View.GONE);
        } else {
            //hide the list until the toggle button is checked
            if (mParentLayout != null) mParentLayout.setVisibility(View.INVISIBLE);
            if (mShowListButton != null) mShowListButton.setOnCheckedChangeListener(this);
        }

        // Runs on every start, so the lists and adapter are recreated empty. The caller's entries
        // stay in mTemporaryList, so buildAndRoute can rebuild the list.
        initializeShoppingList();
    }

    @Override
    public void onSubstitutionClick(PickingItem item) {
        //TODO: Handle substitutions!
        throw new NotImplementedError();
    }

    @Override
    public boolean shouldAlwaysShow() {
        return false;
    }

    /**
     * Builds our list of items from the given store products and non-matching UPCs
     * @param storeProductList
     *          List of matched store products
     * @param unmatchedUpcs
     *          List of UPCs that were not matched
     */
    private void build(List<StoreProduct> storeProductList, List<String> unmatchedUpcs) {
        // Either list may be null (the no-location path passes both as null); that part is then
        // skipped, but the adapter is still refreshed.
        if (storeProductList != null) {
            buildMatchedProducts(storeProductList);
        }
        if (unmatchedUpcs != null) {
            buildNonMatchingUPCs(unmatchedUpcs);
        }

        notifyShoppingListAdapter();
    }

    /**
     * Builds the UPC items that were not matched to the store
     * @param nonMatchingUpcs
     *          List of UPCs that were not matched to the store
     */
    private void buildNonMatchingUPCs(List<String> nonMatchingUpcs) {
        // add items which were not returned from product search
        for (final String upc : nonMatchingUpcs) {
            // Each unmatched UPC is one the caller added, so its entry gives the name and
            // quantity. Example: addItemToList("12345", 2) with no match becomes an item named
            // "12345" with quantity 2.
            Pair<String, Integer> pair = mTemporaryList.get(upc);

            Product product = new Product();
            product.setId(upc);
            product.setName(pair.first != null ? pair.first : upc);

            StoreProduct storeProduct = new StoreProduct();
            storeProduct.setProductId(upc);
            storeProduct.setProduct(product);

            PickingItem item = new PickingItem(storeProduct, pair.second);
            // These items are kept apart from mPickingList, so the adapter does not show them and
            // routing does not use them.
            mShoppingMissingList.add(item);
        }
    }

    /**
     * Builds matched {@link StoreProduct} items by combining them with their quantity found
     * in {@link #mTemporaryList}.
     * @param storeProductList
     *          List of matched products
     */
    private void buildMatchedProducts(List<StoreProduct> storeProductList) {
        for (StoreProduct storeProduct : storeProductList) {
            // Null entries in the lookup result are skipped.
            if (storeProduct == null) {
                continue;
            }

            // The store product's ID must match an ID the caller added.
            Pair<String, Integer> pair = mTemporaryList.get(storeProduct.getProductId());
            PickingItem item = new PickingItem(storeProduct, pair.second);

            // A caller-supplied name replaces the name on the StoreProduct's own Product object.
            if (pair.first != null) {
                if (storeProduct.getProduct() != null)
                    storeProduct.getProduct().setName(pair.first);
                else
                    Log.e(TAG, "product.getProduct() is NULL: " + storeProduct.toString());
            }

            mPickingList.add(item);
        }
    }

    /**
     * Both route methods call this only when the list is non-empty. It throws
     * IllegalStateException if the map fragment or the route status listener is missing.
     */
    private void checkRequiredComponentsAreAttached () {
        if (!isMapFragmentAttached()) {
            throw new IllegalStateException("Non-null SirlMapFragment reference must be" +
                    "attached to Search Fragment");
        }
        if (mRouteStatusListener == null) {
            throw new IllegalStateException("Non-null Route Status Listener must be" +
                    "passed for route functionality to work.");
        }
    }

    /**
     * Returns the first item in our list that is not yet picked.
     * @return
     *          Next unpicked item in the list, null if there is none
     */
    private PickingItem getNextItem() {
        // Returns null for an empty list and for a list where every item is picked.
        if (mPickingList.size() > 0) {
            // finds the next picking list item
            for (PickingItem pickingItem : mPickingList) {
                if (!pickingItem.isPicked()) {
                    return pickingItem;
                }
            }
        }

        return null;
    }

    /**
     * Generates a route event listener for shopping list routes
     * @return
     *          Route event listener for shopping list routes
     */
    private RouteEventListener getPickingRouteEventListener() {

        // Used only by routeToKownItems; events are forwarded unchanged to the caller's
        // mRouteEventListener.
        return new RouteEventListener() {
            @Override
            public void onRouteEvent (RouteEvent event) {

                // add custom business logic here if desired

                // Forward event to user's predefined listener
                mRouteEventListener.onRouteEvent(event);
            }
        };
    }

    /**
     * Generates a route status listener for shopping list routes
     * @return
     *          Route status listener for shopping list routes
     */
    private RouteStatusListener getPickingRouteStatusListener() {

        // Adds one thing to the caller's status listener: re-sorting the list when the route
        // starts.
        return new RouteStatusListener() {

            @Override
            public void onRouteComplete() {

                // add custom business logic here if desired

                // Forward completion to user's predefined listener
                mRouteStatusListener.onRouteComplete();
            }

            // The caller's listener runs before the sort, so it sees the list in its old order.
            // The cast assumes the routed objects are RoutedStoreProducts.
            @Override
            public void onRouteStart(List<? extends RoutedObject> routedObject) {

                // add custom business logic here if desired
                // Forward start to user's predefined listener
                mRouteStatusListener.onRouteStart(routedObject);

                //sorts the list to match the route
                sortPickingList((List<RoutedStoreProduct>) routedObject);
                // The refresh comes after the sort, so the list and the next-item view follow
                // route order.
                notifyShoppingListAdapter();
            }

            @Override
            public void onRouteFail(RouteError error) {

                // add custom business logic here if desired

                // Forward failure to user's predefined listener
                mRouteStatusListener.onRouteFail(error);
            }
        };
    }

    /**
     * The adapter shares mPickingList, so list changes reach the view once notifyDataSetChanged is
     * called. mPickingListView must already exist, which means onCreateView has run.
     */
    private void initializeShoppingList() {
        mPickingList = new ArrayList<>();
        mShoppingMissingList = new ArrayList<>();
        mPickingListAdapter = new PickingListAdapter(getContext(), mPickingList, mRetailCacheHelper);
        mPickingListAdapter.setListener(this);

        if (mIndependentMode) {
            //remove the additional spacer in independent mode
            mPickingListAdapter.disableSpacer();
        }

        //disable the action buttons if the disablePickingListButtons flag is set
        if (mDisablePickingListButtons) {
            mPickingListAdapter.disableButtons();
        }

        mPickingListView.setAdapter(mPickingListAdapter);

        //make the listview size shrink to fit the items inside (no scrolling)
        ListViewHeightHelper.fitToContent(mPickingListView);
    }

    /**
     * Notifies the shopping list's adapter that elements have changed. Sets Next items fragment with
     * the item to come next. Finally updates the listview height to fit the contents of the list.
     */
    private void notifyShoppingListAdapter() {
        // Must follow every change to mPickingList. It also passes the next item to the next-item
        // fragment; a null item hides that fragment's container.
        mPickingListAdapter.notifyDataSetChanged();
        if (mNextFragment != null) mNextFragment.setNextItem(getNextItem());

        //update the listview height after the adapter has been updated
        ListViewHeightHelper.fitToContent(mPickingListView);
    }

    /**
     * Performs routing to only the unpicked items in the {@link #mPickingList}.
     */
    private void routeToKownItems() {
        // Only unpicked items that have a store product are routed. If none qualify, the error is
        // only logged and the list stays shown.
        if (!mPickingList.isEmpty()) {
            checkRequiredComponentsAreAttached();
            ArrayList<StoreProduct> routeProducts = new ArrayList<>();

            StoreProduct storeProduct;
            for (PickingItem item : mPickingList) {
                storeProduct = item.getStoreProduct();
                if (!item.isPicked() && storeProduct != null) {
                    routeProducts.add(storeProduct);
                }
            }

            if (!routeProducts.isEmpty()) {
                // The wrapping listeners re-sort the list when the route starts. The list is
                // hidden once the route is requested.
                mSirlRetailInterface.showRoute(mSirlMapFragment, routeProducts,
                        getPickingRouteStatusListener(), getPickingRouteEventListener());
                hideFragment();
            } else {
                Log.e(TAG, "No valid store products found in shopping list for route.");
            }
        } else {
            Log.w(TAG, "Route attempted with empty shopping list.");
        }
    }

    /**
     * Performs routing to all items in the {@link #mPickingList} that have a store product.
     */
    private void routeToPickingListItems() {
        if (!mPickingList.isEmpty()) {
            checkRequiredComponentsAreAttached();
            ArrayList<StoreProduct> routeProducts = new ArrayList<>();

            StoreProduct storeProduct;
            for (PickingItem item : mPickingList) {
                storeProduct = item.getStoreProduct();
                if (storeProduct != null) {
                    routeProducts.add(storeProduct);
                }
            }

            if (!routeProducts.isEmpty()) {
                mSirlRetailInterface.showRoute(mSirlMapFragment, routeProducts,
                        mRouteStatusListener, mRouteEventListener);
                hideFragment();
            } else {
                Log.e(TAG, "No valid store products found in shopping list for route.");
            }
        } else {
            Log.w(TAG, "Route attempted with empty shopping list.");
        }
    }

    /**
     * Sorts a list of {@link PickingItem} by the given {@link RoutedStoreProduct}. The order of
     * the routed products will determine the order of the picking list items. Not performed for
     * versions below Nougat.
     * @param routedList
     *          Routed list that determines the order of {@link #mPickingList}
     */
    private void sortPickingList(List<RoutedStoreProduct> routedList) {
        // List.sort needs API level 24 (Nougat), so on older devices the list keeps its current
        // order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Maps each routed product ID to its route position. Example: route [B, A] gives B→0
            // and A→1; a repeated ID keeps its last position.
            final Map<String, Integer> positions = new HashMap<>();
            int counter = 0;
            for (RoutedStoreProduct routedProduct : routedList) {
                // Keyed by the store product's id, which the comparator looks up.
                positions.put(routedProduct.getProductId(), new Integer(counter));
                counter++;
            }
            // Items with no route position, such as picked ones, move to the front. Example: list
            // [A, C, B] with route [B, A] becomes [C, B, A].
            mPickingList.sort(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    PickingItemInfo pi1 = (PickingItem) o1;
                    PickingItemInfo pi2 = (PickingItem) o2;
                    String id1 = pi1.getStoreProduct().getProductId();
                    String id2 = pi2.getStoreProduct().getProductId();

                    //items with no route position sort first, in their current order
                    if (!positions.containsKey(id1)) {
                        return positions.containsKey(id2) ? -1 : 0;
                    } else if (!positions.containsKey(id2)) {
                        return 1;
                    }
                    //both have positions: route order
                    return positions.get(id1).compareTo(positions.get(id2));
                }
            });
        }
    }
}
