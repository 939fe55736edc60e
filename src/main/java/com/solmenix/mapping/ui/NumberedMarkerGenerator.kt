/*
 * Builds map marker views that show a number drawn over a marker image. getMarker wraps a
 * NumberMarkerDrawable in a new ImageView. The drawable first paints the usermarker background at
 * its intrinsic size, then centers the number on top in white, anti-aliased 12dp text. Its
 * reported size is the background's size, so the ImageView lays it out at that size.
 */
package com.solmenix.mapping.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.solmenix.mapping.R

class NumberedMarkerGenerator : MarkerGenerator {

    override fun getMarker(context: Context, itemNumber: Int): ImageView {
        val view = ImageView(context)
        val drawable = NumberMarkerDrawable(context, "" + itemNumber)
        view.setImageDrawable(drawable)
        return view
    }

    /**
     * Draws a fixed text, given at construction, over the usermarker drawable.
     */
    class NumberMarkerDrawable(
        context: Context,
        private var text: CharSequence
    ) : Drawable() {
        private val background: Drawable
        private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private val textBounds: Rect = Rect()

        init {
            textPaint.color = Color.WHITE
            textPaint.textAlign = Paint.Align.CENTER
            val res = context.resources
            textPaint.textSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, res.displayMetrics)

            // The background's bounds are set once here to its own size, so draw paints it from
            // the canvas origin whatever this drawable's own bounds are.
            background = AppCompatResources.getDrawable(context, R.drawable.usermarker)!!
            background.setBounds(0, 0, background.intrinsicWidth, background.intrinsicHeight)
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds

            background.draw(canvas)

            textPaint.getTextBounds(
                text.toString(),
                0,
                text.length,
                textBounds
            )
            val textHeight = textBounds.bottom - textBounds.top

            // Puts the baseline half the text height below the vertical middle, which centers
            // digits; with a bottom of 40 and a text height of 10, the baseline is at 25.5.
            val textYCoordinate =
                (bounds.bottom.toFloat() + textHeight + 1) / 2
            // Uses integer division of the right edge; the horizontal centering itself comes from
            // the CENTER text alignment.
            val textXCoordinate = (bounds.right / 2).toFloat()
            canvas.drawText(text.toString(), textXCoordinate, textYCoordinate, textPaint)
        }

        /**
         * Only the text paint gets the alpha, and the background is drawn unchanged.
         */
        override fun setAlpha(alpha: Int) {
            textPaint.alpha = alpha
            invalidateSelf()
        }

        /**
         * As with alpha, the filter applies to the number text only.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            textPaint.colorFilter = colorFilter
            invalidateSelf()
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun getIntrinsicWidth(): Int {
            return background.intrinsicWidth
        }

        override fun getIntrinsicHeight(): Int {
            return background.intrinsicHeight
        }
    }
}
