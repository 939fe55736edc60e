package com.talbemex.dms.resolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ProductDetail class includes product resources resolved from a payload.  Access these via {@link ResolvedContent#getProductDetail()}.
 */
public class ProductDetail {

    private boolean mIsCertified = false;
    private String mBrand;
    private String mBrandOwner;
    private String mProductName;
    private String mSubBrand;
    private String mDescription;
    private final List<ProductQuantity> mQuantityList = new ArrayList<>();
    private String mColor;
    private String mFlavor;
    private String mScent;
    private String mSize;
    private String mImageUrl;

    /**
     * An inner (non-static) class, so each instance holds a reference to its ProductDetail, and
     * creating one from outside needs an enclosing instance.
     */
    public class ProductQuantity {
        /**
         * String for the quantity
         */
        public String mValue;

        /**
         * Unit of measure for the quantity
         */
        public String mUnit;

        /**
         * Constructor for the quantity of the product
         * @param value String containing the value of the quantity
         * @param unit Unit of measure for the quantity
         */
        public ProductQuantity(String value, String unit) {
            mValue = value;
            mUnit = unit;
        }

        /**
         * Both Value and Unit are required; a missing one throws, and the caller then skips that
         * entry.
         */
        ProductQuantity(JSONObject detail) throws JSONException {
            mValue = detail.getString("Value");
            mUnit = detail.getString("Unit");
        }
    }

    /**
     * Only a null object throws. A missing or malformed field never fails the parse: IsCertified
     * stays false and absent text fields stay null.
     */
    ProductDetail(JSONObject data) throws ResolvedContentException {
        if(data == null) {
            throw new ResolvedContentException("Error parsing product data");
        } else {
            try {
                mIsCertified = data.getBoolean("IsCertified");
            } catch (JSONException e) {}

            mBrand = getFieldString(data, "Brand");
            mBrandOwner = getFieldString(data, "BrandOwner");
            mProductName = getFieldString(data, "ProductName");
            mSubBrand = getFieldString(data, "SubBrand");
            mDescription = getFieldString(data, "Description");
            mColor = getFieldString(data, "Color");
            mFlavor = getFieldString(data, "Flavor");
            mScent = getFieldString(data, "Scent");
            mSize = getFieldString(data, "Size");
            mImageUrl = getFieldString(data, "ImageUrl");

            try {
                // A missing Quantities array leaves the list empty. Entries that are not objects
                // or lack Value or Unit are skipped, and the rest are kept.
                JSONArray quantities = data.getJSONArray("Quantities");
                for (int qty = 0; qty < quantities.length(); qty++) {
                    ProductQuantity pq = null;
                    try {
                        pq = new ProductQuantity(quantities.getJSONObject(qty));
                    } catch (JSONException e) {}
                    if(pq != null)
                        mQuantityList.add(pq);
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Gets the certified value
     *
     * @return True if this product is certified, false otherwise
     */
    public boolean isCertified() { return mIsCertified; }

    /**
     * Gets the brand of the product
     *
     * @return Product brand
     */
    public String getBrand() {
        return mBrand;
    }

    /**
     * Gets the brand owner of the product
     *
     * @return Product brand owner
     */
    public String getBrandOwner() {
        return mBrandOwner;
    }

    /**
     * Gets the product name
     *
     * @return Product's name
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * Gets the sub brand of the product
     *
     * @return Product's sub brand
     */
    public String getSubBrand() {
        return mSubBrand;
    }

    /**
     * Gets the description of the product
     *
     * @return Product description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the color of the product
     *
     * @return Product color
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Gets the flavor of the product
     *
     * @return Product flavor
     */
    public String getFlavor() {
        return mFlavor;
    }

    /**
     * Gets the scent of the product
     *
     * @return Product scent
     */
    public String getScent() {
        return mScent;
    }

    /**
     * Gets the size of the product
     *
     * @return Product size
     */
    public String getSize() {
        return mSize;
    }

    /**
     * Gets the URL for the product image
     *
     * @return Product image URL
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Method to get the list of quantities for the product
     * @return List containing {@link ProductQuantity} objects
     */
    public List<ProductQuantity> getQuantityList() {
        // Returns the internal list itself, so changes a caller makes show up in this object.
        return mQuantityList;
    }

    /**
     * Returns null when the field is absent. Non-string values are coerced to their string form.
     */
    private String getFieldString(JSONObject object, String field) {
        String value = null;
        try {
            value = object.getString(field);
        } catch (JSONException e) {}
        return value;
    }
}
