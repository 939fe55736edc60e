/*
 * Click handler that swaps out whatever callouts are showing on the map for a new text label,
 * placed at the coordinate captured when the listener was built.
 */
package com.solmenix.mapping.legacy;

import android.view.View;

class CalloutClickListener implements View.OnClickListener
{
    final SirlMapView mapView;
    final String text;
    final double lat;
    final double lng;

    CalloutClickListener(SirlMapView _mapView, String _text, double _lat, double _lng)
    {
        mapView = _mapView;
        text = _text;
        lat = _lat;
        lng = _lng;
    }

    @Override
    public void onClick(View view)
    {
        // The callout layout is emptied first, so earlier callouts are gone before the new label
        // is added.
        mapView.getCalloutLayout().removeAllViews();
        CalloutLabel label = new CalloutLabel(mapView.getContext(), text);
        mapView.addCallout(label, lat, lng, -0.5f, 0.1f);
    }
}
