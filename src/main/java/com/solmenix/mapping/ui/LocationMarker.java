package com.solmenix.mapping.ui;

import android.content.Context;
import android.widget.ImageView;

import com.solmenix.ips.position.Point;

/**
 * A representation of a point on the map.
 */
public final class LocationMarker {

    private final String label;
    private final Point point;

    private final MarkerGenerator markerGenerator;

    /**
     * Create a point on the map.
     * @param label The marker text to display in the view.
     * @param coordinates The coordinates at which to draw the marker.
     */
    public LocationMarker(String label, Point coordinates) {
        this.label = label;
        // Keeps a new Point built from the coordinates rather than the caller's instance.
        this.point = new Point(coordinates);
        // Without an explicit generator, markers are built by ResourceMarkerGenerator.
        markerGenerator = new ResourceMarkerGenerator();
    }

    /**
     * Create a point on the map with a custom marker generator.
     * @param label The marker text to display in the view.
     * @param coordinates The coordinates at which to draw the marker.
     * @param service The marker generator.
     */
    public LocationMarker(String label, Point coordinates, MarkerGenerator service) {
        this.label = label;
        this.point = new Point(coordinates);
        markerGenerator = service;
    }

    public Point getPoint() {
        return point;
    }

    /**
     *
     * @return Marker label for this marker
     */
    public String getLabel() {
        return label;
    }

    /**
     * The label and point are not passed to the generator; the view is built from the context and
     * icon alone.
     */
    public ImageView buildMarker(Context context, int icon) {
        return markerGenerator.getMarker(context, icon);
    }

}
