/*
 * Builds an ApiError by reading a failed response's error body as JSON. Any missing body, bad JSON
 * or absent field yields a message describing the parse failure instead.
 */
package com.solmenix.core.models.backend.errors;

import org.json.JSONObject;

import retrofit2.Response;

public class HttpErrorParser {
    public static ApiError parse(Response<?> r) {
        ApiError apiError = new ApiError();
        try {
            JSONObject jsonObject = new JSONObject(r.errorBody().string());
            // Throws if the error payload carries no status code
            jsonObject.getJSONObject("error").getInt("statusCode");
            // For example, {"error":{"statusCode":404,"message":"Not found"}} gives the message
            // "Not found".
            apiError.message = jsonObject.getJSONObject("error").getString("message");
        } catch (Exception e) {
            apiError.message =  "Error in HTTP Response but encountered parsing error: "
                    + e.getMessage() ;
        }
        return apiError;
    }
}
