package com.talbemex.dms.helpers.audiohelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the audio visualization drawn by {@link AudioHelper} into a bitmap.
 */
public class VisualizationView extends View {

    private volatile Bitmap mBitmap;

    public VisualizationView(Context context) {
        super(context);
    }

    public VisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap; may be called from any thread.
     */
    public void draw(Bitmap bitmap) {
        mBitmap = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = mBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
