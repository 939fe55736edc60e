/*
 * Pushes a detected product's world coordinates to the server in two requests.
 * updateRelevantStoreProduct first queries for the store product that matches the store id and
 * product name. ProductLookupCallback then either rewrites the coordinates of the single match or
 * builds a new record when nothing matched, and sends it with updateItem. ProductUpdateCallback
 * reports on that second call, so each outcome reaches the caller as a string through
 * UpdateCallback.
 */
package com.solmenix.retail.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.retail.models.backend.StoreProductService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A class for adding or updating the relevant store product information of the server.
 */

public class ProductUpdater {

    /**
     * Single channel for every result message, whether it is an error or the coordinate summary
     * after an update.
     */
    public interface UpdateCallback {
        void onError(String error);
    }

    private StoreProductService productService;

    /**
     * The service is created once here and reused by every lookup callback that this instance
     * creates.
     */
    public ProductUpdater(Context context) {
        initService(context);
    }

    /**
     * Updates the server with the latest information from the product.
     * @param mlId The store that the product was detected at.
     * @param productName The name of the detected product.
     * @param worldCoordinates The world coordinates of the product center.
     * @param callback A callback that will process the response from the server.
     */
    public void updateRelevantStoreProduct(
            int mlId, String productName, double[] worldCoordinates, UpdateCallback callback) {
        // The query mirrors a filter object: where matches on mlId, sent as a string, and on
        // productId, and include asks for the related product to be embedded.
        JsonObject where = new JsonObject();
        where.addProperty("mlId", Integer.toString(mlId));
        where.addProperty("productId", productName);
        JsonObject params = new JsonObject();
        params.addProperty("include", "product");
        params.add("where", where);
        Call<JsonArray> lookupCall = productService.getItem(params);
        // worldCoordinates is read only when the response arrives, at indexes 0 to 2, so it needs
        // at least three entries, and later changes to the array show up in the update.
        lookupCall.enqueue(new ProductLookupCallback(
                mlId, productName, worldCoordinates, callback)
        );
    }

    private void initService(Context context) {
        retrofit2.Retrofit rAdapter = Common.getRestAdapter(context).get();
        this.productService = rAdapter.create(StoreProductService.class);
    }

    /**
     * These strings match the literals that ProductUpdateCallback sends for its failure cases.
     */
    public final static String COULD_NOT_CONNECT_TO_SERVER = "Could not connect to server.";
    public final static String UNEXPECTED_JSON_OBJECT = "Unexpected response.";
    public final static String NOT_UNIQUE_PRODUCT = "Arguments resulted in more than one product.";

    /**
     * This is a non-static inner class, so it uses the enclosing productService for the follow-up
     * updateItem call. ProductUpdateCallback reads its callback field directly.
     */
    public class ProductLookupCallback implements Callback<JsonArray> {
        private int mlId;
        private String productId;
        private double[] location;
        UpdateCallback callback;
        public ProductLookupCallback(int mlId, String productId, double[] loc, UpdateCallback cb) {
            this.mlId = mlId;
            this.productId = productId;
            this.callback = cb;
            this.location = loc;
        }

        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
            Log.e("Loopback", "Unable to connect to server.", t);
            callback.onError(COULD_NOT_CONNECT_TO_SERVER);
        }

        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
            Log.w("Loopback", response.toString());
            if (response.body() == null) {
                callback.onError(UNEXPECTED_JSON_OBJECT);
                return;
            }
            // Exactly one match: the server's record is kept and only its coordinates are
            // replaced.
            if (response.body().size() == 1) {
                try {
                    JsonObject jsonObj = response.body().get(0).getAsJsonObject();
                    StoreProduct p = new Gson().fromJson(jsonObj, StoreProduct.class);
                    p.setXLoc(this.location[0]);
                    p.setYLoc(this.location[1]);
                    p.setZLoc(this.location[2]);
                    productService.updateItem(p).enqueue(new ProductUpdateCallback(this));
                } catch (JsonIOException e) {
                    Log.e("Loopback", "JSON Exception");
                    callback.onError(UNEXPECTED_JSON_OBJECT);
                }
            } else if (response.body().size() == 0) {
                // No match: a new record is built from the request values, with false as the last
                // constructor argument.
                StoreProduct productLocation = new StoreProduct(
                        mlId, productId, location[0], location[1], location[2], false);
                // No returned object, product not in database?
                productService.updateItem(productLocation).enqueue(
                        new ProductUpdateCallback(this));
            }
            else {
                // Two or more matches mean the filter is ambiguous, so nothing is updated.
                callback.onError(NOT_UNIQUE_PRODUCT);
            }
        }
    }
}
