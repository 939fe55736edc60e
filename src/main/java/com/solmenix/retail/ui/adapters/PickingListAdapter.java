/*
 * Binds PickingItem rows to a ListView and, while the spacer is enabled, adds one spacer row after
 * a non-empty list. Picked rows are drawn green with struck-through text and no buttons. Among
 * unpicked rows, the first one that getView builds after each data change becomes the highlighted
 * row, drawn blue with pick and substitute buttons unless buttons are disabled. Button taps and
 * long presses on a row's name are passed to the PickingItemListener, which is held through a weak
 * reference.
 */
package com.solmenix.retail.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmenix.retail.R;
import com.solmenix.retail.models.Product;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.internal.RetailCacheHelper;
import com.solmenix.retail.ui.items.PickingItem;
import com.solmenix.retail.ui.items.PickingItemListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PickingListAdapter extends ArrayAdapter<PickingItem> {

    /**
     * If the helper has been garbage collected, rows are built without setting their name or
     * thumbnail.
     */
    private WeakReference<RetailCacheHelper> cacheHelper;
    /**
     * Position of the highlighted row, or -1 until getView chooses one; notifyDataSetChanged sets
     * it back to -1.
     */
    private int highlightPosition = -1;
    /**
     * Stays null until setListener is called; while it is null or its referent is cleared, clicks
     * and long presses are ignored.
     */
    private WeakReference<PickingItemListener> listener;
    private boolean spacerEnabled = true;
    private boolean buttonsEnabled = true;

    public PickingListAdapter(Context context, ArrayList<PickingItem> pickingItems, RetailCacheHelper cacheHelper) {
        super(context, 0, pickingItems);
        this.cacheHelper = new WeakReference<>(cacheHelper);
    }

    /**
     * Changes what getCount returns, so the list needs a data refresh before the spacer row
     * disappears.
     */
    public void disableSpacer(){
        this.spacerEnabled = false;
    }

    @Override
    public int getCount() {
        // A non-empty list gets one extra spacer row at the end while the spacer is enabled
        if(super.getCount() == 0 || !spacerEnabled)
            return super.getCount();
        else
            return super.getCount() + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The spacer's position equals the real item count: with 5 items, positions 0 to 4 are
        // items and position 5 is the spacer.
        if(spacerEnabled && position == super.getCount()){
            // The layout resource ID stored as the view ID marks a spacer view, so a recycled
            // spacer is reused as it is.
            if(convertView != null && convertView.getId() == R.layout.sirl_spacer_list_item)
            {
                return convertView;
            }else{
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sirl_spacer_list_item, parent, false);
                convertView.setId(R.layout.sirl_spacer_list_item);
                return convertView;
            }
        }else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sirl_picking_list_item, parent, false);
            }else{
                // A recycled view without the name field is replaced by a newly inflated item row.
                if(convertView.findViewById(R.id.sirl_picking_item_name)==null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.sirl_picking_list_item, parent, false);
                // Logs every reuse of a recycled view at debug level.
                Log.d("PickingListItemAdapter", "Convertview is not Null: "+convertView.toString());
            }

            // Safe to index the underlying list here, because the spacer position was handled
            // above.
            final PickingItem pickingItem = getItem(position);


            TextView titleTV = convertView
                    .findViewById(R.id.sirl_picking_item_name);
            // A new listener is made on every bind and captures this row's item, so a recycled
            // view's buttons act on the item currently shown.
            PickingItemClickListener clickListener = new PickingItemClickListener(pickingItem);
            // add a long click listener for checking off items
            titleTV.setOnLongClickListener(clickListener);

            TextView quantityTV = convertView.findViewById(R.id.sirl_picking_item_quantity);
            // The quantity is concatenated into a String, because setText(int) would treat the
            // number as a resource ID.
            quantityTV.setText("" + pickingItem.getQuantity());

            StoreProduct sp = pickingItem.getStoreProduct();
            if (sp != null && cacheHelper != null && cacheHelper.get() != null) {

                // The name and image come from the cache by product ID, not from the store product
                // itself.
                Product product = cacheHelper.get().getProductFromId(sp.getProductId());

                // set the name of the item
                titleTV.setText(product.getName());

                ImageView thumbnail = convertView.findViewById(R.id.sirl_picking_item_thumbnail);


                // display the product image
                product.setupImageView(thumbnail);
            }

            // demonstrate that an item has been picked
            if (pickingItem.isPicked()) {
                // if picked then make green and strike through all the text views
                convertView.setBackgroundColor(Color.parseColor("#BCF0B3"));
                // OR sets the strike-through flag and leaves the other paint flags unchanged.
                titleTV.setPaintFlags(titleTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                quantityTV.setPaintFlags(quantityTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                convertView.findViewById(R.id.sirl_picking_button_row).setVisibility(View.GONE);

            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                // AND with the complement clears the strike-through flag, which a recycled view
                // that was showing a picked item may still carry.
                titleTV.setPaintFlags(titleTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                quantityTV.setPaintFlags(quantityTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                View buttonContainer = convertView.findViewById(R.id.sirl_picking_button_row);
                // Hidden by default, so a recycled view that was the highlighted row does not keep
                // its buttons.
                buttonContainer.setVisibility(View.GONE);
                // get button container and setup callbacks for pick and substitute
                if (highlightPosition < 0 || highlightPosition == position) {
                    highlightPosition = position;

                    if (buttonsEnabled) {
                        buttonContainer.setVisibility(View.VISIBLE);

                        Button pickButton = buttonContainer.findViewById(R.id.pick);
                        Button substituteButton = buttonContainer
                                .findViewById(R.id.substitute);

                        // One listener serves both buttons and tells them apart by view ID in
                        // onClick.
                        pickButton.setOnClickListener(clickListener);
                        substituteButton.setOnClickListener(clickListener);
                    }

                    // highlight layout with blue
                    convertView.setBackgroundColor(Color.parseColor("#12279E"));
                    convertView.refreshDrawableState();
                }
            }

            return convertView;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // reset the current position
        highlightPosition = -1;
    }

    public void setListener(PickingItemListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void disableButtons() {
        // Like disableSpacer, this only affects rows built after the call.
        buttonsEnabled = false;
    }

    /**
     * Forwards pick and substitute taps and name long presses for one item to the adapter's
     * listener.
     */
    private class PickingItemClickListener implements View.OnClickListener, View.OnLongClickListener {
        PickingItem item = null;

        PickingItemClickListener(PickingItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (listener != null && listener.get() != null) {
                int id = v.getId();
                // Views with any other ID do nothing.
                if (id == R.id.pick) {
                    listener.get().onPickedClick(item);
                } else if (id == R.id.substitute) {
                    listener.get().onSubstitutionClick(item);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null && listener.get() != null) {
                listener.get().onItemLongClick(item);
            }

            // Returns false, so the long press is not marked as consumed.
            return false;
        }
    }
}
