package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * A camera helper that chooses the camera's settings: Camera1 parameters, Camera2 settings and the
 * Camera2 preview resolution.
 */
public abstract class CameraHelperAdaptive extends CameraHelper {

    /**
     * @return the parameters to configure the Camera1 camera with
     */
    public abstract Camera.Parameters onConfigureCamera(int cameraId, Camera.Parameters params);

    /**
     * @param previewSizes "preview-size=WxH;preview-size-values=WxH,WxH,..."
     * @return Camera2 settings, "key=value" pairs separated by ';' (sensitivityThreshold, imageFormat)
     */
    public abstract String onConfigureCamera2(int cameraId, String previewSizes);

    /**
     * @return the Camera2 preview resolution
     */
    public abstract Point onConfigureResolution(int cameraId);

    @Override
    public Camera.Parameters configureCamera(int cameraId, Camera.Parameters params) {
        return onConfigureCamera(cameraId, params);
    }
}
