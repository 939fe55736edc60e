package com.solmenix.mapping.legacy.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Parameters of a map: its id, its name and its bounds.
 */
class SirlMapParams {
    var mapId: Int = 0
    var params: MapParam? = null
    var mapName: String? = null
    /** The address of the zip of the map's tiles. */
    var mapUrl: String? = null

    /**
     * Ready once params and mapName are set. mapId is not checked, since it defaults to 0.
     */
    val isReady: Boolean
        get() = params != null && mapName != null

    /**
     * Contains all of the relevant map information.
     */
    class MapParam {
        /**
         *
         * @return the width of the map in pixels.
         */
        @SerializedName("pixelWidth")
        var pixelWidth: Int = 0
        /**
         *
         * @return the height of the map in pixels.
         */
        @SerializedName("pixelHeight")
        var pixelHeight: Int = 0
        /**
         *
         * @return the MAXIMUM x distance.
         */
        @SerializedName("xMaximum")
        var xMax: Double = 0.0
        @SerializedName("xMinimum")
        var xMin: Double = 0.0
        @SerializedName("yMaximum")
        var yMax: Double = 0.0
        @SerializedName("yMinimum")
        var yMin: Double = 0.0

        override fun toString(): String {
            // Gson writes the SerializedName keys, such as xMaximum, not the Kotlin names.
            return Gson().toJson(this).toString()
        }
    }

    class MapScale(pixelWidth: Int, xMin: Double, xMax: Double)
}
