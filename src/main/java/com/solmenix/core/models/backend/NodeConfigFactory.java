/*
 * Fetches per-location node (access point) configurations from a local cache or a REST backend,
 * and blacklists node MACs for locations the server flags as ignored. loadNodeConfig answers from
 * MapCacheHelper when the cached entry is complete, and otherwise enqueues a request that
 * NodeConfigAdapter handles. loadNodeConfigs always goes to the server, and NodeConfigListAdapter
 * handles that reply. Both adapters turn JSON into MappedLocationData through parseNodeConfig and
 * write each parsed result back to the shared cache. Ignored locations never reach the callback;
 * the MACs of their nodes go to the blacklist database instead.
 */
package com.solmenix.core.models.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.solmenix.core.Common;
import com.solmenix.core.models.AccessPoint;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.MappedLocationData;
import com.solmenix.core.models.backend.callbacks.RemoteListAdapter;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.backend.callbacks.RemoteObjectAdapter;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.BlacklistDatabaseHelper;
import com.solmenix.core.models.internal.MapCacheHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import retrofit2.Call;
import retrofit2.Response;

public class NodeConfigFactory extends RemoteFactory
{
    /**
     * Supplied by the caller. Single loads read it, and both adapters write to it after each
     * non-null parse.
     */
    private MapCacheHelper cache;
    private BlacklistDatabaseHelper dbHelper;

    public NodeConfigFactory(Context c, MapCacheHelper cache)
    {
        super(c);
        this.cache = cache;
        dbHelper = BlacklistDatabaseHelper.getInstance(c);
    }

    /**
     * Initiates node config load process.
     *
     * @param ml The mapped location whose nodes to retrieve config for
     * @param callback Executed after node config load process is complete
     */
    public void loadNodeConfig(MappedLocation ml, RemoteObjectCallback<MappedLocationData> callback)
    {
        // The entry is looked up by the location's norm id. Only a complete entry skips the
        // network request, and then the callback runs synchronously on the caller's thread.
        MappedLocationData cachedConfig = cache.loadNodeConfigByNormId(ml);

        if (cachedConfig.isComplete()) {
            if (Common.getDebugMode()) {
                StringBuilder report = new StringBuilder();
                report.append("SirlNodeConfigFactory:\n");
                report.append("Configuration for ").append(cachedConfig.getNodes().length).append(" nodes retrieved from cache.");
                // The toast shows only the node count; the full parameter and per-node description
                // goes only to the debug log.
                Common.showLongToast(report.toString());

                report.append("\n\n");
                report.append("Parameters:").append("\n");
                report.append(cachedConfig.describe()).append("\n");

                for (AccessPoint ap : cachedConfig.getNodes()) {
                    report.append(ap.describe()).append("\n");
                }

                Log.d("SIRL_DBG", report.toString());
            }

            callback.onCallback(cachedConfig);
        }
        else {
            // A network failure does not reach the callback as an error: NodeConfigAdapter falls
            // back to the cached config instead.
            MappedLocationService service = Common.getRestAdapter(mContext).get().create(MappedLocationService.class);

            Call<JsonElement> call = service.getNodeConfig(ml.getNormId());
            call.enqueue(new NodeConfigAdapter(ml, callback));
        }
    }

    /**
     * Initiates process to load node configurations for a list of node ids.
     *
     * @param nodeIds - A list of node ids
     * @param callback - Executed after node config load process is complete
     */
    public void loadNodeConfigs(List<String> nodeIds, final RemoteListCallback<MappedLocationData> callback)
    {
        RelevantNodesService service = Common.getRestAdapter(mContext).get().create(RelevantNodesService.class);

        // Builds a JSON array of quoted ids with percent-encoded brackets, because the query
        // parameter is declared encoded and passed through as is. For ids a and b the value is
        // %5B"a","b"%5D, and an empty list gives %5B%5D.
        StringBuilder b = new StringBuilder();
        b.append("%5B");
        boolean first = true;
        for (ListIterator<String> i = nodeIds.listIterator(); i.hasNext(); ) {
            if (!first)
                b.append(",");
            b.append("\"").append(i.next()).append("\"");
            first = false;
        }
        b.append("%5D");

        Call<JsonElement> call = service.getRelevantNodes(b.toString());
        // Unlike the single load, this path neither reads the cache first nor falls back to it on
        // failure.
        call.enqueue(new NodeConfigListAdapter(callback));
    }


