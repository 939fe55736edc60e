/*
 * Decodes barcodes from camera frames with ZXing. The constructor turns the active symbologies
 * into ZXing format hints. Each processImageInternal call crops the read region, builds a
 * luminance source from the first plane, and tries decode, sometimes again on an inverted copy. It
 * then maps the ZXing format back to a symbology and builds the payload string and location
 * metadata. The MultiFormatReader and the frame counter are shared across calls on one instance.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Barcode reader module: decodes the luma of YUV frames, or ARGB bitmaps, with ZXing, within the read
 * region, and gives the payload string of the barcode found.
 */
public class ReaderBarcode extends BaseNativeReader {

    private static final String Decoder_Name = "Barcode";

    /**
     * Kept index-aligned with mFormats: entry i of one matches entry i of the other, which both
     * the constructor and the result mapping rely on.
     */
    private static final ImageSymbology[] mModuleSymbologies = {
            ImageSymbology.Image_UPCA,
            ImageSymbology.Image_UPCE,
            ImageSymbology.Image_EAN13,
            ImageSymbology.Image_EAN8,
            ImageSymbology.Image_Code39,
            ImageSymbology.Image_Code128,
            ImageSymbology.Image_ITF,
            ImageSymbology.Image_DataBar,
            ImageSymbology.Image_QRCode,
            ImageSymbology.Image_DataBar_Expanded
    };

    /** The ZXing format of each symbology, in the order of mModuleSymbologies. */
    private static final BarcodeFormat[] mFormats = {
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128,
            BarcodeFormat.ITF,
            BarcodeFormat.RSS_14,
            BarcodeFormat.QR_CODE,
            BarcodeFormat.RSS_EXPANDED
    };

    private final MultiFormatReader mReader = new MultiFormatReader();
    /** Every n-th frame read is also tried inverted (light bars on dark); 0 for never. */
    private final int mInvertedInterval;
    /**
     * Counts frames that reached decoding; with mInvertedInterval it picks which frames also get
     * the inverted try.
     */
    private int mFramesRead;

