/*
 * Runs a native image reader over camera frames and turns its JSON output into ReadResult objects
 * with metadata. The constructor turns reader options into fields, loads the native library and
 * calls initialize, which builds an options text block and gets a native handle in mInstance.
 * Every later native call takes that handle. For each frame, processImageInternal sends either the
 * first plane of a normal frame or a raw sensor frame (with colour-correction data) to native
 * code. parseResult then fills the shared mMetadata and mOperationResults, and results from more
 * than one category are merged into one before returning.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image Watermark reader implementation
 *
 */
public class ReaderTalbemex extends BaseNativeReader
{
    private static final String TAG = "ReaderTalbemex";
    private static final String Decoder_Name = "ImageTalbemex";
    private static final String SmartLabel_Name = "SmartLabel";

    /**
     * The ordinal of this enum is sent to nativeInitialize as the level code (Off 0, Medium 1,
     * High 2), so reordering the constants changes what the native side receives.
     */
    private enum WatermarkDlsType
    {
        Off,
        Medium,
        High,
    }

    /**
     * Unit corner offsets (-1,-1), (1,-1), (1,1), (-1,1), scaled by the half tile width in
     * calculateLocation. With y growing downward they run clockwise from the top-left corner.
     */
    private static final List<Point> Point_Factors = Arrays.asList(new Point(-1, -1), new Point(1, -1), new Point(1, 1), new Point(-1, 1));

    /**
     * Supported symbology list, used both as this reader's supported set and by the static
     * moduleShouldLoad check, which runs before any instance exists.
     */
    private static final BaseReader.ImageSymbology[] mModuleSymbologies =
    {
        BaseReader.ImageSymbology.Image_Talbemex,
        BaseReader.ImageSymbology.Image_SmartLabel
    };

    // Options string.
    private static final String Option_Template = "enableDistanceRead=\"%s\"\r\n" + "sparkles=\"%s\"\r\n" + "readScale=\"%s\"\r\n" + "keyUser=\"%s\"\r\n" + "keyPass=\"%s\"\r\n" + "rawReadSize=\"%d\"\r\n" + "sparklesScale=\"%d\"\r\n" + "sparklesOverlap=\"%d\"\r\n" + "sparklesDualScale=\"%s\"\r\n";

    /**
     * Stays Medium when the level option is missing; the constructor sets it to Off whenever
     * sparkles mode is on.
     */
    private WatermarkDlsType mDlsType = WatermarkDlsType.Medium;
    /**
     * Reused on every frame: processImageInternal clears it first, and parseResult appends one
     * ReadResult per accepted JSON entry.
     */
    private List<ReadResult> mOperationResults = new ArrayList<>();
    private long mExecutionTime;
    /**
     * Set from the JSON "elapsed" field of the last parsed frame and reset to zero before each
     * parse.
     */
    private float mCumulativeElapsedTime;
    /**
     * Saved for each processed frame so that parseResult can check computed corner points against
     * the frame size.
     */
    private int mFrameWidth, mFrameHeight;
    private boolean mDistanceReading = true;
    /**
     * Once a raw sensor frame has been seen, this becomes true and stays true, so later non-raw
     * frames are skipped without a native call.
     */
    private boolean mProcessRawOnly = false;
    /**
     * When false, parseResult turns every non-zero native read code into zero, so those reads are
     * dropped.
     */
    private boolean mReadWM;
    /**
     * Only set when the options are a ReaderOptionsExtended; otherwise it stays null and is passed
     * to nativeInitialize as null.
     */
    private byte[] mKeyBlob;
    private String mKeyUser, mKeyPassword;
    private boolean mUseSparkles;
    private boolean mAlwaysOutputBlocks;
    private int mReadScale;
    private int mRawReadBlockSize;
    private int mSparklesScale;
    private int mSparklesOverlap;
    private boolean mSparklesDualScale;

