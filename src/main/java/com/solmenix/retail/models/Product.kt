/*
 * Holds a product's id, name and image URL, and can be sent between Android components as a
 * Parcelable. The setupImageView overloads all lead to one private method. That method either
 * loads the image URL through Picasso at a given size or shows a placeholder drawable when there
 * is no URL.
 */
package com.solmenix.retail.models

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView
import com.solmenix.retail.R
import com.squareup.picasso.Picasso

class Product() : Parcelable {
    var id: String? = null
    var name: String? = null
    var image: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        image = parcel.readString()
    }

    constructor(productId: String, productName: String, productImage: String?) : this() {
        id = productId
        name = productName
        image = productImage
    }

    fun setupImageView(view: ImageView) {
        setupImageView(view, R.drawable.productmarker)
    }

    /**
     * Passes a width of 0, so Picasso resizes to the given height and keeps the aspect ratio.
     */
    fun setupImageViewMaxHeight(view: ImageView, max_height: Int) {
        setupImageView(view, R.drawable.productmarker, max_height, 0)
    }

    /**
     * The write order must match the order read in the Parcel constructor: id, name, image.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(image)
    }

    override fun describeContents(): Int {
        return 0
    }


    fun setupImageView(view: ImageView, placeholderResId: Int) {
        // The default size is 50 by 50 pixels.
        setupImageView(view, placeholderResId, 50, 50)
    }

    private fun setupImageView(view: ImageView, placeholderResId: Int, height: Int, width: Int) {
        if (image != null && image!!.isNotEmpty()) {
            Picasso.get().load(image).resize(width, height).into(view)
        } else {
            // Cancels any Picasso load still pending for this view, so an earlier image cannot
            // replace the placeholder afterwards; this matters when views are reused.
            Picasso.get().cancelRequest(view)
            view.setImageResource(placeholderResId)
        }
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
