/*
 * Caches products and their positions at mapped locations in the same SQLite database as the store
 * tables, adding Product and ProductLocations tables beside them. One shared instance comes from
 * getInstance. Each method opens the database, runs one statement or query, and closes it again.
 * addStoreProduct also puts the location id into MappedLocations, so the inner join in getProducts
 * has a row to match. Location rows carry a UTC timestamp, which clearOutdatedEntries uses to
 * expire them after eight hours.
 */
package com.solmenix.retail.models.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solmenix.retail.models.Product;
import com.solmenix.retail.models.StoreProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RetailCacheHelper extends StoreDatabaseHelper {

    /**
     * Hides the parent's version 3 and is passed to the super constructor. Because it is higher, a
     * database file built at a lower version goes through onUpgrade, which drops and rebuilds
     * every table.
     */
    protected static final int DATABASE_VERSION = 3002;

    /**
     * Created on the first getInstance call and reused after that, so the context argument of any
     * later call is ignored.
     */
    private static RetailCacheHelper instance;
    /**
     * The constructor sets this to UTC. Its text, with a literal T and Z around the UTC time, is
     * what strftime in clearOutdatedEntries parses back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    private RetailCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns a {@link RetailCacheHelper} instance
     *
     * @param context
     *            context is used to initialise the RetailCacheHelper if
     *            necessary
     * @return {@link RetailCacheHelper} instance
     */
    public static RetailCacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RetailCacheHelper(context);
        }

        return instance;
    }

    /**
     * Inserts one product row and returns false when the insert fails. product_id is the primary
     * key and product_name is UNIQUE, so a repeated id or name fails.
     */
    public boolean addProduct(Product product) {
        SQLiteDatabase retailCache = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("product_id", product.getId());
        cv.put("product_name", product.getName());
        cv.put("product_image", product.getImage());

        if (retailCache.insert("Product", null, cv) == -1) {
            Log.d("Error", "Error in insert to Product");
            retailCache.close();
            return false;
        } else {
            retailCache.close();
            return true;
        }
    }

    /**
     * Inserts a new location row for a product and returns whether it went in.
     * (norm_mapped_location_id, product_id) is the primary key, so adding the same pair twice
     * returns false; updateStoreProduct changes an existing row instead.
     */
    public boolean addStoreProduct(StoreProduct storeProduct) {
        SQLiteDatabase retailCache = this.getWritableDatabase();
        // The mapped location the row refers to, which the product search joins on.
        ContentValues ml = new ContentValues();
        ml.put("norm_mapped_location_id", storeProduct.getMlId());
        // CONFLICT_IGNORE leaves an existing MappedLocations row as it is, so adding many products
        // at one location stores the location id only once. The row's id column is left unset.
        retailCache.insertWithOnConflict(TABLE_MAPPED_LOCATION, null, ml, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues cv = new ContentValues();
        cv.put("norm_mapped_location_id", storeProduct.getMlId());
        cv.put("product_id", storeProduct.getProductId());
        cv.put("loc_x", storeProduct.getProductX());
        cv.put("loc_y", storeProduct.getProductY());
        cv.put("loc_z", storeProduct.getProductZ());
        // Stored as 1 or 0; readers turn it back into a boolean with getInt(5) != 0.
        cv.put("product_featured", storeProduct.isProductFeatured() ? 1 : 0);
        Date currentTime = Calendar.getInstance().getTime();
        // The current time in UTC, compared against now by clearOutdatedEntries.
        cv.put("loc_timestamp", dateFormat.format(currentTime));

        if (retailCache.insert("ProductLocations", null, cv) == -1) {
            Log.d("Error", "Error in insert to ProductLocations");
            retailCache.close();
            return false;
        } else {
            retailCache.close();
            return true;
        }
    }

    /**
     * Deletes every location row whose timestamp is more than 28800 seconds old and returns how
     * many rows went. A row stamped nine hours ago is removed, while one stamped seven hours ago
     * stays. Product rows are not touched.
     */
    public int clearOutdatedEntries() {
        SQLiteDatabase db = this.getWritableDatabase();
        // 28800000 / 1000 turns eight hours in milliseconds into 28800 seconds, the unit of the
        // difference between the two strftime('%s') values.
        String sql = "strftime('%s', 'now') - strftime('%s', ProductLocations.loc_timestamp) > " +
                Integer.toString(28800000 / 1000);
        int rowCount = db.delete("ProductLocations", sql, null);
        db.close();

        return rowCount;
    }

    /**
     * Returns every product location at one mapped location, or an empty list when there are none.
     */
    public ArrayList<StoreProduct> getAllStoreProducts(long mappedLocationId) {
        ArrayList<StoreProduct> products = new ArrayList<>();
        SQLiteDatabase retailCache = this.getReadableDatabase();
        Cursor c = retailCache.rawQuery("SELECT * FROM ProductLocations" +
                " WHERE norm_mapped_location_id=" + mappedLocationId, null);

        if (c.moveToFirst()) {
            do {
                // Columns are read by position, so this depends on the column order in the
                // ProductLocations CREATE TABLE: 1 is product_id, 2 to 4 are x, y and z, 5 is
                // featured and 6 is the timestamp. The location id comes from the argument, not
                // from column 0.
                StoreProduct product = new StoreProduct(mappedLocationId,
                        c.getString(1),
                        c.getDouble(2),
                        c.getDouble(3),
                        c.getDouble(4),
                        c.getInt(5) != 0,
                        c.getString(6));

                products.add(product);
            } while (c.moveToNext());
        }

        c.close();
        retailCache.close();
        return products;
    }

    /**
     * Looks up a product by its primary key and returns null when no row matches. String.valueOf
     * binds a null id as the text "null".
     */
    public Product getProductFromId(String productId) {
        SQLiteDatabase retailCache = this.getReadableDatabase();
        Cursor c = retailCache.rawQuery("SELECT * FROM Product" +
                " WHERE product_id=?", new String[]{String.valueOf(productId)});

        if (c.moveToFirst()) {
            // Columns 0 to 2 are product_id, product_name and product_image, in the order of the
            // table definition.
            Product product = new Product(c.getString(0),
                    c.getString(1),
                    c.getString(2));

            c.close();
            retailCache.close();
            return product;
        }

        c.close();
        retailCache.close();
        return null;
    }

    /**
     * Works like getProductFromId but matches the UNIQUE product_name column, so at most one row
     * comes back.
     */
    public Product getProductFromName(String productName) {
        SQLiteDatabase retailCache = this.getReadableDatabase();
        Cursor c = retailCache.rawQuery("SELECT * FROM Product" +
                " WHERE product_name=?", new String[]{String.valueOf(productName)});

        if (c.moveToFirst()) {
            Product product = new Product(c.getString(0),
                    c.getString(1),
                    c.getString(2));

            c.close();
            retailCache.close();
            return product;
        }

        c.close();
        retailCache.close();
        return null;
    }

    /**
     * Returns the distinct names of products placed at the given mapped location whose name
     * contains partialName. The inner joins drop any location row whose product is missing from
     * Product or whose location is missing from MappedLocations.
     */
    public ArrayList<String> getProducts(String partialName, long mappedLocationId) {
        SQLiteDatabase retailCache = this.getReadableDatabase();
        ArrayList<String> products = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT DISTINCT ")
                .append("Product").append(".").append("product_name")
                .append(FROM)
                .append("ProductLocations")
                .append(INNER_JOIN)
                .append("Product")
                .append(ON)
                .append("Product").append(".").append("product_id")
                .append("=")
                .append("ProductLocations").append(".").append("product_id")
                .append(INNER_JOIN)
                .append(TABLE_MAPPED_LOCATION)
                .append(ON)
                .append(TABLE_MAPPED_LOCATION).append(".").append("norm_mapped_location_id")
                .append("=")
                .append("ProductLocations").append(".").append("norm_mapped_location_id")
                .append(WHERE)
                .append(TABLE_MAPPED_LOCATION).append(".").append("norm_mapped_location_id")
                .append("=")
                .append(mappedLocationId)
                .append(AND)
                .append("Product").append(".").append("product_name")
                .append(" LIKE ?");
        String sql = builder.toString();

        // The text is wrapped in % signs so it matches anywhere in the name: "milk" becomes %milk%
        // and matches "Oat milk". A % or _ inside partialName also acts as a LIKE wildcard.
        Cursor c = retailCache.rawQuery(sql, new String[]{"%" + partialName + "%"});

        if (c.moveToFirst()) {
            do {
                products.add(c.getString(0));
            } while (c.moveToNext());
        }

        c.close();
        retailCache.close();
        return products;
    }

    /**
     * Returns the location row for this location and product, or null when there is none. The
     * primary key allows at most one such row.
     */
    public StoreProduct getStoreProduct(long mlId, String productId) {
        SQLiteDatabase retailCache = this.getReadableDatabase();
        Cursor c = retailCache.rawQuery("SELECT * FROM ProductLocations" +
                " WHERE norm_mapped_location_id=" +
                Long.toString(mlId) + AND + "product_id=?", new String[]{String.valueOf(productId)});

        if (c.moveToFirst()) {
            // Unlike getAllStoreProducts, this reads the location id from column 0, followed by
            // the same column order.
            StoreProduct product = new StoreProduct(c.getLong(0),
                    c.getString(1),
                    c.getDouble(2),
                    c.getDouble(3),
                    c.getDouble(4),
                    c.getInt(5) != 0,
                    c.getString(6));

            c.close();
            retailCache.close();
            return product;
        }

        c.close();
        retailCache.close();
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates Store and MappedLocations first, because ProductLocations references
        // MappedLocations.
        super.onCreate(db);

        String CREATE_PRODUCT_TABLE = "CREATE TABLE Product" +
                "(" +
                "product_id TEXT PRIMARY KEY," +
                "product_name TEXT UNIQUE," +
                "product_image TEXT" +
                ")";
        db.execSQL(CREATE_PRODUCT_TABLE);

        // The composite primary key allows one row per product per mapped location, which
        // addStoreProduct and updateStoreProduct rely on.
        String CREATE_PRODUCT_LOCATION_TABLE = "CREATE TABLE ProductLocations" +
                "(" +
                "norm_mapped_location_id INTEGER" +
                " REFERENCES " + TABLE_MAPPED_LOCATION +
                "(" +
                "norm_mapped_location_id" +
                ")" +
                " ON UPDATE CASCADE," +
                "product_id TEXT" +
                " REFERENCES Product" +
                "(" +
                "product_id" +
                ")" +
                " ON UPDATE CASCADE," +
                "loc_x REAL," +
                "loc_y REAL," +
                "loc_z REAL," +
                "product_featured REAL," +
                "loc_timestamp DATETIME," +
                "PRIMARY KEY (norm_mapped_location_id," +
                "product_id)" +
                ")";
        db.execSQL(CREATE_PRODUCT_LOCATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the product tables. super.onUpgrade then drops Store and MappedLocations and calls
        // onCreate, which runs this class's override, so all four tables are rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS Product");
        db.execSQL("DROP TABLE IF EXISTS ProductLocations");
        super.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Stamps the row with the current UTC time and passes each field to the overload below.
     */
    public boolean updateStoreProduct(StoreProduct storeProduct) {
        Date currentTime = Calendar.getInstance().getTime();
        return updateStoreProduct(storeProduct.getMlId(),
                storeProduct.getProductId(),
                storeProduct.getProductX(),
                storeProduct.getProductY(),
                storeProduct.getProductZ(),
                storeProduct.isProductFeatured(),
                dateFormat.format(currentTime));
    }

    public boolean updateStoreProduct(long mlId,
                                      String productId,
                                      double x,
                                      double y,
                                      double z,
                                      boolean featured,
                                      String timestamp) {
        SQLiteDatabase retailCache = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("loc_x", x);
        cv.put("loc_y", y);
        cv.put("loc_z", z);
        cv.put("product_featured", featured ? 1 : 0);
        cv.put("loc_timestamp", timestamp);
        String whereClause = "norm_mapped_location_id=" + mlId +
                AND + "product_id=?";

        // Succeeds only when exactly one row changed. With the composite key, a missing row gives
        // 0 and so false.
        if (retailCache.update("ProductLocations", cv, whereClause,
                new String[]{String.valueOf(productId)}) != 1) {
            retailCache.close();
            return false;
        } else {
            retailCache.close();
            return true;
        }
    }
}
