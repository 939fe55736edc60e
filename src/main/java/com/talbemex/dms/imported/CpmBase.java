package com.talbemex.dms.imported;

import android.util.Base64;

import com.talbemex.dms.readers.BaseReader.ImageSymbology;

import java.nio.charset.StandardCharsets;

/**
 * Parser of the payload string form ("CPM path"): five dot-separated parts
 * {@code <protocol>.<type>.<version>.<sub-type>.<value>}, the value last so that it may hold dots.
 * <ul>
 * <li>watermarks: protocol {@code KE}, type {@code WOM1} (image) or {@code AUD1} (audio), e.g.
 * {@code KE.WOM1.v9.2.00A1B2C3};</li>
 * <li>barcodes: protocol {@code ISO}, the symbology's name as type, e.g.
 * {@code ISO.EAN13.v1.0.4006381333931}.</li>
 * </ul>
 * An obscured path keeps its value hidden: {@code ~} followed by the value in URL-safe Base64.
 * A string that doesn't have the five parts classifies as nothing.
 */
public class CpmBase {

    public static final String Protocol_Talbemex = "KE";
    public static final String Protocol_Barcode = "ISO";
    public static final String Type_Image_Watermark = "WOM1";
    public static final String Type_Audio_Watermark = "AUD1";
    public static final String Barcode_Version = "v1";
    private static final String Obscured_Marker = "~";
    /** The barcode symbologies, as in the bitmap gate of ImageReader. */
    private static final int Barcode_Symbologies = 0x180ff0;

    private final String mCpmPath;
    private String mProtocol = "";
    private String mType = "";
    private String mVersion = "";
    private int mSubType = -1;
    private String mValue = "";

    public CpmBase(String cpmPath) {
        mCpmPath = cpmPath;
        String[] parts = cpmPath == null ? new String[0] : cpmPath.split("[.]", 5);
        if (parts.length == 5) {
            mProtocol = parts[0];
            mType = parts[1];
            mVersion = parts[2];
            try {
                mSubType = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                mSubType = -1;
            }
            mValue = parts[4];
        }
    }

    /**
     * @return the payload string of a barcode of the given symbology and value
     */
    public static String buildBarcodePath(ImageSymbology symbology, String value) {
        return Protocol_Barcode + "." + symbology.getName() + "." + Barcode_Version + ".0." + value;
    }

    public String getCpmPath() {
        return mCpmPath;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getTypeString() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getSubType() {
        return mSubType;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isImageWatermark() {
        return Protocol_Talbemex.equals(mProtocol) && Type_Image_Watermark.equals(mType);
    }

    public boolean isAudioWatermark() {
        return Protocol_Talbemex.equals(mProtocol) && Type_Audio_Watermark.equals(mType);
    }

    /**
     * @return true for an image watermark or a barcode
     */
    public boolean isImage() {
        return isImageWatermark() || isBarcode();
    }

    public boolean isQRCode() {
        return isBarcode(ImageSymbology.Image_QRCode);
    }

    public boolean isCode39() {
        return isBarcode(ImageSymbology.Image_Code39);
    }

    public boolean isCode128() {
        return isBarcode(ImageSymbology.Image_Code128);
    }

    public boolean isCodeITF() {
        return isBarcode(ImageSymbology.Image_ITF);
    }

    public boolean isDataBar() {
        return isBarcode(ImageSymbology.Image_DataBar) || isBarcode(ImageSymbology.Image_DataBar_Expanded);
    }

    public boolean is1DBarCode() {
        return isBarcode() && !isQRCode();
    }

    public boolean isObscured() {
        return mValue.startsWith(Obscured_Marker);
    }

    /**
     * @param obscure true for the obscured form, false for the path as it is
     * @return the path with its value obscured (unchanged if it already is)
     */
    public String getObscuredCpmPath(boolean obscure) {
        if (!obscure || isObscured() || mSubType < 0) {
            return mCpmPath;
        }
        String hidden = Base64.encodeToString(mValue.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return mProtocol + "." + mType + "." + mVersion + "." + mSubType + "." + Obscured_Marker + hidden;
    }

    private boolean isBarcode() {
        if (Protocol_Barcode.equals(mProtocol)) {
            for (ImageSymbology symbology : ImageSymbology.values()) {
                if (isBarcode(symbology)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBarcode(ImageSymbology symbology) {
        return Protocol_Barcode.equals(mProtocol) && symbology.getName().equals(mType)
                && ((symbology.getMask() & Barcode_Symbologies) != 0);
    }
}
