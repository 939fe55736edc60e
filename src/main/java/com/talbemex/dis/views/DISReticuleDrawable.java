package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.talbemex.dis.interfaces.DISReticleOffset;

public class DISReticuleDrawable extends View implements DISReticleOffset {

    private static final String TAG = "DISReticuleDrawable";

    private static final int PADDING_FACTOR = 12;
    private static final float LINE_FACTOR = 10f;

    private static final int STROKE_WIDTH = 2;

    private int mParentHeight;
    private int mParentWidth;
    private float mHOffset = 0;
    private float mVOffset = 0;

    private float mVerticalPercentage = 0f;

    private Path mReticulePath;
    private final Paint mPaint;


    public DISReticuleDrawable(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mReticulePath = new Path();
        mPaint = new Paint();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {

            // Halving then doubling rounds the size down to even, e.g. width 301 gives
            // mParentWidth 300. A zero extent falls back to the top or right coordinate.
            int w = (right - left) / 2;
            int h = (bottom - top) / 2;

            if (h == 0) h = top;

            if (w == 0) w = right;

            mParentWidth = w * 2;
            mParentHeight = h * 2;

            // A percentage set before layout gave an offset of 0 because the height was 0 then. It
            // is reapplied here once the height is known.
            if (mVerticalPercentage != 0f) {
                mVOffset = mParentHeight *  mVerticalPercentage;
            }

            drawReticule();
        }
    }

    public void setCenterOffset(final float hOffset, final float vOffset) {
        mHOffset = hOffset;
        mVOffset = vOffset;

        drawReticule();
    }

    /**
     * This flavor of the setCenterOffset lets you specify a percentage
     * instead. In this case, we will assume that we want to offset vertically.
     * NOTE: This method will only work AFTER the view has been "laid out".
     * @param percentOffset 0-100 where 0 is on the top and 100
     */
    @Override
    public void setCenterOffset(final int percentOffset) {
        // E.g. 50 gives 0.5, and with mParentHeight 800 the view moves down by 400.
        mVerticalPercentage = (float) percentOffset / 100f;

        mHOffset = 0;
        mVOffset = mParentHeight * mVerticalPercentage;

        drawReticule();
    }

    private void drawReticule() {

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts the 2 dp stroke to pixels with rounding: at density 3.0 it is 6 px.
        final int strokeWidth = (int) ((STROKE_WIDTH * scale) + 0.5f);

        mPaint.setARGB(0xff, 0xcc, 0xcc, 0xcc);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);

        final int w = getWidth();
        final int h = getHeight();
        final int cX = w >> 1;
        final int cY = h >> 1;

        // The shorter side sets the tick size. For 240x360: padding 240/12 = 20 (integer
        // division), line length 24.0, so each tick runs from 20 to 44 px off centre.
        final int radius = w > h? h : w;

        final float padding = radius / PADDING_FACTOR;
        final float linePadding = radius / LINE_FACTOR;

        Log.d(TAG, "RET: w: " + w + ", h: " + h + ", cX: " + cX + ", cY: " + cY);

        mReticulePath = null;

        mReticulePath = new Path();

        // Tick at the top.  Start near the center, then move
        // "outside" to draw the line.
        mReticulePath.moveTo(cX, cY - padding);
        mReticulePath.lineTo(cX, cY - padding - linePadding);

        // Tick at the bottom
        mReticulePath.moveTo(cX, cY + padding);
        mReticulePath.lineTo(cX, cY + padding + linePadding);

        // Tick at the left
        mReticulePath.moveTo(cX - padding, cY);
        mReticulePath.lineTo(cX - padding - linePadding, cY);

         // Tick at the right
        mReticulePath.moveTo(cX + padding, cY);
        mReticulePath.lineTo(cX + padding + linePadding, cY);

        final float x = getLeft();
        final float y = getTop();

        // Offsets from the laid-out position, so repeated calls give the same place.
        setX(x + mHOffset);
        setY(y + mVOffset);

        invalidate();

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(mReticulePath, mPaint);

    }
}
