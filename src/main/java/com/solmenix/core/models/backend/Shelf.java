/*
 * Describes one shelf: floor and shelf ids, a heading, an axis-aligned bounding box and the JSON
 * it was built from. setBounds derives the box from a list of point objects, and the Parcelable
 * support writes each field in a fixed order that the Parcel constructor reads back in the same
 * order, carrying the JSON as its string form.
 */
package com.solmenix.core.models.backend;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;

import java.util.Locale;

public class Shelf implements Parcelable {
    /**
     * Assigned in the static block at the end; Android uses it to rebuild Shelf instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<Shelf> CREATOR;

    /**
     * Ids and heading default to -1 and bounds to NaN until they are set.
     */
    private int floorId = -1;
    private int shelfId = -1;
    private double heading = -1.0D;

    private double left = Double.NaN;
    private double right = Double.NaN;
    /**
     * setBounds stores the largest y as top and the smallest as bottom.
     */
    private double top = Double.NaN;
    private double bottom = Double.NaN;

    /**
     * Set through setJson; it is not part of toString.
     */
    private JsonObject json;

    public Shelf() {
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public int getFloorId() {
        return this.floorId;
    }

    public int getShelfId() {
        return this.shelfId;
    }

    public JsonObject getJson() {
        return this.json;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal mark on any device; example: shelfId 3 with left
        // 1.5 prints shelfId=3 and left=1.50. Floor id and heading are not printed.
        return String.format(Locale.US, "shelfId=%d\tleft=%.2f\tright=%.2f\ttop=%.2f\tbottom=%.2f", new Object[]{Integer.valueOf(this.shelfId), Double.valueOf(this.left), Double.valueOf(this.right), Double.valueOf(this.top), Double.valueOf(this.bottom)});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in Shelf(Parcel); changing one without the other shifts
        // every later field.
        out.writeInt(this.floorId);
        out.writeInt(this.shelfId);
        out.writeDouble(this.heading);
        out.writeDouble(this.left);
        out.writeDouble(this.right);
        out.writeDouble(this.top);
        out.writeDouble(this.bottom);
        // A null json is written as an empty string, which Gson reads back as null.
        out.writeString(this.json == null ? "" : this.json.toString());
    }

    public double getHeading() {
        return this.heading;
    }

    public void setShelfId(int shelfId) {
        this.shelfId = shelfId;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setBounds(JsonArray points) {
        // Starting from opposite infinities lets the first valid point set all four edges;
        // example: points (2,5) and (4,1) give left 2, right 4, top 5, bottom 1.
        double left = Double.POSITIVE_INFINITY;
        double right = Double.NEGATIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        double bottom = Double.POSITIVE_INFINITY;

        for (int i = 0; i < points.size(); ++i) {
            JsonObject obj = points.get(i).getAsJsonObject();
            if (obj != null) {
                double x;
                // A point missing x or y gets NaN and is skipped by the check below.
                if (obj.has("x")) {
                    x = obj.get("x").getAsDouble();
                } else {
                    x = Double.NaN;
                }

                double y;
                if (obj.has("y")) {
                    y = obj.get("y").getAsDouble();
                } else {
                    y = Double.NaN;
                }

                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    if (x <= left) {
                        left = x;
                    }
                    if (x >= right) {
                        right = x;
                    }

                    if (y <= bottom) {
                        bottom = y;
                    }
                    if (y >= top) {
                        top = y;
                    }
                }
            }
        }

        // With no usable point the edges stay infinite rather than NaN: left and bottom positive,
        // right and top negative.
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    public Shelf(Parcel in) {
        this.floorId = in.readInt();
        this.shelfId = in.readInt();
        this.heading = in.readDouble();
        this.left = in.readDouble();
        this.right = in.readDouble();
        this.top = in.readDouble();
        this.bottom = in.readDouble();

        try {
            // The string read here is the one written as the last field, so an empty string yields
            // a null json.
            this.json = new Gson().fromJson(in.readString(), JsonObject.class);
        } catch (JsonIOException ignored) {
        }
    }

    public void setJson(JsonObject json) {
        this.json = json;
    }

    static {
        CREATOR = new Parcelable.Creator<Shelf>() {
            @Override
            public Shelf createFromParcel(Parcel in) {
                return new Shelf(in);
            }

            @Override
            public Shelf[] newArray(int size) {
                return new Shelf[size];
            }
        };
    }
}
