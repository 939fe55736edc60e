/*
 * Caches location and map data in a local SQLite database named "mapParamsManager" (schema version
 * 3), spread over six tables that onCreate builds and onUpgrade drops and rebuilds. One shared
 * instance from getInstance opens a readable and a writable handle once in its constructor, and
 * every method works through those two handles. Most writes follow the same pattern: inside a
 * transaction, update the row by its key, and insert a new row only when the update does not touch
 * exactly one row. Node configurations are stored as JSON text, and each node's MAC is also mapped
 * to its ml_id in nodeMap, so findBestNormId can turn a list of scanned MACs into an ml_id. That
 * ml_id is the key for loading node configs, locations, aisle regions and shelves, several of
 * which are returned only while Common.isUpToDate accepts their stored time.
 */
package com.solmenix.core.models.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.solmenix.core.Common;
import com.solmenix.core.models.AccessPoint;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.MappedLocationData;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.services.LoopbackQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This class manages database of the SIRL SDK SQL storage for the cache.
 */
public class MapCacheHelper extends SQLiteOpenHelper {

    /**
     * Opened once in the constructor and reused by every read; each query closes its own cursor
     * but never this handle.
     */
    private SQLiteDatabase readableDb;
    /**
     * Shared by every write method; transactions on it are begun and ended within a single method
     * call.
     */
    private SQLiteDatabase writableDb;

    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static MapCacheHelper instance;

    /**
     * This is constructor of Map Caching helper.
     * @param context Application or activity context.
     */
    protected MapCacheHelper(Context context) {
        // Version 3 is the schema version; opening a database stored with a different version
        // makes the helper call onUpgrade, which drops and recreates every table.
        super(context, "mapParamsManager", null, 3);
        // Opening the handles here runs onCreate on first use, so all tables exist before any
        // other method runs.
        readableDb = this.getReadableDatabase();
        writableDb = this.getWritableDatabase();
    }

    /**
     * Method for creating new instance or getting existing instance for singleton pattern.
     * @param context Application or activity context.
     * @return Instance of this class.
     */
    public static MapCacheHelper getInstance(Context context) {
        // Only the context from the first call is used; later calls return the same instance
        // whatever context they pass.
        if (instance == null)
            instance = new MapCacheHelper(context);
        return instance;
    }

