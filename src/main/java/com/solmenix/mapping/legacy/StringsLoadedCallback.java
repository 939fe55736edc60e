/*
 * Receives the strings looked up for one map request. On success it sets up the downloaded map for
 * that request id and then reports the load; a null result reports a failure instead.
 */
package com.solmenix.mapping.legacy;

import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.legacy.models.SirlMapParams;

/**
 * Called back when the strings needed for setting up the SirlMapView
 * have been loaded.
 */
class StringsLoadedCallback implements TileCacheHelper.TileCallback
{
    final SirlMapView mapView;
    final int requestId;
    final SirlMapParams params;
    final MapLoadCallback callback;

    StringsLoadedCallback(SirlMapView _mapView, int _requestId, SirlMapParams _params, MapLoadCallback _callback)
    {
        mapView = _mapView;
        requestId = _requestId;
        params = _params;
        callback = _callback;
    }

    @Override
    public void onStringsLoaded(String[] strings)
    {
        if (strings != null)
        {
            // Setup happens before onMapLoaded, so the view is ready when the callback fires; with
            // a null callback the map is still set up.
            mapView.setupDownloadedMap(requestId, strings, params);
            if (callback != null)
                callback.onMapLoaded();
        }
        else if (callback != null)
            callback.onMapLoadFailed();
    }
}