    public ReaderBarcode(int symbologies, ReaderOptions options, CaptureFormat captureFormat, boolean isDefault)
            throws com.talbemex.dms.readers.ReaderException {
        super(Decoder_Name, Scheduler.ReaderType.Barcode, symbologies, options, captureFormat, Scheduler.ReaderPriority.Medium, isDefault);

        mSupportedSymbologies = mModuleSymbologies;
        trimActiveSymbologiesBasedOnSupported();
        mInvertedInterval = ReaderOptions.getIntegerValue(options, ReaderOptions.InvertedBarcodeInterval, 0);

        // Only formats whose symbology is in the active mask become hints, so ZXing looks for
        // those alone.
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < mModuleSymbologies.length; i++) {
            if (mModuleSymbologies[i].withinMask(mSymbologies)) {
                formats.add(mFormats[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(formats));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);

        initialize(16L);
    }

    /**
     * @return true if the mask holds at least one barcode symbology
     */
    public static boolean moduleShouldLoad(int activeSymbologiesMask) {
        for (ImageSymbology symbology : mModuleSymbologies) {
            if (symbology.withinMask(activeSymbologiesMask)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ReadResult processImageInternal(ImageData imageData, int frameNumber, boolean forceFrame) {
        // Cleared up front so a skipped or failed frame leaves no metadata from the previous one.
        mMetadata.clear(false);
        if (!shouldProcessFrame() && !forceFrame) {
            return null;
        }
        if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
            return null;
        }
        // Both decoding paths read the first ByteBuffer plane, so any other frame data is refused
        // with an error.
        if (!(imageData.mImageData instanceof ByteBuffer[])) {
            setLastError(BaseReader.ReaderError.Error_Wrong_Format_Specified);
            return null;
        }
        mFrameProcessed = true;
        mMetadata.setValue("FrameNumber", frameNumber);

        TimeEntry marker = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);
        // The read region is relative (0 to 1): a 640x480 frame with left 0.25 and width 0.5 gives
        // left 160 and width min(640-160, 320) = 320, and the clamps keep the crop inside the
        // frame and at least one pixel wide.
        int left = Math.round(mReadRegion.left * imageData.mWidth);
        int top = Math.round(mReadRegion.top * imageData.mHeight);
        int width = Math.max(1, Math.min(imageData.mWidth - left, Math.round(mReadRegion.width() * imageData.mWidth)));
        int height = Math.max(1, Math.min(imageData.mHeight - top, Math.round(mReadRegion.height() * imageData.mHeight)));
        LuminanceSource source = luminance(imageData, left, top, width, height);

        Result result = decode(source);
        // The inverted try runs only if the normal one failed and the count is a multiple of the
        // interval; with interval 3, frames counted 0, 3 and 6 qualify, so the first frame does.
        if (result == null && mInvertedInterval > 0 && (mFramesRead % mInvertedInterval) == 0) {
            result = decode(source.invert());
        }
        // Counted whether or not a barcode was found.
        mFramesRead++;
        long elapsed = mPerformanceTracker.endOperation(marker);
        if (mEnableExtendedDataLogging) {
            mMetadata.setValue("Elapsed_" + Decoder_Name, elapsed);
        }
        if (result == null) {
            return null;
        }

        // Maps the ZXing format back by index; the formats are distinct, so at most one entry
        // matches.
        ImageSymbology symbology = null;
        for (int i = 0; i < mFormats.length; i++) {
            if (mFormats[i] == result.getBarcodeFormat()) {
                symbology = mModuleSymbologies[i];
            }
        }
        String payloadString = CpmBase.buildBarcodePath(symbology, result.getText());
        mMetadata.setValue("Decode_" + Decoder_Name, payloadString);
        List<Point> location = new ArrayList<>();
        // Points come relative to the cropped region, so left and top shift them back to frame
        // coordinates; null points are skipped.
        for (ResultPoint point : result.getResultPoints()) {
            if (point != null) {
                location.add(new Point(left + (int) point.getX(), top + (int) point.getY()));
            }
        }
        if (isValidPoints(imageData.mWidth, imageData.mHeight, location)) {
            mMetadata.setValue("BarcodeLocation", location);
        }
        // The metadata is copied because mMetadata is reused and cleared on the next frame; the
        // new-read flag is always true here.
        return new ReadResult(new Payload(payloadString), mMetadata.copy(), true);
    }

    private Result decode(LuminanceSource source) {
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs after success and failure alike, so each decode starts from a reset reader.
            mReader.reset();
        }
    }

    /**
     * The luma of the region: the first plane of a YUV frame (a byte per pixel, mRowBytes a row), or
     * the RGBA pixels of a bitmap.
     */
    private static LuminanceSource luminance(ImageData imageData, int left, int top, int width, int height) {
        // Duplicated so rewinding and reading here leave the position of the frame's own buffer
        // untouched.
        ByteBuffer plane = ((ByteBuffer[]) imageData.mImageData)[0].duplicate();
        plane.rewind();
        if (imageData.mImageFormat == HelperCaptureFormat.ARGB8888) {
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Four bytes per pixel; bytes 0 to 2 become red, green and blue, with alpha
                    // forced opaque.
                    int offset = (top + y) * imageData.mRowBytes + (left + x) * 4;
                    pixels[y * width + x] = 0xFF000000 | ((plane.get(offset) & 0xFF) << 16)
                            | ((plane.get(offset + 1) & 0xFF) << 8) | (plane.get(offset + 2) & 0xFF);
                }
            }
            return new RGBLuminanceSource(width, height, pixels);
        }
        // Copies the plane at rowBytes per row; if the plane is shorter, the rest stays zero.
        // PlanarYUVLuminanceSource then applies the crop.
        byte[] luma = new byte[imageData.mRowBytes * imageData.mHeight];
        plane.get(luma, 0, Math.min(luma.length, plane.remaining()));
        return new PlanarYUVLuminanceSource(luma, imageData.mRowBytes, imageData.mHeight, left, top, width, height, false);
    }
}
