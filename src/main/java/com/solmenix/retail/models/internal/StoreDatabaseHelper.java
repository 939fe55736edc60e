/*
 * Keeps stores and mapped location ids in an SQLite database named locationManager and supplies
 * the table names and SQL fragments its subclass reuses. addOrUpdateStore writes a store inside
 * one transaction: it updates by id and inserts when no row matched. getStore reads a store back
 * and, unless told otherwise, hides rows that Common.isUpToDate rejects by timestamp. onUpgrade
 * drops both tables and calls onCreate, and deleteAll reuses it to empty the database, so a
 * subclass that overrides both methods clears its own tables too.
 */
package com.solmenix.retail.models.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.solmenix.core.Common;
import com.solmenix.retail.models.Store;

import java.util.HashMap;
import java.util.Locale;

public class StoreDatabaseHelper extends SQLiteOpenHelper {

    protected static final String SELECT_ALL_FROM = "SELECT * FROM ";

    protected static final String DATABASE_NAME = "locationManager";
    protected static final int DATABASE_VERSION = 3;

    protected static final String TABLE_STORES = "Store";
    protected static final String TABLE_MAPPED_LOCATION = "MappedLocations";

    protected static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";

    protected static final String FROM = " FROM ";
    protected static final String ON = " ON ";
    protected static final String AND = " AND ";
    protected static final String WHERE = " WHERE ";
    protected static final String INNER_JOIN = " INNER JOIN ";

    public StoreDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public StoreDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Returns true when the store row was updated and confirmed, or inserted. Null input returns
     * false without opening the database.
     */
    public boolean addOrUpdateStore(Store store) {
        if (store == null) {
            return false;
        }

        boolean addedSuccessfully = false;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", store.getName());
            values.put("address", store.getAddress());
            values.put("companyId", store.getCompanyId());
            values.put("promotionUrl", store.getPromotionsUrl());
            // Without a geopoint, lat and lng are left out, so an update keeps the old coordinates
            // and an insert leaves them empty.
            if (store.getGeopoint() != null) {
                values.put("lat", store.getGeopoint().latitude);
                values.put("lng", store.getGeopoint().longitude);
            }
            // Milliseconds since the epoch, which getStore passes to Common.isUpToDate.
            values.put("timestamp", System.currentTimeMillis());
            String updateClause = "id=?";
            String[] updateClauseArgs = {Long.toString(store.getId())};
            int rowCount = db.update(TABLE_STORES, values, updateClause, updateClauseArgs);

            // Exactly one updated row means the id already exists. The follow-up query reads the
            // row back and only then marks the transaction successful; otherwise endTransaction
            // rolls the update back.
            if (rowCount == 1) {
                String cols[] = {"id"};
                String whereCols[] = {"id"};

                try (Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?",
                        cols[0], TABLE_STORES, whereCols[0]), new String[]{ String.valueOf(store.getId()) }) ) {
                    if (cursor.moveToFirst()) {
                        int id_value = cursor.getInt(cursor.getColumnIndex("id"));
                        if (id_value == store.getId()) {
                            addedSuccessfully = true;
                        }

                        db.setTransactionSuccessful();
                    }
                    if(!cursor.isClosed()) cursor.close();
                }
            } else {
                // No row matched, so the id is added and the store inserted. A failed insert, such
                // as an address that another store already uses, leaves the result false.
                values.put("id", store.getId());
                if (db.insert(TABLE_STORES, null, values) != -1) {
                    addedSuccessfully = true;
                }
                db.setTransactionSuccessful();
            }
        } finally {
            // Commits only if setTransactionSuccessful was called, and ends the transaction even
            // when an exception is thrown.
            db.endTransaction();
        }

        return addedSuccessfully;
    }

    /**
     * Passes version numbers that onUpgrade does not read, only to drop and recreate every table.
     */
    public void deleteAll() {
        this.onUpgrade(this.getWritableDatabase(), 0, 0);
    }

    public Store getStore(int storeId) {
        return getStore(storeId, false);
    }

    /**
     * Returns null when no row has this id, or when the row is outdated and includeOutdated is
     * false. The try-with-resources closes the cursor and the database on every path.
     */
    public Store getStore(int storeId, boolean includeOutdated) {
        String sql = SELECT_ALL_FROM + TABLE_STORES + WHERE + "id=" + storeId;
        try( SQLiteDatabase db = this.getReadableDatabase();
             Cursor c = db.rawQuery(sql, null);) {
            if (c.moveToFirst()) {
                long timeStamp = c.getLong(c.getColumnIndex("timestamp"));
                if (includeOutdated || Common.isUpToDate(timeStamp)) {
                    Store store = new Store();
                    store.setId(c.getInt(c.getColumnIndex("id")));
                    store.setAddress(c.getString(c.getColumnIndex("address")));
                    store.setCompanyId(c.getInt(c.getColumnIndex("companyId")));
                    store.setName(c.getString(c.getColumnIndex("name")));
                    store.setPromotionsUrl(c.getString(c.getColumnIndex("promotionUrl")));
                    double lat = c.getDouble(c.getColumnIndex("lat"));
                    double lng = c.getDouble(c.getColumnIndex("lng"));
                    // The same coordinates are set both as a lat/lng map and as a LatLng.
                    HashMap<String, Double> location = new HashMap<>();
                    location.put("lat", lat);
                    location.put("lng", lng);
                    store.setLocation(location);
                    store.setGeopoint(new LatLng(lat, lng));
                    return store;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_STORE_TABLE = "CREATE TABLE " + TABLE_STORES +
                "(" +
                "id INTEGER PRIMARY KEY," +
                "companyId INTEGER," +
                "name TEXT," +
                "address TEXT UNIQUE," +
                "lat DOUBLE," +
                "lng DOUBLE," +
                "promotionUrl TEXT," +
                "timestamp INTEGER" +
                ")";

        db.execSQL(CREATE_STORE_TABLE);

        // The primary key lets the subclass's CONFLICT_IGNORE insert skip location ids that are
        // already present.
        String CREATE_MAPPED_LOCATION_TABLE = "CREATE TABLE " + TABLE_MAPPED_LOCATION +
                "(" +
                "norm_mapped_location_id INTEGER PRIMARY KEY," +
                "id INTEGER" +
                ")";

        db.execSQL(CREATE_MAPPED_LOCATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_STORES);
        db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_MAPPED_LOCATION);
        onCreate(db);
    }
}
