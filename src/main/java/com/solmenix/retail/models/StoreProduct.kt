/*
 * Parcelable model of a product placed in a store. It carries x, y and z coordinates, which Gson
 * maps to xLoc, yLoc and zLoc, plus a featured flag, create and update timestamps and an
 * optionally attached Product. The parcel constructor and writeToParcel move the same fields in
 * the same order, sending the boolean as an int and the Product as a nested Parcelable.
 * Coordinates, flag and timestamps have private setters and change only through constructors or
 * the set methods.
 */
package com.solmenix.retail.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

open class StoreProduct : Parcelable {

    /**
     * A val fixed at -1 that is neither written to the parcel nor copied by the copy constructor.
     */
    val id : Any = -1

    var mlId : Long = 0L

    var productId : String? = null

    @SerializedName("xLoc")
    var productX : Double = 0.0
        private set

    @SerializedName("yLoc")
    var productY : Double = 0.0
        private set

    @SerializedName("zLoc")
    var productZ : Double = 0.0
        private set

    var isProductFeatured : Boolean = false
        private set

    /**
     * Derived on each read rather than stored, so it turns true as soon as product is assigned.
     */
    internal val isProductLoaded : Boolean get() = product != null

    var updateDateTime: String? = null
        private set

    var createDateTime: String? = null
        private set

    var product : Product? = null

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering one side without the
     * other misreads every later field.
     */
    constructor(parcel: Parcel) : this() {
        mlId = parcel.readLong()
        productId = parcel.readString()
        productX = parcel.readDouble()
        productY = parcel.readDouble()
        productZ = parcel.readDouble()
        // Any int other than 1 reads back as false.
        isProductFeatured = parcel.readInt() == 1
        createDateTime = parcel.readString()
        updateDateTime = parcel.readString()
        product = parcel.readParcelable(Product::class.java.classLoader)
    }

    /**
     * Copies ids, coordinates, flag and the same Product reference, but leaves both timestamps
     * null in the copy.
     */
    constructor(sp: StoreProduct) {
        this.mlId = sp.mlId
        this.productId        = sp.productId
        this.productX         = sp.productX
        this.productY         = sp.productY
        this.productZ         = sp.productZ
        this.product          = sp.product
        this.isProductFeatured= sp.isProductFeatured
    }

    constructor(mlId: Long,
                productId : String,
                productX : Double,
                productY : Double,
                productZ : Double,
                featured : Boolean
    ) {
        this.mlId = mlId
        this.productId        = productId
        this.productX         = productX
        this.productY         = productY
        this.productZ         = productZ
        this.isProductFeatured= featured
    }

    /**
     * Same as the previous constructor but also sets updateDateTime; createDateTime stays null.
     */
    constructor(mlId: Long,
                productId : String,
                productX : Double,
                productY : Double,
                productZ : Double,
                featured : Boolean,
                updateDateTime: String
    ) {
        this.mlId = mlId
        this.productId        = productId
        this.productX         = productX
        this.productY         = productY
        this.productZ         = productZ
        this.isProductFeatured= featured
        this.updateDateTime = updateDateTime
    }

    fun setCreatedOn(date: String?) {
        createDateTime = date
    }

    fun setIsFeatured(bool: Boolean) {
        isProductFeatured = bool
    }

    fun setUpdatedOn(date: String?) {
        updateDateTime = date
    }

    fun setXLoc(value: Double) {
        productX = value
    }

    fun setYLoc(value: Double) {
        productY = value
    }

    fun setZLoc(value: Double) {
        productZ = value
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(mlId)
        parcel.writeString(productId)
        parcel.writeDouble(productX)
        parcel.writeDouble(productY)
        parcel.writeDouble(productZ)
        parcel.writeInt(if (isProductFeatured) 1 else 0)
        parcel.writeString(createDateTime)
        parcel.writeString(updateDateTime)
        // A null product is written as a null marker that readParcelable turns back into null.
        parcel.writeParcelable(product, flags)
    }

    /**
     * Named CREATOR so the Android Parcel machinery finds it as the class's static creator field.
     */
    companion object CREATOR: Parcelable.Creator<StoreProduct> {
        override fun createFromParcel(parcel: Parcel): StoreProduct {
            return StoreProduct(parcel)
        }

        override fun newArray(size: Int): Array<StoreProduct?> {
            return arrayOfNulls(size)
        }
    }
}