    /**
     * Initialize a ReaderTalbemex with specified symbologies, options, and
     * capture format.
     *
     * @param symbologies the symbologies to enable
     * @param options the reader options
     * @param captureFormat the capture format for camera use
     * @param isDefault is this reader the camera default
     * @throws UnsatisfiedLinkError
     * @throws SecurityException
     * @throws ReaderException
     */
    public ReaderTalbemex(int symbologies, ReaderOptions options, CaptureFormat captureFormat, boolean isDefault) throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        // The base class stores the symbology mask, options and capture format that the code below
        // and initialize rely on.
        super(Decoder_Name, Scheduler.ReaderType.Talbemex, symbologies, options, captureFormat, Scheduler.ReaderPriority.Medium, isDefault);

        // The supported set must be assigned before trimming, because the trim step works against
        // mSupportedSymbologies.
        mSupportedSymbologies = mModuleSymbologies;
        trimActiveSymbologiesBasedOnSupported();

        // Uses the mask passed in, not the trimmed one, to decide whether reads of this kind are
        // reported.
        mReadWM = BaseReader.ImageSymbology.Image_Talbemex.withinMask(symbologies);

        // The option value is looked up twice; a missing key keeps the Medium default, while any
        // text other than the three known values throws before the native library is loaded.
        if ((options != null) && (options.getValue("OptionEntry8") != null))
        {
            switch (options.getValue("OptionEntry8"))
            {
                case "OptionValue1":
                    mDlsType = WatermarkDlsType.Off;
                    break;
                case "OptionValue2":
                    mDlsType = WatermarkDlsType.Medium;
                    break;
                case "OptionValue3":
                    mDlsType = WatermarkDlsType.High;
                    break;
                default:
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
            }
        }

        // Key data, user and password are read only from extended options; with plain options the
        // user and password stay null and are formatted as the text "null".
        if (options instanceof ReaderOptionsExtended)
        {
            mKeyBlob = ((ReaderOptionsExtended) options).getValueBytes("OptionEntryKB");
            mKeyUser = options.getValue("OptionEntryUN");
            mKeyPassword = options.getValue("OptionEntryPS");
        }
        // Distance reading keeps its default of true unless the option is present, in which case
        // only the value "1" turns it on.
        if (ReaderOptions.isOptionPresent(options, "ExtendedReadRange"))
        {
            mDistanceReading = ReaderOptions.isOptionSet(options, "ExtendedReadRange", "1");
        }

        mUseSparkles = ReaderOptions.isOptionSet(options, "OptionEntry11", "1");
        mAlwaysOutputBlocks = ReaderOptions.isOptionSet(options, "OptionEntry13", "1");
        mReadScale = ReaderOptions.getIntegerValue(options, "OptionEntry14", 0);
        mRawReadBlockSize = ReaderOptions.getIntegerValue(options, "OptionEntry15", 128);
        mSparklesScale = ReaderOptions.getIntegerValue(options, "OptionEntry16", 2);
        mSparklesOverlap = ReaderOptions.getIntegerValue(options, "OptionEntry17", 2);
        // Dual scale defaults to on and is turned off only by an explicit "0"; the integer options
        // above fall back to 0, 128, 2 and 2 when absent.
        mSparklesDualScale = !ReaderOptions.isOptionSet(options, "OptionEntry18", "0");

        // Sparkles mode wins over the other settings: it forces the level to Off and turns off
        // distance reading, while without sparkles dual scale is always off.
        if (mUseSparkles)
        {
            mDlsType = WatermarkDlsType.Off;
            mDistanceReading = false;
        }
        else
        {
            mSparklesDualScale = false;
        }

