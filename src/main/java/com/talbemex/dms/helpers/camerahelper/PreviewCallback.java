package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.util.Log;

/**
 * An abstracted version of the Camera Preview callback which queues frame returns when new frames
 * come in.  Note that the locking in this class should be kept to a minimum.
 */
@SuppressWarnings("deprecation")
class PreviewCallback implements Camera.PreviewCallback
{

    private static final String TAG = "PreviewCallback";

    private class PreviewData
    {
        public Camera.Size mPreviewSize;
        private int mPreviewFormat;
    }

    private final FrameQueue<byte[]> mFrameQueue;
    /**
     * Per instance, so each PreviewCallback keeps its own preview data.
     */
    private final PreviewData mPreviewData;

    public PreviewCallback()
    {
        mPreviewData = new PreviewData();
        mFrameQueue = (FrameQueue<byte[]>) FrameQueue.getInstance();
    }

    public void setPreviewData(int previewFormat, Camera.Size previewSize)
    {
        mPreviewData.mPreviewSize = previewSize;
        mPreviewData.mPreviewFormat = previewFormat;
        Log.v(TAG, "Preview size: " + previewSize.width + "x" + previewSize.height);

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Preview bytes use the width as row stride and 1 as pixel stride. setPreviewData must run
        // before the first frame, or mPreviewSize is null.
        byte[] returnFrames = mFrameQueue.pushFrame(data, mPreviewData.mPreviewSize.width, mPreviewData.mPreviewSize.height, mPreviewData.mPreviewSize.width, 1);

        if (returnFrames != null)
        {
            // The frame that was replaced before the reader got to it goes straight back to the
            // camera as a callback buffer.
            camera.addCallbackBuffer(returnFrames);
        }

        //Return any buffers queued for return by the reader
        while ((returnFrames = mFrameQueue.mReturnFrames.poll()) != null)
        {
            camera.addCallbackBuffer(returnFrames);
        }
    }
}
