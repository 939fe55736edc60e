package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ZBar's image scanner (net.sourceforge.zbar). ZBar is served only with JNI libraries
 * built for Android, which the desktop JVM can't load; this one decodes with com.google.zxing:core.
 * It reads the symbologies enabled through setConfig in the image's crop, and keeps what it found
 * for getResults.
 */
public class ImageScanner {
    /**
     * The ZBar symbologies that can be enabled, with ZXing's name for each.
     */
    private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<>();

    static {
        FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
        FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
        FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.I25, BarcodeFormat.ITF);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    private final Set<Integer> enabled = new HashSet<>(FORMATS.keySet());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final List<Symbol> results = new ArrayList<>();
    private boolean everyLine = false;
    private boolean columns = false;

    /**
     * Symbology NONE stands for all of them. A density of 1 (every line) reads as ZXing's TRY_HARDER. An X
     * density (ZBar's vertical scan lines) also reads the crop's columns, as rows of a copy turned a quarter.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.ENABLE) {
            Set<Integer> which = new HashSet<>();
            if (symbology == Symbol.NONE) {
                which.addAll(FORMATS.keySet());
            } else {
                which.add(symbology);
            }
            if (value != 0) {
                enabled.addAll(which);
            } else {
                enabled.removeAll(which);
            }
        } else if (config == Config.X_DENSITY || config == Config.Y_DENSITY) {
            everyLine = value == 1;
            columns = config == Config.X_DENSITY ? value > 0 : columns;
        }
    }

    /**
     * @return the number of codes found
     */
    public int scanImage(Image image) {
        results.clear();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Integer symbology : enabled) {
            if (FORMATS.containsKey(symbology)) {
                formats.add(FORMATS.get(symbology));
            }
        }
        if (formats.isEmpty() || image.data == null) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (everyLine) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        int[] crop = image.crop;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                image.getWidth(), image.getHeight(), crop[0], crop[1], crop[2], crop[3], false);
        if (!read(source, hints) && columns) {
            byte[] rows = source.getMatrix();
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] turned = new byte[rows.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + height - 1 - y] = rows[y * width + x];
                }
            }
            read(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false), hints);
        }
        return results.size();
    }

    /** Keeps the code read in the source, if any; returns whether one was. */
    private boolean read(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet()) {
                if (format.getValue() == result.getBarcodeFormat()) {
                    results.add(new Symbol(format.getKey(), result.getText()));
                }
            }
        } catch (NotFoundException e) {
            // no code in this source
        }
        return !results.isEmpty();
    }

    public List<Symbol> getResults() {
        return results;
    }
}
