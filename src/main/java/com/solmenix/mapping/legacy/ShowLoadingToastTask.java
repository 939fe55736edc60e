/*
 * Task that shows a short please-wait toast and stores it in the map view's toast field.
 */
package com.solmenix.mapping.legacy;

import android.widget.Toast;

class ShowLoadingToastTask implements Runnable
{
    final SirlMapView mapView;

    ShowLoadingToastTask(SirlMapView _mapView)
    {
        this.mapView = _mapView;
    }

    @Override
    public void run()
    {
        mapView.toast = Toast.makeText(mapView.getContext(), "Please wait for map to load...", Toast.LENGTH_SHORT);
        mapView.toast.show();
    }
}
