/*
 * Holds a map view, a marker image and a coordinate, so that the marker can be added later on
 * whatever thread runs this task.
 */
package com.solmenix.mapping.legacy;

import android.widget.ImageView;

/**
 * Adds a marker image to the map view when run.
 */
class MarkerAddTask implements Runnable
{
    final SirlMapView mapView;
    final ImageView image;
    final double lat;
    final double lng;

    MarkerAddTask(SirlMapView _mapView, ImageView _image, double _lat, double _lng)
    {
        mapView = _mapView;
        image = _image;
        lat = _lat;
        lng = _lng;
    }

    @Override
    public void run()
    {
        // The two offsets are passed to addMarker as fixed values.
        mapView.addMarker(image, lat, lng, -0.5f, -1.0f);
    }
}
