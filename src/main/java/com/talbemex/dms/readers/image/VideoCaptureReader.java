package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.internal.NotificationCompleteListener;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.ImageDataHelper;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public abstract class VideoCaptureReader extends BaseCaptureReader {


    private CaptureFormat mFrameFormat;

    List<BaseNativeReader> mReaders = new ArrayList<>();
    private   Semaphore mFrameInUse;

    private ImageDataHelper mBufferMgr = new ImageDataHelper();

    private int mFrameNumber;

    private boolean mEnableExtendedDataLogging;
    private boolean mAllowSmallRegions;

    private FrameStorage mFrameStorage;

    private static final String TAG = "VideoCaptureReader";

    /**
     * Image reader constructor called by subclasses of VideoCaptureReader. Stores the frame format, sets up
     * frame storage and initializes the reader.
     *
     * @param symbologyMask the desired symbologies to activate for reading. Must contain at least one symbology from the ReaderType.ImageReader class.
     * @param options       A string of key/value pairs that defines the developer specified reader options. See ReaderOptions class for details.
     * @param format        The desired format for the video capture frames passed to the reader
     * @throws ReaderException if invalid symbologies or any other parameters are specified.
     */
    public VideoCaptureReader(int symbologyMask, ReaderOptions options, CaptureFormat format) throws ReaderException {
        super(symbologyMask, options);

        mFrameFormat = format;

        // Once a status notification has been delivered, its dictionary is emptied so no values
        // carry into the next one.
        NotificationCompleteListener fastNotifyListener = new NotificationCompleteListener() {
            @Override
            public void onStatusNotifyComplete(DataDictionary metadata) {
                //clear the dictionary once the notification has completed
                metadata.clear(true);
            }
        };
        mDetector.setNotificationCompleteListener(fastNotifyListener);

        mFrameStorage = FrameStorage.getInstance();
        initialize();
    }

    /**
     * Initializes and validates session specific data. Releases any previous session first.
     *
     * @throws ReaderException if the symbologies or options are invalid or a reader module can't be loaded
     */
    @Override
    protected void initialize() throws ReaderException {
        super.initialize();

        // release() takes mActionLock again while initialize already holds it, so this lock must
        // be reentrant or initialize would block on itself.
        mActionLock.lock();
        try {
            //should always have the mActionLock while calling release, this prevents a re-entrant call after
            // the finally block where the lock is dropped.
            release();
            mFrameNumber = 0;

            // Checked in order: at least one image symbology, no audio symbology, and
            // Image_Talbemex present unless OptionEntry4 is "1".
            if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
                throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
            } else if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
                //audio symbologies are not valid for an image reader
                throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
            } else if (!ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
                //the Talbemex image symbology is required unless the option allows otherwise
                throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
            }

            //Enable module only if the Watermark symbology is set.
            if (ReaderTalbemex.moduleShouldLoad(mSymbologyMask)) {
                try {
                    ReaderTalbemex newReader = new ReaderTalbemex(mSymbologyMask, mOptions, mFrameFormat, true);
                    mReaders.add(newReader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load watermark lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
                } catch (ReaderException exception) {
                    Log.e(TAG, "Invalid reader parameter specified", exception);
                    // The cause is rewrapped with only its message, so the original stack trace is
                    // not carried by the new exception.
                    throw new ReaderException(exception.getMessage());
                }
            }

            //Enable module only if the Barcode symbology is set.
            if (ReaderBarcode.moduleShouldLoad(mSymbologyMask)) {
                try {
                    ReaderBarcode newReader = new ReaderBarcode(mSymbologyMask, mOptions, mFrameFormat, true);
                    mReaders.add(newReader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load watermark lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
                } catch (ReaderException exception) {
                    Log.e(TAG, "Invalid reader parameter specified", exception);
                    throw new ReaderException(exception.getMessage());
                }
            }

            //Image Recognition is not supported
            if (ImageSymbology.Image_Recognition.withinMask(mSymbologyMask)) {
                Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
            }

            mAllowSmallRegions = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");
            mEnableExtendedDataLogging = ReaderOptions.isOptionSet(mOptions, "OptionEntry7", "1");

            // Starts with no permits; processImageFrame waits for one permit per reader, so every
            // reader in mReaders must be handed this same semaphore.
            mFrameInUse = new Semaphore(0);
            for (BaseNativeReader reader : mReaders) {
                reader.setFrameInUseSemaphore(mFrameInUse);
                reader.setPerformanceStrategy(mManagedPerformance);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Clears resources associated with the current session.
     */
    @Override
    public void release() {
        mActionLock.lock();
        try {
            // Each native reader is uninitialized before the list is cleared, so a later
            // initialize() starts with an empty reader list.
            for (BaseNativeReader reader : mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();

            mFrameStorage.resetStorage();
            mBufferMgr.clear();

            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
        for (BaseNativeReader reader : mReaders) {
            reader.clearCache();
        }
    }

    /**
     * Sets the desired performance strategy. Controls the relative effort spent to process each frame. See PerformanceStrategy for details.
     *
     * @param performanceStrategy The desired amount of CPU effort to put towards each frame's processing.
     */
    @Override
    public void setPerformanceStrategy(PerformanceStrategy performanceStrategy) {
        super.setPerformanceStrategy(performanceStrategy);
        for (BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(performanceStrategy);
        }
    }

    /**
     * VideoCaptureReaders' derived class calls this to process each image captured by the device's video camera. Results are
     * delivered to the registered listeners.
     *
     * @param frameData Frame bytes in the reader's capture format.
     * @param width     Image width in pixels.
     * @param height    Image height in pixels.
     * @throws ReaderException if the frame buffer can't be allocated.
     */
    public void processImageFrame(byte[] frameData, int width, int height) throws ReaderException {
        ImageData frame = new ImageData(frameData,
                width,
                height,
                width,
                1,
                CaptureFormat.toHelperFormat(mFrameFormat),
                false);

        processImageFrame(frame);
    }

    /**
     * VideoCaptureReaders' derived class calls this to process each image captured by the device's video camera. Results are
     * delivered to the registered listeners.
     *
     * @param data ImageData has info about the frame. Includes frame data as a byte array or ByteBuffer array.
     * @throws ReaderException if the frame buffer can't be allocated.
     */
    public void processImageFrame(ImageData data) throws ReaderException {
        mActionLock.lock();
        try {
            //clear the metadata dict
            mMetadata.clear(true);

            ImageData frame = data;
            ImageDataHelper.ImageBuffer buffer = null;

            // A byte[] frame is moved into a pooled ByteBuffer of the same length before the
            // readers see it. ByteBuffer[] frames are used as they are. If no buffer can be
            // obtained, a ReaderException is thrown and the lock is still dropped by the finally
            // block.
            if (!(frame.mImageData instanceof ByteBuffer[])) {
                byte[] cameraData = (byte[]) frame.mImageData;
                buffer = mBufferMgr.getBuffer(cameraData.length);
                if (buffer != null) {
                    frame = buffer.createByteBufferImageData(frame);
                } else {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }
            }

            // Sums capacity, not remaining bytes, over all planes. For example, planes of 1000,
            // 500 and 500 bytes give 2000.
            int uncompressedSize = 0;
            ByteBuffer[] frameBufferByteInfo = (ByteBuffer[]) frame.mImageData;
            for (ByteBuffer byteBuffer : frameBufferByteInfo) {
                uncompressedSize += byteBuffer.capacity();
            }

            mFrameStorage.setFrameDimensions(frame.mWidth,
                    frame.mHeight,
                    uncompressedSize,
                    CaptureFormat.fromHelperFormat(frame.mImageFormat));

            // Incremented before dispatch, so the first frame of a session is numbered 1.
            mFrameNumber++;
            for (BaseNativeReader reader : mReaders) {
                reader.processImage(frame, mFrameNumber);
            }

            //wait until every reader has finished with the frame
            try {
                // Blocks until each reader has given back one permit for this frame, so results
                // are read only after all readers are done with it. With no readers this acquires
                // zero permits and returns at once. An interrupt is logged, the wait still
                // completes, and the thread's interrupt status is restored.
                mFrameInUse.acquire(mReaders.size());
            } catch (InterruptedException exc) {
                Log.e(TAG, "NRR: Await interrupted", exc);
                mFrameInUse.acquireUninterruptibly(mReaders.size());
                Thread.currentThread().interrupt();
            }

            //check all readers for valid result
            ArrayList<ReadResult> validResults = null;
            // Bitwise OR of the symbology masks of the readers that actually processed this frame.
            // Zero means no reader handled it, and FrameDropped is then reported as true.
            int symbologiesProcessed = 0;
            for (BaseNativeReader reader : mReaders) {
                ReadResult result = reader.getReadResult();
                if (reader.isFrameProcessed()) {
                    symbologiesProcessed |= reader.getSymbologies();
                }
                if (result != null) {
                    if (validResults == null) {
                        validResults = new ArrayList<>();
                    }
                    result.setIsNewRead(reader.isNewRead(result.getDecodedPayload()));

                    // A result keeps a copy of the frame unless it already stored one or the frame
                    // is SENSOR_RAW.
                    if (!result.isFrameStored() && frame.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
                        result.storeImageFrame(frame);
                    }

                    // Result metadata is merged into the reader's dictionary, which is then merged
                    // into the frame metadata below, so result values reach the frame listeners.
                    reader.getMetadata().merge(result.getMetadata());

                    validResults.add(result);
                }
                else if (reader.getLastError() != ReaderError.None) {
                    //if an error occurred that prevented processing results
                    //  raise a Reader Error message here.
                    notifyOfError(reader.getLastError());
                    reader.clearLastError();
                }
                mMetadata.merge(reader.getMetadata());
            }

            // The pooled buffer goes back only after every reader has finished and each result has
            // had the chance to store the frame.
            if (buffer != null) {
                mBufferMgr.releaseBuffer(buffer);
            }

            if (validResults != null) {
                // Read results are delivered before the per-frame metadata notification.
                notifyOfReadResults(validResults);
            }

            mMetadata.setValue("SymbologiesProcessed", symbologiesProcessed);
            mMetadata.setValue("FrameDropped", symbologiesProcessed == 0);

            if (mEnableExtendedDataLogging) {
                // Scheduler timing values are added with a "Scheduler_" prefix only when
                // OptionEntry7 is "1".
                Map perfData = Scheduler.getInstance().getPerfData();
                if (perfData != null) {
                    for (String key : (Set<String>) perfData.keySet()) {
                        mMetadata.setValue("Scheduler_" + key, perfData.get(key));
                    }
                }
            }

            //after readers are complete notify listeners of the frame metadata
            notifyListeners(mMetadata, true);
        } finally {
            mActionLock.unlock();
        }
    }


    /**
     * Sets a new detection region to apply to future images passed to the reader, in place of the full image.  Can be set any time before or during
     * a reading session.
     * <p>
     * Units should be relative to the full size of the image (i.e. 0 to 1) with the origin (0,0) being at the upper-left corner of the image).
     * <p>
     * Must be valid region with X+width <= 1 and Y+height <= 1.
     *
     * @param region -- desired subregion of image in which to read
     *
     * @return 'None' if successful.  'Error_Invalid_Image_Region' if the region is not valid.
     */
    public ReaderError setImageDetectionRegion(RectF region) {
        // The region goes only to the readers that exist now. Readers created by a later
        // initialize() do not receive it.
        if (!isValidRegion(region, !mAllowSmallRegions)) {
            return ReaderError.Error_Invalid_Image_Region;
        }
        for (BaseNativeReader reader : mReaders) {
            reader.setReadRegion(region);
        }

        return ReaderError.None;
    }

    /**
     * Replaces the pool that byte[] frames are copied into.
     */
    void setBufferManager(ImageDataHelper bufferMgr) {
        mBufferMgr = bufferMgr;
    }
}
