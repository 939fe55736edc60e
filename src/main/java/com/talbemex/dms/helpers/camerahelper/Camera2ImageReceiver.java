package com.talbemex.dms.helpers.camerahelper;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the images of a Camera2 image reader, with at most a given number in progress at once.
 */
abstract class Camera2ImageReceiver {

    private final int mMaxBuffers;
    private final AtomicInteger mInProgress = new AtomicInteger();

    Camera2ImageReceiver(int maxBuffers) {
        mMaxBuffers = maxBuffers;
    }

    /**
     * @return true while fewer images than the maximum are in progress
     */
    boolean canAcquireImage() {
        return mInProgress.get() < mMaxBuffers;
    }

    void addInProgress() {
        mInProgress.incrementAndGet();
    }

    void releaseInProgress() {
        mInProgress.decrementAndGet();
    }

    /**
     * Takes over the image, which it must close.
     */
    public abstract void receiveImage(Image image, HelperCaptureFormat format, CaptureResult meta);

    /**
     * @return true if an image would be processed now
     */
    public abstract boolean canProcess();
}
