/*
 * Self-reposting task that steps the map view's rotation toward a target angle. It re-runs every
 * 10 ms while rotating and every 500 ms while the view is centering. Once the view is within 3
 * degrees of the target, it clears the rotating flag and then either starts the next queued
 * rotation or restores the touch listener.
 */
package com.solmenix.mapping.legacy;

import android.util.Log;

import java.util.Locale;

class RotateToTask implements Runnable
{
    final SirlMapView mapView;
    final float targetRotation;

    RotateToTask(SirlMapView _mapView, float _targetRotation)
    {
        mapView = _mapView;
        targetRotation = _targetRotation;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        // The remainder keeps the current angle within (-360, 360) for the comparison;
        // targetRotation is compared as given.
        float curRotation = mapView.getRotation() % 360;
        // For example, a current angle of 88.5 and a target of 90 differ by 1.5, which ends the
        // rotation.
        if (Math.abs(curRotation - targetRotation) >= 3f)
        {
            if (!mapView.centering)
            {
                mapView.mainHandler.postDelayed(this, 10);
                mapView.rotateStep(curRotation);
                return;
            }

            // Wait for centering to finish before rotating further
            mapView.mainHandler.postDelayed(this, 500);
        }
        else
        {
            Log.d("MapView", String.format(Locale.US, "Done with rotation to %.1f", targetRotation));
            mapView.rotating = false;

            if (mapView.pendingRotations.isEmpty())
                mapView.restoreTouchListener();
            else
            {
                // Queued targets run one at a time, each starting only after the previous one has
                // finished.
                float rotation = mapView.pendingRotations.remove();
                mapView.rotateTo(rotation);
            }
        }
    }
}
