/*
 * Wraps two coupon endpoints for one installation at one store and turns their replies into
 * RetailCoupon objects. getEligibleCoupons queries eligibility, and EligibleCouponsCallback builds
 * a list of coupons that carry only an id. claimCoupon posts a claim, and ClaimCouponCallback
 * reports either the claimed coupon or a readable error. Both callbacks send HTTP error statuses
 * through their own onFailure, so network errors and rejected requests share one reporting path.
 */
package com.solmenix.retail.models.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.models.backend.SIRLRestAdapter;
import com.solmenix.retail.models.CouponClaimResult;
import com.solmenix.retail.models.CouponRef;
import com.solmenix.retail.models.RetailCoupon;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Helper for dealing with coupons and the current user.
 */

public class CouponHelper {
    /**
     * Retrofit proxy for CouponService, built from the shared rest adapter in the constructor.
     */
    private CouponService service;

    public CouponHelper(Context context) {
        initService(Common.getRestAdapter(context));
    }

    private void initService(SIRLRestAdapter adapter) {
        this.service = adapter.get().create(CouponService.class);
    }

    /**
     * Get the eligible coupons for the current user.
     * @param mlId Retailer requesting.
     * @param IId Installation requesting.
     * @param callback Callback to interface with the coupons.
     */
    public void getEligibleCoupons(int mlId, String IId, CouponCallback callback) {
        // Sends mlId and IId as the mlId and installationUuid query parameters.
        Call<JsonArray> rpcCall = service.checkEligibleCoupons(mlId, IId);
        rpcCall.enqueue(new EligibleCouponsCallback(callback));
    }

    /**
     * Claim a coupon on behalf of the current user.
     * @param mlId Retailer the user is requesting the coupon from.
     * @param coupon Coupon we are trying to claim for the user.
     * @param IId Installation requesting.
     * @param callback Callback to interface with the completion of the claim.
     */
    public void claimCoupon(int mlId,  RetailCoupon coupon, String IId, ClaimedCouponCallback callback) {
        // Only the coupon id is sent; the same RetailCoupon object is handed back to onClaimed on
        // success.
        Call<CouponClaimResult> rpcCall = service.claimCoupon(mlId, coupon.getCouponId(), IId);
        rpcCall.enqueue(new ClaimCouponCallback(coupon, callback));
    }

    /**
     * Returns coupons the user is eligible to claim.
     */
    public interface CouponCallback {
        /**
         * Receives null when the request failed and an empty list when the server returned no
         * coupons, so callers can tell the two cases apart.
         */
        void onCallback(List<RetailCoupon> coupons);
    }

    /**
     * Notifies when a coupon has been claimed by the user.
     */
    public interface ClaimedCouponCallback {
        void onClaimed(RetailCoupon coupon);
        void onError(String message);
    }

    private class EligibleCouponsCallback implements Callback<JsonArray> {
        private CouponCallback callback;

        EligibleCouponsCallback(CouponCallback cb) {
            this.callback = cb;
        }

        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
            Log.e("CouponHelper", "Unable to get eligible coupons.", t);
            this.callback.onCallback(null);
        }

        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
            if (!response.isSuccessful() || response.body() == null) {
                // Error statuses and empty bodies are turned into an HttpResponseException that
                // carries the status code and message, then handled exactly like a network
                // failure.
                onFailure(call, new HttpResponseException(response.code(), response.message()));
                return;
            }
            ArrayList<RetailCoupon> coupons = new ArrayList<>();
            for (int i = 0; i < response.body().size(); ++i) {
                JsonObject couponJson = response.body().get(i).getAsJsonObject();
                if (couponJson != null) {
                    CouponRef cr = new Gson().fromJson(couponJson, CouponRef.class);
                    // create coupon
                    RetailCoupon coupon = new RetailCoupon();
                    // CouponRef starts couponId at -1, so a missing id stays -1. An explicit JSON
                    // null, which Gson stores as null in the Integer field, is also mapped to -1.
                    coupon.setCouponId(cr.getCouponId() == null ? -1 : cr.getCouponId());
                    // Only the id is taken from the reply; the text fields are cleared rather than
                    // read from it.
                    coupon.setTitle(null);
                    coupon.setDescription(null);
                    coupon.setType(null);
                    coupon.setFinePrint(null);

                    // determine coupon claimed
                    JsonObject jsonUsageLog = couponJson.getAsJsonObject("couponUsageLog");
                    if (jsonUsageLog != null) {
                        CouponClaimResult result = new Gson().fromJson(jsonUsageLog, CouponClaimResult.class);
                    }
                    coupons.add(coupon);
                }
            }
            this.callback.onCallback(coupons);
        }
    }

    /**
     * Holds the requested coupon so that the success path can return it without reading the reply
     * body.
     */
    private class ClaimCouponCallback implements Callback<CouponClaimResult> {
        private CouponHelper.ClaimedCouponCallback callback;
        private RetailCoupon coupon;
        ClaimCouponCallback(RetailCoupon coupon, CouponHelper.ClaimedCouponCallback callback) {
            this.coupon = coupon;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call<CouponClaimResult> call, Throwable t) {
            Log.e("CouponHelper", "Unable to claim coupon.", t);
            // Only HttpResponseException carries a status code to map; any other throwable, such
            // as a connection error, gets the generic message.
            if (t instanceof HttpResponseException) {
                String reason;
                // Example: a 453 reply reaches onResponse, is not successful, is wrapped as
                // HttpResponseException(453, ...) and ends here as the no-available-codes message;
                // a 500 gives Unknown error.
                switch(((HttpResponseException)t).getStatusCode()) {
                    case 452:
                        reason = "Coupon code of this type has already been claimed and has expired.";
                        break;
                    case 453:
                        reason = "No available coupon codes of this type.";
                        break;
                    default:
                        reason = "Unknown error.";
                }
                this.callback.onError(reason);
            } else {
                this.callback.onError("Unable to claim coupon.");
            }
        }

        @Override
        public void onResponse(Call<CouponClaimResult> call, Response<CouponClaimResult> response) {
            // A refused claim (452, 453) comes back as a response, not as a failure.
            if (!response.isSuccessful()) {
                onFailure(call, new HttpResponseException(response.code(), response.message()));
                return;
            }
            // The CouponClaimResult body is not inspected; a 2xx status alone counts as a
            // successful claim.
            this.callback.onClaimed(this.coupon);
        }
    }

    /**
     * Every argument travels as a query parameter, including on the POST claim, which sends no
     * request body.
     */
    interface CouponService {
        @GET("couponUsageLog/checkEligible")
        Call<JsonArray> checkEligibleCoupons(@Query("mlId") int mlId, @Query("installationUuid") String IId);

        @POST("couponUsageLog/claim")
        Call<CouponClaimResult> claimCoupon(@Query("mlId") int mlId, @Query("couponId") int couponId,
                                            @Query("installationUuid") String IId);
    }
}
