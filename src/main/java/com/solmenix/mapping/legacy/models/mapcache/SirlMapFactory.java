/*
 * Loads map parameters for a mapped location, preferring a cached JSON file on the device and
 * otherwise fetching them from the backend. loadParams checks ML_ID-<normId>/params.txt under
 * cacheDir; if that file is current, it parses it and calls the listener right away on the calling
 * thread, and if not, it enqueues a Retrofit call handled by MapCallback. A response body is
 * written back to that cache path and then parsed, while a failure or empty body falls back to the
 * cached file, stale or absent. Both paths share parseParams, which reads the "sirlMap" object.
 */
package com.solmenix.mapping.legacy.models.mapcache;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.MappedLocationService;
import com.solmenix.core.models.backend.SIRLRestAdapter;
import com.solmenix.core.services.LoopbackQuery;
import com.solmenix.mapping.legacy.models.SirlMapParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SirlMapFactory {
    private SIRLRestAdapter restAdapter;
    /**
     * Root of the parameter cache; each mapped location gets its own ML_ID-<id> subdirectory
     * holding a single params.txt.
     */
    private String cacheDir;

    public interface SirlMapParamsListener {
        void onParamsLoaded(SirlMapParams params);
    }

    /**
     * Only builds path strings; no directory is created here, and the per-location directory is
     * made in onResponse just before the first write.
     */
    public SirlMapFactory(Context context){
        restAdapter = Common.getRestAdapter(context);
        // Obtain local cache directory
        File mapDirectory = new File(context.getFilesDir().getPath() + "/Pictures");
        cacheDir = mapDirectory.getPath() + "/map";
    }

    /**
     * The listener may fire before this method returns (cache hit) or later from the network
     * callback, so callers must handle both orders.
     */
    public void loadParams(MappedLocation mappedLocation, SirlMapParamsListener listener){
        File paramFile = new File(cacheDir + "/ML_ID-" + Integer.toString(mappedLocation.getNormId()) + "/params.txt");
        // Check if an up-to-date cached file exists for this map
        if(paramFile.isFile() && Common.isUpToDate(paramFile)){
            // Return loaded parameters from cache

            listener.onParamsLoaded(readCachedParams(paramFile));
        }else{
            // Retrieve asynchronously
            restAdapter.get().create(MappedLocationService.class).getMap(mappedLocation.getNormId()).enqueue(new MapCallback(mappedLocation.getNormId(), listener));
        }
    }

    /**
     * Expects a root shaped like {"sirlMap": {...}}; a null root or a missing "sirlMap" returns
     * empty params, and each field is set on its own, so missing keys leave only that field unset.
     */
    private SirlMapParams parseParams(JsonObject paramRoot){
        SirlMapParams params = new SirlMapParams();
        if(paramRoot != null) {
            JsonObject paramJson = paramRoot.getAsJsonObject("sirlMap");
            if (paramJson != null) {
                try {
                    // Obtain map parameters
                    if(paramJson.has("mapParam") && !paramJson.get("mapParam").isJsonNull()) {
                        SirlMapParams.MapParam mapParam = null;
                        JsonObject mapParamJson = paramJson.getAsJsonObject("mapParam");
                        if (mapParamJson != null) {
                            try {
                                mapParam = new Gson().fromJson(mapParamJson, SirlMapParams.MapParam.class);
                            } catch (JsonIOException e) {
                                Log.e("SirlMapFactory", e.toString());
                            }
                        }
                        // Receives null when "mapParam" is not an object or Gson fails, so the
                        // params may carry no MapParam.
                        params.setParams(mapParam);
                    }

                    // Obtain map name
                    params.setMapName(LoopbackQuery.optString(paramJson, "tileSet", null));
                    params.setMapUrl(LoopbackQuery.optString(paramJson, "mapUrl", null));

                    // Obtain scale boundaries
                    if(paramJson.has("mapBound") && !paramJson.get("mapBound").isJsonNull()) {
                        JsonArray mapMetaData = paramJson.getAsJsonArray("mapBound");
                        if (mapMetaData != null) {
                            try {
                                SirlMapParams.MapScale[] scales = new SirlMapParams.MapScale[mapMetaData.size()];
                                for (int c = 0; c < mapMetaData.size(); c++) {
                                    JsonObject fix = mapMetaData.get(c).getAsJsonObject();
                                    scales[c] = new SirlMapParams.MapScale(LoopbackQuery.optInt(fix, "index"),
                                            LoopbackQuery.optDouble(fix, "x"),
                                            LoopbackQuery.optDouble(fix, "y"));
                                }
                            } catch (JsonIOException e) {
                                Log.e("SirlMapFactory", e.toString());
                            }
                        }
                    }

                    // Set map ID
                    params.setMapId(LoopbackQuery.optInt(paramJson, "mlId"));
                } catch (JsonIOException e){
                    Log.e("SirlMapFactory", e.toString());
                }
            }
        }
        return params;
    }

    /**
     * Reads only the first line, which holds the whole object because onResponse writes the body's
     * compact JSON on one line. A missing file, read error or malformed JSON is logged and yields
     * empty params, as does an empty file, where readLine returns null.
     */
    private SirlMapParams readCachedParams(File paramFile){
        SirlMapParams params = new SirlMapParams();
        try (FileInputStream fileIn = new FileInputStream(paramFile)){
            // Open cached file and read parameters
            try (BufferedReader json = new BufferedReader(new InputStreamReader(fileIn))){
                String paramJsonStr;
                if ((paramJsonStr = json.readLine()) != null) {
                    params = parseParams(new Gson().fromJson(paramJsonStr, JsonObject.class));
                }
            }
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            Log.e("SirlMapFactory", e.toString());
        }
        return params;
    }

    /**
     * Keeps the requested id so a failed request can still fall back to that location's cached
     * file.
     */
    private class MapCallback implements Callback<JsonObject> {
        int mlId;
        SirlMapParamsListener listener;

        MapCallback(int mlId, SirlMapParamsListener listener){
            this.mlId = mlId;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            Log.e("SirlMapFactory", "Unable to retrieve map object - defaulting to cache. May be outdated.", t);
            File paramFile = new File(cacheDir + "/ML_ID-" + Integer.toString(mlId) + "/params.txt");
            listener.onParamsLoaded(readCachedParams(paramFile));
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // A null body, as for a non-2xx reply, is handled as a failure; for example a 404
            // becomes IOException("HTTP 404") and the cache is read instead.
            if (response.body() == null) {
                onFailure(call, new IOException("HTTP " + response.code()));
                return;
            }
            // Cache response locally if the cached copy is not up to date
            try{
                // The cache path comes from the mlId inside the response, not the requested id; if
                // "sirlMap" or "mlId" is missing the exception is caught below, caching is skipped
                // and parsing still happens.
                File paramFile = new File(cacheDir + "/ML_ID-" + Integer.toString(response.body().getAsJsonObject("sirlMap").get("mlId").getAsInt()) + "/params.txt");
                // Rewrites the file only when Common.isUpToDate says the cached copy is not
                // current, so a fresh response does not overwrite a current cache.
                if(!Common.isUpToDate(paramFile)) {
                    Common.createFileDir(cacheDir + "/ML_ID-" + Integer.toString(response.body().getAsJsonObject("sirlMap").get("mlId").getAsInt()));
                    // Opening the stream replaces any earlier content; the default charset used
                    // here matches the one readCachedParams reads with.
                    try (FileOutputStream paramsOutput = new FileOutputStream(paramFile)){
                        // Write the response to the cache.
                        paramsOutput.write(response.body().toString().getBytes());
                    }catch(IOException e){
                        Log.e("SirlMapFactory", e.toString());
                    }
                }
            } catch(Exception e){
                Log.e("SirlMapFactory", e.toString());
            }

            // Return parsed parameters
            listener.onParamsLoaded(parseParams(response.body()));
        }
    }
}
