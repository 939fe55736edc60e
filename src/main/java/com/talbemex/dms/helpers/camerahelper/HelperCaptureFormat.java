/*
 * Names the frame formats that ImageData records in mImageFormat.
 */
package com.talbemex.dms.helpers.camerahelper;

public enum HelperCaptureFormat
{
    YUV420,
    ARGB8888,
    YUV420P,
    SENSOR_RAW,
}
