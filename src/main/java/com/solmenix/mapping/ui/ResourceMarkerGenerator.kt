package com.solmenix.mapping.ui

import android.content.Context
import android.widget.ImageView
import com.solmenix.mapping.R

/**
 * A MarkerGenerator that returns ImageViews that contain the MarkerResource. By default,
 * this is R.drawable.productmarker
 *
 * By implementing a custom MarkerGenerator class you can provide your own markers to be placed on the
 * directions.
 */
class ResourceMarkerGenerator(private val markerResId: Int = R.drawable.productmarker) :
    MarkerGenerator {

    /**
     * itemNumber is ignored. Every marker shows the same resource, and each call builds a new
     * ImageView.
     */
    override fun getMarker(context: Context, itemNumber: Int): ImageView {
        return getMarker(context)
    }

    fun getMarker(context: Context): ImageView {
        val imageView = ImageView(context)
        imageView.setImageResource(markerResId)
        return imageView
    }
}
