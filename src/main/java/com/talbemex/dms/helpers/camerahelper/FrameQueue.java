package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This queue serves both to store frame buffers for redistribution and as a producer/consumer queue.
 */
class FrameQueue<DataType> implements Cloneable
{

    private static final String TAG = "FrameQueue";
    /**
     * One shared raw-typed instance. Callers cast it to their own buffer type, such as byte[] or
     * ImageData.
     */
    private static final FrameQueue<?> mInstance = new FrameQueue();

    /**
     * Clone method pointer, invoked via reflection.
     */
    private static Method mClone;

    private int mBytesPerRow;
    private int mPixelStride;
    private final Point mSize;
    /**
     * Frames returned to the reader, if not shutting down.
     */
    public final ConcurrentLinkedQueue<DataType> mReturnFrames;
    private DataType mReadingFrame;
    private final ReentrantLock mFrameLock;
    private boolean mShutdown;
    /**
     * Frames waiting to be read.
     */
    private DataType mWaitingFrame;
    private final Semaphore mFrameAvailable;

    private FrameQueue()
    {
        mReturnFrames = new ConcurrentLinkedQueue();
        mFrameLock = new ReentrantLock();
        mFrameAvailable = new Semaphore(0);
        mShutdown = false;
        mWaitingFrame = null;
        mSize = new Point();
        try
        {
            mClone = Object.class.getDeclaredMethod("clone");
            mClone.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            // Leaves mClone null; clone() then returns null
        }
    }

    public static FrameQueue<?> getInstance()
    {
        return mInstance;
    }

    /**
     * Returns null when the reflective clone fails, including for a null source.
     */
    public DataType clone(DataType o)
    {
        try
        {
            return (DataType) mClone.invoke(o);
        }
        catch (IllegalAccessException
               | InvocationTargetException
               | NullPointerException e)
        {
            // No stack trace is printed here
        }

        return null;
    }

    /**
     * Clears the shutdown flag so popFrame delivers frames again. Permits already released on the
     * semaphore are kept.
     */
    public void reset()
    {
        mShutdown = false;
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();

    }

    public void setParameters(int width, int height, int rowStride, int pixelStride)
    {
        // Only a size change is logged. The strides are always overwritten.
        if (mSize.x != width
                || mSize.y != height)
        {
            Log.v(TAG, "***** image parameters changed!!!!! ******");
        }

        mSize.x = width;
        mSize.y = height;
        mBytesPerRow = rowStride;
        mPixelStride = pixelStride;
    }

    public Point getSize()
    {
        return mSize;
    }

    public int getRowStride()
    {
        return mBytesPerRow;
    }

    public int getPixelStride()
    {
        return mPixelStride;
    }

    public boolean isFrameWaiting()
    {
        return mWaitingFrame != null;
    }

    /**
     * Stores the image parameters and replaces the waiting frame.
     *
     * @return the frame that was waiting before, or null
     */
    @SuppressWarnings("unchecked") // Can't guarantee the object we are popping off the stack is the same as that pushed
    public DataType pushFrame(DataType buffer, int width, int height, int rowStride, int pixelStride)
    {
        DataType oldBuffer;
        // The lock makes swapping the waiting frame atomic with popFrame taking it.
        mFrameLock.lock();

        try
        {
            setParameters(width, height, rowStride, pixelStride);
            oldBuffer = mWaitingFrame;
            mWaitingFrame = buffer;
            // The frame the reader holds is no longer the newest, so getLastFrame will not copy
            // it.
            mReadingFrame = null;
            // One permit is released per push even when a frame is replaced. Permits can therefore
            // outnumber frames, and popFrame may return null.
            mFrameAvailable.release();
        }
        finally
        {
            mFrameLock.unlock();
        }

        return oldBuffer;
    }

    /**
     * If your image parameters remain constant, this will be slightly faster than the more explicit
     * push frame method.
     *
     * @return the frame that was waiting before, or null
     */
    @SuppressWarnings("unchecked") // Can't guarantee the object we are popping off the stack is the same as that pushed
    public DataType pushFrame(DataType buffer)
    {
        DataType oldBuffer;
        mFrameLock.lock();

        try
        {
            oldBuffer = mWaitingFrame;
            mWaitingFrame = buffer;
            mReadingFrame = null;
            mFrameAvailable.release();
        }
        finally
        {
            mFrameLock.unlock();
        }

        return oldBuffer;
    }

    /**
     * This is a blocking call.
     *
     * @return the waiting frame, or null if interrupted or shutting down
     */
    public DataType popFrame()
    {
        DataType frame;

        try
        {
            // Blocks until a push or stopReader releases a permit.
            mFrameAvailable.acquire();
        }
        catch (InterruptedException e)
        {
            Log.v(TAG, "FQ: frame acquire interrupted");
            return null;
        }

        // Checked after waking, so the permit from stopReader ends the wait with null.
        if (mShutdown)
        {
            return null;
        }

        mFrameLock.lock();

        try
        {
            frame = mWaitingFrame;
            // The popped frame is remembered so getLastFrame can still copy it while it is being
            // read.
            mReadingFrame = mWaitingFrame;
            mWaitingFrame = null;
        }
        finally
        {
            mFrameLock.unlock();
        }

        return frame;
    }

    /**
     * Returns a cloned copy of the last acquired frame, or null if one isn't available.
     *
     * @return a cloned copy of the last acquired frame, or null if one isn't available.
     */
    public DataType getLastFrame()
    {
        DataType copy = null;
        DataType source;

        mFrameLock.lock();

        try
        {
            // The source is picked in order: the waiting frame, then the frame being read, then one
            // queued for return. This choice is made while the lock is held.
            if (mWaitingFrame != null)
            {
                source = mWaitingFrame;
            }
            else
            {
                source = mReadingFrame;
                // Cleared so a second call falls back to a returned frame rather than copying the same
                // one again.
                mReadingFrame = null;
            }

            if (source == null)
            {
                source = mReturnFrames.peek();
            }

            if (source == null)
            {
                return null;
            }

            if (mShutdown)
            {
                return null;
            }

            copy = clone(source);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "FQ: Out of memory error while storing frame");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            mFrameLock.unlock();
        }

        return copy;
    }

    public boolean isShuttingDown()
    {
        return mShutdown;
    }

    /**
     * Frames queued here are handed back to the camera by PreviewCallback on its next frame.
     */
    public void queueFrameForReturn(DataType frame)
    {
        mReturnFrames.add(frame);
    }

    public void stopReader()
    {
        // The release wakes a popFrame that is blocked, which then sees mShutdown and returns
        // null.
        mShutdown = true;
        mFrameAvailable.release();
    }

    /**
     * Like reset(), but mShutdown is left as it is.
     */
    public void cleanupPendingFrames()
    {
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }
}
