/*
 * Frame scanner backed by the com.manateeworks BarcodeScanner library. The constructor reads
 * license_key from the JSON config, registers the SDK, and sets direction, active codes and
 * scanning areas once, before any frame arrives. Each preview frame from the base class is passed
 * to MWBscanGrayscaleImage. The first result, if any, becomes a ScannedBarcode with a readable
 * type name and the source tag manatee.
 */
package com.jalvitia.shared;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.manateeworks.BarcodeScanner;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class ManateeScanner extends FrameByFrameScanner {
    /**
     * These rects hide the same-named constants of FrameByFrameScanner, and configureSymbologies
     * reads these.
     */
    public static final Rect RECT_LANDSCAPE_1D = new Rect(3, 20, 94, 60);
    public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_PORTRAIT_1D = new Rect(20, 3, 60, 94);
    public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_FULL_1D = new Rect(3, 3, 94, 94);
    public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_DOTCODE = new Rect(30, 20, 40, 60);

    String licenseKey;

    public ManateeScanner(CordovaWebView pWebview, Handler pScanhandler, JSONObject json) {
        super(pWebview, pScanhandler);

        try {
            // A missing key leaves licenseKey empty. Registration still runs and logs whatever
            // code comes back.
            licenseKey = json.getString("license_key");
        } catch (JSONException e) {
            licenseKey = "";
            e.printStackTrace();
        }

        registerManateeSDK();
        configureSymbologies();
    }

    @Override
    public ScannedBarcode scanForCodes(byte[] buffer, int x, int y) {
        // Returns null when nothing is decoded. Both branches below then leave mwResult null, and
        // the method returns null.
        byte[] rawResult = BarcodeScanner.MWBscanGrayscaleImage(buffer, x, y);

        BarcodeScanner.MWResult mwResult = null;

        // result type 2: structured results, result type 1: raw bytes
        if ((rawResult != null) && (BarcodeScanner.MWBgetResultType() == 2)) {
            BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(rawResult);

            // Only the first of several results is kept.
            if (mwResults.count > 0) {
                mwResult = mwResults.getResult(0);

                byte[] resultBytes = mwResult.bytes;
            }
        } else if ((rawResult != null) && (BarcodeScanner.MWBgetResultType() == 1)) {
            // Raw mode gives only bytes, so the result is built by hand: the text is decoded as
            // UTF-8 and the type is taken from the last decode.
            mwResult = new BarcodeScanner.MWResult();
            mwResult.bytes = rawResult;
            try {
                mwResult.text = new String(mwResult.bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                mwResult.text = "conversionError";
            }
            mwResult.type = BarcodeScanner.MWBgetLastType();
            mwResult.bytesLength = rawResult.length;
        }

        ScannedBarcode barcode = null;

        if (mwResult != null) {
            // For example, a type 7 result with text 4006381333931 becomes
            // ScannedBarcode("4006381333931", "EAN13", "manatee").
            barcode = new ScannedBarcode(mwResult.text, typeNameFromType(mwResult), "manatee");
        }

        return barcode;
    }

    private void registerManateeSDK() {
        // The return code is only logged. A failed registration does not stop construction or
        // scanning.
        int result = BarcodeScanner.MWBregisterSDK(licenseKey, webView.getContext());

        switch (result) {
            case 0:
                Log.i("MWBregisterSDK", "Registration OK");
                break;
            case -1:
                Log.e("MWBregisterSDK", "Registration Invalid Key");
                break;
            case -2:
                Log.e("MWBregisterSDK", "Registration Invalid Checksum");
                break;
            case -3:
                Log.e("MWBregisterSDK", "Registration Invalid Application");
                break;
            case -4:
                Log.e("MWBregisterSDK", "Registration Invalid SDK Version");
                break;
            case -7:
                Log.e("MWBregisterSDK", "Registration Key Expired");
                break;
            case -5:
                Log.e("MWBregisterSDK", "Registration Invalid Key Version");
                break;
            case -6:
                Log.e("MWBregisterSDK", "Registration Invalid Platform");
                break;
            default:
                Log.e("MWBregisterSDK", "Registration Unknown Error");
                break;
        }
    }

    private void configureSymbologies() {
        // These are library-defined codes for direction, active codes and scanning-rect targets.
        // The three rect calls give two targets RECT_FULL_1D and one target RECT_FULL_2D.
        BarcodeScanner.MWBsetDirection(3);

        BarcodeScanner.MWBsetActiveCodes(49);

        BarcodeScanner.MWBsetScanningRect(32, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(16, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(1, RECT_FULL_2D);
    }

    private String typeNameFromType(BarcodeScanner.MWResult result) {
        String type = null;

        // Codes without a case map to unknown_ followed by the number, so type 3 gives unknown_3.
        switch (result.type) {
            case 13:
                type = "QRCODE";
                break;
            case 15:
                type = "I2/5";
                break;
            case 21:
                type = "ITF14";
                break;
            case 7:
                type = "EAN13";
                break;
            case 8:
                type = "EAN8";
                break;
            case 9:
                type = "UPC-A";
                break;
            case 10:
                type = "UPC-E";
                break;
            case 11:
                type = "CODE-128";
                break;
            default:
                type = "unknown_" + result.type;
                break;
        }

        return type;
    }
}
