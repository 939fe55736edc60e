package com.talbemex.dms.readers;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;

import java.util.List;

/**
 * Class with static utility functions used in different views.
 *
 */
@SuppressWarnings("JniMissingFunction")
public class Utility {

    /**
     * Applies camera rotation to a list of points
     *
     * @param activity      the current activity
     * @param boundsToRotate list of {@link Point}s to rotate
     * @param degrees       rotation in degrees; 0 is treated as 90
     * @return the list of changed points
     */
    public static List<Point> applyRotationToPoints(Activity activity, List<Point> boundsToRotate, int degrees) {
        // The caller's list is modified in place and returned, so it must be modifiable. A
        // fixed-size list such as Arrays.asList throws on remove.
        List<Point> bounds = boundsToRotate;
        int num = bounds.size();
        if (degrees == 0) {
            // 0 degrees is remapped to a quarter turn. Case 0 is therefore reached only by small
            // nonzero angles, for example 30 / 90 rounds to 0.
            degrees = 90;
        }
        activity.getWindowManager().getDefaultDisplay().getRotation();
        // The angle is rounded to the nearest quarter turn. For example, 270 gives 3 and 135 gives
        // 1.5, which rounds to 2.
        int nTurns = Math.round((float) degrees / 90f);
        Point previewSize = CameraWrapperBase.get().getPreviewSizeAsPoint();
        if (previewSize == null) {
            // Without a preview size the points are returned unrotated.
            return bounds;
        }
        for (int i = 0; i < num; ++i) {
            // The loop takes each point from the front and appends its rotation at the back. After
            // num passes the list holds the rotated points in their original order.
            Point orig = bounds.remove(0);
            Point rot = new Point();
            switch (nTurns) {
                case 0: {
                    rot.x = orig.x;
                    rot.y = orig.y;
                    break;
                }
                case 1: {
                    // With a 640x480 preview, one turn maps (10, 20) to (480 - 20, 10) = (460,
                    // 10).
                    rot.x = previewSize.y - orig.y;
                    rot.y = orig.x;
                    break;
                }
                case 2: {
                    rot.x = previewSize.x - orig.x;
                    rot.y = previewSize.y - orig.y;
                    break;
                }
                case 3: {
                    rot.x = orig.y;
                    rot.y = previewSize.x - orig.x;
                    break;
                }
            }
            Log.i(TAG, String.format("CAM: pt %d: (%d, %d) -> (%d, %d)", i, orig.x, orig.y, rot.x, rot.y));
            bounds.add(rot);
        }
        return bounds;
    }

    private static final String TAG = "Utility";

}
