package com.talbemex.dms.resolver;

import android.util.Log;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h3>Resolved Content</h3>
 * The ResolvedContent class represents presentable data from a resolve of a payload.  There may be multiple content items associated to each payload.
 * A ResolvedContent object contains a list of one or more {@link ContentItem} objects.
 * <p>
 * {@link #mContentItems} is a list of {@link ContentItem} objects
 * <p>
 * {@link #mPayload} is the payload object resulting in this resolved content
 * <p>
 * {@link #mCorrelationKey} is the correlation service for the payload
 */
public class ResolvedContent {

    private final List<ContentItem> mContentItems = new ArrayList<>();
    private ProductDetail mProductData;
    private Payload mPayload;
    private String mCorrelationKey;
    private static final String TAG = "ResolvedContent";
    private static final String Product_Data_Section = "ProductDetails";

    private String mSourceJson;

    /**
     * Constructor for when you have the watermark payload object and the unprocessed JSON from resolve.
     * @param payload The unique payload of the content
     * @param resolvedJsonData The JSON data retrieved from the resolver
     *
     * @throws ResolvedContentException Error when processing JSON data
     */
    public ResolvedContent(Payload payload, String resolvedJsonData) throws ResolvedContentException {
        // parseJson sets mPayload from PayloadPath and builds the items with it. The payload
        // passed in then replaces it only for getPayload(), so the items keep the parsed one.
        parseJson(resolvedJsonData);
        mPayload = payload;
    }

    /**
     * Constructor that allows external creation of a resolved content item.  Can be used for resolving and caching information
     * from outside the SDK.  Note: A {@link ResolvedContent} created this way will not have a correlation key.
     *
     * @param payload Payload object associated with this object
     * @param title Title of the {@link ContentItem}.
     * @param subtitle Subtitle of the {@link ContentItem}. Can be set to null
     * @param thumbnailUrl Optional thumbnail image URL for the {@link ContentItem}. Can be set to null
     * @param content Content from the resolve of the {@link ContentItem}
     * @param actionToken Optional action token (url) of the {@link ContentItem}. Can be set to null
     */
    public ResolvedContent(Payload payload, String title, String subtitle, String thumbnailUrl, String content, String actionToken) {
        mPayload = payload;
        mContentItems.add(new ContentItem(title, subtitle, thumbnailUrl, content, actionToken, mPayload));
    }

    /**
     * Constructor that allows external creation of a resolved content item.  Can be used for resolving and caching information
     * from outside the SDK.
     *
     * @param payload Payload object associated with this object
     * @param title Title of the {@link ContentItem}.
     * @param subTitle Subtitle of the {@link ContentItem}. Can be set to null
     * @param thumbnailUrl Optional thumbnail image URL for the {@link ContentItem}. Can be set to null
     * @param content Content from the resolve of the {@link ContentItem}
     * @param actionToken Optional action token (url) of the {@link ContentItem}. Can be set to null
     * @param correlationKey Correlation key of the resolved payload
     * @param synthesizedContent Set to true if this content came from something other than a normal resolve
     */
    public ResolvedContent(Payload payload, String title, String subTitle, String thumbnailUrl, String content, String actionToken, String correlationKey, boolean synthesizedContent) {
        mPayload = payload;
        mCorrelationKey = correlationKey;

        mContentItems.add(new ContentItem(title, subTitle, thumbnailUrl, content, actionToken, synthesizedContent, mPayload));
    }

    /**
     * Constructor for use when you have the unprocessed JSON from resolve, but do not have the original payload object.
     * @param resolvedJsonData JSON data retrieved from the resolver
     *
     * @throws ResolvedContentException Error when processing JSON data
     */
    public ResolvedContent(String resolvedJsonData) throws ResolvedContentException {
        parseJson(resolvedJsonData);
    }

    /**
     * Gets the watermark payload for the unique content associated with the ResolvedContent
     *
     * @return {@link Payload} object.
     */
    public Payload getPayload() {
        return mPayload;
    }

    /**
     * Gets the correlation key service for this object
     *
     * @return The correlation key service for this object
     */
    public String getCorrelationKey() {
        return mCorrelationKey;
    }

    /**
     * Gets the unprocessed, raw JSON data retrieved from the resolve service
     * @return String containing the raw JSON
     */
    public String getRawJson() {
        return mSourceJson;
    }

    /**
     * Method to return a list of {@link ContentItem} objects that are associated with this resolved content object
     *
     * @return List of {@link ContentItem} objects
     */
    public List<ContentItem> getContentItems() {
        // Returns the internal list itself, so changes a caller makes show up in this object.
        return mContentItems;
    }

    /**
     * Gets a list of content items from the list associated with this content
     *
     * @return list of content items from the list associated with this content for the specified
     * {@link com.talbemex.dms.resolver.ContentItem.Category}, or null if there are none
     * @param category Category of content to retrieve
     * @see com.talbemex.dms.resolver.ContentItem.Category
     */
    public List<ContentItem> getContentItemsForCategory(ContentItem.Category category) {
        // Returns null rather than an empty list when no item has the category.
        List<ContentItem> matchingItems = null;

        for(ContentItem ci : mContentItems) {
            if(ci.getCategory() == category) {
                if(matchingItems == null) {
                    matchingItems = new ArrayList<>();
                }

                matchingItems.add(ci);
            }
        }

        return matchingItems;
    }

    /**
     * Checks whether product details are available.
     *
     * @return True if product detail information is available. False if no product detail is available.
     */
    public boolean isProductDetailAvailable(){
        return mProductData != null;
    }

    /**
     * Method to retrieve additional product details based on the content
     */
    public ProductDetail getProductDetail() {
        return mProductData;
    }

    private void parseJson(String resolvedJsonContent) throws ResolvedContentException{
        // Null JSON is accepted without error and leaves no items, payload, correlation key or raw
        // JSON.
        if(resolvedJsonContent != null) {
            String result;
            JSONObject payoffObject;
            ContentItem item;

            try {
                payoffObject = new JSONObject(resolvedJsonContent);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ResolvedContentException("Error parsing JSON");
            }

            // The payload is built before the required fields are checked, so it is created even
            // when parsing then throws.
            String payloadPath = payoffObject.optString("PayloadPath", null);
            payloadPath = ResolveUtils.reformatFromResolve(payloadPath);
            mPayload = new Payload(payloadPath);

            result = payoffObject.optString("Result", null);
            // Reads PayloadPath again so the check below tests the raw field rather than the
            // reformatted value.
            payloadPath = payoffObject.optString("PayloadPath", null);
            mCorrelationKey = payoffObject.optString("ServiceId", null);
            // An empty or missing ServiceId is stored as "", while the non-JSON constructors leave
            // the key null or take it as passed.
            mCorrelationKey = StringUtils.isFieldEmpty(mCorrelationKey) ? "" : mCorrelationKey;
            mSourceJson = resolvedJsonContent;
            JSONArray payoffList = payoffObject.optJSONArray("Payoffs");

            // Result, Payoffs and PayloadPath must all be present and Payoffs must be non-empty.
            // Result is not otherwise used.
            if(result == null || payoffList == null || payloadPath == null || payoffList.length() ==0) {
                throw new ResolvedContentException("No json or payoffs");
            }

            //Loop through list of payoffs in order that they were retrieved.
            //SmartLabels are placed at the front of the list
            for(int i=0; i < payoffList.length(); i++) {
                JSONObject jsonPayoff;

                try {
                    jsonPayoff = (JSONObject) payoffList.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new ResolvedContentException("Error getting payoff");
                }

                item = new ContentItem(jsonPayoff, mPayload);
                if(item.getCategory() == ContentItem.Category.SmartLabel) {
                    // Each smart label goes to index 0, so several of them end up in reverse order
                    // ahead of the rest. For example, payoffs A, S1, B, S2 give S2, S1, A, B.
                    mContentItems.add(0, item);
                } else {
                    mContentItems.add(item);
                }
            }

            //Parse ProductDetail section if it's available
            try {
                // ProductDetails is optional; without it mProductData stays null and
                // isProductDetailAvailable() returns false.
                JSONObject productData = payoffObject.getJSONObject(Product_Data_Section);
                mProductData = new ProductDetail(productData);
            } catch (JSONException e) {
                Log.d(TAG, "No product data found");
            }
        }
    }
}
