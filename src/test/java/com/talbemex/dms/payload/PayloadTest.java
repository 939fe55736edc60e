/*
 * Tests how Payload and CpmBase interpret dot-separated payload strings. The fields are a kind in
 * two parts, a version, a subtype and a value, and the value may itself contain dots. The tests
 * check the derived barcode representations, the classification flags, obscuring of a watermark
 * path, and the symbology mapping for known, unknown and null strings.
 */
package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void aUpcEGivesItsGtin14() {
        // The UPC-E value 04252614 expands to the GTIN-14 00042100005264. A UPC-E payload has no
        // UPC-A representation here.
        Payload upce = new Payload("ISO.UPCE.v1.0.04252614");

        assertEquals("00042100005264", upce.getRepresentation(Payload.BasicRepresentation.GTIN_14));
        assertEquals("04252614", upce.getRepresentation(Payload.BasicRepresentation.UPC_E));
        assertNull(upce.getRepresentation(Payload.BasicRepresentation.UPC_A));
    }

    @Test
    public void payloadStringsAreClassified() {
        CpmBase ean = new CpmBase("ISO.EAN13.v1.0.4006381333931");
        // An EAN-13 payload counts both as an image and as a 1D barcode, and every other flag is
        // false.
        assertTrue(ean.isImage() && ean.is1DBarCode());
        assertFalse(ean.isQRCode() || ean.isCode39() || ean.isCode128() || ean.isDataBar() || ean.isCodeITF()
                || ean.isImageWatermark() || ean.isObscured());

        CpmBase qr = new CpmBase("ISO.QRCODE.v1.0.https://example.com/a.b");
        assertTrue(qr.isQRCode());
        assertFalse(qr.is1DBarCode());
        // The value is everything after the fourth dot, so the dots inside the URL are kept.
        assertEquals("https://example.com/a.b", qr.getValue());

        assertTrue(new CpmBase("ISO.DATABAR_EXP.v1.0.(01)90012345678908").isDataBar());

        CpmBase watermark = new CpmBase("KE.WOM1.v9.2.00A1B2C3");
        assertTrue(watermark.isImageWatermark() && watermark.isImage());
        assertEquals("v9", watermark.getVersion());
        // In "KE.WOM1.v9.2.00A1B2C3" the third field is the version "v9" and the fourth is the
        // subtype 2.
        assertEquals(2, watermark.getSubType());
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, new Payload(watermark.getCpmPath()).getSymbology());

        // The obscured path hides the value but is still classed as a watermark. Obscuring it
        // again returns the same path, and its symbology changes from Image_Talbemex to
        // Image_SmartLabel.
        CpmBase obscured = new CpmBase(watermark.getObscuredCpmPath(true));
        assertTrue(obscured.isObscured() && obscured.isImageWatermark());
        assertFalse(obscured.getCpmPath().contains("00A1B2C3"));
        assertEquals(obscured.getCpmPath(), obscured.getObscuredCpmPath(true));
        assertEquals(BaseReader.ImageSymbology.Image_SmartLabel, new Payload(obscured.getCpmPath()).getSymbology());

        // This audio kind maps to an audio symbology and is not an image.
        assertEquals(BaseReader.AudioSymbology.Audio_Talbemex, new Payload("KE.AUD1.v1.0.12AB").getSymbology());
        assertFalse(new CpmBase("KE.AUD1.v1.0.12AB").isImage());

        // Null, empty, a bare number and an unlisted kind all construct without error, with every
        // flag false and no symbology.
        for (String unknown : new String[]{null, "", "4006381333931", "ISO.PDF417.v1.0.x"}) {
            CpmBase cpm = new CpmBase(unknown);
            assertFalse(cpm.isImage() || cpm.is1DBarCode() || cpm.isObscured());
            assertNull(new Payload(unknown).getSymbology());
        }
    }
}
