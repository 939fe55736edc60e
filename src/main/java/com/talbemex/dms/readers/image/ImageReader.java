package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.ImageDataHelper;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This reader detects watermarks and barcodes out of image frames passed into
 * {@link #processImageFrame(byte[], int, int)}.
 *
 */
public class ImageReader extends BaseReader {

    /**
     * Readers are added in load order, watermark first and barcode second. Result lists follow
     * this order.
     */
    List<BaseNativeReader> mReaders = new ArrayList<>();
    private ImageDataHelper mBufferMgr = new ImageDataHelper();

    private int mFrameNumber;
    private boolean mAllowBarcodeBitmapReading;
    private CaptureFormat mCaptureFormat;
    private boolean mAllowSmallRegions;
    private static final String TAG = "ImageReader";

    /**
     * Initializes an {@link ImageReader} object with the symbologies specified and the capture
     * format of the image data that will be passed to {@link #processImageFrame(ImageData)} or
     * {@link #processBitmap(Bitmap)}.
     *
     * @param symbologyMask Mask of symbologies to decode. Must include a Talbemex symbology.
     * @param options       Options to apply to decoders
     * @param format        Capture format passed into {@link #processImageFrame(ImageData)}
     * @throws ReaderException if the symbologies are invalid or a reader module can't be loaded
     */
    public ImageReader(int symbologyMask, ReaderOptions options, CaptureFormat format)
            throws ReaderException {
        super(symbologyMask, options);

        // The capture format must be set before initialize, because the native readers are built
        // with it.
        mCaptureFormat = format;
        initialize();
    }

    /**
     * Message to initialize the reader. Override to change the timing of this message. Throws {@link ReaderException}.
     * @throws ReaderException if the symbologies are invalid or a reader module can't be loaded
     */
    @Override
    protected void initialize() throws ReaderException {
        super.initialize();
        mActionLock.lock();
        try {
            // This clears readers from any earlier initialize. release() locks mActionLock again
            // while it is already held here, so the lock must allow reentry.
            release();

            if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader))
                throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
            if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader))
                throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

            // A Talbemex image symbology is required unless "OptionEntry4" is exactly "1".
            if (!(ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask)) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
                throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
            }

            // Bitmap input with the symbologies checked in processBitmap is allowed only when
            // "OptionEntry3" is exactly "1".
            mAllowBarcodeBitmapReading = ReaderOptions.isOptionSet(mOptions, "OptionEntry3", "1");


            // This flag relaxes region validation in setImageDetectionRegion when "OptionEntry5"
            // is exactly "1".
            mAllowSmallRegions = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");
            mFrameNumber = 0;

            if (ReaderTalbemex.moduleShouldLoad(mSymbologyMask))

            {
                try {
                    ReaderTalbemex readerTalbemex = new ReaderTalbemex(mSymbologyMask, mOptions, mCaptureFormat, false);
                    mReaders.add(readerTalbemex);
                } catch (UnsatisfiedLinkError | SecurityException ex) {
                    // Native load failures are mapped to a missing-module error. A ReaderException
                    // from the reader is rethrown with its message.
                    Log.e(TAG, "Unable to load watermark lib", ex);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }
            if (ReaderBarcode.moduleShouldLoad(mSymbologyMask)) {
                try {
                    ReaderBarcode mBarcodeReader = new ReaderBarcode(mSymbologyMask, mOptions, mCaptureFormat, false);
                    mReaders.add(mBarcodeReader);
                } catch (UnsatisfiedLinkError | SecurityException ex) {
                    Log.e(TAG, "Unable to load barcode lib", ex);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }

            // Image_Recognition only logs an error. No reader is added for it.
            if (ImageSymbology.Image_Recognition.withinMask(mSymbologyMask)) {
                String message = SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec);
                Log.e(TAG, message);
            }

            for (BaseNativeReader reader : mReaders)
            {
                // New readers inherit the strategy currently set on this reader.
                reader.setPerformanceStrategy(mManagedPerformance);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Uninitializes the native readers and releases the image buffers.
     */
    public void release() {
        mActionLock.lock();
        try {
            for (BaseNativeReader reader: mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();
            // Pooled frame buffers are cleared along with the readers.
            mBufferMgr.clear();
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Clears all the read tracking maintained by the reader.
     */
    public void clearCache() {
        super.clearCache();
        for (BaseNativeReader reader: mReaders) {
            reader.clearCache();
        }
    }

    public void setPerformanceStrategy(PerformanceStrategy strategy)
    {
        super.setPerformanceStrategy(strategy);
        for (BaseNativeReader reader : mReaders)
        {
            reader.setPerformanceStrategy(strategy);
        }
    }

    /**
     * Attempts to extract information from the supplied frame. The frame is copied into an
     * internal buffer before it is processed.
     *
     * @param imageData     byte array of image data to decode, in the reader's capture format
     * @param width         width of the image data to process
     * @param height        height of the image data to process
     * @return a list of {@link ReadResult} objects or null if no data found
     */
    public List<ReadResult> processImageFrame(byte[] imageData, int width, int height) throws ReaderException {
        // The raw frame is wrapped using the reader's capture format. It is then copied into an
        // internal buffer by the overload below.
        return processImageFrame(new ImageData<>(imageData, width, height, width, 1,
                CaptureFormat.toHelperFormat(mCaptureFormat), false));
    }

    /**
     * Attempts to extract information from the supplied data.
     *
     * @param data         formatted to match the options set for {@link CaptureFormat}
     * @return a list of {@link ReadResult} objects or null if no data found
     */
    public List<ReadResult> processImageFrame(ImageData data) throws ReaderException {
        mActionLock.lock();
        try {
            // The frame counter advances on every call, including calls that later throw. It is
            // passed to each native reader.
            mFrameNumber++;
            mMetadata.clear(true);

            ImageDataHelper.ImageBuffer buffer = null;
            // byte[] frames are copied into a pooled buffer of the same length. ByteBuffer[]
            // planes are passed through without copying.
            if (!(data.mImageData instanceof ByteBuffer[])) {
                int bufferSize = ((byte[])data.mImageData).length;
                buffer = mBufferMgr.getBuffer(bufferSize);
                if (buffer == null) {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                } else {
                    data = buffer.createByteBufferImageData(data);
                }
            }

            List<ReadResult> result = null;
            try {
            for (BaseNativeReader reader : mReaders) {
                // Each reader contributes at most one result. If no reader finds anything, the
                // method returns null rather than an empty list.
                ReadResult readResult = reader.processImage(data, mFrameNumber);
                if (readResult != null) {
                    if(result == null)
                    {
                        result = new ArrayList<>();
                    }
                    // Whether a read is new is decided by the reader that produced it, using its
                    // own recent-read tracking.
                    readResult.setIsNewRead(reader.isNewRead(readResult.getDecodedPayload()));
                    result.add(readResult);
                }
                // Metadata from every reader is merged, whether or not that reader produced a
                // result.
                mMetadata.merge(reader.getMetadata());
            }
            } finally {
                if (buffer != null) {
                    mBufferMgr.releaseBuffer(buffer);
                }
            }
            return result;
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Attempts to extract information from the supplied Bitmap. The Bitmap must be in
     * ARGB_8888 format and CaptureFormat must be set to ARGB8888.
     *
     * @param bitmap    bitmap to process
     * @return  a list of {@link ReadResult} objects or null if no data found
     */
    public List<ReadResult> processBitmap(Bitmap bitmap) throws ReaderException {
        mActionLock.lock();
        try {
            mFrameNumber++;
            // Both format checks run before any buffer is taken from the pool.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }
            if (mCaptureFormat != CaptureFormat.ARGB8888) {
                throw new ReaderException(R.string.error_dms_reader_image_wrong_bitmap_format);
            }
            // barcode symbologies need explicit permission for bitmap reading
            if (((mSymbologyMask & 0x180ff0) != 0) && !mAllowBarcodeBitmapReading) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
            }

            // Metadata is cleared only after the checks pass, so a rejected bitmap leaves the
            // previous frame's metadata intact.
            mMetadata.clear(true);

            // Copy bitmap data to image frame
            int bufferSize = bitmap.getByteCount();
            // getByteCount is rowBytes * height. For example, a 640x480 ARGB_8888 bitmap without
            // padding needs 1,228,800 bytes.
            ImageDataHelper.ImageBuffer buffer = mBufferMgr.getBuffer(bufferSize);
            if (buffer == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }
            try {
            // copyPixelsToBuffer throws if the buffer has fewer remaining bytes than the bitmap.
            bitmap.copyPixelsToBuffer(buffer.getBuffer());
            ImageData data = new ImageData<>(buffer.getPlanes(), bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getRowBytes(), 1, CaptureFormat.toHelperFormat(mCaptureFormat), true);
            List<ReadResult> result = null;
            for (BaseNativeReader reader : mReaders) {
                ReadResult readResult = reader.processImage(data, mFrameNumber);
                if (readResult != null) {
                    if (result == null)
                    {
                        result = new ArrayList<>();
                    }
                    readResult.setIsNewRead(reader.isNewRead(readResult.getDecodedPayload()));
                    result.add(readResult);
                }

                mMetadata.merge(reader.getMetadata());

            }
            return result;
            } finally {
                mBufferMgr.releaseBuffer(buffer);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * This returns the live dictionary. It is cleared by the next processImageFrame or
     * processBitmap call.
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    /**
     * Sets the area of the image frame on which to run detection
     *
     * @param region A RectF with values of 0.0 to 1.0 for every parameter
     * @return {@code ReaderError.None}, or {@code ReaderError.Error_Invalid_Image_Region} if the
     * region is not valid
     */
    public ReaderError setImageDetectionRegion(RectF region) {
        // Small regions are rejected unless "OptionEntry5" was "1". An invalid region leaves every
        // reader's region unchanged.
        if (isValidRegion(region, !mAllowSmallRegions)) {
            for (BaseNativeReader reader: mReaders) {
                reader.setReadRegion(region);
            }
            return ReaderError.None;
        }
        return ReaderError.Error_Invalid_Image_Region;
    }

    /**
     * Internal allowing unit tests to pass in their own buffer management
     *
     * @param mgr the buffer manager to use
     */
    void setBufferManager(ImageDataHelper mgr) {
        // This replaces the pool used by later frames. Buffers already handed out stay tied to the
        // previous manager.
        mBufferMgr = mgr;
    }

}
