/*
 * Loads the native library Planar when the class is first initialized. It declares two native
 * methods that take source buffers, an output buffer and offsets.
 */
package com.talbemex.dms.helpers.camerahelper;

public class Planar
{
    static
    {
        System.loadLibrary("Planar");
    }

    public static native void    packYvuInterleaved(Object yBuffer, Object uBuffer, Object vBuffer,
                                            Object outBuffer, int yBufferOffset, int uvBufferOffset,
                                            int w, int h, int yStride, int uvStride);

    public static native void    packyvu(Object yBuffer, Object uBuffer, Object vBuffer, Object outBuffer, int yOffset, int uvOffset);
 }
