/*
 * Runs a loop that blocks on the shared frame queue, hands each frame to the current camera helper
 * and then queues the frame for return. stopReader sets a flag and wakes the queue so the blocked
 * pop ends.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;

/**
 * Worker thread that pops frames from the frame queue, passes them to the camera helper and
 * queues them for return.
 */
class ReaderWorkerThread<BufferType> extends Thread
{
    private final FrameQueue<BufferType> mQueue = (FrameQueue<BufferType>) FrameQueue.getInstance();
    private boolean mStop = false;

    public ReaderWorkerThread()
    {
    }

    public void stopReader()
    {
        mStop = true;
        // The release wakes a popFrame blocked on the semaphore, so the loop can check mStop and
        // exit.
        mQueue.stopReader();
    }

    @Override
    public void run()
    {
        CameraHelper cameraHelper = null;

        while (!mStop)
        {
            final Point size = mQueue.getSize();
            final BufferType frame = mQueue.popFrame();

            // The helper is looked up once, after the first pop, and cached. It comes from the
            // Camera2 wrapper or the older wrapper, chosen by useCamera2().
            if (cameraHelper == null)
            {
                if (CameraWrapperBase.useCamera2())
                {
                    cameraHelper = Camera2Wrapper.get().getCameraObject();
                }
                else
                {
                    cameraHelper = CameraWrapper.get().getCameraObject();
                }
            }

            if (frame != null
                    && !mQueue.isShuttingDown())
            {
                try
                {
                    // ImageData frames go to the advanced helper. Byte arrays are passed with the
                    // width and height taken from the queue's size.
                    if (frame instanceof ImageData)
                    {
                        ((CameraHelperAdvance) cameraHelper).onPreviewFrame((ImageData) frame);
                    }
                    else
                    {
                        cameraHelper.onPreviewFrame((byte[]) frame, size.x, size.y);
                    }
                }
                catch (Exception e)
                {
                    //Errors from the helper are ignored; the frame is still returned.
                }

                // The frame is queued for return even when the helper threw, so the buffer goes
                // back to the camera on its next preview callback.
                mQueue.queueFrameForReturn(frame);
            }
        }
    }
}
