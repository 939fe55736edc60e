/*
 * Shows a tiled indoor map with a pulsing user-position marker, a movable target pin, numbered
 * location markers, a two-part trail, filled rectangles, animated rotation and auto-centering
 * after the user scrolls. loadMap either uses cached tile layers or starts a download. setupMap
 * builds the marker views and, in a UI-thread post, registers zoom levels, the map size and the
 * coordinate bounds. Nothing is placed until setBounds has set boundsSet. Callers pass map
 * coordinates whose y grows upward, and flipY mirrors them into the view's downward axis. Most
 * view changes are posted to uiHandler, so they run in call order on the UI thread.
 */
package com.solmenix.mapping.legacy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.CompositePathView;
import com.solmenix.core.Common;
import com.solmenix.core.utils.HandlerUtils;
import com.solmenix.core.utils.PeriodicUiThreadHandler;
import com.solmenix.core.utils.UiThreadHandler;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.LocationClickListener;
import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.legacy.models.SirlMapParams;
import com.solmenix.mapping.legacy.tileprovider.CachedBitmapProvider;
import com.solmenix.mapping.ui.LocationMarker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Map view on top of the TileView showing the user position, markers and paths.
 */
public class SirlMapView extends TileView {

    /**
     * Handler() binds to the Looper of the constructing thread; rotateTo posts the rotation task
     * here, not to uiHandler.
     */
    Handler mainHandler = new Handler();
    /**
     * A single permit lets only one drawTrail call at a time clear and refill pathPoints and
     * altPathPoints.
     */
    Semaphore drawSemaphore = new Semaphore(1);

    // true while a delayed centering is pending
    boolean centering = false;
    // rotation pivot in screen coordinates
    int pivotX, pivotY;
    // size of the map in pixels
    int mapWidth, mapHeight;
    // path to highlight a region
    CompositePathView.DrawablePath fillPath;
    // path to outline a region
    CompositePathView.DrawablePath strokePath;
    // user position markers
    PulseView userPulse;
    /**
     * Stays null until setupMap runs, so updateUserPosition and centerOnUser use it as the "map
     * set up" check.
     */
    ImageView userMarkerView;

    /**
     * Pixels per map unit on the y axis, computed in setupMap. The pulse diameter is 2 *
     * (int)(markerRadius * scale); for example, a radius of 20 at scale 0.5 gives 20 px.
     */
    private float markerRadius = 0;
    /**
     * The listener that restoreTouchListener and resetRotation reinstall after rotateStep has
     * swapped in its touch consumer.
     */
    private View.OnTouchListener userTouchListener;
    // touch listener installed while the map is rotating
    View.OnTouchListener rotationTouchListener;

    // set once the user position markers have been added
    private boolean targetPlaced = false;
    /**
     * Tells updateTarget whether to add or move the pin; clearTarget resets it on the caller
     * thread before the posted removal runs.
     */
    private boolean targetShown = false;
    private ImageView targetMarker;

    private ImageView spareMarker;

    // map bounds
    private boolean boundsSet = false;
    /**
     * Map-coordinate rectangle with top = yMin and bottom = yMax; flipY reads it, so it must be
     * set before any coordinate is flipped.
     */
    private RectF bounds;

    Toast toast;

    /**
     * Last user position with y already flipped. rotateTo treats (0, 0) as "no position yet".
     */
    private double lastX;
    private double lastY;
    /**
     * Wall-clock time of the last updateUserPosition call; compared with prevTime against a 5000
     * ms smoothing window.
     */
    private long lastTime;

    /**
     * Created on the first addTouchListener call; every listener in it receives each event through
     * multiTouchListener.
     */
    private List<View.OnTouchListener> touchListeners;
    private View.OnTouchListener multiTouchListener;

    /**
     * Carries only the auto-centering chain, so removeCallbacksAndMessages(null) cancels a pending
     * centering without touching other posted work.
     */
    private Handler centerHandler = new Handler();
    /**
     * While true, the 200 ms check in onScrollChanged does not start a new centering countdown.
     */
    private boolean recentlyCentered = false;
    /**
     * 0 means no direction chosen, 1 means steps decrease the angle and 2 means steps increase it;
     * rotateTo sets it and rotateStep reads it.
     */
    int rotationDirection = 0;
    /**
     * Set when rotateTo starts a rotation. While it is true, new angles are queued and scrolling
     * schedules no centering.
     */
    boolean rotating = false;

