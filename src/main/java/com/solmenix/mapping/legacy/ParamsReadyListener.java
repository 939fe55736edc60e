/*
 * Receives map parameters once they have loaded. Ready parameters start the map view's load with
 * the same callback, and unready ones report a load failure instead.
 */
package com.solmenix.mapping.legacy;

import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.legacy.models.SirlMapParams;
import com.solmenix.mapping.legacy.models.mapcache.SirlMapFactory.SirlMapParamsListener;

/**
 * Handles the loaded map parameters for {@link SirlMapView}.
 */
class ParamsReadyListener implements SirlMapParamsListener
{
    final SirlMapView mapView;
    final MapLoadCallback callback;

    ParamsReadyListener(SirlMapView _mapView, MapLoadCallback _callback)
    {
        mapView = _mapView;
        callback = _callback;
    }

    @Override
    public void onParamsLoaded(SirlMapParams params)
    {
        // With no callback, the loaded parameters are dropped and the map is not loaded at all.
        if (callback != null)
        {
            if (params.isReady())
                mapView.loadMap(params, callback);
            else
                callback.onMapLoadFailed();
        }
    }
}
