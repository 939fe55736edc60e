package com.solmenix.retail.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmenix.retail.R;
import com.solmenix.retail.models.Product;
import com.solmenix.retail.ui.items.PickingItem;
import com.solmenix.retail.ui.items.PickingItemListener;
import com.squareup.picasso.Picasso;

/**
 * Shows one item's quantity, image and name, and forwards the pick and substitute buttons to a
 * PickingItemListener.
 */
public class SirlPickingNextItemFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PickingNextFragment";

    /**
     * Clicks are ignored while this is null.
     */
    private PickingItemListener mItemClickListener = null;

    /**
     * Data structure representing the next item for the user in the shopping list
     */
    private PickingItem mNextItem = null;

    /**
     * Linear layout view containing the actual item container
     */
    private LinearLayout mItemContainer;

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_sirl_picking_next_item, container, false);
        // setNextItem needs this container, so it must be called after onCreateView and while the
        // fragment is attached to an activity.
        mItemContainer = view.findViewById(R.id.sirl_picking_next_item);
        setUpClickListeners(view);
        return view;
    }


    /**
     * Allows user to attach a {@link PickingItemListener}, which will allow the user to
     * obtain events from operations on the shopping list
     * @param clickListener
     *          Listener for pick and substitute clicks
     */
    public void setOnPickingItemClickListener(PickingItemListener clickListener) {
        mItemClickListener = clickListener;
    }

    /**
     * The main method to allow the user to change the contents being displayed in the next item
     * container. User program should call {@link #setOnPickingItemClickListener}
     * to observe events
     */
    public void setNextItem(final PickingItem item) {
        mNextItem = item;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null item, or one without a store product, hides the container. INVISIBLE
                // keeps its space in the layout.
                if (item == null || item.getStoreProduct() == null) {
                    //no next item, hide the container
                    mItemContainer.setVisibility(View.INVISIBLE);
                    return;
                }

                mItemContainer.setVisibility(View.VISIBLE);
                Product product = item.getStoreProduct().getProduct();
                updateUIElements(product, item.getQuantity());

            }
        });
    }

    /**
     * Selects proper event to call for clicking pick or substitute. Will call
     * {@link PickingItemListener#onPickedClick(PickingItem)} for picking, and
     * {@link PickingItemListener#onSubstitutionClick(PickingItem)} for substitution.
     * @param v
     *          Views being clicked for selecting pick or substitute
     */
    @Override
    public void onClick(View v) {
        // Both buttons pass mNextItem, which may be null.
        if (mItemClickListener == null) return;
        int id = v.getId();
        if (id == R.id.pick) {
            mItemClickListener.onPickedClick(mNextItem);
        } else if (id == R.id.substitute) {
            mItemClickListener.onSubstitutionClick(mNextItem);
        }
    }

    /**
     * Sets up click listeners for pick and substitute buttons
     * @param container
     *          View holding the pick and substitute buttons
     */
    private void setUpClickListeners(View container) {
        Button picked = container.findViewById(R.id.pick);
        Button substitute = container.findViewById(R.id.substitute);

        picked.setOnClickListener(this);
        substitute.setOnClickListener(this);
    }

    /**
     * Updates all UI elements for the next item container from a {@link Product}. Also
     * sets the item quantity
     * @param product
     *          Product to display
     */
    private void updateUIElements(Product product, int quantity) {
        //set quantity
        TextView textView = mItemContainer.findViewById(R.id.sirl_picking_item_quantity);
        // The int is turned into a String because setText with an int would treat it as a resource
        // ID.
        textView.setText("" + quantity);

        //display product in container
        if (product != null) {
            //get image view
            ImageView productImage = mItemContainer
                    .findViewById(R.id.sirl_picking_item_thumbnail);
            // A null or empty image URL falls back to the productmarker drawable. Picasso loads
            // the image asynchronously.
            if (product.getImage() != null && !product.getImage().isEmpty()) {
                Picasso.get().load(product.getImage()).into(productImage);
            } else {
                Picasso.get().cancelRequest(productImage);
                productImage.setImageResource(R.drawable.productmarker);
            }

            //get and set product name
            textView = mItemContainer.findViewById(R.id.sirl_picking_item_name);
            textView.setText(product.getName());
        }
    }
}
