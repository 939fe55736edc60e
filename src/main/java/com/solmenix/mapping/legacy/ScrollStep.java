package com.solmenix.mapping.legacy;

/**
 * Animate the map as one step of a larger scroll. {@link #mapView} will be
 * scrolled to its previous position plus stepIndex times ({@link #stepX}, {@link #stepY}).
 */
class ScrollStep implements Runnable
{
    final SirlMapView mapView;
    final double stepX, stepY;

    ScrollStep(SirlMapView _mapView, double _stepX, double _stepY)
    {
        mapView = _mapView;
        stepX = _stepX;
        stepY = _stepY;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        mapView.stepIndex += 1;

        // stepIndex is shared on the view, so steps accumulate from prevX. With stepX 4, the third
        // run scrolls to prevX + 12.
        double x = mapView.prevX + mapView.stepIndex * stepX;
        double y = mapView.prevY + mapView.stepIndex * stepY;
        mapView.scrollToLocation(x, y);
    }
}
