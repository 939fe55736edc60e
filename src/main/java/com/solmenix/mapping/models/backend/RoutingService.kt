package com.solmenix.mapping.models.backend

import com.google.gson.JsonArray
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * routeTo is sent with encoded = true, so Retrofit passes upcs through without escaping and
 * callers must supply it already URL-encoded. Both calls return the raw JSON array.
 */
interface RoutingService {

    /**
     * routes to the specified nodes
     *
     * @param mlid the id of the map to route on
     * @param upcs the upcs of the items that the user would like to navigate too
     * @param x the user's current x location
     * @param y the user's current y location
     * @param z the user's current z location
     */
    @GET("nodes/route")
    fun routeToNodes(@Query("mlId") mlid: Int, @Query(value = "routeTo", encoded = true) upcs: String, @Query("xCurrent") x: Double, @Query("yCurrent") y: Double, @Query("zCurrent") z: Double): Call<JsonArray>

    /**
     * route users to areas with the specified item
     *
     * @param text the keywords that describe the product that the user is searching for
     */
    @GET("items/route")
    fun routeToItems(@Query("partialText") text: String, @Query("mlId") mlId: Int): Call<JsonArray>
}
