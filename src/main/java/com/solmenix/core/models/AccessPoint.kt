/*
 * Holds one access point record as Gson reads it from backend JSON. Each property is bound to a
 * JSON key by @SerializedName, so renaming a Kotlin property does not change the key it maps to.
 * Keys missing from the JSON leave the no-argument defaults of zero or null in place. describe
 * flattens every field into one log-style string.
 */
package com.solmenix.core.models

import com.google.gson.annotations.SerializedName

/**
 * Represents an access point as represented by the SIRL backend
 */
open class AccessPoint {
    @SerializedName("roomId")
    var roomId = 0

    @SerializedName("nodeId")
    var nodeId = 0

    @SerializedName("x")
    var x = 0.0

    /**
     * The Kotlin names shorten the JSON keys, so xMin reads xMinimum and xMax reads xMaximum; the
     * y and z bounds follow the same pattern.
     */
    @SerializedName("xMinimum")
    var xMin = 0.0

    @SerializedName("xMaximum")
    var xMax = 0.0

    @SerializedName("y")
    var y = 0.0

    @SerializedName("yMinimum")
    var yMin = 0.0

    @SerializedName("yMaximum")
    var yMax = 0.0

    @SerializedName("z")
    var z = 0.0

    @SerializedName("zMinimum")
    var zMin = 0.0

    @SerializedName("zMaximum")
    var zMax = 0.0

    @SerializedName("xa")
    var xa = 0.0

    @SerializedName("ya")
    var ya = 0.0

    @SerializedName("za")
    var za = 0.0

    @SerializedName("rotationOrder")
    var rotationOrder = 0

    @SerializedName("pathLoss")
    var pathLoss = 0

    @SerializedName("macAddress")
    var macAddress: String? = null

    fun describe(): String {
        // The leading Id=0 and mMlId=0 entries are fixed text and are not read from any field. A
        // null macAddress is printed as the word null.
        return "Id=0 mMlId=0 mRoomId=" + roomId +
                " mNodeId=" + nodeId +
                " mX=" + x +
                " mXMin=" + xMin +
                " mXMax=" + xMax +
                " mY=" + y +
                " mYMin=" + yMin +
                " mYMax=" + yMax +
                " mZ=" + z +
                " mZMin=" + zMin +
                " mZMax=" + zMax +
                " mXa=" + xa +
                " mYa=" + ya +
                " mZa=" + za +
                " mRotationOrder=" + rotationOrder +
                " mPathLoss=" + pathLoss +
                " mMacAddress=" + macAddress
    }
}