    /*
     * Parses a node config JSON object from a server response.
     */
    private MappedLocationData parseNodeConfig(JsonObject jsonObj, MappedLocation ml)
    {
        // Any exception, for example from a missing nodeConfig array, is logged and turns into a
        // null result, which callers must check.
        try {
            Gson gson = new Gson();

            JsonArray nodeConfigs = jsonObj.getAsJsonArray("nodeConfig");
            AccessPoint[] nodeConfigs2 = new AccessPoint[nodeConfigs.size()];

            for (int i = 0; i < nodeConfigs.size(); i++)
            {
                JsonElement config = nodeConfigs.get(i);
                nodeConfigs2[i] = gson.fromJson(config, AccessPoint.class);
            }

            // Removes the array from the passed object, which mutates the caller's object, so that
            // Gson maps the remaining fields into MappedLocationData on their own. The nodes are
            // then attached from the separately parsed array.
            jsonObj.remove("nodeConfig");

            MappedLocationData mld = gson.fromJson(jsonObj, MappedLocationData.class);
            mld.setNodes(nodeConfigs2);

            // A supplied location's norm id takes precedence. Otherwise the id comes from the JSON
            // mlId field and is used only when positive, so an absent field (read as -1) or 0
            // leaves whatever Gson set.
            if (ml != null) {
                mld.setMlId(ml.getNormId());
            } else {
                JsonElement mlIdEl = jsonObj.get("mlId");
                int mlId = (mlIdEl != null ? mlIdEl.getAsInt() : -1);
                if (mlId > 0) {
                    mld.setMlId(mlId);
                }
            }

            return mld;
        } catch (Exception e) {
            Log.e("Loopback", e.toString());
            return null;
        }
    }


    /**
     * Turns the relevantNodes reply into a list of configs, caching each one, and reports
     * transport failures to the callback as errors.
     */
    private class NodeConfigListAdapter extends RemoteListAdapter<MappedLocationData, JsonElement>
    {
        NodeConfigListAdapter (RemoteListCallback<MappedLocationData> callback) {
            super(callback);
        }

        @Override
        public List<MappedLocationData> convertResult(Response<JsonElement> response) throws Exception
        {
            JsonElement jsonElem = response.body();
            // A null body, as Retrofit gives for a non-success response, or any non-object JSON
            // makes convertResult throw, and the exception propagates out.
            if (jsonElem == null || !jsonElem.isJsonObject()) {
                throw new Exception("Invalid Response: response body is not a valid JSON Object");
            }

            JsonObject obj = jsonElem.getAsJsonObject();
            if (!obj.has("locations")) {
                throw new Exception("Response object did not contain expected field 'locations'");
            }

            ArrayList<MappedLocationData> list = new ArrayList<>();

            try {
                JsonArray arr = obj.get("locations").getAsJsonArray();

                for (int i = 0; i < arr.size(); i++) {
                    // Entries are handled one at a time. A JsonParseException in one entry is
                    // logged and drops only that entry, while one thrown while reading the
                    // locations array itself is rethrown.
                    try {
                        JsonObject config = arr.get(i).getAsJsonObject();

                        /*
                        * Locations flagged with "ignore" are not returned; instead the MAC
                        * address of each of their nodes is added to the macBlacklist table.
                        */
                        if (config.has("ignore") && config.get("ignore").getAsBoolean()) {
                            storeMacBlacklist(config);
                        } else {
                            // An entry that fails to parse comes back null and is left out of both
                            // the cache and the returned list.
                            MappedLocationData cfg = parseNodeConfig(config, null);
                            if (cfg != null) {
                                cache.saveNodeConfig(cfg);
                                list.add(cfg);
                            }
                        }
                    } catch (JsonParseException e) {
                        Log.e("Loopback", e.toString());
                    }
                }
            } catch (JsonParseException e) {
                Log.e("Loopback", e.toString());
                throw e;
            }

            if (Common.getDebugMode())
            {
                StringBuilder report = new StringBuilder();
                report.append("SirlNodeConfigFactory:\n");
                report.append("Configuration for ").append(list.size()).append(" locations and ");

                // Sums node counts over all returned locations; for example, locations with 3 and
                // 5 nodes report 8 nodes. Ignored locations are not counted.
                int count = 0;
                for (MappedLocationData mld : list) {
                    count += mld.getNodes().length;
                }
                report.append(count).append(" nodes retrieved from cloud.");
                Common.showLongToast(report.toString());
            }

            return list;
        }

