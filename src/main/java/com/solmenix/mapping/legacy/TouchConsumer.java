/*
 * Touch listener that claims every event by returning true, so the view's own onTouchEvent never
 * runs; the map view argument is ignored.
 */
package com.solmenix.mapping.legacy;

import android.view.MotionEvent;
import android.view.View;

class TouchConsumer implements View.OnTouchListener
{
    TouchConsumer(SirlMapView mapView)
    {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true; // Consume all touch events
    }
}
