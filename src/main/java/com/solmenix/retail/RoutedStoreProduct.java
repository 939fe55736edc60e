package com.solmenix.retail;

import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.models.StoreProduct;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper for a StoreProduct that allows it to be used by the routing interface.
 * Generally used internally by the Retail Wrapper.
 */
public class RoutedStoreProduct extends StoreProduct implements RoutedObject {

    /**
     * Metadata key for the product id; the product name goes under "info".
     */
    public static final String KEY_PRODUCT_ID = "productId";

    /**
     * Create a routed object from a store product.
     * @param product The store product to wrap.
     */
    public RoutedStoreProduct(StoreProduct product) {
        super(product);
    }

    @Override
    public Map<String, String> getMetaData() {
        // A key is added only when its value is non-null, so the map may be empty but never holds
        // null values.
        Map<String, String> result = new HashMap<>();
        if (this.getProductId() != null) {
            result.put(KEY_PRODUCT_ID, this.getProductId());
        }
        if (this.getProduct() != null && this.getProduct().getName() != null) {
            result.put("info", this.getProduct().getName());
        }
        return result;
    }

    /**
     * Routing coordinates are the product's in-store position.
     */
    @Override
    public double getX() {
        return getProductX();
    }

    @Override
    public double getY() {
        return getProductY();
    }
}
