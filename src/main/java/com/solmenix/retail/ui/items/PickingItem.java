package com.solmenix.retail.ui.items;

import com.solmenix.retail.models.StoreProduct;

/**
 * A row of the picking list: a store product, the quantity to pick and whether it has been picked.
 */
public class PickingItem extends PickingItemInfo {
    private final int quantity;
    private boolean picked = false;

    public PickingItem(StoreProduct storeProduct, int quantity) {
        super(storeProduct);
        this.quantity = quantity;
    }

    /** The product's display name. */
    public String getName() {
        return getStoreProduct().getProduct().getName();
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isPicked() {
        return picked;
    }

    public void setPicked(boolean picked) {
        this.picked = picked;
    }
}
