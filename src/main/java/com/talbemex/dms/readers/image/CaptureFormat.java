package com.talbemex.dms.readers.image;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;

/**
 * Pixel layout of the frames passed to an image reader; the reader-side name of
 * {@link HelperCaptureFormat}.
 */
public enum CaptureFormat {
    YUV420,
    ARGB8888,
    YUV420P,
    SENSOR_RAW;

    public static HelperCaptureFormat toHelperFormat(CaptureFormat format) {
        return format == null ? null : HelperCaptureFormat.valueOf(format.name());
    }

    public static CaptureFormat fromHelperFormat(HelperCaptureFormat format) {
        return format == null ? null : CaptureFormat.valueOf(format.name());
    }
}
