package com.talbemex.dms.readers;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/**
 * Camera frames and bitmaps that show a barcode rendered by ZXing, centred on white.
 */
public final class Frames {

    private Frames() {
    }

    private static BitMatrix render(BarcodeFormat format, String contents, int width, int height) throws WriterException {
        return new MultiFormatWriter().encode(contents, format, width * 3 / 4, height / 2);
    }

    /**
     * @return an NV21 frame (grey chroma) of the given size showing the barcode in the middle
     */
    public static byte[] nv21(BarcodeFormat format, String contents, int width, int height) throws WriterException {
        BitMatrix matrix = render(format, contents, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * @return an ARGB_8888 bitmap of the given size showing the barcode in the middle
     */
    public static Bitmap bitmap(BarcodeFormat format, String contents, int width, int height) throws WriterException {
        BitMatrix matrix = render(format, contents, width, height);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    pixels[(top + y) * width + left + x] = 0xFF000000;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
