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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Search result rows showing each StoreProduct's name.
 */
public class SearchResultAdapter extends ArrayAdapter<StoreProduct> {

    /**
     * Held weakly. Once it has been collected, only products already set on the StoreProduct are
     * named.
     */
    WeakReference<RetailCacheHelper> cacheHelper;

    public SearchResultAdapter(Context context, ArrayList<StoreProduct> itemList, RetailCacheHelper cacheHelper) {
        super(context, 0, itemList);

        this.cacheHelper = new WeakReference<>(cacheHelper);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StoreProduct item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.sirl_search_result_list_item, parent, false);
        }

        TextView nameText = convertView.findViewById(R.id.item_name);

        Product product = item.getProduct();

        // If Product was not set in StoreProduct, attempt to match product with ID
        if(product == null && cacheHelper != null && cacheHelper.get() != null)
        {
            product = cacheHelper.get().getProductFromId(item.getProductId());
        }

        // With no product from either source, the name text is cleared, so a recycled
        // row does not keep the previous item's name.
        if(product != null)
        {
            nameText.setText(product.getName());
        }
        else
        {
            nameText.setText("");
        }

        return convertView;
    }

}
