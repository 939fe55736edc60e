/*
 * Drives a search box and a results list on top of an attached map. attachMapFragment wires the
 * search view listeners and then builds the list and its adapter, so a subclass's onCreateView
 * must assign mSirlSearchView and mItemListView before that call. Each change to the trimmed query
 * cancels pending Handler work and schedules updateList after a delay; updateList asks the retail
 * interface for products once the text is longer than two characters and refills the shared
 * mItemList. Tapping a result clears focus, copies the product name into the box and hands the
 * product to the subclass's onItemSelected.
 */
package com.solmenix.retail.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.retail.R;
import com.solmenix.retail.SirlRetailInterface;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.ui.adapters.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchFragment
 *
 * - Is responsible for the logic specific with search input and search result interaction
 * - Encapsulates the FloatingSearchView and ListView used for search input and results
 * - Subclasses provide the layout and implement onItemSelected
 */
public abstract class SearchFragment extends RetailMapFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "SearchFragment";

    // Keys
    protected static final String CLEAR_ROUTE_ON_SEARCH_CLEAR_KEY = "clear_route_on_search_clear";
    // State
    protected Boolean mShouldClearRouteOnSearchClear = Boolean.valueOf(true);
    /**
     * Trimmed text of the last query seen; each new trimmed query is compared with it to skip
     * unchanged text and to spot deletions.
     */
    private String mLastText = "";
    /**
     * Tracks whether search focus last showed or hid the results list; read through isListVisible.
     */
    private boolean mListVisible = false;

    // Views
    protected ListView mItemListView; // Assigned by subclass in onCreateView
    protected FloatingSearchView mSirlSearchView; // Assigned by subclass in onCreateView

    // Data
    protected ArrayList<StoreProduct> mItemList;
    private SearchResultAdapter mItemListAdapter;

    private void hideKeyboard() {
        // Calls getWindowToken on getView(), so it needs the fragment's view to exist.
        InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void initItemList() {
        this.mItemList = new ArrayList<>();
        // The adapter wraps this same list instance, so clearing or filling mItemList and then
        // calling notifyItemListAdapter updates the rows.
        this.mItemListAdapter = new SearchResultAdapter(getContext(), this.mItemList, this.mRetailCacheHelper);

        this.mItemListView.setAdapter(this.mItemListAdapter);
        this.mItemListView.setOnItemClickListener(this);
        this.mItemListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SearchFragment.this.hideKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and takes
                // item clicks after the keyboard is hidden.
                return false;
            }
        });
        ListViewHeightHelper.fitToContent(this.mItemListView);
    }

    private void initSearchFunction() {
        // Default handler for clearing search
        if (shouldClearRouteOnSearchClear()) {
            this.mSirlSearchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
                @Override
                public void onClearSearchClicked() {
                    SearchFragment.this.mSirlMapFragment.clearRoute();
                }
            });
        }

        this.mSirlSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {

            // Gaining focus shows the results list; losing focus makes it INVISIBLE, which keeps
            // its layout space. Both callbacks update mListVisible.
            public void onFocus() {
                if (SearchFragment.this.mItemListView != null) {
                    SearchFragment.this.mItemListView.setVisibility(View.VISIBLE);
                    mListVisible = true;
                }
            }

            public void onFocusCleared() {
                if (SearchFragment.this.mItemListView != null) {
                    SearchFragment.this.mItemListView.setVisibility(View.INVISIBLE);
                    mListVisible = false;
                }
            }
        });
        this.mSirlSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {

            public void onSearchTextChanged(String oldQuery, String newQuery) {
                final String trimmedText = newQuery.trim();
                // Text whose trimmed form is unchanged, such as an added trailing space, schedules
                // nothing.
                if (!trimmedText.equals(SearchFragment.this.mLastText)) {
                    // The trimmed new length is compared with the trimmed last text. A shorter query,
                    // as in "milk" to "mil", counts as a deletion: results are cleared at once and
                    // the search waits 1000 ms instead of 500 ms.
                    if (trimmedText.length() < SearchFragment.this.mLastText.length()) {
                        SearchFragment.this.mItemList.clear();
                        SearchFragment.this.notifyItemListAdapter();

                        // Cancelling everything queued on the shared Handler keeps only the newest
                        // query's search pending, so fast typing leads to a single lookup.
                        SearchFragment.this.mHandler.removeCallbacksAndMessages(null);
                        // Allow time for user to complete text
                        SearchFragment.this.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SearchFragment.this.updateList(trimmedText);
                            }
                        }, 1000);
                    } else {
                        // In this branch the old results stay on screen until the new search
                        // replaces them.
                        SearchFragment.this.mHandler.removeCallbacksAndMessages(null);
                        // Allow time for user to complete text
                        SearchFragment.this.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SearchFragment.this.updateList(trimmedText);
                            }
                        }, 500);
                    }
                    // Updated right after scheduling, so the next change is compared with this
                    // text, not with the last text actually searched.
                    SearchFragment.this.mLastText = trimmedText;
                }
            }
        });
        // Ensures that no search field focused onLoad
        this.mSirlSearchView.clearSearchFocus();
    }

    private void updateList(String text) {
        // Only queries of three or more characters trigger a lookup. Deleting from "mil" to "mi"
        // empties the list at once, and the delayed updateList("mi") then does nothing.
        if (text.length() > 2) {
            this.mSirlRetailInterface.getProductFromText(text, new SirlRetailInterface.ProductTextCallback() {
                @Override
                public void onCallback(List<StoreProduct> itemList) {
                    // Replaces the whole list with the callback's results before refreshing the
                    // adapter.
                    SearchFragment.this.mItemList.clear();
                    SearchFragment.this.mItemList.addAll(itemList);
                    SearchFragment.this.notifyItemListAdapter();
                }
            });
        }
    }

    public void attachDrawer(DrawerLayout drawer) {
        this.mSirlSearchView.attachNavigationDrawerToMenuButton(drawer);
    }

    @Override
    public void attachMapFragment(SirlMapFragment mapFragment) {
        // The base call must come first: it stores the map reference and creates the Handler that
        // the query listener posts to.
        super.attachMapFragment(mapFragment);
        initSearchFunction();
        initItemList();
    }

    public void attachMenu(int menuRes, final OnMenuItemClickListener listener) {
        // The menu is inflated before the click listener is set; each selection goes straight to
        // the caller's listener.
        this.mSirlSearchView.inflateOverflowMenu(menuRes);
        this.mSirlSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {

            public void onActionMenuItemSelected(MenuItem item) {
                listener.onMenuItemSelected(item);
            }
        });
    }

    @Override
    protected void cleanup() {
        // The base cleanup cancels pending Handler searches first; after that the list is emptied
        // and both list references are dropped.
        super.cleanup();

        if (this.mItemList != null) {
            this.mItemList.clear();
        }
        this.mItemList = null;
        this.mItemListAdapter = null;
    }

    public void clearSearchFocus() {
        this.mSirlSearchView.clearSearchFocus();
    }

    public void clearSearchText() {
        // The public form always empties the result list as well as the query.
        clearSearchText(true);
    }

    public boolean isListVisible() {
        return this.mListVisible;
    }

    protected abstract void onItemSelected(StoreProduct product);


    protected void notifyItemListAdapter() {
        this.mItemListAdapter.notifyDataSetChanged();
        ListViewHeightHelper.fitToContent(this.mItemListView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throwing makes a subclass that forgets to override fail at once, instead of leaving the
        // search and list view fields null.
        throw new UnsupportedOperationException("Subclass must override onCreateView to assign SearchView & ListView references.");
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SIRL);
        // Reads clearRoute_onSearchCleared from the XML tag and defaults to true when it is
        // absent; fragment arguments can still override it in shouldClearRouteOnSearchClear.
        this.mShouldClearRouteOnSearchClear = Boolean.valueOf(ta.getBoolean(R.styleable.SIRL_clearRoute_onSearchCleared, true));
        ta.recycle();
    }

    // Default behaviour for list item interaction
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.mSirlSearchView.clearSearchFocus();

        // position indexes mItemList directly, which lines up with the rows because the adapter
        // shares this list.
        StoreProduct retailItem = this.mItemList.get(position);

        if (retailItem != null && retailItem.getProduct() != null) {
            // Only a product with non-null details has its name copied; onItemSelected is still
            // called with whatever item is at the position, including null.
            this.mSirlSearchView.setSearchText(retailItem.getProduct().getName());
        }

        onItemSelected(retailItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    protected boolean shouldClearRouteOnSearchClear() {
        Bundle args = getArguments();
        if (args != null) {
            // An argument under the CLEAR_ROUTE_ON_SEARCH_CLEAR_KEY value takes precedence over
            // the XML attribute. With no arguments, or without that key, the inflated value is
            // used, and that value defaults to true.
            return args.getBoolean("clear_route_on_search_clear", this.mShouldClearRouteOnSearchClear);
        }
        return this.mShouldClearRouteOnSearchClear;
    }

    private void clearSearchText(boolean clearItemList) {
        this.mSirlSearchView.clearQuery();

        if (clearItemList) {
            // Calls runOnUiThread on getActivity(), so the fragment needs an activity. The list is
            // cleared on the UI thread because the change touches the adapter and the list view.
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    SearchFragment.this.mItemList.clear();
                    SearchFragment.this.notifyItemListAdapter();
                }
            });
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemSelected(MenuItem menuItem);
    }
}
