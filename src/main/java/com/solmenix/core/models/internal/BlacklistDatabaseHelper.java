/*
 * Defines a local SQLite database with two blacklist tables, one keyed by customer, app, location
 * and building ids and one keyed by MAC address, and hands out one shared helper for it.
 */
package com.solmenix.core.models.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Maintains an open connection to a SQLite database storing SIRL location blacklisting data
 */
public class BlacklistDatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "BlacklistDatabase";

    /**
     * Created on the first getInstance call; the Context passed at that call is the one kept, and
     * later ones are ignored.
     */
    private static BlacklistDatabaseHelper instance = null;

    private BlacklistDatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static BlacklistDatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new BlacklistDatabaseHelper(ctx);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key allows one row per combination of the four ids.
        String createMlBlacklist =
            "CREATE TABLE mlBlacklist(" +
                "cust_id INTEGER," +
                "app_id INTEGER," +
                "loc_id INTEGER," +
                "bld_id INTEGER," +
                "time_millis INTEGER," +
                "PRIMARY KEY (cust_id,app_id,loc_id,bld_id)" +
            ")";
        // Keyed by mac alone, so a MAC has at most one row whatever its ml_id.
        String createMacBlacklist =
            "CREATE TABLE macBlacklist(" +
                "ml_id INTEGER," +
                "mac TEXT," +
                "time_millis INTEGER," +
                "PRIMARY KEY (mac)" +
            ")";

        db.execSQL(createMlBlacklist);
        db.execSQL(createMacBlacklist);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces the default downgrade handling, which throws, so existing
        // tables and rows stay in place.
        db.setVersion(oldVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all stored rows and recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS mlBlacklist");
        db.execSQL("DROP TABLE IF EXISTS macBlacklist");
        onCreate(db);
    }

}
