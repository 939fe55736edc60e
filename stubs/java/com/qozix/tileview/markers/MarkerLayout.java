/*
 * Each child is measured unconstrained and placed at its point times the scale, shifted by its
 * anchor; the layout itself takes the size its parent gives it.
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): places views (markers, callouts) at points
 * of the full-size image, moved by an anchor given as a fraction of the view's own size (-0.5, -1 puts the
 * bottom centre of the view on the point), following the scale.
 */
public class MarkerLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public float anchorX;
        public float anchorY;

        public LayoutParams(int width, int height, int x, int y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private float scale = 1f;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    public void addMarker(View view, int x, int y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams old = view.getLayoutParams();
        int width = old == null ? LayoutParams.WRAP_CONTENT : old.width;
        int height = old == null ? LayoutParams.WRAP_CONTENT : old.height;
        addView(view, new LayoutParams(width, height, x, y,
                anchorX == null ? -0.5f : anchorX, anchorY == null ? -1f : anchorY));
    }

    public void moveMarker(View view, int x, int y) {
        if (view.getLayoutParams() instanceof LayoutParams) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            params.x = x;
            params.y = y;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = Math.round(params.x * scale + params.anchorX * width);
            int top = Math.round(params.y * scale + params.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }
}
