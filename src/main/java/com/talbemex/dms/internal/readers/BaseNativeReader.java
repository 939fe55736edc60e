package com.talbemex.dms.internal.readers;

import android.graphics.Point;
import android.graphics.RectF;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Base of the decoder modules of the image readers (watermark, barcode).
 * <p>
 * A module built as the capture default (video) reads each frame on the {@link Scheduler}: processImage
 * returns null at once and gives back exactly one permit of the frame-in-use semaphore once the frame is
 * done with, read or skipped; the result is then taken with {@link #getReadResult()}. Otherwise (still
 * images) processImage reads the frame at once and returns its result.
 */
public abstract class BaseNativeReader {

    /** Core pixel formats handed to the decoders. */
    private static final int Core_Format_Unknown = 0;
    private static final int Core_Format_Gray8 = 1;
    private static final int Core_Format_ARGB = 2;
    private static final int Core_Format_Raw = 3;

    protected final String mName;
    protected int mSymbologies;
    protected BaseReader.ImageSymbology[] mSupportedSymbologies = new BaseReader.ImageSymbology[0];
    protected long mInstance;
    protected DataDictionary mMetadata = new DataDictionary();
    protected CaptureFormat mCaptureFormat;
    protected PerformanceTracker mPerformanceTracker;
    protected long mDefaultReadDuration;
    protected boolean mFrameProcessed;
    protected boolean mEnableExtendedDataLogging;
    protected RectF mReadRegion = new RectF(0f, 0f, 1f, 1f);

    private final Scheduler.ReaderType mReaderType;
    private final Scheduler.ReaderPriority mPriority;
    private final boolean mIsCaptureDefault;
    private volatile ReadResult mReadResult;
    private volatile BaseReader.ReaderError mLastError = BaseReader.ReaderError.None;
    private Semaphore mFrameInUse;
    private BaseReader.PerformanceStrategy mStrategy = BaseReader.PerformanceStrategy.Maximum;
    private int mFrameCount;
    private final RecentReads mRecentReads = new RecentReads();

    protected BaseNativeReader(String name, Scheduler.ReaderType readerType, int symbologies, ReaderOptions options,
                               CaptureFormat captureFormat, Scheduler.ReaderPriority priority, boolean isCaptureDefault) {
        mName = name;
        mReaderType = readerType;
        mSymbologies = symbologies;
        mCaptureFormat = captureFormat;
        mPriority = priority;
        mIsCaptureDefault = isCaptureDefault;
        mEnableExtendedDataLogging = ReaderOptions.isOptionSet(options, "OptionEntry7", "1");
        mPerformanceTracker = Scheduler.getInstance().getPerformanceTracker(name);
    }

    /**
     * Keeps only the symbologies of the mask that this module supports.
     */
    protected void trimActiveSymbologiesBasedOnSupported() {
        int supported = 0;
        for (BaseReader.ImageSymbology symbology : mSupportedSymbologies) {
            supported |= symbology.getMask();
        }
        mSymbologies &= supported;
    }

    /**
     * Starts a session.
     *
     * @param readDuration the time one read is expected to take, in ms
     * @throws ReaderException if the module can't be set up
     */
    protected void initialize(long readDuration) throws ReaderException {
        mDefaultReadDuration = readDuration;
        mLastError = BaseReader.ReaderError.None;
        mReadResult = null;
        mFrameCount = 0;
        clearCache();
    }

    public void uninitialize() {
        mReadResult = null;
        clearCache();
    }

    public void setReadRegion(RectF readRegion) {
        mReadRegion = new RectF(readRegion);
    }

    /**
     * The frame selector of capture mode: under the performance strategy only every n-th frame is
     * read.
     */
    protected boolean shouldProcessFrame() {
        return (mFrameCount++ % mStrategy.getFrameInterval()) == 0;
    }

    /**
     * @return true if every point lies within a frame of the given size
     */
    protected boolean isValidPoints(int width, int height, List<Point> points) {
        if (points == null || points.isEmpty()) {
            return false;
        }
        for (Point point : points) {
            if (point.x < 0 || point.y < 0 || point.x >= width || point.y >= height) {
                return false;
            }
        }
        return true;
    }

    protected int pixelFormatToCore(CaptureFormat format) {
        return helperFormatToCore(CaptureFormat.toHelperFormat(format));
    }

    protected int helperFormatToCore(HelperCaptureFormat format) {
        if (format == null) {
            return Core_Format_Unknown;
        }
        switch (format) {
            case YUV420:
            case YUV420P:
                return Core_Format_Gray8;
            case ARGB8888:
                return Core_Format_ARGB;
            default:
                return Core_Format_Raw;
        }
    }

    /**
     * Reads one frame.
     *
     * @param imageData   the frame
     * @param frameNumber its number
     * @param forceFrame  read it even if the frame selector would skip it
     * @return the result, or null if nothing was read
     */
    protected abstract ReadResult processImageInternal(ImageData imageData, int frameNumber, boolean forceFrame);

    public ReadResult processImage(final ImageData imageData, final int frameNumber) {
        mFrameProcessed = false;
        mReadResult = null;
        if (!mIsCaptureDefault) {
            mReadResult = processImageInternal(imageData, frameNumber, true);
            return mReadResult;
        }
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    mReadResult = processImageInternal(imageData, frameNumber, false);
                } catch (RuntimeException e) {
                    mLastError = BaseReader.ReaderError.Error_Internal;
                } finally {
                    releaseFrame();
                }
            }
        };
        try {
            Scheduler.getInstance().execute(mReaderType, mPriority, job);
        } catch (RejectedExecutionException e) {
            releaseFrame();
        }
        return null;
    }

    private void releaseFrame() {
        if (mFrameInUse != null) {
            mFrameInUse.release();
        }
    }

    public void setFrameInUseSemaphore(Semaphore frameInUse) {
        mFrameInUse = frameInUse;
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mStrategy = strategy != null ? strategy : BaseReader.PerformanceStrategy.Maximum;
    }

    public void clearCache() {
        mRecentReads.clear();
    }

    public ReadResult getReadResult() {
        return mReadResult;
    }

    public boolean isFrameProcessed() {
        return mFrameProcessed;
    }

    public int getSymbologies() {
        return mSymbologies;
    }

    /**
     * @return true unless the same payload was read within the last three seconds; the read is
     * recorded either way
     */
    public boolean isNewRead(Payload payload) {
        return mRecentReads.isNewRead(payload);
    }

    public DataDictionary getMetadata() {
        return mMetadata;
    }

    public BaseReader.ReaderError getLastError() {
        return mLastError;
    }

    protected void setLastError(BaseReader.ReaderError error) {
        mLastError = error;
    }

    public void clearLastError() {
        mLastError = BaseReader.ReaderError.None;
    }
}
