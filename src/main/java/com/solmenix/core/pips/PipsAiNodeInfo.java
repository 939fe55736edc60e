/*
 * Holds one node's identifiers, placement, rotation and signal values, all filled in a single
 * setValues call, and renders them as one comma-separated line of 22 values with no trailing
 * comma. setValues must run before toString, because the angle arrays are null until then.
 */
package com.solmenix.core.pips;

import java.util.Locale;

public class PipsAiNodeInfo {
    int custId;
    int appId;
    int locId;
    int bldId;
    int roomId;
    int nodeId;

    double nodeX;
    double nodeY;
    double nodeZ;

    double xAngle;
    double yAngle;
    double zAngle;

    int rotationOrder;

    /**
     * Each holds exactly the two values passed to setValues, stored in a new array on every call.
     */
    double[] horizontalAngle;
    double[] verticalAngle;
    double rss0;
    double rss1;
    double rssiFinal;
    double r;
    double w;

    /**
     * Four decimals followed by a separator. With Locale.US, 1.23456 becomes "1.2346,", and the
     * dot stays the decimal mark so commas only separate fields.
     */
    public static final String FLOAT_ENTRY = "%.4f,";
    /**
     * Used for the final value so the line ends without a comma.
     */
    public static final String FLOAT_ENTRY_LAST = "%.4f";

    /**
     * Overwrites every field, so an instance can be reused for another node.
     */
    public void setValues(int custId,
                          int appId,
                          int locId,
                          int bldId,
                          int roomId,
                          int nodeId,
                          double nodeX,
                          double nodeY,
                          double nodeZ,
                          double xAngle,
                          double yAngle,
                          double zAngle,
                          int rotationOrder,
                          double horizontalAngle0,
                          double horizontalAngle1,
                          double verticalAngle0,
                          double verticalAngle1,
                          double rss0,
                          double rss1,
                          double rssiFinal,
                          double r,
                          double w) {
        this.custId = custId;
        this.appId = appId;
        this.locId = locId;
        this.bldId = bldId;
        this.roomId = roomId;
        this.nodeId = nodeId;
        this.nodeX = nodeX;
        this.nodeY = nodeY;
        this.nodeZ = nodeZ;
        this.xAngle = xAngle;
        this.yAngle = yAngle;
        this.zAngle = zAngle;
        this.rotationOrder = rotationOrder;
        this.horizontalAngle = new double[] {horizontalAngle0, horizontalAngle1};
        this.verticalAngle = new double[] {verticalAngle0, verticalAngle1};
        this.rss0 = rss0;
        this.rss1 = rss1;
        this.rssiFinal = rssiFinal;
        this.r = r;
        this.w = w;
    }

    @Override
    public String toString() {
        // Ids, rotationOrder, the three axis angles and rss0/rss1 use Java's default number text,
        // so 90.0 prints as "90.0", while the formatted fields always show four decimals.
        return
            custId + "," +
            appId + "," +
            locId + "," +
            bldId + "," +
            roomId + "," +
            nodeId + "," +
            String.format(Locale.US, FLOAT_ENTRY, nodeX) +
            String.format(Locale.US, FLOAT_ENTRY, nodeY) +
            String.format(Locale.US, FLOAT_ENTRY, nodeZ) +
            xAngle + "," +
            yAngle + "," +
            zAngle + "," +
            rotationOrder + "," +
            String.format(Locale.US, FLOAT_ENTRY, horizontalAngle[0]) +
            String.format(Locale.US, FLOAT_ENTRY, horizontalAngle[1]) +
            String.format(Locale.US, FLOAT_ENTRY, verticalAngle[0]) +
            String.format(Locale.US, FLOAT_ENTRY, verticalAngle[1]) +
            rss0 + "," +
            rss1 + "," +
            String.format(Locale.US, FLOAT_ENTRY, rssiFinal) +
            String.format(Locale.US, FLOAT_ENTRY, r) +
            String.format(Locale.US, FLOAT_ENTRY_LAST, w);
    }
}
