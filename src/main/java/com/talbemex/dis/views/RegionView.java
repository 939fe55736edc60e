/*
 * Draws a yellow outline of a region given as fractions of the view, turning them into pixels at
 * each draw. Until setRegion is called, it outlines the whole view.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outlines the detection region over the camera preview; the region is relative (0 to 1).
 */
public class RegionView extends View {

    private final Paint mPaint = new Paint();
    private final RectF mRegion = new RectF(0f, 0f, 1f, 1f);

    public RegionView(Context context) {
        this(context, null);
    }

    public RegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void setRegion(RectF region) {
        // The values are copied into this view's own rectangle, and invalidate schedules a redraw.
        mRegion.set(region);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // E.g. a region of 0.25 to 0.75 on a view 400 by 200 draws from (100, 50) to (300, 150).
        canvas.drawRect(mRegion.left * getWidth(), mRegion.top * getHeight(),
                mRegion.right * getWidth(), mRegion.bottom * getHeight(), mPaint);
    }
}
