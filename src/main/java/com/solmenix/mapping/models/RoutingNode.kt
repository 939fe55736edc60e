/*
 * Holds one routing graph node: a map id, a node id, x and y coordinates and a destination flag.
 * It is filled either by Gson from JSON keys or by the internal constructor. Instances travel
 * between Android components as a Parcelable that packs all five fields into one string array. The
 * companion can build a new node halfway between two others.
 */
package com.solmenix.mapping.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.solmenix.ips.position.Point

class RoutingNode() : Parcelable {
    var mlId: Long = 0
    @SerializedName("xLoc")
    var nodeX: Double = 0.0
        private set
    @SerializedName("yLoc")
    var nodeY: Double = 0.0
        private set
    var destination: Boolean = false
    /**
     * Gson reads this from the "id" key, or from "nodeId" when that key is the one present.
     */
    @SerializedName(value = "id", alternate = ["nodeId"])
    var nodeId:Long = 0
        private set

    internal constructor(mlId: Long, id: Long, x: Double, y: Double, d: Boolean) : this() {
        this.mlId = mlId
        nodeId = id
        this.nodeX = x
        this.nodeY = y
        this.destination = d
    }


    @Suppress("unused")
    fun isDestination(): Boolean {
        return destination
    }

    @Suppress("unused")
    fun setId(id: Long) {
        this.nodeId = id
    }

    @Suppress("unused")
    fun setXLoc(value:Double){
        this.nodeX = value
    }

    @Suppress("unused")
    fun setYLoc(value: Double){
        this.nodeY = value
    }
    /**
     * Reads back the five strings that writeToParcel wrote, in the same order: map id, node id, x,
     * y, destination; a missing entry fails on the non-null assertion.
     */
    constructor(parcel: Parcel) : this() {
        val strings = arrayOfNulls<String>(5)
        parcel.readStringArray(strings)
        mlId = strings[0]!!.toLong()
        nodeId = strings[1]!!.toLong()
        nodeX = java.lang.Double.valueOf(strings[2]!!)
        nodeY = java.lang.Double.valueOf(strings[3]!!)
        destination = java.lang.Boolean.valueOf(strings[4]!!)
    }

    fun getPoint(): Point {
        return Point(nodeX, nodeY)
    }

    fun getLocation(): DoubleArray {
        // The third element is a fixed value, not taken from the node.
        return doubleArrayOf(nodeX, nodeY, 1.2)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Every field is turned into text so that the whole node fits in one string array of five
        // entries.
        val strings = arrayOf(mlId.toString(), nodeId.toString(), nodeX.toString(), nodeY.toString(), destination.toString())
        dest.writeStringArray(strings)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoutingNode> = object : Parcelable.Creator<RoutingNode> {
            override fun createFromParcel(`in`: Parcel) = RoutingNode(`in`)
            override fun newArray(size: Int) = arrayOfNulls<RoutingNode>(size)
        }

        /**
         * builds a node between two nodes
         *
         * @param n1 the first node
         * @param n2 the second node
         *
         * @return a node on the halfway point between the two nodes
         */
        fun buildMidNode(n1: RoutingNode, n2: RoutingNode): RoutingNode {
            // Only the coordinates are averaged, while the map id, node id and destination flag
            // come from n1; for n1 at (2, 4) and n2 at (6, 10), the result sits at (4, 7) with
            // n1's ids.
            return RoutingNode(
                    n1.mlId,
                    n1.nodeId,
                    (n1.nodeX + n2.nodeX) / 2,
                    (n1.nodeY + n2.nodeY) / 2,
                    n1.destination
            )
        }
    }


}
