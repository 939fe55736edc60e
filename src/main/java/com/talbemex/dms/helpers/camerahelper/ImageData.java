/*
 * Holds one frame buffer with its size, row and pixel strides, format and bitmap flag, and adds
 * region, capture metadata, gain and transform fields. The second constructor describes a new
 * buffer with another frame's layout.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.camera2.CaptureResult;

public class ImageData<BufferType>
{
    public final BufferType     mImageData;
    public final int            mWidth;
    public final int            mHeight;
    public final int            mRowBytes;
    public final int            mPixelStride;
    public final  boolean       mIsBitmap;

    public final HelperCaptureFormat    mImageFormat;

    /**
     * Neither constructor sets the region fields, so they start at zero until set.
     */
    public int                   mRegionWidth;
    public int                   mRegionHeight;
    public int                   mRegionOffsetX;
    public int                   mRegionOffsetY;

    public CaptureResult        mCaptureMeta;

    public float[]              mGains;
    public float[]              mTransform;

    public  ImageData(BufferType imageData, int width, int height, int rowBytes, int pixelStride, HelperCaptureFormat imageFormat, boolean bIsBitmap)
    {
        mIsBitmap   =   bIsBitmap;
        mImageData  =   imageData;
        mWidth      =   width;
        mHeight     =   height;
        mRowBytes   =   rowBytes;
        mPixelStride =  pixelStride;
        mImageFormat =  imageFormat;
    }

    /**
     * Region fields and mCaptureMeta are not copied. mGains and mTransform share the same arrays
     * as metaData, so changing an element changes both frames.
     */
    public ImageData(BufferType imageData, ImageData metaData)
    {
        mImageData  =   imageData;
        mWidth      =   metaData.mWidth;
        mHeight     =   metaData.mHeight;
        mRowBytes   =   metaData.mRowBytes;
        mPixelStride =  metaData.mPixelStride;
        mImageFormat =  metaData.mImageFormat;
        mIsBitmap    =  metaData.mIsBitmap;
        mGains      =   metaData.mGains;
        mTransform  =   metaData.mTransform;
    }
}
