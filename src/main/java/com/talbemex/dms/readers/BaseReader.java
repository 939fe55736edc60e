package com.talbemex.dms.readers;

import android.graphics.RectF;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the image and audio readers: the symbology mask, the options, the metadata of the last
 * operation and the performance strategy. Subclasses call {@link #initialize()} themselves once their
 * own fields are set.
 */
public abstract class BaseReader {

    /**
     * The smallest side of a detection region, relative to the frame, unless small regions are
     * allowed.
     */
    private static final float Min_Region_Size = 0.1f;

    protected int mSymbologyMask;
    protected ReaderOptions mOptions;
    protected final ReentrantLock mActionLock = new ReentrantLock();
    protected DataDictionary mMetadata = new DataDictionary();
    protected PerformanceStrategy mManagedPerformance = PerformanceStrategy.Maximum;

    /**
     * A symbology of either medium, as carried by a payload.
     */
    public interface Symbology {
        String getName();

        int getMask();
    }

    public enum ReaderType {
        ImageReader,
        AudioReader
    }

    /**
     * The share of video frames each reader processes: every frame, every second one, or every
     * fourth one.
     */
    public enum PerformanceStrategy {
        Maximum(1),
        Balanced(2),
        Minimal(4);

        private final int mFrameInterval;

        PerformanceStrategy(int frameInterval) {
            mFrameInterval = frameInterval;
        }

        public int getFrameInterval() {
            return mFrameInterval;
        }
    }

    public enum ReaderError {
        None,
        Error_Invalid_Image_Region,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Wrong_Format_Specified,
        Error_Unsupported_Read_Type,
        Error_Internal
    }

    /**
     * Image symbologies; the name of a barcode symbology is also the type in its payload string.
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex(0x1, "ImageTalbemex"),
        Image_UPCA(0x10, "UPCA"),
        Image_UPCE(0x20, "UPCE"),
        Image_EAN13(0x40, "EAN13"),
        Image_EAN8(0x80, "EAN8"),
        Image_Code39(0x100, "CODE39"),
        Image_Code128(0x200, "CODE128"),
        Image_ITF(0x400, "ITF"),
        Image_DataBar(0x800, "DATABAR"),
        Image_SmartLabel(0x10000, "SmartLabel"),
        Image_Recognition(0x20000, "ImageRecognition"),
        Image_QRCode(0x80000, "QRCODE"),
        Image_DataBar_Expanded(0x100000, "DATABAR_EXP");

        private final int mMask;
        private final String mName;

        ImageSymbology(int mask, String name) {
            mMask = mask;
            mName = name;
        }

        public boolean withinMask(int mask) {
            return (mask & mMask) != 0;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getMask() {
            return mMask;
        }
    }

    public enum AudioSymbology implements Symbology {
        Audio_Talbemex(0x1000000, "AudioTalbemex");

        private final int mMask;
        private final String mName;

        AudioSymbology(int mask, String name) {
            mMask = mask;
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getMask() {
            return mMask;
        }
    }

    protected BaseReader(int symbologyMask, ReaderOptions options) throws ReaderException {
        mSymbologyMask = symbologyMask;
        mOptions = options;
    }

    /**
     * Starts a session; subclasses validate their symbologies and build their modules after this.
     *
     * @throws ReaderException if the session can't be set up
     */
    protected void initialize() throws ReaderException {
        mMetadata.clear(true);
    }

    /**
     * Clears the resources of the current session.
     */
    public void release() {
        mMetadata.clear(true);
    }

    /**
     * Clears the recently read result tracking; subclasses clear their modules.
     */
    public void clearCache() {
    }

    public void setPerformanceStrategy(PerformanceStrategy performanceStrategy) {
        mManagedPerformance = performanceStrategy;
    }

    /**
     * @return true if the mask holds at least one symbology of the given reader type
     */
    protected boolean validateSymbologies(int symbologyMask, ReaderType type) {
        Symbology[] symbologies = type == ReaderType.ImageReader ? ImageSymbology.values() : AudioSymbology.values();
        return (symbologyMask & buildSymbologyMask(symbologies)) != 0;
    }

    /**
     * A region is given relative to the frame (0 to 1), with right and bottom within the frame.
     *
     * @param region the region to check
     * @param strict if true, each side must also be at least a tenth of the frame
     * @return true if the region can be used
     */
    protected boolean isValidRegion(RectF region, boolean strict) {
        if (region == null || region.left < 0 || region.top < 0 || region.right > 1 || region.bottom > 1
                || region.width() <= 0 || region.height() <= 0) {
            return false;
        }
        return !strict || (region.width() >= Min_Region_Size && region.height() >= Min_Region_Size);
    }

    /**
     * @return the known symbologies of the mask this reader was built with
     */
    public int getActiveSymbologies() {
        return mSymbologyMask & (buildSymbologyMask(ImageSymbology.values()) | buildSymbologyMask(AudioSymbology.values()));
    }

    public static int buildSymbologyMask(Symbology... symbologies) {
        int mask = 0;
        for (Symbology symbology : symbologies) {
            mask |= symbology.getMask();
        }
        return mask;
    }
}
