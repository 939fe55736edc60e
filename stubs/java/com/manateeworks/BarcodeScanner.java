package com.manateeworks;

import android.content.Context;
import android.graphics.Rect;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Manatee Works decoder (com.manateeworks, not served). Its registration is a licence
 * check, and here it always refuses (-1, an invalid key), since no licence can be checked; an
 * unregistered decoder finds nothing, so the Manatee scanner decodes nothing.
 */
public final class BarcodeScanner {
    public static class MWResult {
        public byte[] bytes;
        public String text;
        public int type;
        public int bytesLength;
    }

    /**
     * The results of one scan; here a raw result holds one code, its text the bytes.
     */
    public static class MWResults {
        public int count;
        private final MWResult result = new MWResult();

        public MWResults(byte[] buffer) {
            count = 1;
            result.bytes = buffer;
            result.bytesLength = buffer.length;
            result.text = new String(buffer, StandardCharsets.UTF_8);
        }

        public MWResult getResult(int index) {
            return index < count ? result : null;
        }
    }

    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    /**
     * @return what a scan of the grey frame found: nothing (null), as the decoder is unregistered
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        return null;
    }

    /**
     * @return 2: results come as MWResults
     */
    public static int MWBgetResultType() {
        return 2;
    }

    /**
     * @return the type of the last code decoded: 0, none
     */
    public static int MWBgetLastType() {
        return 0;
    }

    // The decoder's settings, which only a registered decoder would use.

    public static void MWBsetDirection(int direction) {
    }

    public static void MWBsetActiveCodes(int codes) {
    }

    public static void MWBsetScanningRect(int code, Rect rect) {
    }
}