        // The library must be loaded before initialize, because initialize calls nativeInitialize.
        System.loadLibrary("ImageWatermark");
        initialize(16L);
    }

    /**
     * Initialize the native ReaderTalbemex instance.
     *
     * @param timeout the initialization timeout
     * @throws ReaderException if initialize fails or internal error occurs
     */
    @Override
    public void initialize(long timeout) throws ReaderException
    {
        try
        {
            // The base initialization runs first, and any exception from it or from the native
            // call is only logged here; failure is then detected through mInstance.
            super.initialize(timeout);

            // Distance reading is sent as false whenever sparkles is on, which matches the value
            // the constructor already set.
            boolean b = mDistanceReading;
            if (mUseSparkles) b = false;

            // Fills the template in order: three booleans and the scale as text, user and
            // password, then the three integer sizes as %d, then dual scale. Locale.US keeps the
            // number format the same on every device.
            String options = String.format(
                    Locale.US,
                    ReaderTalbemex.Option_Template,
                    Boolean.toString(b),
                    Boolean.toString(mUseSparkles),
                    Integer.toString(mReadScale),
                    mKeyUser,
                    mKeyPassword,
                    mRawReadBlockSize,
                    mSparklesScale,
                    mSparklesOverlap,
                    Boolean.toString(mSparklesDualScale));
            // the logged copy hides the key password
            String loggedOptions = String.format(
                    Locale.US,
                    ReaderTalbemex.Option_Template,
                    Boolean.toString(b),
                    Boolean.toString(mUseSparkles),
                    Integer.toString(mReadScale),
                    mKeyUser,
                    "****",
                    mRawReadBlockSize,
                    mSparklesScale,
                    mSparklesOverlap,
                    Boolean.toString(mSparklesDualScale));
            Log.d(TAG, "options string:\r\n\r\n" + loggedOptions + "\r\n\r\n");
            // The capture format is converted to the native pixel-format code, and the result is
            // the handle that every other native method needs.
            mInstance = nativeInitialize(mSymbologies, pixelFormatToCore(mCaptureFormat), mDlsType.ordinal(), options, mKeyBlob);
            Log.d(TAG, "mInstance=" + Long.toString(mInstance));
        }
        catch (Exception e)
        {
            // Log.e is given the raw exception message; the failure itself is reported only by the
            // check below.
            String message = e.getMessage();
            Log.e(TAG, message);
        }

        // A zero handle means either the native call failed or an exception skipped it, and both
        // cases become the same internal-error ReaderException.
        if (mInstance == 0L)
        {
            throw new ReaderException(R.string.error_dms_reader_internal);
        }
    }

    @Override
    public void uninitialize()
    {
        super.uninitialize();

        // The native side gets the handle while it is still set, and it is zeroed afterwards, so
        // later native calls receive 0 instead of a released handle.
        nativeUninitialize(mInstance);
        mInstance = 0L;
    }

    @Override
    public void setReadRegion(RectF readRegion)
    {
        super.setReadRegion(readRegion);
        // Passes the region edges in left, top, right, bottom order, in the same units the caller
        // used.
        nativeSetImageRegion(mInstance, readRegion.left, readRegion.top, readRegion.right, readRegion.bottom);
    }

    /**
     * Determine whether the ReaderTalbemex should enable based on passed in symbologies mask.
     *
     * @param activeSymbologiesMask the symbologies mask to check against
     * @return does the ReaderTalbemex support at least one of the symbologies
     */
    public static boolean moduleShouldLoad(int activeSymbologiesMask)
    {
        // Returns true as soon as any supported symbology is in the mask; a mask of 0 gives false.
        boolean shouldLoad = false;
        for (BaseReader.ImageSymbology symbology : mModuleSymbologies)
        {
            if (symbology.withinMask(activeSymbologiesMask))
            {
                shouldLoad = true;
                break;
            }
        }
        return shouldLoad;
    }

    /**
     * Read a single image frame.
     *
     * @param imageData reference to the input image data
     * @param frameNumber the frame number of the input image
     * @param forceFrame process the frame instead of deferring to the frame selector
     * @return the read result, null if read was unsuccessful
     */
    @Override
    protected ReadResult processImageInternal(ImageData imageData, int frameNumber, boolean forceFrame)
    {
        ReadResult returnResult = null;
        TimeEntry markerBegin;
        TimeEntry markBeginBuffer;
        String result = null;

        // Results from the previous frame are dropped before any early return, so a skipped frame
        // leaves no stale results.
        mOperationResults.clear();

        markBeginBuffer = null;

        try
        {
            mMetadata.clear(false);
            // The frame selector is skipped only when forceFrame is set; a skipped frame returns
            // null without timing or native work.
            if (!shouldProcessFrame() && !forceFrame)
            {
                return null;
            }

            // Starts timing the native read; the matching endOperation follows both the raw and
            // non-raw paths.
            markerBegin = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);
            mFrameProcessed = true;

            mMetadata.setValue("FrameNumber", frameNumber);

            mFrameWidth = imageData.mWidth;
            mFrameHeight = imageData.mHeight;

            // Non-raw frames are read only while no raw frame has been seen and the data is a
            // plane array; otherwise result stays null.
            if (imageData.mImageFormat != HelperCaptureFormat.SENSOR_RAW)
            {
                if ((!mProcessRawOnly) && (imageData.mImageData instanceof ByteBuffer[]))
                {
                    ByteBuffer[] imagePlanes = (ByteBuffer[]) imageData.mImageData;

                    // Only the first plane is sent, along with its row stride, and the frame
                    // format is converted to the native code.
                    ByteBuffer Y = imagePlanes[0];

                    result = nativeReadImage(mInstance, Y, imageData.mWidth, imageData.mHeight, imageData.mRowBytes, helperFormatToCore(imageData.mImageFormat), frameNumber);
                }
            }
            else
            {
                float[] transform = null;
                float[] gains = null;
                // From here on, this reader handles raw frames only.
                mProcessRawOnly = true;

                // Below API level 21, transform and gains stay null and the native raw read gets
                // no colour correction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if (imageData.mCaptureMeta != null)
                    {
                        // Capture metadata, when present, takes priority. Its 3x3 colour transform
                        // is copied row-major as nine Rationals and converted to floats.
                        ColorSpaceTransform t = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);

                        if (t != null)
                        {
                            Rational[] colorTransformRational = new Rational[9];
                            int i;
                            transform = new float[9];

                            t.copyElements(colorTransformRational, 0);

                            for (i = 0; i < 9; i++)
                            {
                                transform[i] = colorTransformRational[i].floatValue();
                            }
                        }

                        // The white-balance gains are copied as four floats in R, G-even, G-odd, B
                        // order; if the key is missing, gains stays null even when a transform was
                        // found.
                        RggbChannelVector v = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_GAINS);
                        if (v != null)
                        {
                            gains = new float[4];
                            v.copyTo(gains, 0);
                        }
                    }
                    else if ((imageData.mGains != null) && (imageData.mTransform != null))
                    {
                        // The values stored on the frame are used only when there is no capture
                        // metadata and both arrays are present.
                        transform = imageData.mTransform;
                        gains = imageData.mGains;
                    }
                }

                try
                {
                    ByteBuffer[] imagePlanes = (ByteBuffer[]) imageData.mImageData;

                    ByteBuffer Y = imagePlanes[0];
                    // The colour filter type is always sent as 0; if the image is closed partway
                    // through, result stays null and the frame yields no read.
                    result = nativeReadImageRaw(mInstance, Y, imageData.mWidth, imageData.mHeight, imageData.mRowBytes, 0, frameNumber, transform, gains);
                }
                catch (IllegalStateException e)
                {
                    // the image may be closed while it is being read
                    Log.d(TAG, "Image dropped due to hardware closing it unexpectedly");
                }
            }

            // The elapsed read time is kept in mExecutionTime so that parseResult can log it.
            mExecutionTime = mPerformanceTracker.endOperation(markerBegin);
            if (mEnableExtendedDataLogging)
            {
                mMetadata.setValue("Elapsed_" + Decoder_Name, mExecutionTime);
            }

            markBeginBuffer = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);
            int dbg_numMarks = 0;
            // A null native result still parses as success with no entries, so size is 0 and null
            // is returned; a JSON error returns false and skips the merge.
            if (parseResult(result))
            {
                if (mEnableExtendedDataLogging)
                {
                    mMetadata.setValue(Decoder_Name + "_CumulativeReadTime", mCumulativeElapsedTime);
                }

                final int size = mOperationResults.size();
                // With a single entry, that result is returned as is, metadata included.
                if (size == 1)
                {
                    returnResult = mOperationResults.get(0);
                    dbg_numMarks = getMetadataInt(returnResult.getMetadata(), Decoder_Name + "_NumMarks", 0);
                }
                else if (size > 1)
                {
                    /* if there is more than 1 result, we have read both Luma and Chroma,
                       so we want to combine the array locations in resulting metadata
                       before returning it */

                    returnResult = null;
                    ReadResult chromaResult = null;
                    ReadResult lumaResult = null;
                    int totalMarks = 0;

                    StringBuilder stringBuilder = new StringBuilder();
                    // Walks every entry to add up mark counts and join their location strings,
                    // which are appended directly with no separator. Chroma and Luma entries are
                    // remembered by their "Reader" metadata.
                    for (ReadResult result2 : mOperationResults)
                    {
                        final DataDictionary res2Metadata = result2.getMetadata();

                        stringBuilder.append(getMetadataString(res2Metadata, Decoder_Name + "_MarkLocationArray", ""));
                        totalMarks += getMetadataInt(res2Metadata, Decoder_Name + "_NumMarks", 0);
                        String readerStr = getMetadataString(res2Metadata, "Reader", "");

                        if (readerStr.equals("Chroma"))
                        {
                            chromaResult = result2;
                        }
                        else if (readerStr.equals("Luma"))
                        {
                            lumaResult = result2;
                        }
                    }
                    // Chroma is preferred over Luma; if neither category appears, null is returned
                    // even though entries exist. For example, entries with 3 and 2 marks give a
                    // merged count of 5.
                    returnResult = chromaResult != null ? chromaResult : lumaResult;
                    // Merged marks overwrite the chosen result's own values only when the total is
                    // non-zero.
                    if (returnResult != null && totalMarks != 0)
                    {
                        returnResult.getMetadata().setValue(Decoder_Name + "_MarkLocationArray", stringBuilder.toString());
                        returnResult.getMetadata().setValue(Decoder_Name + "_NumMarks", totalMarks);
                    }
                    dbg_numMarks = totalMarks;
                }
            }

            // The count logged is the single result's count, the merged total, or 0 when there was
            // no result.
            if (mUseSparkles)
            {
                Log.i(TAG, "Sparkles mark count: " + dbg_numMarks);
            }

            mPerformanceTracker.endOperation(markBeginBuffer);
        }
        catch (Exception e)
        {
            String message = e.getMessage();
            Log.e(TAG, message);
        }

        return returnResult;
    }

    /**
     * The stored value is cast to String, so a value stored under another type throws
     * ClassCastException instead of falling back to the default.
     */
    private String getMetadataString(DataDictionary dictionary, String key, String defaultVal)
    {
        String value = (String) dictionary.getValue(key);
        return value != null ? value : defaultVal;
    }

    /**
     * Same pattern for Integer: null gives the default, and unboxing happens only when a value
     * exists.
     */
    private int getMetadataInt(DataDictionary dictionary, String key, int defaultVal)
    {
        Integer value = (Integer) dictionary.getValue(key);
        return value == null ? defaultVal : value;
    }

    private boolean parseResult(String jsonStringResult)
    {
        JSONArray allresults;

        if (mEnableExtendedDataLogging)
        {
            mMetadata.setValue("LogoExecutionTime", Long.toString(mExecutionTime));
        }

        // A null result means the native read returned nothing. When block output is on, the
        // current native region JSON is stored as metadata, but no results are added.
        if (jsonStringResult == null)
        {
            if (mAlwaysOutputBlocks)
            {
                jsonStringResult = nativeGetImageRegion(mInstance);
                if (jsonStringResult != null)
                {
                    mMetadata.setValue(Decoder_Name + "_BlockLocations", jsonStringResult);
                }
            }

            // Reports success, so the caller takes the no-results path instead of treating this as
            // an error.
            return true;
        }

        try
        {
            // reset this value
            mCumulativeElapsedTime = 0.0f;

            // The JSON must be an object with "elapsed" and a "results" array; a missing key
            // throws JSONException and lands in the catch below.
            JSONObject jsonResult1 = new JSONObject(jsonStringResult);
            mCumulativeElapsedTime = (float) jsonResult1.getDouble("elapsed");
            allresults = jsonResult1.getJSONArray("results");

            for (int idx = 0; idx < allresults.length(); idx++)
            {
                JSONObject result = allresults.getJSONObject(idx);

                int readResult = result.getInt("eCoreReadResult");
                int pixelFormat = result.getInt("eformat");
                int centerx, centery, finex, finey;
                int coarseScale, frameIndex;
                double fineScale, residualWarpAngDeg;
                String payloadString, marksString;
                boolean PayloadIsPrivate;
                RawPayload p;

                // discard watermark reads when the Talbemex symbology is not enabled
                if ((readResult != 0) && (!mReadWM))
                {
                    // A zero code makes the entry skip the block below, so nothing is added for
                    // it.
                    readResult = 0;
                    Log.d(TAG, "CPM: Found watermark without icon, discarding");
                }

                if (readResult != 0)
                {
                    payloadString = result.getString("strPayloadPath");
                    PayloadIsPrivate = result.getBoolean("PayloadIsPrivate");
                    p = new RawPayload(payloadString, PayloadIsPrivate);
                    fineScale = result.getDouble("meta_fineScale");
                    residualWarpAngDeg = result.getDouble("meta_rotationDegrees");
                    coarseScale = result.getInt("meta_coarseScale");
                    centerx = result.getInt("meta_centerX");
                    centery = result.getInt("meta_centerY");
                    finex = result.getInt("meta_fineLocationX");
                    finey = result.getInt("meta_fineLocationY");
                    // payloadString is reused here for the category, which becomes the "Reader"
                    // value that the merge step uses to tell Chroma from Luma.
                    payloadString = result.getString("eCategory");
                    mMetadata.setValue("Reader", payloadString);
                    String decodeReturn = p.getPayloadString();
                    mMetadata.setValue("Decode_" + Decoder_Name, decodeReturn);
                    mMetadata.setValue("Decode_" + SmartLabel_Name, decodeReturn);
                    frameIndex = result.getInt("nFrameIndex");
                    mMetadata.setValue(Decoder_Name + "FrameNumber", frameIndex);
                    mMetadata.setValue(Decoder_Name + "_Scale", fineScale);
                    mMetadata.setValue(Decoder_Name + "_Rotation", residualWarpAngDeg);
                    mMetadata.setValue(Decoder_Name + "_DESVersion", result.getString("DES"));

                    // The four corners come from the fine location, scale and angle, and are
                    // stored only if they pass the inherited check against the frame width and
                    // height.
                    List<Point> locArray = calculateLocation(coarseScale, fineScale, finex, finey, residualWarpAngDeg);
                    if ((locArray != null) && isValidPoints(mFrameWidth, mFrameHeight, locArray))
                    {
                        mMetadata.setValue("BarcodeLocation", locArray);
                    }

                    if (mEnableExtendedDataLogging)
                    {
                        mMetadata.setValue(Decoder_Name + "_PixelFormat", pixelFormat);
                        mMetadata.setValue(Decoder_Name + "_PayloadId", result.getInt("meta_payloadId"));
                        mMetadata.setValue(Decoder_Name + "_SignalStrength", result.getInt("meta_relativeSignalStrength"));
                        mMetadata.setValue(Decoder_Name + "_MessageCorrelation", result.getInt("meta_messageCorrelation"));
                        mMetadata.setValue(Decoder_Name + "_TimeToReadMicroseconds", result.getInt("meta_timeToReadMicroseconds"));
                        mMetadata.setValue(Decoder_Name + "_CenterX", centerx);
                        mMetadata.setValue(Decoder_Name + "_CenterY", centery);
                        mMetadata.setValue(Decoder_Name + "_FineScale", fineScale);
                        mMetadata.setValue(Decoder_Name + "_CoarseScale", coarseScale);
                        mMetadata.setValue(Decoder_Name + "_FineLocationX", finex);
                        mMetadata.setValue(Decoder_Name + "_FineLocationY", finey);
                    }

                    if (mUseSparkles)
                    {
                        marksString = result.getString("mark_location_array");
                        mMetadata.setValue(Decoder_Name + "_MarkLocationArray", marksString);
                        mMetadata.setValue(Decoder_Name + "_NumMarks", result.getInt("num_marks"));
                    }

                    // mMetadata is shared across entries, so each result gets a copy. Keys set for
                    // an earlier entry remain in later copies unless they are overwritten.
                    mOperationResults.add(new ReadResult(p, mMetadata.copy(), true));
                }
            }
        }
        catch (JSONException e)
        {
            String message = e.getMessage();
            Log.e(TAG, message);
            message = "Invalid JSON data returned from the image native detector";
            Log.e(TAG, message);
            // Entries added before the bad field remain in mOperationResults, but
            // processImageInternal ignores them because this returns false.
            return false;
        }

        return true;
    }

    /**
     * Rotates the offset (x, y) by the angle in degrees with the standard 2D rotation, adds it to
     * the centre, and truncates toward zero. For example, the offset (-128, -128) at 90 degrees
     * gives about (128, -128).
     */
    private Point createRotatedPoint(int centerx, int centery, int x, int y, double residualWarpAngDeg)
    {
        float xf, yf;
        double theta;
        Point pointResult;

        theta = Math.toRadians(residualWarpAngDeg);

        xf = (float) (x * Math.cos(theta) - y * Math.sin(theta));
        yf = (float) (x * Math.sin(theta) + y * Math.cos(theta));


        // The int casts truncate toward zero instead of rounding, so corners can shift by up to
        // one pixel toward the centre.
        pointResult = new Point((int) (centerx + xf), (int) (centery + yf));

        return pointResult;
    }

    /**
     * Builds the four corners of a square tile around (finex, finey), rotated by the given angle;
     * the result is never null and always holds four points in Point_Factors order.
     */
    private List<Point> calculateLocation(int coarseScale, double fineScale, int finex, int finey, double residualWarpAngDeg)
    {
        List<Point> locArray;
        int capturedImageTileWidth;

        locArray = new ArrayList<Point>();

        // Half the tile width is 128 times coarseScale, divided by 2, times fineScale. For
        // example, coarse 2 and fine 1.0 give 128, so with no rotation and a centre of (500, 300)
        // the corners are (372,172), (628,172), (628,428) and (372,428).
        capturedImageTileWidth = (int) ((128f * coarseScale) / 2f * (float) fineScale);

        for (Point factor : Point_Factors)
        {
            locArray.add(createRotatedPoint(finex, finey, factor.x * capturedImageTileWidth, factor.y * capturedImageTileWidth, residualWarpAngDeg));
        }

        return locArray;
    }

    /*
       native methods
     */
    private native String nativeGetVersion();

    /**
     * Returns the handle stored in mInstance; a return of 0 makes initialize throw.
     */
    private native long nativeInitialize(int symbologies, int imageModes, int dlsType, String dictString, byte[] blob);

    private native String nativeReadImage(long instance, ByteBuffer yuv, int width, int height, int stride, int pixelFormat, int frameIndex);

    private native String nativeReadImagePlanar(long instance, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, int ystride, int uvstride, int uvPixelStride, int frameIndex);

    /**
     * Takes the raw Bayer plane plus an optional 9-float colour transform and 4-float gains, and
     * returns the same JSON format that parseResult reads, or null.
     */
    private native String nativeReadImageRaw(long instance, ByteBuffer Y, int width, int height, int rowStride, int cfaType, int frameIndex, float[] transform, float[] gains);

    private native void nativeUninitialize(long instance);

    private native boolean nativeSetImageRegion(long instance, float x, float y, float x2, float y2);

    private native String nativeGetImageRegion(long instance);

}
