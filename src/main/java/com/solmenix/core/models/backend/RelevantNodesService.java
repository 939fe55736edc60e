/*
 * Declares the Retrofit GET call for relevant node configurations, with a node_ids query value
 * sent without further encoding.
 */
package com.solmenix.core.models.backend;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * REST Service interface for node configurations.
 */
public interface RelevantNodesService
{
    @GET("stores/relevantNodes")
    Call<JsonElement> getRelevantNodes(@Query(value="node_ids", encoded=true) String nodeIds);
}
