/*
 * Holds a promotion for a product: its company, store, active period, dwell requirement, margin,
 * display text, coupon code and linked product data. It is Parcelable; dates go through the parcel
 * as text in a UTC timestamp pattern, and on write nullable ints become -1 and a null product id
 * becomes an empty string. Two promotions are equal when they name the same company, product and
 * store. hashCode uses those same three fields, so equal promotions collapse together in sets and
 * maps.
 */
package com.solmenix.retail.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Promotion() : Parcelable {

    /**
     * This pattern is used both to parse incoming date strings and to format dates into the
     * parcel, always in UTC.
     */
    private val dateFormat: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val timeZoneId: String = "UTC"
    var id:Int = -1
    var companyId:Int? = -1
    var storeId:Int? = -1
    var productId:String? = null
    var start:Date? = null
    var expires:Date? = null
    var requiredDwellDuration = 0
    var margin = 0.0
    var image:String? = null
    var title:String? = null
    var description:String? = null
    var navigate:Boolean = true
    var couponCode:String? = null
    var product:Product? = null

    var storeProduct:StoreProduct? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null companyId or storeId
     * comes back as -1 and a null productId as an empty string, since that is how they were
     * written.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readInt()
        this.companyId = parcel.readInt()
        this.storeId = parcel.readInt()
        this.productId = parcel.readString()

        val date = parcel.readString()
        // An empty string marks a missing date, so start stays null.
        if (!date.isNullOrEmpty()) {
            setStart(date)
        }
        val expires = parcel.readString()
        if (!expires.isNullOrEmpty()) {
            setExpires(expires)
        }
        this.requiredDwellDuration = parcel.readInt()
        this.margin = parcel.readDouble()
        this.image = parcel.readString()
        this.title = parcel.readString()
        this.description = parcel.readString()
        // navigate is stored as 1 or 0.
        this.navigate = parcel.readInt() == 1
        this.couponCode = parcel.readString()
        this.product = parcel.readParcelable(Product::class.java.classLoader)
        this.storeProduct = parcel.readParcelable(StoreProduct::class.java.classLoader)
    }

    override fun equals(other: Any?): Boolean {
        // Comparing with null ends in the default identity check, which returns false.
        if (other == null) {
            return super.equals(other)
        }
        // Other types are never equal, and only company, product and store take part, not id or
        // dates.
        val otherPromotion: Promotion = other as? Promotion ?: return false
        val hasSameCompanyAndProduct: Boolean =
                this.companyId == otherPromotion.companyId && this.productId == otherPromotion.productId
        if (this.storeId == null && otherPromotion.storeId == null) {
            return hasSameCompanyAndProduct
        }
        return hasSameCompanyAndProduct && this.storeId == otherPromotion.storeId
    }

    override fun hashCode(): Int {
        // Example: companyId 3 with a null productId and storeId (a null hash is 0) gives 3, then
        // 93, then 2883.
        var result = companyId.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + storeId.hashCode()
        return result
    }

    /**
     * Does nothing for null; a string that does not match the pattern makes parse throw
     * ParseException.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpires(value: String?) {
        if (value != null){
            val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone(timeZoneId)
            this.expires = dateFormat.parse(value)
        }
    }

    /**
     * A null margin becomes 0.0, as in the Float overload below.
     */
    fun setMargin(m:Int?){
        if (m == null){
            this.margin = 0.0
        } else {
            this.margin = m.toDouble()
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun setStart(value: String?) {
        if (value != null){
            val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone(timeZoneId)
            this.start = dateFormat.parse(value)
        }
    }

    fun setMargin(m:Float?){
        if (m == null){
            this.margin = 0.0
        } else {
            this.margin = m.toDouble()
        }
    }

    /**
     * Each value is written in the order the Parcel constructor reads it, so changing one side
     * needs the same change on the other.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeInt(this@Promotion.id)
        writeInt(this@Promotion.companyId ?: -1)
        writeInt(this@Promotion.storeId ?: -1)
        // A null id is written as an empty string, so it comes back as empty rather than null.
        writeString(if (!this@Promotion.productId.isNullOrEmpty()) this@Promotion.productId else "")
        if (this@Promotion.start != null) {
            val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone(timeZoneId)
            val start = dateFormat.format(this@Promotion.start)
            writeString(start)
        } else {
            writeString("")
        }
        if (this@Promotion.expires != null) {
            val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone(timeZoneId)
            val expires = dateFormat.format(this@Promotion.expires)
            writeString(expires)
        } else {
            writeString("")
        }
        writeInt(this@Promotion.requiredDwellDuration)
        writeDouble(this@Promotion.margin)
        writeString(this@Promotion.image)
        writeString(this@Promotion.title)
        writeString(this@Promotion.description)
        if (this@Promotion.navigate) {
            writeInt(1)
        } else {
            writeInt(0)
        }
        writeString(this@Promotion.couponCode)
        // Nested objects are written with their own writeToParcel and may be null.
        writeParcelable(this@Promotion.product, flags)
        writeParcelable(this@Promotion.storeProduct, flags)
    }

    override fun describeContents(): Int {
        return 0
    }


    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<Promotion> {
        override fun createFromParcel(parcel: Parcel): Promotion {
            return Promotion(parcel)
        }

        override fun newArray(size: Int): Array<Promotion?> {
            return arrayOfNulls(size)
        }
    }
}
