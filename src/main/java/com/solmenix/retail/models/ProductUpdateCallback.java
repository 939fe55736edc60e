/*
 * Reports the outcome of the updateItem call that ProductLookupCallback issues, passing a text
 * message to the UpdateCallback that the lookup callback holds.
 */
package com.solmenix.retail.models;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for dealing with updates to the server's coordinates for a product.
 */

class ProductUpdateCallback implements Callback<StoreProduct> {
    final ProductUpdater.ProductLookupCallback lookupCallback;

    ProductUpdateCallback(ProductUpdater.ProductLookupCallback call) {
        lookupCallback = call;
    }

    @Override
    public void onFailure(Call<StoreProduct> call, Throwable t) {
        Log.e("Loopback", "Unable to update product: ", t);
        lookupCallback.callback.onError("Could not connect to server.");
    }

    @Override
    public void onResponse(Call<StoreProduct> call, Response<StoreProduct> response) {

        StoreProduct responseProduct;
        // A success needs both a 2xx status and a body that carries a product id; anything else
        // produces the unexpected-response message.
        if (response.isSuccessful() && response.body().getProductId() != null) {
            responseProduct = response.body();
            // Coordinates are truncated to two decimal places
            String xrpUpdateMessage =  "ID=" + responseProduct.getProductId() + ", XYZ=("
                    + Double.toString(((int)(responseProduct.getProductX()*
                    Math.pow(10, 2)) / Math.pow(10, 2))) + ","
                    + Double.toString(((int)(responseProduct.getProductY()*
                    Math.pow(10, 2)) / Math.pow(10, 2))) + ","
                    + Double.toString(((int)(responseProduct.getProductZ()*
                    Math.pow(10, 2)) / Math.pow(10, 2))) + ")";

            // The message is delivered through onError, the only method UpdateCallback declares.
            // The int cast drops digits toward zero: 1.239 becomes 123, then 1.23, and -1.239
            // becomes -1.23.
            lookupCallback.callback.onError(xrpUpdateMessage);
        } else {
            lookupCallback.callback.onError("Unexpected response.");
        }

    }
}