    /**
     * Target angles requested during a rotation; nothing is queued while a centering is pending.
     */
    ArrayDeque<Float> pendingRotations = new ArrayDeque<Float>();

    /**
     * Built once by the first setTapListener call, so a later call keeps the first listener and
     * placeMarker value.
     */
    private GestureDetector gestureDetector;

    UiThreadHandler uiHandler;
    private PeriodicUiThreadHandler periodicHandler;

    private CachedBitmapProvider bitmapProvider;

    // index of the current step of the user marker move animation
    int stepIndex = 0;

    ///////////////////////////
    // Layout
    ///////////////////////////

    public SirlMapView(Context context) {
        super(context, null);
        init();
    }

    public SirlMapView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public SirlMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor so the tile provider and both handlers exist before any other
     * method posts work.
     */
    private void init() {
        bitmapProvider = new CachedBitmapProvider(getContext());
        uiHandler = HandlerUtils.getUiThreadHandler(getContext());
        periodicHandler = HandlerUtils.getPeriodicUiThreadHandler(uiHandler);
    }

    @Override
    protected void onScrollChanged(final int x, final int y, int oldx, int oldy) {
        // Each scroll, once a trail exists and no rotation is running, restarts the chain: 200 ms
        // with no further scroll, then a 3000 ms countdown, then centering. That is about 3.2 s
        // after the last scroll.
        if (pathsReady && !rotating) {
            centerHandler.removeCallbacksAndMessages(null);
            // start an action to auto-center the user position
            centerHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A centering that has just happened blocks a new countdown.
                            if (!recentlyCentered) {
                                centering = true;
                                Log.d("SirlMapView", "Centering screen in 3000 ms ... ");
                                centerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Drops anything still queued so that only this centering
                                        // runs.
                                        centerHandler.removeCallbacksAndMessages(null);
                                        Log.d("SirlMapView", "Centering screen ... ");
                                        centerOnUser();
                                        // The flag is held for 800 ms, and the posted runnable
                                        // below clears it.
                                        recentlyCentered = true;
                                        centering = false;

                                        centerHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                recentlyCentered = false;
                                            }
                                        }, 800);
                                    }
                                }, 3000);
                            }
                        }
                    },
                    200);
        }
        // The auto-centering is only scheduled, so TileView still handles the scroll itself.
        super.onScrollChanged(x, y, oldx, oldy);
    }

    // remembers the listener so it can be restored after a rotation
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stored before installing so that removing the rotation consumer later brings this
        // listener back.
        userTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    public void restoreTouchListener() {
        super.setOnTouchListener(userTouchListener);
    }

    /**
     * Requires an Activity context, or the cast throws. Returns the whole display in pixels as
     * [width, height], not the view size.
     */
    int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Undoes rotateStep's effects on angle and touch handling; the rotating flag and queued angles
     * are left as they are.
     */
    public void resetRotation() {
        setRotation(0);
        super.setOnTouchListener(userTouchListener);
    }

    ///////////////////////////
    // Paths
    ///////////////////////////

    double prevX, prevY;
    private long prevTime;

    /**
     * Filled by drawTrail with flipped coordinates.
     */
    private List<double[]> pathPoints = new ArrayList<>(); // store list of point [x y] of the primary path
    private List<double[]> altPathPoints = new ArrayList<>(); // same except this stores the alternate path's point. The path is rendered differently
    /**
     * pathsReady is set once drawTrail has built its paints and enables auto-centering; clearPaths
     * resets it, so the paints are rebuilt on the next trail.
     */
    private boolean pathsReady = false, providerSet = false;
    private boolean zoomListenerAdded = false; // set once the pulse zoom listener is installed
    private CompositePathView.DrawablePath pathDrawable, altPathDrawable; // the drawn paths
    private Paint pathPaint, altPathPaint; // pre-initialize the paint objects

    /**
     * The point lists are cleared at once on the caller thread, while the removal of the drawn
     * paths is posted.
     */
    void clearPaths() {
        pathsReady = false;
        pathPoints.clear();
        altPathPoints.clear();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removePath(pathDrawable); // hide the 2 paths
                removePath(altPathDrawable);
            }
        });
    }

    /**
     * strokePath is nulled after removal so a later call skips it; fillPath keeps its reference.
     */
    void clearFillPath() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removePath(fillPath);
                if (strokePath != null) {
                    removePath(strokePath);
                    strokePath = null;
                }
            }
        });
    }

    /**
     * Only the first call installs a detector. Later calls change nothing, including the listener.
     */
    void setTapListener(final LocationClickListener listener, final boolean placeMarker) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    float scale = getScale();
                    float xTouch = event.getX();
                    float yTouch = event.getY();
                    // Absolute pixel x on the scaled map: scroll plus touch position plus the
                    // TileView offset.
                    float xAbs = getScrollX() + xTouch + getOffsetX();
                    // Distance from the bottom of the scaled map. For example, a scaled height of
                    // 2000, scrollY 300 and a touch at y = 100 give 1600.
                    float yAbs = getScaledHeight() - (getScrollY() + yTouch) + getOffsetY();
                    double[] coords = new double[]{
                            getCoordinateTranslater().translateAndScaleAbsoluteToRelativeX(xAbs, scale),
                            getCoordinateTranslater().translateAndScaleAbsoluteToRelativeY(yAbs, scale)
                    };
                    Log.d("SIRL_DBG", String.format(Locale.US, "Touched: x: %.2f, y: %.2f", coords[0], coords[1]));
                    // The coordinates go through flipY again inside updateTarget.
                    if (placeMarker) {
                        // place the marker at the "pin end"
                        updateTarget(coords[0], coords[1], -0.5f, -1f);
                    }
                    listener.onLocationClicked(coords);
                    // The return value is discarded anyway by the multiplexing listener in
                    // addTouchListener.
                    return false;
                }
            });
            // Registered through addTouchListener so it runs alongside the other listeners instead
            // of replacing them.
            addTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Hide the target marker (if visible)
     */
    public void clearTarget() {
        // Clearing targetShown right away makes a following updateTarget add the pin again. Both
        // posts run in order, so the removal comes first.
        if ((targetMarker != null) && targetShown) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeMarker(targetMarker);
                }
            });
            targetShown = false;
        }
    }

    private List<PointF> markerPoints;
    private List<ImageView> markerViews;

    /**
     * Returns false when no marker lists exist. Each view is captured before the lists are
     * cleared, so the posted removals still find them.
     */
    boolean clearMarkers() {
        if ((markerPoints == null) || (markerViews == null)) {
            return false;
        }

        for (final ImageView markerView : markerViews) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeMarker(markerView);
                }
            });
        }

        markerPoints.clear();
        markerViews.clear();
        // The lists are nulled so that the next addPointMarker starts fresh lists.
        markerPoints = null;
        markerViews = null;

        return true;
    }

    ///////////////////////////
    // Utilities
    ///////////////////////////

    // mirrors the given y value within the bounds, so that the
    // given coordinates can use the cartesian y-axis
    // (increasing to the top)
    private double flipY(double y) {
        // Mirrors y inside [top, bottom], so top maps to bottom and bottom to top. With top 0 and
        // bottom 50, y = 10 becomes 40; with top 5, it becomes 45.
        return (bounds.bottom - (y - bounds.top));
    }

    void centerOnUser() {
        // The checks run on the caller thread, and only the move itself is posted.
        if ((userMarkerView != null) && boundsSet && // the marker may not be on the marker layout yet
                (getMarkerLayout().indexOfChild(userMarkerView) > -1)) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    moveToMarker(userMarkerView, true);
                }
            });
        }
    }

    ///////////////////////////
    // Setting Data
    ///////////////////////////

    void setBounds(float xMin, float yMin, float xMax, float yMax) {
        // Copied into a reused RectF kept in the field; the left/top/right/bottom order matches
        // xMin/yMin/xMax/yMax.
        RectF bounds = new RectF(xMin, yMin, xMax, yMax);

        // cache the bounds for future use (primarily in updateUserPosition)
        if (this.bounds == null) {
            this.bounds = new RectF();
        }
        this.bounds.set(bounds);

        // populate the bounds to the TileView
        defineBounds(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);

        // set done flag, after which all updateUserPosition calls will be processed
        this.boundsSet = true;
    }

    // rotates the map view to the given angle
    public void rotateTo(final float angle) {
        // Adds 360 until the angle is non-negative, so -30 becomes 330. Angles of 360 or more are
        // kept as they are.
        float angle0 = angle;
        while (angle0 < 0) {
            angle0 += 360;
        }
        final float finalAngle0 = angle0;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // No rotation happens before a user position has been recorded.
                if ((lastX == 0) && (lastY == 0)) {
                    return;
                }

                // A second request during a rotation is queued rather than started, unless a
                // centering is pending, in which case it is dropped.
                if (rotating) { // already doing a rotation, add the next one to the queue
                    if (!centering) {
                        pendingRotations.add(finalAngle0);
                    }
                    return;
                }
                rotating = true;

                // Degrees needed going down (left) and going up (right), each wrapped into [0,
                // 360). For example, from 10 to 350: left = 20 and right = 340, so direction 1
                // turns down by 20.
                float deltaLeft = getRotation() - finalAngle0;
                if (deltaLeft < 0) {
                    deltaLeft += 360;
                }
                float deltaRight = finalAngle0 - getRotation();
                if (deltaRight < 0) {
                    deltaRight += 360;
                }
                // A tie picks direction 1.
                rotationDirection = (deltaRight >= deltaLeft) ? 1 : 2;


                // pivot at the user position, or at the screen center if the user is outside the central region
                pivotX = (int) (getCoordinateTranslater().translateAndScaleX(lastX, getScaleX()) * getScale()) - getScrollX();
                pivotY = (int) (getCoordinateTranslater().translateAndScaleY(lastY, getScaleY()) * getScale()) - getScrollY();

                int screenSize[] = getScreenSize();
                int screenWidth = screenSize[0];
                int screenHeight = screenSize[1];

                // The middle half of the screen; on 1080x1920 this is x 270–810 and y 480–1440.
                Rect centerRegion = new Rect(screenWidth / 4, screenHeight / 4, screenWidth * 3 / 4, screenHeight * 3 / 4);
                if (!centerRegion.contains(pivotX, pivotY)) { // user position is outside of the center region, use screen center
                    pivotX = screenWidth / 2;
                    pivotY = screenHeight / 2;
                }

                Log.d("MapView", String.format(Locale.US, "Starting rotation from %.1f to %.1f", getRotation(), finalAngle0));
                // The stepping itself is done by RotateToTask, which gets the view and the
                // normalized target.
                mainHandler.post(new RotateToTask(SirlMapView.this, finalAngle0));
            }
        });
    }

    // turns the map by one 3 degree step from the given angle in the current rotation direction
    void rotateStep(float angle) {
        // The consumer is created once and installed through super, so userTouchListener keeps the
        // listener to restore later.
        if (rotationTouchListener == null) {
            rotationTouchListener = new TouchConsumer(this);
        }
        super.setOnTouchListener(rotationTouchListener);

        float next;
        // Moves 3 degrees and wraps. Direction 1 from 1 gives -2, which becomes 358; direction 2
        // from 359 gives 362 % 360 = 2. With direction 0, the angle is unchanged.
        if (rotationDirection == 1) {
            next = angle - 3;
            if (next < 0) {
                angle = next + 360;
            } else {
                angle = next % 360;
            }
        } else if (rotationDirection == 2) {
            next = angle + 3;
            angle = next % 360;
        }
        // The pivot is set on every step because rotateTo may have recomputed pivotX and pivotY.
        setPivotX(pivotX);
        setPivotY(pivotY);
        setRotation(angle);
    }

    // adds new touch listener
    public void addTouchListener(OnTouchListener listener) {
        // first time, install a listener that forwards the events to all added listeners
        if (touchListeners == null) {
            touchListeners = new ArrayList<>();

            // Return values of the inner listeners are ignored. Returning false lets the view's
            // own touch handling, such as TileView panning and zooming, still run.
            multiTouchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    for (OnTouchListener listener: touchListeners) {
                        listener.onTouch(v, event);
                    }
                    return false;
                }
            };
            // Made the remembered listener so that ending a rotation restores the whole set of
            // listeners.
            userTouchListener = multiTouchListener;
            super.setOnTouchListener(multiTouchListener);
        }
        touchListeners.add(listener);
    }

    // place or move the user location markers
    public boolean updateUserPosition(double x, double y) {
        // Returns false until setupMap has created the markers and setBounds has run.
        if ((userMarkerView == null) || !boundsSet) {
            return false;
        }

        final double ryFlipped = flipY(y);
        // The previous reading is kept for the smoothing check and as the starting point of the
        // animated move.
        prevX = lastX;
        prevY = lastY;
        prevTime = lastTime;
        lastX = x; // keep last position for the move animation and the rotation pivot
        lastY = ryFlipped;
        lastTime = System.currentTimeMillis();

        final double rx = x;
        final double ry = ryFlipped;

        // add marker to the tile view with the correct anchor point
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // targetPlaced is set on the first reading, so later readings only move the
                // markers.
                if (!targetPlaced) { // first reading: size the pulse and add both markers

                    // adjust the pulse (user position) size according to the current scale
                    userPulse.getLayoutParams().height = (int) (markerRadius * getScale()) * 2;
                    userPulse.getLayoutParams().width = userPulse.getLayoutParams().height;
                    userPulse.setLayoutParams(userPulse.getLayoutParams());
                    userPulse.invalidate();

                    // re-add both the static position marker and the pulse
                    removeMarker(userPulse);
                    removeMarker(userMarkerView);
                    addMarker(userPulse, rx, ry, -0.5f, -0.5f);
                    addMarker(userMarkerView, rx, ry, -0.5f, -0.5f);

                    targetPlaced = true;

                } else {

                    if (Common.sShouldSmoothBigChanges && lastTime - prevTime <= 5000) { // recent previous reading: animate the move in 10 steps
                        // Each step is a tenth of the move. For example, from (2, 3) to (4, 8)
                        // gives steps of (0.2, 0.5).
                        double xDiff = (rx - prevX) / 10;
                        double yDiff = (ry - prevY) / 10;
                        // stepIndex is reset so ScrollStep counts its steps from zero for this
                        // move.
                        stepIndex = 0;
                        periodicHandler.post(new ScrollStep(SirlMapView.this, xDiff, yDiff), 100, 10);
                    } else {
                        // Without smoothing, a marker is moved only while it is shown.
                        if (userPulse.isShown()) {
                            moveMarker(userPulse, rx, ry);
                        }
                        if (userMarkerView.isShown()) {
                            moveMarker(userMarkerView, rx, ry);
                        }
                    }
                }

            }
        });
        return true;
    }

    // moves the user position markers to the given point (y already flipped): one step of the animated move
    void scrollToLocation(double x, double y) {
        // Expects y already flipped, and moves the views directly, so it must run on the UI
        // thread.
        moveMarker(userPulse, x, y);
        moveMarker(userMarkerView, x, y);
    }

    // place or move the target marker with the given anchor
    boolean updateTarget(final double x, final double y, final float anchorX, final float anchorY) {
        // Requires the pin from setupMap and the bounds.
        if ((targetMarker == null) || !boundsSet) {
            return false;
        }

        // The anchor is used only when the pin is first added; later moves keep it, so (-0.5, -1)
        // places the bottom centre at the point.
        final double yFlipped = flipY(y);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!targetShown) {
                    addMarker(targetMarker, x, yFlipped, anchorX, anchorY);
                    targetShown = true;

                } else {
                    moveMarker(targetMarker, x, yFlipped);
                }
            }
        });

        return true;
    }

    boolean updateTargetImage(double x, double y, int imageResource, final float anchorX, final float anchorY) {
        if (targetMarker != null) {
            // The image is swapped directly on the calling thread, not posted.
            targetMarker.setImageResource(imageResource);
        }
        return updateTarget(x, y, anchorX, anchorY);
    }

    /**
     * Returns null when the bounds are not set yet, though the tracking lists are still created.
     */
    ImageView addPointMarker(PointF point) {
        ImageView markerImage = new ImageView(getContext());
        markerImage.setImageResource(R.drawable.productmarker);
        if (markerPoints == null) {
            markerPoints = new ArrayList<>();
            markerViews = new ArrayList<>();
        }
        if (boundsSet) {
            // The point is stored unflipped, while the view is placed at the flipped y.
            markerPoints.add(point);
            final double x = point.x, y = flipY(point.y);

            uiHandler.post(new MarkerAddTask(this, markerImage, x, y));
            markerViews.add(markerImage);
        } else {
            markerImage = null;
        }
        return markerImage;
    }

    // adds a numbered marker for each location
    boolean addMarkers(List<LocationMarker> markers) {
        if (!boundsSet) {
            return false;
        }

        // New lists replace the old ones, so views from an earlier call can no longer be reached
        // by clearMarkers or removeMarkerView.
        markerPoints = new ArrayList<>();
        markerViews = new ArrayList<>();

        for (int markerIndex = 0; markerIndex < markers.size(); ++markerIndex) {
            LocationMarker routeMarker = markers.get(markerIndex);
            Point point = routeMarker.getPoint();
            markerPoints.add(point.asPointF());

            final double x = point.getX(), y = flipY(point.getY());
            // Numbers start at 1.
            final ImageView markerView = routeMarker.buildMarker(getContext(), markerIndex + 1);
            // The callout gets the flipped coordinates that the marker is placed at.
            markerView.setOnClickListener(new CalloutClickListener(this, markers.get(markerIndex).getLabel(), x, y));
            // insert the markerView view on the screen
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    addMarker(markerView, x, y, -0.5f, -0.5f);
                }
            });
            markerViews.add(markerView);
        }

        return true;
    }

    /**
     * Only the view list changes; markerPoints keeps its entry, so the indexes of the two lists
     * may no longer match.
     */
    boolean removeMarkerView(ImageView markerView) {
        if ((markerPoints == null) || (markerViews == null) || !markerViews.contains(markerView)) {
            return false;
        }

        // Finds the stored instance; with ImageView's identity equals, this is the same object
        // that was passed in.
        markerView = markerViews.get(markerViews.indexOf(markerView));
        final ImageView removeView = markerView;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeMarker(removeView);
            }
        });
        markerViews.remove(markerView);
        return true;
    }

    /**
     * Expects addMarkers or addPointMarker to have created markerViews. Changes the image directly
     * on the calling thread.
     */
    boolean setMarkerImage(int index, int resource) {
        if (index >= markerViews.size()) {
            return false;
        }
        ImageView marker = markerViews.get(index);
        marker.setImageResource(resource);
        return true;
    }

    /**
     * Generates the path points used to draw the trail.
     * @param points list of points; those up to transitionIndex form the primary path, the rest the alternate path
     * @param transitionIndex index of the last point of the primary path
     */
    void drawTrail(List<PointF> points, int transitionIndex) {
        final int splitIndex = transitionIndex;
        // acquired makes sure the permit is released only if acquire succeeded.
        boolean acquired = false;

        try {
            drawSemaphore.acquire();
            acquired = true;
            pathPoints.clear();
            altPathPoints.clear();

            // The paints are built once per pathsReady cycle.
            if (!pathsReady) {
                Path dash = new Path();
                dash.addCircle(0, 0, 10, Path.Direction.CW);

                pathPaint = new Paint();
                pathPaint.setColor(Color.parseColor("#327ce1"));
                pathPaint.setStrokeJoin(Paint.Join.ROUND);
                pathPaint.setStrokeWidth(15);
                // Stamps a 10 px radius circle every 30 px along the path, turned with the path
                // direction; the alternate path uses 5 px grey dots.
                pathPaint.setPathEffect(new PathDashPathEffect(dash, 30, 0, PathDashPathEffect.Style.ROTATE));

                Path altDash = new Path();
                altDash.addCircle(0, 0, 5, Path.Direction.CW);

                altPathPaint = new Paint();
                altPathPaint.setColor(Color.parseColor("#a0a0a0"));
                altPathPaint.setStrokeJoin(Paint.Join.ROUND);
                altPathPaint.setStrokeWidth(15);
                altPathPaint.setPathEffect(new PathDashPathEffect(altDash, 30, 0, PathDashPathEffect.Style.ROTATE));

                pathsReady = true;
            }
            if (bounds != null) {
                for (int pi = 0; pi < points.size(); ++pi) {
                    PointF point = points.get(pi);
                    double px = point.x, py = flipY(point.y);
                    // Points with an index up to splitIndex are primary. With 5 points and
                    // splitIndex 2, points 0–2 are primary and 3–4 alternate. A value of -1 makes
                    // all points alternate, and no segment joins point 2 to point 3.
                    if (pi <= splitIndex) {
                        pathPoints.add(new double[]{px, py});
                    } else { // alt path
                        altPathPoints.add(new double[]{px, py});
                    }
                }

                // Snapshots are taken so a later call clearing the lists cannot change what this
                // posted draw uses.
                final List<double[]> primaryPoints = new ArrayList<>(pathPoints);
                final List<double[]> altPoints = new ArrayList<>(altPathPoints);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each old path is removed before its replacement is drawn; an empty list
                        // leaves that path undrawn.
                        removePath(altPathDrawable);
                        if (!altPoints.isEmpty()) {
                            altPathDrawable = drawPath(altPoints, altPathPaint);
                        }

                        removePath(pathDrawable);
                        if (!primaryPoints.isEmpty()) {
                            pathDrawable = drawPath(primaryPoints, pathPaint);
                        }
                    }
                });
            }
        } catch (InterruptedException ex) {
            Log.e("SirlMapView", ex.toString());
            // Restores the interrupt flag that acquire cleared.
            Thread.currentThread().interrupt();
        } finally {
            if (acquired) {
                drawSemaphore.release();
            }
        }

    }

    /** Fill the given region with the given color, optionally with an outline. */
    void drawRect(RectF rect, int color, final boolean outline) {
        // Without bounds nothing is drawn, because flipY needs them.
        if (bounds == null) {
            return;
        }
        Paint paint = getDefaultPathPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(15);
        paint.setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        fillPath = new CompositePathView.DrawablePath();
        fillPath.path = new Path();
        // The caller's RectF is overwritten with pixel coordinates; y is flipped before
        // translation.
        rect.left = getCoordinateTranslater().translateAndScaleX(rect.left, getScaleX());
        rect.right = getCoordinateTranslater().translateAndScaleX(rect.right, getScaleX());
        rect.top = getCoordinateTranslater().translateAndScaleY(flipY(rect.top), getScaleY());
        rect.bottom = getCoordinateTranslater().translateAndScaleY(flipY(rect.bottom), getScaleY());
        fillPath.path.addRect(rect, Path.Direction.CCW); // counter-clockwise winding
        fillPath.paint = paint;

        // The outline uses the same pixel rectangle with a 10 px black stroke.
        if (outline) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setColor(Color.BLACK);
            strokePath = new CompositePathView.DrawablePath();
            strokePath.path = new Path();
            strokePath.path.addRect(rect, Path.Direction.CCW); // counter-clockwise winding
            strokePath.paint = paint;
        }

        // fillPath and strokePath are replaced with these new paths before the post, and
        // clearFillPath removes them later.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                drawPath(fillPath);
                if (outline) {
                    drawPath(strokePath);
                }
            }
        });
    }

    ///////////////////////////
    // Setup
    ///////////////////////////

    // sets up the map from the cached tiles, or downloads the tiles first
    void loadMap(SirlMapParams params, MapLoadCallback listener) {
        int mapId = params.getMapId();
        TileCacheHelper tileCache = new TileCacheHelper(getContext());
        // A null result means this map has no cached layers, so it is downloaded.
        String[] zoomLevels = tileCache.listLayers(mapId);
        if (zoomLevels == null) {
            URL url;
            try {
                url = new URL(params.getMapUrl());
            } catch (MalformedURLException ex) {
                // A bad URL reports failure with no toast and no download.
                listener.onMapLoadFailed();
                return;
            }
            uiHandler.post(new ShowLoadingToastTask(this));
            // The callback receives the map id, params and listener to continue once the download
            // finishes.
            tileCache.downloadLayer(mapId, url, new StringsLoadedCallback(this, mapId, params, listener));
        } else {
            // setupMap posts its TileView setup, so onMapLoaded can fire before the zoom levels
            // are registered.
            setupMap(mapId, zoomLevels, params);
            if (listener != null) {
                listener.onMapLoaded();
            }
        }
    }

    // sets up the map once its tiles have been downloaded
    void setupDownloadedMap(int mapId, String[] zoomLevels, SirlMapParams params) {
        setupMap(mapId, zoomLevels, params);
    }

    private void setupMap(final int mapId, final String[] zoomLevels, final SirlMapParams params) {
        // The user, target and spare markers are created only once and reused when another map is
        // loaded.
        if (this.userMarkerView == null) {
            this.userPulse = new PulseView(
                    getContext(),
                    100,
                    1000,
                    Color.parseColor("#66b3ff"),
                    false
            );

            this.userMarkerView = new ImageView(getContext());
            this.userMarkerView.setImageResource(R.drawable.usermarker);

            this.userPulse.start();
        }

        if (targetMarker == null) {
            targetMarker = new ImageView(getContext());
            targetMarker.setImageResource(R.drawable.productmarker);
        }

        if (spareMarker == null) {
            spareMarker = new ImageView(getContext());
            spareMarker.setImageResource(R.drawable.productmarker);
        }

        // scale the user pulse with the zoom level
        if (!zoomListenerAdded) {
        // Installed once. The pulse diameter follows each zoom update as 2 * (int)(markerRadius *
        // zoom).
        zoomListenerAdded = true;
        addZoomPanListener(new ZoomPanListener() {
            @Override
            public void onPanBegin(int x, int y, Origination origination) {
            }

            @Override
            public void onPanEnd(int x, int y, Origination origination) {
            }

            @Override
            public void onPanUpdate(int x, int y, Origination origination) {
            }


            @Override
            public void onZoomBegin(float scale, Origination origination) {
            }

            @Override
            public void onZoomEnd(float scale, Origination origination) {
            }

            @Override
            public void onZoomUpdate(float zoom, Origination origination) {
                if (userPulse != null) {
                    userPulse.getLayoutParams().height = (int) (markerRadius * zoom) * 2;
                    userPulse.getLayoutParams().width = userPulse.getLayoutParams().height;
                    userPulse.setLayoutParams(userPulse.getLayoutParams());
                    userPulse.invalidate();
                }
            }
        });
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // remove the old layout, if it exists
                getTileCanvasViewGroup().clear();

                // invalidate the existing detail levels
                getDetailLevelManager().invalidateAll();

                // remove all stored DetailLevel objects
                getDetailLevelManager().resetDetailLevels();

                // allow the zooming to go lower
                setMinimumScaleMode(MinimumScaleMode.NONE);

                SirlMapParams.MapParam mapParam = params.getParams();

                mapWidth = mapParam.getPixelWidth();
                mapHeight = mapParam.getPixelHeight();

                // set the global size, which is the size at scale 1
                setSize(mapWidth, mapHeight);

                // Pixel height divided by the y range. For example, 1000 px over 50 units gives 20
                // px per unit.
                markerRadius = (float) (mapParam.getPixelHeight() / (mapParam.getYMax() - mapParam.getYMin()));

                // Runs inside this post, so boundsSet only becomes true once the post executes;
                // earlier position updates return false.
                setBounds((float) mapParam.getXMin(), (float) mapParam.getYMin(), (float) mapParam.getXMax(), (float) mapParam.getYMax());

                // if this is the first time, also set the bitmap provider
                if (!providerSet) {
                    setBitmapProvider(bitmapProvider);
                    providerSet = true;
                }

                // add a detail level for each zoom level
                for (String detailLevel : zoomLevels) {
                    try {
                        // The folder name divided by 1000 gives the zoom, so "500" becomes 0.5.
                        // Names that are not numbers are skipped.
                        float zoom = Float.parseFloat(detailLevel) / 1000;
                        String imgNameMask = "ML_ID-" + Integer.toString(mapId) + "/" + detailLevel + "/tile-%d-%d.png";
                        addDetailLevel(zoom, imgNameMask, 256, 256);
                    } catch (NumberFormatException ignored) {
                        // skip entries that are not numeric zoom levels
                    }
                }

                getTileCanvasViewGroup().requestRender();

                // set scale so the image fits into the view
                int[] screenSize = getScreenSize();
                // The smaller screen side divided by the map width. For example, 1080 / 4320 gives
                // 0.25, which fits the map width on a portrait screen.
                float minScale = (screenSize[0] < screenSize[1]) ? screenSize[0] : screenSize[1];
                minScale /= mapWidth;
                setScale(minScale);

                // set the minimum and maximum scales (zoom) to the selected values
                setScaleLimits(minScale, 1f);
            }
        });

    }

}
