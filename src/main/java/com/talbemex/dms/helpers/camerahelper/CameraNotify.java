package com.talbemex.dms.helpers.camerahelper;

/**
 * Told when a camera has been opened and is available.
 */
public interface CameraNotify {

    void onCameraAvailable();
}
