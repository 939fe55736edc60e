/*
 * Retrofit interface for the items endpoints: a filtered fetch and a search that return raw Gson
 * JSON, an update that sends a StoreProduct body, and a lookup by product ids. Each returns a Call
 * for the caller to execute or enqueue.
 */
package com.solmenix.retail.models.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.solmenix.retail.models.StoreProduct

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

interface StoreProductService {

    @GET("items")
    fun getItem(@Query("filter") filter : JsonObject) : Call<JsonArray?>

    @PUT("items")
    fun updateItem(@Body item : StoreProduct) : Call<StoreProduct>

    @GET("items/someItems")
    fun search(@Query("partialText") partialSearch : String, @Query("mlId") mlId : Int) : Call<JsonArray?>

    /**
     * encoded = true sends upcs without escaping, so the caller must pass it already URL-encoded.
     */
    @GET("items/getItemsFromProductIds")
    fun getItemsFromIds(@Query(value="productIds", encoded = true) upcs : String,                        @Query("mlId") mlId : Int) : Call<JsonObject?>
}
