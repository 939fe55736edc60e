/*
 * Identifies a mapped location in one of two ways: a single normId, or the four ids custId, appId,
 * locId and bldId. Any id that has not been set holds -1. Each constructor fills only the ids it
 * is given. equals and hashCode use normId when it is positive and fall back to the four ids
 * otherwise. isEqual gives a looser match than equals.
 */
package com.solmenix.core.models

/**
 * IDs that represent a complete location and/or map within the SIRL system
 */
class MappedLocation {
    var custId = -1
    var bldId = -1
    var appId = -1
    var locId = -1
    var storeId = -1

    var normId = -1

    /**
     * id is an alias for normId, and every read or write goes straight to that field.
     */
    var id: Int
        get() = normId
        set(id) {
            this.normId = id
        }

    constructor() {

    }

    constructor(mlId: Int) {
        this.normId = mlId
    }

    constructor(custId: Int, appId: Int, locId: Int, bldId: Int) {
        this.custId = custId
        this.bldId = bldId
        this.appId = appId
        this.locId = locId
    }

    constructor(custId: Int, appId: Int, locId: Int, bldId: Int, nId: Int) {
        this.custId = custId
        this.bldId = bldId
        this.appId = appId
        this.locId = locId
        this.normId = nId
    }

    constructor(custId: Int, appId: Int, locId: Int, bldId: Int, nId: Int, storeId: Int) {
        this.custId = custId
        this.bldId = bldId
        this.appId = appId
        this.locId = locId
        this.normId = nId
        this.storeId = storeId
    }

    /**
     * Only the four ids are checked, each of which must be above zero, so a default of -1 fails.
     * normId and storeId play no part.
     */
    fun hasValidIds() = custId > 0 && appId > 0 && locId > 0 && bldId > 0

    override fun equals(other: Any?): Boolean {
        if(other !is MappedLocation) return false
        // A positive normId on either side alone decides equality; otherwise the four ids must match and storeId
        // is ignored. hashCode follows the same split.
        if(normId > 0 || other.normId > 0) return normId == other.normId
        return custId == other.custId && appId == other.appId && bldId == other.bldId && locId == other.locId
    }

    /**
     * This matches when either the four ids agree or the normIds agree. As a result, two freshly
     * built instances with all ids at -1 count as equal here.
     */
    fun isEqual(mlid: MappedLocation?) = mlid != null && (isEqual(mlid.custId, mlid.bldId, mlid.appId, mlid.locId) || normId == mlid.normId)

    /**
     * Only normId is checked, so an instance built from the four ids alone stays invalid until
     * normId is set.
     */
    fun isValid() = normId != -1

    override fun hashCode(): Int {
        // When normId is zero or less, the four ids are weighted and summed. For example, appId 2,
        // locId 3, bldId 4 and custId 5 give 200000 + 30000 + 4000 + 5 = 234005.
        return if(normId > 0) normId
        else (appId * 100000) + (locId * 10000) + (bldId * 1000) + (custId)
    }

    fun isEqual(custId: Int, bId: Int, aId: Int, lId: Int) = this.custId == custId && this.bldId == bId && this.appId == aId && this.locId == lId

    override fun toString(): String {
        // The ids appear in constructor parameter order, followed by normId and storeId.
        return custId.toString() + "," + appId + "," + locId + "," + bldId + "," + normId + "," + storeId
    }

    companion object {
        private val TEST_MAPPED_LOCATION_ID = 10

        /**
         * Every read builds a new instance whose normId is 10 and whose other ids are -1.
         */
        @JvmStatic
        val testLocation: MappedLocation
            get() = MappedLocation(TEST_MAPPED_LOCATION_ID)
    }
}
