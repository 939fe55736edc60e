/*
 * Holds a retail coupon's id, texts, type, fine print, code and expiry date, and passes it between
 * Android components as a Parcelable. The expiry date travels as a UTC timestamp string in a fixed
 * pattern, with an empty string standing for no date. setExpires turns such a string back into a
 * Date.
 */
package com.solmenix.retail.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RetailCoupon() : Parcelable {

    companion object CREATOR : Parcelable.Creator<RetailCoupon> {
        override fun createFromParcel(parcel: Parcel): RetailCoupon {
            return RetailCoupon(parcel)
        }

        override fun newArray(size: Int): Array<RetailCoupon?> {
            return arrayOfNulls(size)
        }
    }

    private val dateFormat: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val timeZoneId: String = "UTC"
    var couponId: Int = -1
    var title:String? = null
    var description:String? = null
    var type:String? = null
    var finePrint:String? = null
    var couponCode: String? = null
    var expires:Date? = null

    /**
     * Fields are read in the order writeToParcel writes them, and an empty expiry string leaves
     * expires null.
     */
    constructor(parcel: Parcel) : this() {
        couponId = parcel.readInt()
        title = parcel.readString()
        description = parcel.readString()
        type = parcel.readString()
        finePrint = parcel.readString()
        couponCode = parcel.readString()
        val expires = parcel.readString()
        if (!expires.isNullOrEmpty()) {
            setExpires(expires)
        }
    }

    /**
     * Parses in UTC with the class's pattern; the caller must pass a string in that pattern, or
     * parse throws ParseException.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpires(value: String?) {
        val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone(timeZoneId)
        this.expires = dateFormat.parse(value)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeInt(this@RetailCoupon.couponId)
        writeString(this@RetailCoupon.title)
        writeString(this@RetailCoupon.description)
        writeString(this@RetailCoupon.type)
        writeString(this@RetailCoupon.finePrint)
        writeString(this@RetailCoupon.couponCode)
        // A missing expiry is written as an empty string, which the Parcel constructor reads back
        // as null.
        if (this@RetailCoupon.expires != null) {
            val dateFormat = SimpleDateFormat(this@RetailCoupon.dateFormat, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone(this@RetailCoupon.timeZoneId)
            val expires = dateFormat.format(this@RetailCoupon.expires)
            writeString(expires)
        } else {
            writeString("")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