        @Override
        public void onFailure(Call<JsonElement> call, Throwable t)
        {
            Log.e("Loopback", "Unable to retrieve multiple node configs.", t);
            // The list load reports the failure as an error rather than falling back to cached
            // data.
            mCallback.onError(t);
        }

        /*
         * Records all MAC addresses in the MappedLocationData object as blacklisted.
         * The blacklisted MACs are stored in the macBlacklist table in the DB with
         * the mlId and current timestamp.
         */
        private void storeMacBlacklist(JsonObject config)
        {

            MappedLocationData mld = null;
            try {
                // Any exception while parsing or setting the id is logged. If no config was
                // produced, the null check below returns without touching the database.
                mld = parseNodeConfig(config, null);

                JsonElement mlIdEl = config.get("mlId");
                int mlId = (mlIdEl != null ? mlIdEl.getAsInt() : -1);
                if (mlId > 0) {
                    mld.setMlId(mlId);
                }

            } catch (Exception e) {
                Log.e("Loopback", e.toString());
            }

            if (mld == null) {

                return;
            }

            long currentTimeMillis;

            AccessPoint[] nodes;
            nodes = mld.getNodes();

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // An empty node list writes nothing. Every row of one batch shares one timestamp and
            // is inserted inside a single transaction, so either all of the location's MACs are
            // recorded or none are. A conflicting existing row is replaced, which refreshes its
            // ml_id and time.
            if (nodes.length != 0) {

                currentTimeMillis = System.currentTimeMillis();

                db.beginTransaction();
                try {
                    for (AccessPoint ap : nodes) {
                        ContentValues values = new ContentValues();
                        values.put("mac", ap.getMacAddress());
                        values.put("ml_id", mld.getMlId());
                        values.put("time_millis", currentTimeMillis);

                        db.insertWithOnConflict(
                                "macBlacklist",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE
                        );
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }


    /**
     * Handles the single-location reply, and answers a failed request from the cache instead of
     * with an error.
     */
    private class NodeConfigAdapter extends RemoteObjectAdapter
    {
        private MappedLocation location;

        NodeConfigAdapter(MappedLocation location, RemoteObjectCallback<MappedLocationData> callback) {
            super(callback);
            this.location = location;
        }

        @Override
        public Object convertResult(Response response) throws Exception
        {
            // Expects the node config nested under a top-level sirlNodeConfig object. The location
            // passed in supplies the mlId.
            JsonElement je = ((JsonElement)response.body()).getAsJsonObject();
            JsonObject nodeConfig = je.getAsJsonObject().getAsJsonObject("sirlNodeConfig");

            MappedLocationData mld = parseNodeConfig(nodeConfig, location);
            // A null parse result is not cached and is still returned as the result.
            if (mld != null) {
                cache.saveNodeConfig(mld);
            }


            if (Common.getDebugMode())
            {
                if (mld != null)
                {
                    StringBuilder report = new StringBuilder();
                    report.append("SirlNodeConfigFactory:\n");
                    report.append("Configuration for ").append(mld.getNodes().length).append(" nodes retrieved from cloud.");
                    Common.showLongToast(report.toString());

                    report.append("\n\n");
                    report.append("Parameters:").append("\n");
                    report.append(mld.describe()).append("\n");

                    for (AccessPoint ap : mld.getNodes()) {
                        report.append(ap.describe()).append("\n");
                    }

                    Log.d("SIRL_DBG", report.toString());
                }
                else
                {
                    Common.showLongToast("SirlNodeConfigFactory:\nNo valid config returned.");
                    Log.d("SIRL_DBG", "SirlNodeConfigFactory:\nNo valid config returned.");
                }
            }

            return mld;
        }

        @Override
        public void onFailure(Call call, Throwable t)
        {
            Log.e("Loopback", "Unable to retrieve node config - defaulting to cache. May be outdated.", t);
            // Uses cache.loadNodeConfig rather than the norm-id lookup made up front, and passes
            // its result on without checking completeness.
            mCallback.onCallback(cache.loadNodeConfig(location));
        }
    }
}
