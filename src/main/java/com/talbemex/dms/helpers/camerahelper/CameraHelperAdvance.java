package com.talbemex.dms.helpers.camerahelper;

/**
 * A camera helper that takes preview frames with their strides, format and capture metadata (and,
 * on Camera2, RAW frames).
 */
public abstract class CameraHelperAdvance extends CameraHelperAdaptive {

    public abstract void onPreviewFrame(ImageData frame);
}
