package com.solmenix.mapping;

import android.graphics.RectF;

import com.solmenix.core.listeners.Listener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.models.MappingPlaceholder;
import com.solmenix.mapping.ui.LocationMarker;

import java.util.List;

/**
 * This is the drawing surface a MapFragment holds; each subclass supplies the rendering.
 */
public abstract class SirlMap {

    // The current floor displayed.
    protected MappingPlaceholder mCurrentFloor;

    // The object that will be notified when the map changes floors for whatever reason. For example,
    // the current location moves into a different floor.
    protected Listener<MappingPlaceholder> mFloorChangedListener;

    public abstract void initialize(MappedLocation currentLocation, MapLoadCallback mapLoadedListener);

    public abstract boolean showFloor(MappingPlaceholder floor);

    public abstract void setCurrentLocation(Point p);
    public abstract void setMarker(Point p);
    public abstract void setMarkers(List<LocationMarker> markerPoints);
    public abstract void setCustomMarkers(List<LocationMarker> markers);
    public abstract void setCustomMarker(Point p, int resId, float markerHeight, float markerWidth);
    public abstract void setOneOfManyCustomMarkers(int resId, int index);

    public abstract void renderFilledShape(RectF rectangle, int color, boolean includeCurrentZoom);
    /**
     * This overload always passes includeCurrentZoom as false.
     */
    public void renderFilledShape(RectF rectangle, int color) {

        renderFilledShape(rectangle, color, false);

    }

    public abstract void clearFilledShapes();

    public abstract void removeAdditionalUIComponents();

    public abstract void renderPath(List<Point> route);
    /**
     * RouteCoordinator passes the node count of the route's first segment as the offset.
     */
    public abstract void renderPath(List<Point> route, int offset);

    public abstract void removeAll();

    public abstract void centerOnCurrentLocation();
    public abstract void adjustZoomToFitPoints(List<Point> p);
    public abstract void rotate(float orientation);
    public abstract void registerOnClickLocationCallback(LocationClickListener locationClickListener);
    public abstract void registerOnClickLocationCallbackWithMarker(LocationClickListener locationClickListener);

    /**
     * The base version always returns null and ignores mCurrentFloor. A subclass that tracks
     * floors has to override it.
     */
    public MappingPlaceholder getCurrentFloor() { return null; }
    /**
     * The listener is only stored here; nothing in this class invokes it.
     */
    public void setFloorChangedListener(Listener<MappingPlaceholder> floorChangedListener) {
        this.mFloorChangedListener = floorChangedListener;
    }

    /**
     * Loads the map using the given map view.
     * @param currLocation The current building and location pair this map will center around
     * @param mapLoadedListener The function that will be called after the map has loaded
     */
    @Deprecated
    public abstract void initialize(MappedLocation currLocation, SirlMapView mapView, MapLoadCallback mapLoadedListener);

}
