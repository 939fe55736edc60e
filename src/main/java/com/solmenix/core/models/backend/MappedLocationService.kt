/*
 * Declares Retrofit GET endpoints under locations/ for a mapped location and its related data.
 * Each method returns an unexecuted Call, which the caller must either execute or enqueue. Ids
 * marked @Path fill the {id} segment, while mlId and filter are sent as query parameters.
 */
package com.solmenix.core.models.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.solmenix.core.models.MappedLocation
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrieve complete information about mapped location and its environment objects
 */
interface MappedLocationService {
    @GET("locations/{id}")
    fun findById(@Path("id") mlId: Int, @Query("filter") filter: JsonObject?): Call<MappedLocation>

    @GET("locations/findOne")
    fun findOne(@Query("filter") filter: JsonObject): Call<MappedLocation>

    @GET("locations/{id}/getShelves")
    fun getShelves(@Path("id") id: Int): Call<JsonObject>
    @GET("locations/getAisleRegions")
    fun getAisleRegions(@Query("mlId") mlId: Int): Call<JsonElement>
    @GET("locations/getMap")
    fun getMap(@Query("mlId") id: Int): Call<JsonObject>

    @GET("locations/getNodeConfig")
    fun getNodeConfig(@Query("mlId") mlId: Int): Call<JsonElement>
}
