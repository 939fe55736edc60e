package com.solmenix.retail.ui.items;

import com.solmenix.retail.models.StoreProduct;

/**
 * A row of the shopping list: one store product.
 */
public class PickingItemInfo {
    private final StoreProduct storeProduct;

    public PickingItemInfo(StoreProduct storeProduct) {
        this.storeProduct = storeProduct;
    }

    public StoreProduct getStoreProduct() {
        return storeProduct;
    }
}
