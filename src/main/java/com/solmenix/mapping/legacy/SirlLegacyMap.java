/*
 * Implements SirlMap on top of a SirlMapView, forwarding most drawing, marker, rotation and
 * gesture calls straight to that view. The view-taking initialize stores the view and the last
 * loaded location's normId. A repeat of that id reports onLocationUnchanged instead of reloading,
 * and a new valid location loads its parameters through SirlMapFactory. Callbacks are cast to
 * SirlLegacyMapFragment.FragmentCallback to report unavailable or unchanged locations. The
 * viewless initialize and showFloor throw NotImplementedError.
 */
package com.solmenix.mapping.legacy;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.qozix.tileview.geom.CoordinateTranslater;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.LocationClickListener;
import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.legacy.models.mapcache.SirlMapFactory;
import com.solmenix.mapping.models.MappingPlaceholder;
import com.solmenix.mapping.ui.LocationMarker;

import java.util.ArrayList;
import java.util.List;

import kotlin.NotImplementedError;

public class SirlLegacyMap extends SirlMap {

    /**
     * -1 means nothing is loaded; clearLocation restores it so that the same location loads again.
     */
    private int mLastMapMlId = -1;
    private SirlMapView mSirlMapView;

    /**
     * Package-private, so only code in this package can create instances.
     */
    SirlLegacyMap () {

    }

    @Override
    @Deprecated
    public void initialize(MappedLocation mappedLocation, SirlMapView view, MapLoadCallback callback) {
        if (mappedLocation.isValid()) {
            // Loading normId 12 twice: the first call stores 12 and loads, and the second reports
            // onLocationUnchanged with no reload.
            if (mLastMapMlId != mappedLocation.getNormId()) {
                // Stored before loadParams reports back, so a later call with this id counts as
                // unchanged until clearLocation runs.
                mLastMapMlId = mappedLocation.getNormId();
                if (mSirlMapView != view) {
                    mSirlMapView = view;
                }
                if (!mappedLocation.isValid()) {
                    ((SirlLegacyMapFragment.FragmentCallback) callback).onLocationUnavailable();
                } else {
                    // The factory is built from the view's context, and the view and callback
                    // travel to ParamsReadyListener.
                    new SirlMapFactory(mSirlMapView.getContext())
                            .loadParams(mappedLocation, new ParamsReadyListener(mSirlMapView, callback));
                }
            } else {
                ((SirlLegacyMapFragment.FragmentCallback) callback).onLocationUnchanged();
            }
        } else {
            ((SirlLegacyMapFragment.FragmentCallback) callback).onLocationUnavailable();
        }
    }

    @Override
    public void initialize(MappedLocation mappedLocation, MapLoadCallback callback) {
        throw new NotImplementedError("Initialize without MapView is not implemented for SirlLegacyMap class");
    }

    @Override
    public void adjustZoomToFitPoints(List<Point> points) {
        // Only the first two points are used, and at least two are required.
        Point point1 = points.get(0);
        Point point2 = points.get(1);
        CoordinateTranslater translater =  mSirlMapView.getCoordinateTranslater();
        int xDiff = Math.abs(translater.translateX(point1.getX()) - translater.translateX(point2.getX()));
        int yDiff = Math.abs(translater.translateY(point1.getY()) - translater.translateY(point2.getY()));
        int[] size = mSirlMapView.getScreenSize();
        // Example: translated gaps of 300 px across and 100 px down on a 1080x1920 screen give
        // 1080/300 = 3.6, and a scale of 1.8 after halving.
        float xZoom = (float) Math.min(size[0], size[1]) / (float) Math.max(xDiff, yDiff);
        mSirlMapView.setScale(xZoom / 2.f);
    }

    @Override
    public void centerOnCurrentLocation() {
        mSirlMapView.centerOnUser();
    }

    @Override
    public void clearFilledShapes() {
        mSirlMapView.clearFillPath();
    }

    public void clearLocation() {
        mLastMapMlId = -1;
    }

    void clearMapView(){
        // Afterwards, setCurrentLocation, addSimpleOnGestureListener, pause and resume skip their
        // work; most other view calls assume the view is set.
        mSirlMapView = null;
    }

    public void clearOneOfManyMarkers(ImageView imgView) {
        mSirlMapView.removeMarkerView(imgView);
    }

    @Override
    public void removeAdditionalUIComponents() {
        mSirlMapView.clearTarget();
        mSirlMapView.clearMarkers();
        mSirlMapView.clearPaths();

        // Removes callbacks still pending on the view's handler, when it has one.
        if (mSirlMapView.mainHandler != null) {
            mSirlMapView.mainHandler.removeCallbacksAndMessages(null);
        }
        mSirlMapView.clearFillPath();
        mSirlMapView.resetRotation();
    }

