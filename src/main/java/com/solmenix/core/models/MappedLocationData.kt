/*
 * Holds the ids of one mapped location together with its access point nodes. isComplete requires
 * an mlId other than -1 and at least one node.
 */
package com.solmenix.core.models

class MappedLocationData {
    var mlId: Int = -1
    var custId: Int = -1
    var appId: Int = -1
    var locId: Int = -1
    var bldId: Int = -1
    var nodes: Array<AccessPoint> = arrayOf()

    val isComplete: Boolean
        get() = mlId != -1 && nodes.isNotEmpty()

    fun describe(): String {
        return "mCustId=$custId mAppId=$appId mLocId=$locId mBldId=$bldId"
    }
}
