/*
 * Fetches a store's promotions and hands them to the caller as a list of Promotion objects.
 * getPromotions enqueues the request on a service that is built once in the constructor.
 * PromotionFetchCallback then deserializes each array element with Gson.
 */
package com.solmenix.retail.models.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.models.backend.SIRLRestAdapter;
import com.solmenix.retail.models.Promotion;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class for fetching promotion information from the server.
 */

public class PromotionFetcher {
    private StoreApiService service = null;

    public PromotionFetcher(Context context) {
        initService(Common.getRestAdapter(context));
    }

    private void initService(SIRLRestAdapter adapter) {
        service = adapter.get().create(StoreApiService.class);
    }

    /**
     * Receives null on a connection failure or when the reply has no body; otherwise it receives a
     * list that may be empty.
     */
    public interface PromotionCallback {
        void onCallback(List<Promotion> promotions);
    }

    /**
     * Gets promotions for a requested store.
     *
     * @param mlId     Store that the promotions pertain to.
     * @param callback The callback which will receive the result of the request.
     */
    public void getPromotions(int mlId, PromotionCallback callback) {
        // The request is asynchronous; the callback runs when Retrofit delivers the reply.
        service.getPromotions(mlId).enqueue(new PromotionFetchCallback(callback));
    }

    /**
     * Internal class for getting promotion information from the server and deserializing it.
     */
    public class PromotionFetchCallback implements Callback<JsonArray> {
        private PromotionCallback callback;

        public PromotionFetchCallback(PromotionCallback cb) {
            this.callback = cb;
        }

        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
            Log.e("Loopback", "Unable to retrieve promotions", t);
            this.callback.onCallback(null);
        }

        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
            Log.w("Loopback", response.toString());
            // Retrofit leaves body() null for non-2xx responses, so error statuses also end in a
            // null result here rather than in a separate error path.
            JsonArray responseBody = response.body();
            if (responseBody == null) {
                callback.onCallback(null);
                return;
            }
            List<Promotion> promotions = new ArrayList<>();
            for (int i = 0; i < responseBody.size(); ++i) {
                // Each element is expected to be a JSON object, since getAsJsonObject throws
                // IllegalStateException otherwise. Promotions keep the server's array order.
                JsonObject promoJson = responseBody.get(i).getAsJsonObject();
                Promotion promo = new Gson().fromJson(promoJson, Promotion.class);
                promotions.add(promo);
            }
            callback.onCallback(promotions);
        }
    }
}
