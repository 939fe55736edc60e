/*
 * Measures and lays out all four children at the scaled image size from the origin, so the scale
 * lives in the child sizes and marker positions rather than a canvas transform. Every scrollTo
 * goes through clampScroll, so content smaller than the view sits at a negative scroll that
 * centres it. A scale change rescales paths and markers, re-lays out, scrolls to keep the focus
 * point fixed, and asks the tiles to render again.
 */
package com.qozix.tileview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.CompositePathView;
import com.qozix.tileview.tiles.TileCanvasViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TileView library (com.qozix:tileview), which no registry here serves (README "Stand-ins"),
 * written from its callers in com.solmenix.mapping.legacy. A view that pans (drag) and zooms (pinch) over a large
 * image of {@code setSize} pixels at scale 1: it draws the tiles of the detail level that suits the scale,
 * fetched through its BitmapProvider, and over them paths, markers and callouts placed in the coordinates given
 * by {@code defineBounds}. Content smaller than the view is centred through the scroll position.
 */
public class TileView extends ViewGroup {

    /**
     * Only FILL and NONE exist here; the library's mode that fits the whole image inside the view
     * has no counterpart, and NONE simply falls back to the set minimum scale.
     */
    public enum MinimumScaleMode { FILL, NONE }

    public interface ZoomPanListener {
        /**
         * Origination has only DRAG and PINCH here, because no fling or double tap is ever
         * reported; scale changes made through setScale report a null origination.
         */
        enum Origination { DRAG, PINCH }

        void onPanBegin(int x, int y, Origination origination);
        void onPanUpdate(int x, int y, Origination origination);
        void onPanEnd(int x, int y, Origination origination);
        void onZoomBegin(float scale, Origination origination);
        void onZoomUpdate(float scale, Origination origination);
        void onZoomEnd(float scale, Origination origination);
    }

    private final CoordinateTranslater coordinateTranslater = new CoordinateTranslater();
    private final DetailLevelManager detailLevelManager = new DetailLevelManager();
    private final TileCanvasViewGroup tileCanvasViewGroup;
    private final CompositePathView compositePathView;
    private final MarkerLayout markerLayout;
    private final MarkerLayout calloutLayout;
    private final List<ZoomPanListener> zoomPanListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Paint defaultPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private boolean panning = false;

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tileCanvasViewGroup = new TileCanvasViewGroup(context, this);
        compositePathView = new CompositePathView(context);
        markerLayout = new MarkerLayout(context);
        calloutLayout = new MarkerLayout(context);
        addView(tileCanvasViewGroup);
        addView(compositePathView);
        addView(markerLayout);
        addView(calloutLayout);
        setClipChildren(true);

        defaultPathPaint.setStyle(Paint.Style.STROKE);
        defaultPathPaint.setColor(Color.BLUE);
        defaultPathPaint.setStrokeWidth(10);