    @Override
    public void removeAll() {
        // Removing everything here does the same as removing the additional UI components.
        removeAdditionalUIComponents();
    }

    @Override
    public void renderFilledShape(RectF bounds, int color, boolean doInvert) {
        mSirlMapView.drawRect(bounds, color, doInvert);
    }

    @Override
    public void renderPath(List<Point> points, int upcomingPathIndex) {
        List<PointF> floatPoints = toFloatPointList(points);
        mSirlMapView.drawTrail(floatPoints, upcomingPathIndex);
    }

    @Override
    public void renderPath(List<Point> points) {
        List<PointF> floatPoints = toFloatPointList(points);
        // The upcoming index is the last point's index, so an empty list passes -1.
        mSirlMapView.drawTrail(floatPoints, floatPoints.size() - 1);
    }

    @Override
    public void rotate(float azimuth) {
        mSirlMapView.rotateTo(azimuth);
    }

    @Override
    public void setCurrentLocation(Point point) {
        if (mSirlMapView != null) {
            mSirlMapView.updateUserPosition(point.getX(), point.getY());
        }
    }

    @Override
    public void setCustomMarker(Point point, int imageResource, float anchorX, float anchorY) {
        // Clearing the target first leaves one custom target image.
        mSirlMapView.clearTarget();
        mSirlMapView.updateTargetImage(point.x, point.y, imageResource, anchorX, anchorY);
    }

    @Override
    public void setCustomMarkers(List<LocationMarker> markers) {
        mSirlMapView.clearMarkers();
        mSirlMapView.addMarkers(markers);
    }

    @Override
    public void setMarker(Point point) {
        // Uses fixed anchors of -0.5 and -1, which the three-argument overload lets callers set.
        mSirlMapView.updateTarget(point.x, point.y, -0.5f, -1.f);
    }

    public void setMarker(Point point, float anchorX, float anchorY) {
        mSirlMapView.updateTarget(point.x, point.y, anchorX, anchorY);
    }

    @Override
    public void setMarkers(List<LocationMarker> markers) {
        mSirlMapView.clearMarkers();
        // Replaces the whole marker set rather than adding to it.
        mSirlMapView.addMarkers(markers);
    }

    @Override
    public void setOneOfManyCustomMarkers(int markerIndex, int imageResId) {
        mSirlMapView.setMarkerImage(markerIndex, imageResId);
    }

    public ImageView setOneOfManyMarkers(PointF pos) {
        return mSirlMapView.addPointMarker(pos);
    }

    @Override
    public boolean showFloor(MappingPlaceholder targetPlaceHolder) {
        throw new NotImplementedError("Legacy Map does not support multi-floor functionality");
    }

    public void addSimpleOnGestureListener(Context context, GestureDetector.SimpleOnGestureListener gestureDetectorListener) {
        if (mSirlMapView != null && gestureDetectorListener != null) {
            // Each call builds a new detector from the given context; the touch listener returns
            // the detector's result, which reports whether the event was consumed.
            final GestureDetector gestureDetector = new GestureDetector(context, gestureDetectorListener);
            mSirlMapView.addTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    public void registerOnClickLocationCallback(LocationClickListener callback) {
        // False here and true in the marker variant is the only difference between the two
        // registrations.
        mSirlMapView.setTapListener(callback, false);
    }

    @Override
    public void registerOnClickLocationCallbackWithMarker(LocationClickListener callback) {
        mSirlMapView.setTapListener(callback, true);
    }

    public void pause () {
        if (mSirlMapView != null) {
            mSirlMapView.pause();
        }
    }

    public void resume() {
        if (mSirlMapView != null) {
            mSirlMapView.resume();
        }
    }

    public SirlMapView getMapView () {
        return mSirlMapView;
    }


    /**
     * Narrows each double coordinate to float, keeping order.
     */
    private List <PointF> toFloatPointList (List<Point> points) {
        ArrayList <PointF> floatPoints = new ArrayList<>();
        for (Point point :points) {
            floatPoints.add(new PointF((float)point.getX(), (float)point.getY()));
        }
        return floatPoints;
    }
    /**
     * Same conversion for arrays; the output has the same length with matching indices.
     */
    private PointF [] toFloatPointArray (Point[] points) {
        PointF [] floatPoints = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            floatPoints[i] = new PointF((float)points[i].getX(), (float)points[i].getY());
        }
        return floatPoints;
    }
}
