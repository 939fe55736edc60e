package com.solmenix.core.models.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.internal.MapCacheHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the shelves for a mapped location from the cache. Only when the cache has none does it go
 * to the backend, caching what comes back.
 */
public class ShelfFetcher {
    private MappedLocationService service;
    private MapCacheHelper cache;

    public ShelfFetcher(Context context) {
        // Create the mapped location service from the rest adapter
        this.service = Common.getRestAdapter(context)
                .get()
                .create(MappedLocationService.class);

        // Get the cache helper for storing and retrieving shelves
        this.cache = MapCacheHelper.getInstance(context);
    }

    /**
     * Called to load the list of shelves for the given location
     * @param location Location used to query for shelves
     * @param callback Callback that will be used to receive the results
     */
    public void loadShelves(MappedLocation location, RemoteListCallback<Shelf> callback) {
        int mapId = location.getNormId();

        // Check the cache first for shelves
        List<Shelf> shelves = cache.getShelves(mapId);
        // Any cached shelf counts as a hit, with no freshness check. getShelves must not return
        // null.
        if (shelves.size() > 0) {
            callback.onCallback(shelves);
        }
        else {
            // Design the call
            Call<JsonObject> call = this.service.getShelves(mapId);
            call.enqueue(new ShelvesCallback(callback));
        }
    }

    private class ShelvesCallback implements Callback<JsonObject> {
        private RemoteListCallback<Shelf> callback;

        ShelvesCallback(RemoteListCallback<Shelf> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // A missing body or a missing "shelves" field goes to onError, not to an empty list.
            if (response.body() == null || !response.body().has("shelves")) {
                callback.onError(new Throwable("Response object did not contain expected field 'shelves'"));
                return;
            }

            List<Shelf> shelves = new ArrayList<>();
            JsonArray items = response.body().getAsJsonArray("shelves");

            if (items != null) {
                // Process all items and build shelves
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    if (item == null) continue;

                    // As for each of these items, Build a shelf
                    Shelf shelf = new Gson().fromJson(item, Shelf.class);
                    shelf.setJson(item);

                    // Get the bounds JsonArray
                    JsonArray bounds = item.getAsJsonArray("bounds");
                    // Items without bounds are left out of both the result and the cache.
                    if (bounds == null) {
                        continue;
                    }

                    // Save the bounds
                    shelf.setBounds(bounds);

                    // Add the shelf to the shelf list
                    shelves.add(shelf);

                    // Add to our cache
                    cache.saveShelf(shelf);
                }
            }

            // Callback with shelf list
            callback.onCallback(shelves);
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            callback.onError(t);
        }
    }
}
