package com.talbemex.dms.internal;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FrameStorage supports buffer pooling and access across SDK components for the lifetime of the SDK application.
 */
public class FrameStorage {
    private static FrameStorage mInstance = null;
    /**
     * This cap covers active and available buffers together, so at most 8 frames are held at once
     * and storeFrame returns null after that.
     */
    private static final int Max_Frame_Buffers = 8;

    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mBufferSize = 0;
    private CaptureFormat mFormat;
    private boolean mParametersSet;

    /**
     * Only the free list is synchronized. mActiveBuffers is a plain HashMap keyed by frame
     * timestamp.
     */
    private final List<byte[]> mAvailableBuffers = Collections.synchronizedList(new ArrayList<byte[]>());
    private final Map<Integer, byte[]> mActiveBuffers = new HashMap<>();

    private FrameStorage() {

        mParametersSet = false;
    }

    /**
     * Getter for the instance we want to use.
     * @return Returns a valid FrameStorage instance.
     */
    public static FrameStorage getInstance() {
        if (mInstance == null) {
            mInstance = new FrameStorage();
        }
        return mInstance;
    }

    /**
     * Store the frame parameters we will use for our stored buffers
     * @param width The width for our frame buffers
     * @param height The height for our frame buffers
     * @param bufferSize The byte buffer size for each of our frames buffers.
     * @param format The CaptureFormat of the camera frame buffer.
     */
    public void setFrameDimensions(int width, int height, int bufferSize, CaptureFormat format) {
        // If the buffers need to grow toss out what we have
        if (bufferSize > mBufferSize) {
            // Pooled buffers have the old size and would be too short, so both lists are emptied,
            // active ones included. For example, growing from 100 to 200 resets the pool.
            // Shrinking to 50 keeps the 100-byte buffers, while new allocations take 50.
            resetStorage();
        }

        mFrameWidth = width;
        mFrameHeight = height;
        mFormat = format;
        mBufferSize = bufferSize;

        mParametersSet = true;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public CaptureFormat getFrameFormat() {
        return mFormat;
    }

    public HelperCaptureFormat getHelperFrameFormat() {
        return CaptureFormat.toHelperFormat(mFormat);
    }

    /**
     * Store the given byte buffer into a frame buffer in FrameStorage
     * @param timestamp The timestamp of the frame
     * @param data The frame data ImageData object
     * @return The resulting FrameStorage buffer storing the image data
     *  null is returned if data was not stored.
     */
    public byte[] storeFrame(int timestamp, ImageData data) {
        // Throw out storing buffer if we have nothing to compare against yet
        if (!mParametersSet) {
            // Before setFrameDimensions, mBufferSize is 0, so no buffer could hold a frame.
            return null;
        }

        // Got an existing matching buffer?
        byte[] frameBuffer = mActiveBuffers.get(timestamp);
        // A repeated timestamp reuses and overwrites the buffer already held for it.
        if (frameBuffer == null) {
            synchronized (mAvailableBuffers) {
                // We have an available byte[] buffer
                if (mAvailableBuffers.size() > 0) {
                    frameBuffer = mAvailableBuffers.remove(0);
                }
                // Otherwise alloc a new one if we are under our max
                else if (getTotalBufferCount() < Max_Frame_Buffers) {
                    // Once 8 buffers exist and none is free, frameBuffer stays null and the frame
                    // is not stored.
                    frameBuffer = new byte[mBufferSize];
                }
            }
        }

        // Store the data if we have a buffer
        // Currently, we spin up a copy of the buffer and hold on to it.
        if (frameBuffer != null) {

            if (data.mImageData instanceof byte[]) {
                byte[] srcData = (byte[]) data.mImageData;
                // The source must be no longer than the pooled buffer, otherwise arraycopy throws.
                System.arraycopy(srcData, 0, frameBuffer, 0, srcData.length);
            } else if (data.mImageData instanceof ByteBuffer[]) {
                int frameCopyLocation = 0;
                ByteBuffer[] buffers = (ByteBuffer[]) data.mImageData;
                for (ByteBuffer buffer : buffers) {
                    // Each plane is read from position 0 for its full capacity and packed back to
                    // back. Planes of capacity 100 and 50 fill bytes 0-99 and then 100-149.
                    buffer.rewind();
                    buffer.get(frameBuffer, frameCopyLocation, buffer.capacity());
                    frameCopyLocation += buffer.capacity();
                }
            }

            // Any other mImageData type still registers the buffer, with its old contents.
            mActiveBuffers.put(timestamp, frameBuffer);
        }

        return frameBuffer;
    }

    /**
     * Retrieve our stored frame buffer
     * @param timestamp The timestamp of the frame
     * @return The resulting FrameStorage buffer for the frame
     *         null if the frame timestamps doesn't exist in the pool.
     */
    public byte[] getFrame(int timestamp) {
        return mActiveBuffers.get(timestamp);
    }

    /**
     * Release a frame buffer back into the storage pool
     * @param timestamp The timestamp of the frame to be released
     */
    public void releaseFrame(int timestamp) {
        // An unknown timestamp is ignored. A released buffer may be reused for any later
        // timestamp.
        byte[] buffer = mActiveBuffers.remove(timestamp);
        if (buffer != null) {
            synchronized (mAvailableBuffers) {
                mAvailableBuffers.add(buffer);
            }
        }
    }

    public void resetStorage() {
        synchronized (mAvailableBuffers) {
            mAvailableBuffers.clear();
        }
        mActiveBuffers.clear();
    }

    public int getAvailableBufferCount() {
        synchronized (mAvailableBuffers) {
            return mAvailableBuffers.size();
        }
    }

    public int getActiveBufferCount() {
        return mActiveBuffers.size();
    }

    public int getTotalBufferCount() {
        synchronized (mAvailableBuffers) {
            return mActiveBuffers.size() + mAvailableBuffers.size();
        }
    }

    /**
     * This keeps the pooled buffers. The next setFrameDimensions call with a size above 0 compares
     * against 0 and so resets the pool.
     */
    void clearDimensions() {
        mFrameWidth = 0;
        mFrameHeight = 0;
        mBufferSize = 0;
        mParametersSet = false;
    }
}
