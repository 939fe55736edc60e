package com.solmenix.retail.models.backend;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.backend.RemoteFactory;
import com.solmenix.retail.models.Store;
import com.solmenix.retail.models.internal.RetailCacheHelper;
import com.solmenix.retail.models.internal.StoreDatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * An instantiator / factory class for Store models.
 * */
public class StoreFactory extends RemoteFactory {
    // Variables
    /**
     * Local cache of stores.
     */
    private StoreDatabaseHelper cache;

    public StoreFactory(Context context) {
        super(context);
        this.cache = RetailCacheHelper.getInstance(context);
    }

    // Request / Callback interfaces - Download
    public interface StoreCallback {
        void onCallback(Store store);
    }
    public void getStore(int id, final StoreCallback callback) {
        // Ids of zero or less are answered with null right away, with no cache or network lookup.
        if(id <= 0) {
            callback.onCallback(null);
            return;
        }
        // First, query local cache to see if we already have the up-to-date store or not
        Store store = cache.getStore(id);
        // A cache hit calls back synchronously, before getStore returns. A miss calls back later
        // from the network call.
        if(store != null) {
            callback.onCallback(store);
            return;
        }
        // If the store is null (i.e. we don't have it), get it from the server
        Retrofit retrofit = Common.getRestAdapter(mContext).get();
        StoreApiService service = retrofit.create(StoreApiService.class);
        Call<Store> storeCall = service.getStore(id);
        storeCall.enqueue(new StoreFetchCallback(id, callback));
    }

    /**
     * An internal class for handling the RPC call with the server to download store information.
     */
    class StoreFetchCallback implements Callback<Store> {
        private StoreCallback callback;
        private int storeId;

        StoreFetchCallback(int id, StoreCallback callback) {
            this.storeId = id;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call<Store> call,  Throwable t) {
            Log.e("Loopback", "Unable to retrieve store, defaulting to cached:", t);
            // On a network failure, the two-argument cache lookup is used as a fallback and its
            // result may be null.
            this.callback.onCallback(cache.getStore(this.storeId, true));
        }

        @Override
        public void onResponse(Call<Store> call, Response<Store> response) {
            if(!response.isSuccessful()) {
                this.callback.onCallback(cache.getStore(this.storeId, true));
                return;
            }
            // The store is cached before the callback runs, so the next getStore for this id is
            // served locally.
            cache.addOrUpdateStore(response.body());
            this.callback.onCallback(response.body());
        }
    }
}
