/*
 * Retrofit endpoints for store data: promotions come back as a raw JSON array for manual parsing,
 * while a single store is converted straight into Store.
 */
package com.solmenix.retail.models.backend;

import com.google.gson.JsonArray;
import com.solmenix.core.models.backend.StoreCoreService;
import com.solmenix.retail.models.Store;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Interface for the server API of stores.
 */

public interface StoreApiService extends StoreCoreService {
    @GET("stores/{id}/v1/promotions")
    Call<JsonArray> getPromotions(@Path("id") int id);
    @GET("stores/{id}")
    Call<Store> getStore(@Path("id") int id);
}
