package com.talbemex.dms.internal.readers;

import com.talbemex.dms.helpers.camerahelper.ImageData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pool of the direct buffers that frames are copied into before the decoders see them. A buffer is
 * reused for frames of exactly its size.
 */
public class ImageDataHelper {

    private final List<ImageBuffer> mFreeBuffers = new ArrayList<>();

    /**
     * @param size the size in bytes
     * @return a buffer of that size, or null if it can't be allocated
     */
    public synchronized ImageBuffer getBuffer(int size) {
        for (Iterator<ImageBuffer> it = mFreeBuffers.iterator(); it.hasNext(); ) {
            ImageBuffer buffer = it.next();
            if (buffer.mBuffer.capacity() == size) {
                it.remove();
                ((Buffer) buffer.mBuffer).clear();
                return buffer;
            }
        }
        try {
            return new ImageBuffer(size);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized void releaseBuffer(ImageBuffer buffer) {
        mFreeBuffers.add(buffer);
    }

    public synchronized void clear() {
        mFreeBuffers.clear();
    }

    /**
     * One pooled buffer, handed to the decoders as a one-plane frame.
     */
    public static class ImageBuffer {
        private final ByteBuffer mBuffer;
        private final ByteBuffer[] mPlanes;

        ImageBuffer(int size) {
            mBuffer = ByteBuffer.allocateDirect(size);
            mPlanes = new ByteBuffer[]{mBuffer};
        }

        /**
         * Copies a byte[] frame into this buffer.
         *
         * @return the frame with this buffer as its plane
         */
        public ImageData createByteBufferImageData(ImageData frame) {
            ((Buffer) mBuffer).clear();
            mBuffer.put((byte[]) frame.mImageData);
            ((Buffer) mBuffer).flip();
            return new ImageData<>(mPlanes, frame);
        }

        public ByteBuffer getBuffer() {
            return mBuffer;
        }

        public ByteBuffer[] getPlanes() {
            return mPlanes;
        }
    }
}
