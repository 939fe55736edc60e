package com.solmenix.retail.models.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.models.backend.SIRLRestAdapter;
import com.solmenix.core.services.LoopbackQuery;
import com.solmenix.retail.models.StoreProduct;
import com.solmenix.retail.models.internal.RetailCacheHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StoreProductFactory {
    // Constants
    private static final String TAG = "Loopback";
    private static final String TAG_LOCAL_DB = "Local";
    // Keys
    private static final String KEY_MAPPED_LOC_ID = "mlId";
    private static final String KEY_PRODUCT = "product";

    // Member Variables
    private SIRLRestAdapter mAdapter = null;
    RetailCacheHelper mRetailCacheHelper;



    // Constructors
    /**
     * Uses the shared RetailCacheHelper of the application context.
     */
    public StoreProductFactory(Context context) {
        // The application context is used so the shared cache does not hold on to a shorter-lived
        // context.
        this(context, RetailCacheHelper.getInstance(context.getApplicationContext()));
    }

    /**
     * Constructor.
     * @param context Context to initialize local cache and server connection.
     * @param cache Local database used for fallback.
     */
    public StoreProductFactory(Context context, RetailCacheHelper cache) {
        this.mRetailCacheHelper = cache;
        initRestAdapter(Common.getRestAdapter(context));
    }

    /**
     * Takes the adapter directly instead of reading it from a Context.
     */
    StoreProductFactory(RetailCacheHelper database, SIRLRestAdapter adapter) {
        this.mRetailCacheHelper = database;
        this.mAdapter = adapter;
    }

    // Request and Callback interfaces - Download
    private List<StoreProduct>createStoreProductListFromJSON(JsonArray array) {
        List<StoreProduct> products = new ArrayList<>();
        for(int i = 0; i < array.size(); i++) {
            JsonObject jsonObject = array.get(i).getAsJsonObject();
            if (jsonObject != null) {
                // ignore valueless objects
                if (LoopbackQuery.isValidField(jsonObject, KEY_PRODUCT)) {
                    StoreProduct product = new Gson().fromJson(jsonObject, StoreProduct.class);
                    // The store-product link is cached only when its product is already cached or
                    // was just added. The product is returned either way.
                    if (getOrAddProductToCache(product)) {
                        getOrAddStoreProductToCache(product);
                    }
                    products.add(product);
                }
            }
        }
        return products;
    }

    /**
     * Helper method for getting a product from the local cache and adding it if it does not pre-exist
     * @param product the product to attempt to add to the cache
     * @return true if successfully put into the cache, false if an error was thrown
     */
    private boolean getOrAddProductToCache(StoreProduct product) {
        // Returns true without writing when the product is already cached, so repeated responses
        // do not add duplicates.
        boolean success = true;
        if(this.mRetailCacheHelper.getProductFromId(product.getProductId()) == null) {
            success = this.mRetailCacheHelper.addProduct(product.getProduct());
        }
        return success;
    }

    private void getOrAddStoreProductToCache(StoreProduct storeProduct) {
        // Add when the store/product pair is new, otherwise update it. Cache failures are only
        // logged and never reach the caller.
        if(this.mRetailCacheHelper.getStoreProduct(storeProduct.getMlId(),
                storeProduct.getProductId()) == null) {
            // (Only add this relationship if it doesn't already exist)
            Log.d(TAG_LOCAL_DB, "Store Product information not in cache.");
            if (!this.mRetailCacheHelper.addStoreProduct(storeProduct)) {
                Log.d(TAG_LOCAL_DB, "Unable to add mlId product to cache.");
            }
        } else {
            // (Only update this relationship if it already exists)
            if (!this.mRetailCacheHelper.updateStoreProduct(storeProduct)) {
                Log.d(TAG_LOCAL_DB, "Unable to update cache.");
            }
        }
    }

    /**
     * Interface for handling product information obtained by UPC lookups.
     */
    public interface UpcResultCallback {
        void onResult(List<StoreProduct> productResults, List<String> upcResults);
    }

    /**
     * Used to get products from the server when queering based on universal product codes.
     */
    class UpcLookupCallback implements Callback<JsonObject> {
        private UpcResultCallback resultCallback;
        private List<String> upcs;
        private int storeId;

        UpcLookupCallback(int storeId, List<String> upcs, UpcResultCallback resultCallback) {
            this.storeId = storeId;
            this.upcs = upcs;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            Log.e(TAG, "Unable to retrieve products, defaulting to cached:", t);
            getProductsFromUPCsLocal(this.storeId, upcs, this.resultCallback);
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // Handle responses from server
            if (!response.isSuccessful()) {
                // Non-2xx responses take the same local-cache path as network failures.
                onFailure(call, new Throwable("Response was not successful"));
                return;
            }
            Log.d(TAG, response.toString());
            // Attempt to parse the response body
            if (response.body() != null) {
                // The body holds two arrays: matchingProducts, parsed as store products, and
                // nonMatchingProductIds, returned as plain strings.
                JsonArray responseArray = response.body().getAsJsonArray("matchingProducts");
                JsonArray remaining = response.body().getAsJsonArray("nonMatchingProductIds");
                List<StoreProduct> products = createStoreProductListFromJSON(responseArray);
                List<String> unmatched = new ArrayList<>();
                for(int i = 0; i < remaining.size(); ++i) {
                    String val = remaining.get(i).getAsString();
                    if(val != null)
                        unmatched.add(val);
                }
                this.resultCallback.onResult(products, unmatched);
            } else {
                // A success with no body yields two empty lists, not a cache fallback.
                List<StoreProduct> products = new LinkedList<>();
                List<String> remaining = new LinkedList<>();
                this.resultCallback.onResult(products, remaining);
            }
        }
    }

    /**
     * Gets products from the passed in UPCs.
     * @param storeId Store to get results from.
     * @param upcs List of UPCs.
     * @param callback Callback notifying when results are returned from the server.
     */
    public void getProductsFromUPCs(final int storeId, List<String> upcs, final UpcResultCallback callback) {
        Retrofit retrofit = this.mAdapter.get();
        final StoreProductService service = retrofit.create(StoreProductService.class);
        // The UPC list is sent as one JSON array string, for example ["a","b"]; the original list
        // is kept for the local fallback.
        retrofit2.Call<JsonObject> coreCall = service.getItemsFromIds(toJsonArray(upcs), storeId);
        coreCall.enqueue(new UpcLookupCallback(storeId, upcs, callback));
    }

    /**
     * Implemented by classes that use store products.
     */
    public interface StoreProductsCallback {
        void onCallback(List<StoreProduct> products);
    }

    /**
     * An internal class that gets store products from the server matching a search term.
     */
    public class RelevantProductsCallback implements Callback<JsonArray> {
        private StoreProductsCallback callback;
        private String searchTerm;
        private int mlId;

        public RelevantProductsCallback(StoreProductsCallback cb, int mlId, String query) {
            this.callback = cb;
            this.mlId = mlId;
            this.searchTerm = query;
        }
        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
            Log.e(TAG, "Unable to retrieve products, defaulting to cached:", t);
            // Get products from cache
            this.callback.onCallback(getRelevantProductsLocal(mlId, searchTerm));
        }

        /**
         * Response from server for a getRelevantProducts RPC call.
         * Will forward server response to callback in the correct format.
         * @param call Callback.
         * @param response HTTP response body.
         *                 Method will handle checking if the response was successful.
         */
        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new Throwable("Response was not successful"));
                return;
            }

            Log.w(TAG, response.toString());
            JsonArray body = response.body();
            callback.onCallback(body != null ? createStoreProductListFromJSON(body)
                    : new ArrayList<StoreProduct>());
        }
    }


    /**
     * Get the relevant products of a store based on the input search term.
     * @param storeId The store ID to get products from.
     * @param searchTerm The search term for products.
     * @param callback The anonymous callback class to be used.
     */
    public void getRelevantProducts(final int storeId, final String searchTerm,
                                    final StoreProductsCallback callback) {
        Retrofit retrofit = this.mAdapter.get();
        StoreProductService service = retrofit.create(StoreProductService.class);
        // Add additional relevant parameters to call
        Call<JsonArray> coreCall = service.search(searchTerm, storeId);
        coreCall.enqueue(new RelevantProductsCallback(callback, storeId, searchTerm));
    }

    private List<StoreProduct> getRelevantProductsLocal(int mlId, String searchTerm) {
        List<StoreProduct> products = new ArrayList<>();
        try {
            // Any exception stops the loop, and the products collected so far are returned.
            List<String> productNames = this.mRetailCacheHelper.getProducts(searchTerm, (long) mlId);
            for(String productName : productNames) {
                products.add(this.mRetailCacheHelper.getStoreProduct(
                        (long) mlId, this.mRetailCacheHelper.getProductFromName(productName).getId()
                ));
            }
        } catch (Exception ex) {
            Log.e("database", String.valueOf(ex.getMessage()));
        }
        return products;
    }

    private void getProductsFromUPCsLocal(int storeId, List<String> upcs,
                                          UpcResultCallback callback) {
        List<StoreProduct> products = new ArrayList<>();
        List<String> unmatched = new ArrayList<>();
        // Each UPC is looked up as a product id. Any failure for one UPC, including no such
        // product, moves only that UPC into the unmatched list.
        for(String upc : upcs) {
            try {
                // Get StoreProduct information given the UPC using local cache
                StoreProduct product;
                String productId = this.mRetailCacheHelper.getProductFromId(upc).getId();
                product = this.mRetailCacheHelper.getStoreProduct(storeId, productId);
                if (product != null) {
                    products.add(product);
                } else {
                    unmatched.add(upc);
                }
            } catch (Exception ex) {
                Log.e("database", String.valueOf(ex.getMessage()));
                unmatched.add(upc);
            }
        }
        // This callback runs on the calling thread, directly after the loop.
        callback.onResult(products, unmatched);
    }



    /**
     * Example: ["a","b"] gives ["a","b"] as text, and an empty list gives []. Values are inserted
     * as they are, without escaping.
     */
    private String toJsonArray(List<String> list) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for(int i = 0; i < list.size(); i++) {
            builder.append("\"")
                    .append(list.get(i))
                    .append("\"");
            // Last index will not add a comma
            if (i < list.size() - 1)
                builder.append(",");
        }
        builder.append("]");
        return builder.toString();
    }

    private void initRestAdapter(SIRLRestAdapter adapter) {
        if(this.mAdapter == adapter) return;
        this.mAdapter = adapter;
    }
}
