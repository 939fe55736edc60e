package com.talbemex.dms.payload;

import com.google.zxing.oned.UPCEReader;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadInfo;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;

/**
 * A decoded payload in its string form (see {@link CpmBase}).
 */
public class Payload {

    /**
     * The plain forms a payload can be given in.
     */
    public enum BasicRepresentation {
        Code_128(ImageSymbology.Image_Code128),
        Code_39(ImageSymbology.Image_Code39),
        ITF(ImageSymbology.Image_ITF),
        EAN_13(ImageSymbology.Image_EAN13),
        EAN_8(ImageSymbology.Image_EAN8),
        UPC_A(ImageSymbology.Image_UPCA),
        UPC_E(ImageSymbology.Image_UPCE),
        QRCode(ImageSymbology.Image_QRCode),
        DataBar(ImageSymbology.Image_DataBar),
        GTIN_14(null);

        private final ImageSymbology mSymbology;

        BasicRepresentation(ImageSymbology symbology) {
            mSymbology = symbology;
        }
    }

    private final String mPayloadString;

    public Payload(String payloadString) {
        mPayloadString = payloadString;
    }

    public String getPayloadString() {
        return mPayloadString;
    }

    /**
     * @return the symbology the payload was read with, or null if the string names none
     */
    public BaseReader.Symbology getSymbology() {
        CpmBase cpm = new CpmBase(mPayloadString);
        if (cpm.isImageWatermark()) {
            return cpm.isObscured() ? ImageSymbology.Image_SmartLabel : ImageSymbology.Image_Talbemex;
        }
        if (cpm.isAudioWatermark()) {
            return BaseReader.AudioSymbology.Audio_Talbemex;
        }
        if (cpm.isImage()) {
            for (ImageSymbology symbology : ImageSymbology.values()) {
                if (symbology.getName().equals(cpm.getTypeString())) {
                    return symbology;
                }
            }
        }
        return null;
    }

    /**
     * A barcode gives its value in the representation of its own symbology (DataBar covers both
     * DataBar symbologies) and, for EAN, UPC and DataBar, as GTIN-14. An image watermark gives the
     * GS1 data it carries (UPC-E, GTIN-14, DataBar).
     *
     * @param representation the form wanted
     * @return the payload in that form, or null if it has none
     */
    public String getRepresentation(BasicRepresentation representation) {
        CpmBase cpm = new CpmBase(mPayloadString);
        if (cpm.isImageWatermark()) {
            PayloadInfo info = PayloadInfo.createPayloadInfo(mPayloadString);
            if (info == null) {
                return null;
            }
            switch (representation) {
                case UPC_E:
                    return info.getUpce();
                case GTIN_14:
                    return info.getGtin14();
                case DataBar:
                    return info.getDatabar();
                default:
                    return null;
            }
        }
        if (!cpm.isImage() || cpm.isObscured()) {
            return null;
        }
        String value = cpm.getValue();
        BaseReader.Symbology symbology = getSymbology();
        if (representation == BasicRepresentation.GTIN_14) {
            if (symbology == ImageSymbology.Image_UPCE) {
                return value.length() == 8 ? "00" + UPCEReader.convertUPCEtoUPCA(value) : null;
            }
            if (symbology == ImageSymbology.Image_UPCA || symbology == ImageSymbology.Image_EAN13
                    || symbology == ImageSymbology.Image_EAN8 || symbology == ImageSymbology.Image_DataBar) {
                return value.length() <= 14 ? "00000000000000".substring(value.length()) + value : null;
            }
            return null;
        }
        if (representation == BasicRepresentation.DataBar) {
            return cpm.isDataBar() ? value : null;
        }
        return symbology == representation.mSymbology ? value : null;
    }

    @Override
    public String toString() {
        return mPayloadString;
    }
}