        // Only drags are handled here. There is no fling, so the view stops as soon as the finger
        // lifts, and there is no double-tap zoom; the library's zoom-pan layout provides both.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!panning) {
                    panning = true;
                    for (ZoomPanListener listener : zoomPanListeners) {
                        listener.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                    }
                }
                scrollBy((int) distanceX, (int) distanceY);
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                applyScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(),
                        ZoomPanListener.Origination.PINCH);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------
    // Size, scale and scrolling

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        coordinateTranslater.setSize(width, height);
        requestLayout();
    }

    public void defineBounds(double left, double top, double right, double bottom) {
        coordinateTranslater.setBounds(left, top, right, bottom);
    }

    public CoordinateTranslater getCoordinateTranslater() {
        return coordinateTranslater;
    }

    public float getScale() {
        return scale;
    }

    /** Sets the scale, keeping the point at the centre of the view in place. */
    public void setScale(float scale) {
        applyScale(scale, getWidth() / 2f, getHeight() / 2f, null);
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
    }

    public int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    public int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    /** The content is laid out at the origin; centring goes through the scroll position, so this is 0. */
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    private float lowestScale() {
        if (minimumScaleMode == MinimumScaleMode.FILL && baseWidth > 0 && baseHeight > 0 && getWidth() > 0) {
            return Math.max(minScale, Math.max(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight));
        }
        return minScale;
    }

    private void applyScale(float newScale, float focusX, float focusY, ZoomPanListener.Origination origination) {
        newScale = Math.max(lowestScale(), Math.min(maxScale, newScale));
        float contentX = (getScrollX() + focusX) / scale;
        float contentY = (getScrollY() + focusY) / scale;
        scale = newScale;
        compositePathView.setScale(scale);
        markerLayout.setScale(scale);
        calloutLayout.setScale(scale);
        requestLayout();
        scrollTo(Math.round(contentX * scale - focusX), Math.round(contentY * scale - focusY));
        for (ZoomPanListener listener : zoomPanListeners) {
            listener.onZoomUpdate(scale, origination);
        }
        tileCanvasViewGroup.requestRender();
    }

    private static int clampScroll(int position, int content, int view) {
        if (content <= view) {
            return -(view - content) / 2;
        }
        return Math.max(0, Math.min(content - view, position));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clampScroll(x, getScaledWidth(), getWidth()), clampScroll(y, getScaledHeight(), getHeight()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tileCanvasViewGroup.requestRender();
    }

    public boolean addZoomPanListener(ZoomPanListener listener) {
        return zoomPanListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (panning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            panning = false;
            for (ZoomPanListener listener : zoomPanListeners) {
                listener.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, getScaledWidth(), getScaledHeight());
        }
        scrollTo(getScrollX(), getScrollY());
        tileCanvasViewGroup.requestRender();
    }

    //------------------------------------------------------------------------------------------------------------
    // Tiles

    public TileCanvasViewGroup getTileCanvasViewGroup() {
        return tileCanvasViewGroup;
    }

    public DetailLevelManager getDetailLevelManager() {
        return detailLevelManager;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        tileCanvasViewGroup.setBitmapProvider(bitmapProvider);
    }

    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        detailLevelManager.addDetailLevel(detailScale, data, tileWidth, tileHeight);
    }

    public void pause() {
        tileCanvasViewGroup.setPaused(true);
    }

    public void resume() {
        tileCanvasViewGroup.setPaused(false);
        tileCanvasViewGroup.requestRender();
    }

    //------------------------------------------------------------------------------------------------------------
    // Markers and callouts, at map coordinates

    public ViewGroup getMarkerLayout() {
        return markerLayout;
    }

    public ViewGroup getCalloutLayout() {
        return calloutLayout;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        markerLayout.addMarker(view, coordinateTranslater.translateX(x), coordinateTranslater.translateY(y),
                anchorX, anchorY);
        return view;
    }

    public void moveMarker(View view, double x, double y) {
        markerLayout.moveMarker(view, coordinateTranslater.translateX(x), coordinateTranslater.translateY(y));
    }

    public void removeMarker(View view) {
        markerLayout.removeView(view);
    }

    /** Scrolls so that the marker is at the centre of the view, sliding there when animate is set. */
    public void moveToMarker(View view, boolean animate) {
        if (!(view.getLayoutParams() instanceof MarkerLayout.LayoutParams)) {
            return;
        }
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) view.getLayoutParams();
        int x = clampScroll(Math.round(params.x * scale - getWidth() / 2f), getScaledWidth(), getWidth());
        int y = clampScroll(Math.round(params.y * scale - getHeight() / 2f), getScaledHeight(), getHeight());
        if (animate) {
            AnimatorSet slide = new AnimatorSet();
            slide.playTogether(ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x),
                    ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y));
            slide.start();
        } else {
            scrollTo(x, y);
        }
    }

    public View addCallout(View view, double x, double y, Float anchorX, Float anchorY) {
        calloutLayout.addMarker(view, coordinateTranslater.translateX(x), coordinateTranslater.translateY(y),
                anchorX, anchorY);
        return view;
    }

    //------------------------------------------------------------------------------------------------------------
    // Paths

    /** A new paint like the one paths get when none is given. */
    public Paint getDefaultPathPaint() {
        return new Paint(defaultPathPaint);
    }

    /** Draws a line through the points, given in map coordinates; with a null paint, the default one. */
    public CompositePathView.DrawablePath drawPath(List<double[]> positions, Paint paint) {
        Path path = new Path();
        for (int i = 0; i < positions.size(); i++) {
            float x = coordinateTranslater.translateX(positions.get(i)[0]);
            float y = coordinateTranslater.translateY(positions.get(i)[1]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        CompositePathView.DrawablePath drawablePath = new CompositePathView.DrawablePath();
        drawablePath.path = path;
        drawablePath.paint = paint == null ? getDefaultPathPaint() : paint;
        return drawPath(drawablePath);
    }

    /** Draws a path given in pixels of the full-size image. */
    public CompositePathView.DrawablePath drawPath(CompositePathView.DrawablePath drawablePath) {
        compositePathView.addPath(drawablePath);
        return drawablePath;
    }

    public void removePath(CompositePathView.DrawablePath drawablePath) {
        compositePathView.removePath(drawablePath);
    }

    /** The paths drawn now. */
    public List<CompositePathView.DrawablePath> getPaths() {
        return compositePathView.getPaths();
    }
}
