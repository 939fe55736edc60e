/*
 * Loads the aisle-region JSON for a mapped location and hands it to the caller's callback as a raw
 * string. A non-empty result from the cache's fresh lookup is answered at once; otherwise the
 * backend is queried with the location's norm id. A successful response is parsed, saved to the
 * cache, and returned through the adapter's convertResult, while a failed request falls back to
 * the cache's getAisleRegions lookup, which the log says may be outdated. In debug mode both paths
 * show a toast with the region count and log every region.
 */
package com.solmenix.core.models.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteObjectAdapter;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.MapCacheHelper;

import retrofit2.Call;
import retrofit2.Response;

public class MapRegionFactory extends RemoteFactory {
    /**
     * Read for region JSON before any request, and written with each successful backend response.
     */
    private MapCacheHelper cache;

    public MapRegionFactory(Context context, MapCacheHelper cache) {
        super(context);

        this.cache = cache;
    }

    public void loadRegions(MappedLocation location, RemoteObjectCallback<String> callback) {

        // Get the regions from local storage first
        String json = cache.getFreshAisleRegions(location);
        // Expects a non-null string from the cache; an empty one means nothing usable is cached,
        // so control falls through to the network request.
        if (!json.isEmpty()) {
            // In debug mode, report and dump the cached regions
            try {
                // The JSON is parsed only in debug mode; otherwise the cached text is passed on
                // without being read.
                Gson gson = new Gson();
                if (Common.getDebugMode()) {
                    StringBuilder sb = new StringBuilder();

                    // Expects the shape {aisleRegions: {regions: [...]}}; a missing member makes a
                    // chained getter fail with an exception other than JsonIOException, which
                    // leaves loadRegions uncaught.
                    JsonArray array = gson.fromJson(json, JsonObject.class)
                            .getAsJsonObject("aisleRegions")
                            .getAsJsonArray("regions");

                    sb.append("MapRegionsFactory:\n");
                    sb.append(array.size());
                    sb.append(" map regions retrieved from cache.");
                    // The toast is shown before the dump is appended, so only the log gets the
                    // full region list.
                    Common.showLongToast(sb.toString());

                    sb.append("\n\nDump:\n");
                    for (int i = 0; i < array.size(); i++) {
                        sb.append(array.get(i).toString());
                    }

                    Log.d("SIRL_DBG", sb.append("\n").toString());
                }

                callback.onCallback(json);
                // Returning here keeps the network request from also being sent for a cache hit.
                return;
            } catch (JsonIOException loopbackError) {

                // Log the error
                Log.e("Loopback", loopbackError.toString());
                // The caller receives an empty string rather than an error on this failure.
                callback.onCallback("");
                return;
            }
        }

        // Design the call
        mRestAdapter.get()
                .create(MappedLocationService.class)
                .getAisleRegions(location.getNormId())
                .enqueue(new MapRegionFactory.RegionsCallback(location, callback));
    }

    /**
     * Bridges the Retrofit response to the caller's callback through RemoteObjectAdapter, keeping
     * the location so the failure path can look up its cached regions.
     */
    private class RegionsCallback extends RemoteObjectAdapter {
        private MappedLocation location;

        RegionsCallback(MappedLocation location, RemoteObjectCallback<String> callback) {
            super(callback);

            this.location = location;
        }

        @Override
        public Object convertResult(Response response) throws Exception {
            String json = ((JsonElement) response.body()).toString();
            // Because this lookup runs before saveAisleRegions, a body without
            // aisleRegions.regions throws here and nothing is cached.
            JsonArray array = ((JsonElement) response.body()).getAsJsonObject()
                    .get("aisleRegions").getAsJsonObject()
                    .get("regions").getAsJsonArray();

            // Save the locations in our map cache for offline use
            cache.saveAisleRegions(json);

            if (Common.getDebugMode()) {
                StringBuilder sb = new StringBuilder();

                sb.append("MapRegionsFactory:\n");
                sb.append(array.size());
                sb.append(" map regions retrieved from cloud.");
                Common.showLongToast(sb.toString());

                sb.append("\n\nDump:\n");
                for (int i = 0; i < array.size(); i++) {
                    sb.append(array.get(i).toString());
                }

                Log.d("SIRL_DBG", sb.append("\n").toString());
            }

            // The same JSON text that was cached is what the caller receives.
            return json;
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Log.e("Loopback", "Unable to retrieve regions - defaulting to cache. May be outdated.", t);
            // Uses getAisleRegions rather than the getFreshAisleRegions lookup from loadRegions,
            // so older cached data can still be returned.
            mCallback.onCallback(cache.getAisleRegions(this.location));
        }
    }
}
