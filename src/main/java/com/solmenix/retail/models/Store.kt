/*
 * Holds a store's id, company id, name, address, map coordinate and promotions URL, each private
 * field behind a getter and setter pair. The raw location map and the LatLng geopoint share state:
 * setLocation stores the map and derives the geopoint from it. setGeopoint does not touch the map.
 * The three constructors fill no fields, only the id, or the id, name, address and coordinates.
 */
package com.solmenix.retail.models

import com.google.android.gms.maps.model.LatLng

class Store {

    /**
     * Stays -1 unless a constructor that takes storeId sets it.
     */
    var id : Int = -1

    var companyId : Int = -1

    private var name : String? = null

    fun setName( newVal: String? ) {
        this.name = newVal
    }

    fun getName( ): String?{
        return this.name
    }

    private var address : String? = null

    fun setAddress( newVal: String? ) {
        this.address = newVal

    }
    fun getAddress( ): String?{
        return this.address
    }

    private var geopoint : LatLng? = null

    fun setGeopoint( newVal: LatLng? ) {
        this.geopoint = newVal
    }

    fun getGeopoint( ): LatLng? {
        return this.geopoint
    }

    private var promotionsUrl : String? = null

    fun setPromotionsUrl( newVal: String? ) {
        this.promotionsUrl = newVal
    }

    fun getPromotionsUrl( ): String? {
        return this.promotionsUrl
    }

    private var location: HashMap<String, Double>? = null

    // Also updates the geopoint when both "lat" and "lng" are present
    fun setLocation(newVal : HashMap<String, Double>?) {
        location = newVal
        val lat = newVal?.get("lat")
        val lon = newVal?.get("lng")
        // If the map is null or either key is missing, the old geopoint is kept. For example,
        // {"lat": 1.0} leaves it unchanged, and a null map clears location but not geopoint.
        if( lat != null && lon != null ) {
            geopoint = LatLng(lat, lon)
        }
    }

    fun getLocation() : HashMap<String, Double>? {
        return location
    }

    constructor()

    constructor(storeId : Int)
    {
        this.id = storeId
    }

    constructor(storeId : Int, storeName : String, storeAddress : String, latitude : Double, longitude : Double)
    {
        this.id = storeId
        this.name = storeName
        this.address = storeAddress
        this.geopoint = LatLng(latitude, longitude)
    }
}