    public void clearCache() {
        // Reuses onUpgrade to drop and recreate all six tables, so the version arguments are
        // ignored and every cached row is lost.
        onUpgrade(writableDb, 0, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets this run on a database where some tables were never created, for example
        // after a partial schema.
        db.execSQL("DROP TABLE IF EXISTS nodeMap");
        db.execSQL("DROP TABLE IF EXISTS mappedLocationId");
        db.execSQL("DROP TABLE IF EXISTS mapParam");
        db.execSQL("DROP TABLE IF EXISTS nodeConfig");
        db.execSQL("DROP TABLE IF EXISTS mapRegion");
        db.execSQL("DROP TABLE IF EXISTS Shelves");
        // Rebuilds the empty schema right away, because every other method expects all tables to
        // exist.
        onCreate(db);
        if (Common.getDebugMode()) {
            Log.d("SIRL_DBG", "CACHE: Cache was cleared.");
            Common.showLongToast("CACHE: Cache was cleared.");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // One row per (cust_id, app_id, loc_id, bld_id) quadruple; ml_id is UNIQUE, so one ml_id
        // can never point at two quadruples.
        sql = "CREATE TABLE mappedLocationId" +
                "(cust_id INTEGER," +
                "app_id INTEGER," +
                "loc_id INTEGER," +
                "bld_id INTEGER," +
                "ml_id INTEGER UNIQUE," +
                "store_id INTEGER," +
                "time_millis INTEGER," +
                "casing STRING," +
                "placement STRING," +
                "PRIMARY KEY (cust_id,app_id,loc_id,bld_id))";
        db.execSQL(sql);

        // Keyed by ml_id alone, so each ml_id has at most one set of map parameters.
        sql = "CREATE TABLE mapParam" +
                "(ml_id INTEGER PRIMARY KEY," +
                "x REAL," +
                "y REAL," +
                "pixel_width INTEGER," +
                "pixel_height INTEGER," +
                "time_millis INTEGER)";
        db.execSQL(sql);

        // Same four-id key as mappedLocationId; node_configs holds the JSON array written by
        // toJson and read back by parseSensorNodes.
        sql = "CREATE TABLE nodeConfig(" +
                "ml_id INTEGER UNIQUE," +
                "cust_id INTEGER," +
                "app_id INTEGER," +
                "loc_id INTEGER," +
                "bld_id INTEGER," +
                "node_configs TEXT," +
                "time_millis INTEGER," +
                "PRIMARY KEY (cust_id,app_id,loc_id,bld_id))";
        db.execSQL(sql);

        // mac is the key, so a MAC belongs to one ml_id at a time; saveNodeConfig replaces the
        // owner when the same MAC is saved under another ml_id.
        sql = "CREATE TABLE nodeMap" +
                "(mac TEXT UNIQUE," +
                "ml_id INTEGER," +
                "PRIMARY KEY (mac))";
        db.execSQL(sql);

        // Holds the raw aisle-region payload string exactly as passed to saveAisleRegions, one row
        // per ml_id.
        sql = "CREATE TABLE mapRegion" +
                "(ml_id INTEGER PRIMARY KEY," +
                "aisle_regions TEXT," +
                "time_millis INTEGER)";
        db.execSQL(sql);

        // A shelf is identified by the pair (ml_id, shelfId); the height column stores the shelf
        // heading, and timestamp drives the one-week cutoff in getShelves.
        sql = "CREATE TABLE Shelves" +
                "(ml_id INTEGER REFERENCES mappedLocationId(ml_id) ON UPDATE CASCADE," +
                "height REAL," +
                "shelfId INTEGER," +
                "shelfJson TEXT," +
                "timestamp INTEGER," +
                "PRIMARY KEY (ml_id,shelfId))";
        db.execSQL(sql);
    }

    /**
     * Returns false for a null config or one with no nodes, and also when the nodeConfig row
     * cannot be written; the nodeMap entries are written afterwards either way.
     */
    public boolean saveNodeConfig(MappedLocationData nodeConfig) {
        if (nodeConfig == null)
            return false;
        if (nodeConfig.getNodes().length == 0)
            return false;
        boolean result = true;
        writableDb.beginTransaction();
        try {
            try {
                // Use SQL parameters to prevent SQL injections
                ContentValues values = new ContentValues();
                values.put("ml_id", nodeConfig.getMlId());
                values.put("cust_id", nodeConfig.getCustId());
                values.put("app_id", nodeConfig.getAppId());
                values.put("loc_id", nodeConfig.getLocId());
                values.put("bld_id", nodeConfig.getBldId());
                values.put("node_configs", this.toJson(nodeConfig.getNodes()));
                values.put("time_millis",
                        Calendar.getInstance().getTimeInMillis());

                // SQL - check if such parameters were updated, if not insert new
                int updated = updateNodeConfig(nodeConfig, writableDb, values);
                // If nothing was updated, insert new record
                if (updated != 1) {
                    // SQLiteDatabase.insert reports a constraint failure by returning -1 rather
                    // than throwing.
                    long insertLocationId = writableDb.insert("nodeConfig", null, values);
                    if (insertLocationId == -1)
                        result = false;
                }
            } catch (Exception e) {
                // Marking the failure and rethrowing skips setTransactionSuccessful, so the outer
                // catch only logs the error and endTransaction rolls the write back.
                result = false;
                throw e;
            }
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("MapCacheHelper", e.toString());
        } finally {
            writableDb.endTransaction();
        }
        // Each MAC gets its own short transaction, so a failure on one node does not undo the
        // nodes before it.
        SQLiteDatabase db = writableDb;
        for (AccessPoint node : nodeConfig.getNodes()) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("ml_id", nodeConfig.getMlId());
                values.put("mac", node.getMacAddress());
                // CONFLICT_REPLACE deletes any earlier row for this MAC, so findBestNormId always
                // counts a MAC toward the ml_id saved most recently.
                db.insertWithOnConflict("nodeMap", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("MapCacheHelper", e.toString());
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Matches by substring against the stored JSON text rather than a MAC column, so any row whose
     * node JSON contains the string qualifies; only the first row found is used, and only if it is
     * still fresh.
     */
    public MappedLocationData findNodeConfigsByMac(String mac) {
        MappedLocationData result = new MappedLocationData();
        if (mac == null || mac.isEmpty()) {
            return result;
        }
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s LIKE ?",
                "time_millis",
                "cust_id",
                "app_id",
                "loc_id",
                "bld_id",
                "ml_id",
                "node_configs",
                "nodeConfig",
                "node_configs");
        // SQLite LIKE ignores ASCII case, and any % or _ inside mac also acts as a wildcard.
        readNodeConfig("%" + mac + "%", readableDb, result, sql);
        return result;
    }

    /**
     * A negative norm id returns an empty result without querying; zero is still looked up. A
     * stale row also leaves the result empty, because readNodeConfig checks the stored time.
     */
    public MappedLocationData loadNodeConfigByNormId(MappedLocation location) {
        int normId = location.getNormId();
        MappedLocationData result = new MappedLocationData();
        if (normId < 0) {
            return result;
        }
        String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=?",
                "time_millis",
                "cust_id",
                "app_id",
                "loc_id",
                "bld_id",
                "ml_id",
                "node_configs",
                "nodeConfig",
                "ml_id");
        readNodeConfig(String.valueOf(normId), readableDb, result, sql);
        return result;
    }

    /**
     * Unlike loadNodeConfigByNormId, this skips the time check, so a stale row is still returned;
     * a null location or a missing row gives an empty result.
     */
    public MappedLocationData loadNodeConfig(MappedLocation location) {
        MappedLocationData result = new MappedLocationData();
        if (location == null) {
            return result;
        }
        String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s=?",
                "cust_id",
                "app_id",
                "loc_id",
                "bld_id",
                "ml_id",
                "node_configs",
                "nodeConfig",
                "ml_id");
        String[] selectionArgs = {String.valueOf(location.getNormId())};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        try {
            // ml_id is UNIQUE in nodeConfig, so at most one row can match.
            if (cursor.moveToFirst()) {
                result.setCustId(cursor.getInt(cursor.getColumnIndex("cust_id")));
                result.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
                result.setLocId(cursor.getInt(cursor.getColumnIndex("loc_id")));
                result.setBldId(cursor.getInt(cursor.getColumnIndex("bld_id")));
                result.setMlId(cursor.getInt(cursor.getColumnIndex("ml_id")));
                result.setNodes(parseSensorNodes(cursor.getString(
                        cursor.getColumnIndex("node_configs"))));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every cached shelf for the floor id that is younger than a week and carries a JSON
     * object with a "bounds" array; an empty list means none qualified.
     */
    public List<Shelf> getShelves(int mlId) {
        List<Shelf> shelves = new ArrayList<>();
        String sql = "SELECT * FROM Shelves WHERE ml_id=" + mlId;
        Cursor cursor = readableDb.rawQuery(sql, null);
        try {
        if (cursor.moveToFirst())
            do {
                long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                // Skip shelves cached more than a week ago
                if (System.currentTimeMillis() - timeStamp > 604800000L)
                    continue;
                int floorId = (int) cursor.getLong(cursor.getColumnIndex("ml_id"));
                int shelfId = cursor.getInt(cursor.getColumnIndex("shelfId"));
                // The height column stores the heading that saveShelf wrote from getHeading.
                double heading = cursor.getDouble(cursor.getColumnIndex("height"));
                String shelfJson = cursor.getString(cursor.getColumnIndex("shelfJson"));
                Shelf shelf = new Shelf();
                shelf.setFloorId(floorId);
                shelf.setHeading(heading);
                shelf.setShelfId(shelfId);
                // Rows whose JSON fails to parse, parses to null, or has no "bounds" member are
                // dropped instead of being returned half-filled.
                try {
                    JsonObject json = new Gson().fromJson(shelfJson, JsonObject.class);
                    if (json == null)
                        continue;
                    shelf.setJson(json);
                    JsonArray bounds = shelf.getJson().getAsJsonArray("bounds");
                    if (bounds == null)
                        continue;
                    shelf.setBounds(bounds);
                } catch (JsonParseException e) {
                    continue;
                }
                shelves.add(shelf);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return shelves;
    }

    /**
     * Upserts a shelf by (floorId, shelfId). Each save writes a new timestamp, which restarts the
     * one-week window in getShelves.
     */
    public boolean saveShelf(Shelf shelf) {
        if (shelf == null)
            return false;
        boolean result = false;
        writableDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ml_id", shelf.getFloorId());
            values.put("shelfId", shelf.getShelfId());
            values.put("height", shelf.getHeading());
            values.put("shelfJson",
                    shelf.getJson() != null ? shelf.getJson().toString() : null);
            values.put("timestamp", System.currentTimeMillis());

            int affectedLine = writableDb.update("Shelves", values,
                    "ml_id=? AND shelfId=?",
                    new String[]{Integer.toString(shelf.getFloorId()), Integer.toString(shelf.getShelfId())});
            // Exactly one updated row means the shelf already existed; any other count falls
            // through to an insert.
            if (affectedLine == 1) {
                result = true;
                writableDb.setTransactionSuccessful();
            } else {
                long insertId = writableDb.insert("Shelves",
                        null, values);
                if (insertId != -1)
                    result = true;
                // The transaction is committed even when the insert returned -1; nothing was
                // written in that case, and only result reports the failure.
                writableDb.setTransactionSuccessful();
            }
        } finally {
            writableDb.endTransaction();
        }
        return result;
    }

    public boolean saveAisleRegions(String result) {
        int mlId;
        try {
            JsonObject json = new Gson().fromJson(result, JsonObject.class);
            // The row key comes from aisleRegions.mlId inside the payload, and the full payload
            // string is stored as is. A payload that is malformed or lacks these members is not
            // stored.
            mlId = json.getAsJsonObject("aisleRegions").get("mlId").getAsInt();
        } catch (RuntimeException e) {
            Log.e("MapCacheHelper", e.toString());
            return false;
        }

        boolean statusCode = false;
        writableDb.beginTransaction();
        try {
            // SQL - check if such parameters were updated, if not insert new
            ContentValues values = new ContentValues();
            values.put("ml_id", mlId);
            // The original string is stored, not the parsed object, so getAisleRegions returns
            // exactly what was saved.
            values.put("aisle_regions", result);
            values.put("time_millis", Calendar.getInstance().getTimeInMillis());

            // Keyed by the mlId taken from the payload, so saving a newer payload for the same
            // mlId replaces the older one.
            int updated = writableDb.update("mapRegion",
                    values, "ml_id=?",
                    new String[]{String.valueOf(mlId)});
            // If nothing was updated, insert new record
            if (updated != 1) {
                long insertLocationId = writableDb.insert("mapRegion", null, values);
                if (insertLocationId == -1)
                    statusCode = false;
                else
                    statusCode = true;
                writableDb.setTransactionSuccessful();
            } else {
                writableDb.setTransactionSuccessful();
                statusCode = true;
            }
        } catch (Exception e) {
            Log.e("MapCacheHelper", e.toString());
        } finally {
            writableDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * Fills normId and storeId on the object passed in and returns that same object. With no
     * matching row it comes back unchanged, and no freshness check is made.
     */
    public MappedLocation loadLocationIds(MappedLocation location) {
        String[] selectionArgs;
        if (location == null) {
            return null;
        }
        String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s" +
                        " WHERE %s=? AND %s=? AND %s=? AND %s=?",
                "ml_id",
                "casing",
                "placement",
                "store_id",
                "mappedLocationId",
                "cust_id",
                "app_id",
                "loc_id",
                "bld_id");
        // The four ids are bound in the same order as the placeholders in the WHERE clause.
        selectionArgs = new String[]{String.valueOf(location.getCustId()),
                String.valueOf(location.getAppId()), String.valueOf(location.getLocId()),
                String.valueOf(location.getBldId())};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                location.setNormId(cursor.getInt(cursor.getColumnIndex("ml_id")));
                location.setStoreId(cursor.getInt(cursor.getColumnIndex("store_id")));
            }
        } finally {
            cursor.close();
        }
        return location;
    }

    /**
     * Returns null for a norm id of zero or below, for a missing row, and for a row that
     * Common.isUpToDate rejects; otherwise it builds a new location with normId set to the
     * argument.
     */
    public MappedLocation loadLocation(int normId) {
        MappedLocation location = null;
        if (normId <= 0)
            return null;
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s" +
                        " WHERE %s=?",
                "time_millis",
                "cust_id",
                "app_id",
                "loc_id",
                "bld_id",
                "casing",
                "placement",
                "store_id",
                "mappedLocationId",
                "ml_id");
        Cursor cursor = readableDb.rawQuery(sql, new String[]{String.valueOf(normId)});
        try {
            if (cursor.moveToFirst()) {
                long timeMillis = cursor.getLong(
                        cursor.getColumnIndex("time_millis"));
                if (Common.isUpToDate(timeMillis)) {
                    location = new MappedLocation();
                    location.setCustId(cursor.getInt(
                            cursor.getColumnIndex("cust_id")));
                    location.setAppId(cursor.getInt(
                            cursor.getColumnIndex("app_id")));
                    location.setBldId(cursor.getInt(
                            cursor.getColumnIndex("bld_id")));
                    location.setLocId(cursor.getInt(
                            cursor.getColumnIndex("loc_id")));
                    location.setStoreId(cursor.getInt(
                            cursor.getColumnIndex("store_id")));
                    location.setNormId(normId);
                }
            }
        } finally {
            cursor.close();
        }
        return location;
    }

    /**
     * Upserts by ml_id. The four ids, store_id and time are updated in place, and ml_id is added
     * to the values only when a new row has to be inserted.
     */
    public boolean saveLocation(MappedLocation location) {
        boolean result = false;
        if (location == null || !location.isValid()) {
            return false;
        }
        writableDb.beginTransaction();
        try {
            // Use SQL parameters to prevent SQL injections
            ContentValues values = new ContentValues();
            values.put("cust_id", location.getCustId());
            values.put("app_id", location.getAppId());
            values.put("loc_id", location.getLocId());
            values.put("bld_id", location.getBldId());
            values.put("store_id", location.getStoreId());
            values.put("time_millis",
                    Calendar.getInstance().getTimeInMillis());

            // SQL - check if such parameters were updated, if not insert new
            int updated = writableDb.update(
                    "mappedLocationId", values,
                    "ml_id=?",
                    new String[]{Integer.toString(location.getNormId())});
            if (updated == 1) {
                result = true;
                writableDb.setTransactionSuccessful();
            } else {
                // Worked case: if another ml_id already owns the same four ids, the insert breaks
                // the primary key, returns -1, and result stays false.
                values.put("ml_id",
                        location.getNormId());
                long insertLocationId = writableDb.insert(
                        "mappedLocationId", null, values);
                if (insertLocationId != -1) {
                    result = true;
                }
                writableDb.setTransactionSuccessful();
            }
        } finally {
            writableDb.endTransaction();
        }
        return result;
    }

    /**
     * Builds one placeholder per MAC, for example "(?,?,?)" for three MACs, and counts how many of
     * them each ml_id owns in nodeMap.
     */
    public int findBestNormId(List<String> macs) {
        StringBuilder macsQuery = new StringBuilder();
        macsQuery.append("(");
        for (int i = 0; i < macs.size(); i++) {
            macsQuery.append("?");
            if (i < macs.size() - 1)
                macsQuery.append(",");
        }
        macsQuery.append(")");
        String sql = String.format(Locale.US, "SELECT %s, COUNT(%s) AS %s FROM %s WHERE %s IN %s GROUP BY %s",
                "ml_id",
                "ml_id",
                "mlCount", "nodeMap",
                "mac", macsQuery.toString(), "ml_id");
        Cursor cursor = readableDb.rawQuery(sql, macs.toArray(new String[0]));
        int maxRow = 0;
        int normId = -1;
        try {
            if (cursor.moveToFirst())
                do {
                    int mlCount = cursor.getInt(cursor.getColumnIndex("mlCount"));
                    // The strict comparison keeps the first ml_id reached when two are tied for
                    // the highest count.
                    if (mlCount > maxRow) {
                        maxRow = mlCount;
                        normId = cursor.getInt(cursor.getColumnIndex("ml_id"));
                    }
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        // The winner needs matches for at least half the MACs, using integer division. With 5 MACs
        // the threshold is 2, so a best count of 1 returns -1; with 1 MAC the threshold is 0, but
        // normId is still -1 if nothing matched.
        if (maxRow < macs.size() / 2)
            normId = -1;
        return normId;
    }

    /**
     * Returns the stored payload whatever its age, or an empty string when the location is null or
     * has no row.
     */
    public String getAisleRegions(MappedLocation location) {
        if (location == null)
            return "";
        String result = "";
        String sql = String.format(Locale.US, "SELECT %s, %s FROM %s WHERE %s=?",
                "ml_id",
                "aisle_regions",
                "mapRegion",
                "ml_id");
        String[] selectionArgs = {String.valueOf(location.getNormId())};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("aisle_regions"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Same lookup as getAisleRegions, but a row that Common.isUpToDate rejects gives an empty
     * string, the same as a missing row.
     */
    public String getFreshAisleRegions(MappedLocation location) {
        if (location == null)
            return "";
        String result = "";
        String sql = String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=?",
                "time_millis",
                "ml_id",
                "aisle_regions",
                "mapRegion",
                "ml_id");
        String[] selectionArgs = {String.valueOf(location.getNormId())};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                long time = cursor.getLong(cursor.getColumnIndex("time_millis"));
                if (Common.isUpToDate(time)) {
                    result = cursor.getString(cursor.getColumnIndex("aisle_regions"));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The property names here must match those read in parseSensorNodes, or stored values would
     * not come back. An empty array serializes as "[]".
     */
    private String toJson(AccessPoint[] nodes) {
        JsonArray jsonResult = new JsonArray();
        try {
            for (AccessPoint node : nodes) {
                JsonObject jsonNode = new JsonObject();
                jsonNode.addProperty("MAC", node.getMacAddress());
                jsonNode.addProperty("roomId", node.getRoomId());
                jsonNode.addProperty("nodeId", node.getNodeId());
                jsonNode.addProperty("x", node.getX());
                jsonNode.addProperty("xMinimum", node.getXMin());
                jsonNode.addProperty("xMaximum", node.getXMax());
                jsonNode.addProperty("y", node.getY());
                jsonNode.addProperty("yMinimum", node.getYMin());
                jsonNode.addProperty("yMaximum", node.getYMax());
                jsonNode.addProperty("z", node.getZ());
                jsonNode.addProperty("zMinimum", node.getZMin());
                jsonNode.addProperty("zMaximum", node.getZMax());
                jsonNode.addProperty("xa", node.getXa());
                jsonNode.addProperty("ya", node.getYa());
                jsonNode.addProperty("za", node.getZa());
                jsonNode.addProperty("rotationOrder", node.getRotationOrder());
                jsonNode.addProperty("pathLoss", node.getPathLoss());
                jsonResult.add(jsonNode);
            }
        } catch (JsonIOException e) {
            Log.e("MapCacheHelper", e.toString());
        }
        return jsonResult.toString();
    }

    /**
     * Turns the stored JSON array back into access points, keeping array positions so result[i]
     * comes from element i; missing members are filled by the LoopbackQuery opt helpers.
     */
    private AccessPoint[] parseSensorNodes(String nodesConfigsJSON) {
        JsonArray configuration;
        try {
            configuration = new Gson().fromJson(nodesConfigsJSON, JsonArray.class);
            AccessPoint[] result = new AccessPoint[configuration.size()];
            for (int i = 0; i < configuration.size(); i++) {
                JsonElement element = configuration.get(i);
                JsonObject nodeConfig = element.getAsJsonObject();
                if (nodeConfig != null) {
                    AccessPoint node = new AccessPoint();
                    node.setMacAddress(LoopbackQuery.optString(nodeConfig, "MAC", null));
                    node.setRoomId(LoopbackQuery.optInt(nodeConfig, "roomId"));
                    node.setNodeId(LoopbackQuery.optInt(nodeConfig, "nodeId"));
                    node.setX(LoopbackQuery.optDouble(nodeConfig, "x"));
                    node.setXMin(LoopbackQuery.optDouble(nodeConfig, "xMinimum"));
                    node.setXMax(LoopbackQuery.optDouble(nodeConfig, "xMaximum"));
                    node.setY(LoopbackQuery.optDouble(nodeConfig, "y"));
                    node.setYMin(LoopbackQuery.optDouble(nodeConfig, "yMinimum"));
                    node.setYMax(LoopbackQuery.optDouble(nodeConfig, "yMaximum"));
                    node.setZ(LoopbackQuery.optDouble(nodeConfig, "z"));
                    node.setZMin(LoopbackQuery.optDouble(nodeConfig, "zMinimum"));
                    node.setZMax(LoopbackQuery.optDouble(nodeConfig, "zMaximum"));
                    node.setXa(LoopbackQuery.optDouble(nodeConfig, "xa"));
                    node.setYa(LoopbackQuery.optDouble(nodeConfig, "ya"));
                    node.setZa(LoopbackQuery.optDouble(nodeConfig, "za"));
                    node.setRotationOrder(LoopbackQuery.optInt(nodeConfig, "rotationOrder"));
                    node.setPathLoss(LoopbackQuery.optInt(nodeConfig, "pathLoss"));
                    result[i] = node;
                }
            }
            return result;
        } catch (JsonIOException e) {
            Log.e("MapCacheHelper", e.toString());
            return new AccessPoint[0];
        }
    }

    /**
     * Matches ml_id as well as the four key ids, so a row with the same four ids but a different
     * ml_id is not updated, and the caller falls back to an insert.
     */
    private int updateNodeConfig(MappedLocationData nodeConfig, SQLiteDatabase writableDb, ContentValues values) {
        return writableDb.update("nodeConfig",
                values,
                "cust_id=? AND app_id=? AND loc_id=? AND bld_id=? AND ml_id=?",
                new String[]{String.valueOf(nodeConfig.getCustId()),
                        String.valueOf(nodeConfig.getAppId()),
                        String.valueOf(nodeConfig.getLocId()),
                        String.valueOf(nodeConfig.getBldId()),
                        String.valueOf(nodeConfig.getMlId())});
    }

    /**
     * Shared by the two node-config finders. The query must select time_millis plus the six
     * columns read below and take one bound argument, and result is left untouched when the first
     * row is missing or stale.
     */
    private void readNodeConfig(String queryParam, SQLiteDatabase db,
                                MappedLocationData result, String sqlQuery) {
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{queryParam});
        try {
            if (cursor.moveToFirst()) {
                long timeMillis = cursor.getLong(
                        cursor.getColumnIndex("time_millis"));
                // Only the first row is checked, so for the LIKE search a stale first match hides
                // any fresher rows after it.
                if (Common.isUpToDate(timeMillis)) {
                    result.setCustId(cursor.getInt(
                            cursor.getColumnIndex("cust_id")));
                    result.setAppId(cursor.getInt(
                            cursor.getColumnIndex("app_id")));
                    result.setLocId(cursor.getInt(
                            cursor.getColumnIndex("loc_id")));
                    result.setBldId(cursor.getInt(
                            cursor.getColumnIndex("bld_id")));
                    result.setMlId(cursor.getInt(
                            cursor.getColumnIndex("ml_id")));
                    result.setNodes(parseSensorNodes(
                            cursor.getString(cursor.getColumnIndex("node_configs"))));
                }
            }
        } finally {
            cursor.close();
        }
    }
}
