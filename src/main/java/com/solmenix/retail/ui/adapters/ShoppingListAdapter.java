package com.solmenix.retail.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solmenix.retail.R;
import com.solmenix.retail.models.Product;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.internal.RetailCacheHelper;
import com.solmenix.retail.ui.items.PickingItemInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shopping list rows showing product names looked up through the cache helper. Long clicks on a
 * name go to the registered listener.
 */
public class ShoppingListAdapter extends ArrayAdapter<PickingItemInfo> {

    private WeakReference<RetailCacheHelper> cacheHelper;
    private WeakReference<ItemLongClickListener> listener;

    public ShoppingListAdapter(Context context, ArrayList<PickingItemInfo> itemList, RetailCacheHelper cacheHelper) {
        super(context, 0, itemList);

        this.cacheHelper = new WeakReference<>(cacheHelper);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final PickingItemInfo item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.sirl_shopping_list_item, parent, false);
        }

        TextView nameText = convertView.findViewById(R.id.item_name);
        // Set on every bind so a recycled row reports the item now at its position.
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if(listener != null && listener.get() != null)
                {
                    listener.get().onItemLongClick(item);
                }

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });


        // set the name of the item
        StoreProduct sp = item.getStoreProduct();
        // Without a store product, a live cache helper or a product, the name is cleared, so a
        // recycled row does not keep the previous item's name.
        nameText.setText("");
        if(sp != null && cacheHelper != null && cacheHelper.get() !=  null)
        {
            Product p = cacheHelper.get().getProductFromId(sp.getProductId());

            if(p != null) nameText.setText(p.getName());
        }

        return convertView;
    }

    public void setListener(ItemLongClickListener l)
    {
        // Held weakly, so the adapter does not keep the listener alive. It must be referenced
        // elsewhere to receive clicks.
        this.listener = new WeakReference<>(l);
    }

    public interface ItemLongClickListener
    {
        void onItemLongClick(PickingItemInfo item);
    }

}
