/*
 * Scans single camera frames for barcodes with ZBar, limited to QR, Code 128, EAN-13, EAN-8,
 * UPC-A, UPC-E and Interleaved 2 of 5. Each calling thread keeps its own Image and ImageScanner in
 * a ThreadLocal, so threads never share them. scanForCodes wraps the frame bytes as a Y800
 * greyscale image, crops it to a window, scans it and returns a ScannedBarcode, or null.
 */
package com.jalvitia.shared;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import me.dm7.barcodescanner.zbar.BarcodeFormat;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.apache.cordova.CordovaWebView;

public class ZbarCustomScanner extends FrameByFrameScanner {
  public ZbarCustomScanner(CordovaWebView wv, Handler h) {
    super(wv, h);
  }

  private static final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
    @Override
    protected ThreadState initialValue() {
      return new ThreadState();
    }
  };

  private static ImageScanner buildScanner() {
    ImageScanner s = new ImageScanner();

    // Every symbology is disabled first, so only those enabled below are decoded.
    s.setConfig(Symbol.NONE, Config.ENABLE, 0);

    //QR Code
    s.setConfig(Symbol.QRCODE, Config.ENABLE, 1);

    //CODE 128
    s.setConfig(Symbol.CODE128, Config.ENABLE, 1);

    //EAN 13
    s.setConfig(Symbol.EAN13, Config.ENABLE, 1);

    //EAN 8
    s.setConfig(Symbol.EAN8, Config.ENABLE, 1);

    s.setConfig(Symbol.UPCA, Config.ENABLE, 1);
    s.setConfig(Symbol.UPCE, Config.ENABLE, 1);

    //Interleaved 2 of 5
    s.setConfig(Symbol.I25, Config.ENABLE, 1);

    // A density of 1 scans every pixel row and column.
    s.setConfig(0, Config.X_DENSITY, 1);
    s.setConfig(0, Config.Y_DENSITY, 1);

    return s;
  }

  /**
   * {@inheritDoc}
   */
  public ScannedBarcode scanForCodes(final byte[] data, int width, int height) {
    final ThreadState state = threadState.get();

    // The image is sized from the first frame seen on this thread, so later frames on the same
    // thread must have the same width and height.
    if (state.image == null) {
      state.image = new Image(width, height, "Y800");
    }

    // This compares array references: a call with the same array object as the previous one skips
    // both setData and the crop.
    if (state.bytes != data) {
      state.bytes = data;
      state.image.setData(data);

      // For a 640x480 frame, the crop starts at x 128 and y 96 and is 160 wide by 288 high.
      int xOffset = (int) (state.image.getWidth() * .20);
      int yOffset = (int) (state.image.getHeight() * .20);

      int xSize = (int) (state.image.getWidth() * .25);
      int ySize = (int) (state.image.getHeight() * .60);

      state.image.setCrop(xOffset, yOffset, xSize, ySize);
    }

    ScannedBarcode scannedBarcode = null;

    final ImageScanner scanner = state.scanner;
    // scanImage returns the number of symbols found. When several are found, the last one with
    // non-empty data is returned.
    if (scanner.scanImage(state.image) != 0) {
      for (final Symbol symbol : scanner.getResults()) {
        String symData;

        // From API 19 the raw bytes are decoded as UTF-8; older devices use the library's getData
        // string.
        if (Build.VERSION.SDK_INT >= 19) {
          symData = new String(symbol.getDataBytes(), StandardCharsets.UTF_8);
        }
        else {
          symData = symbol.getData();
        }

        if (!TextUtils.isEmpty(symData)) {
          BarcodeFormat barcodeFormat = BarcodeFormat.getFormatById(symbol.getType());

          scannedBarcode = new ScannedBarcode(symData, barcodeFormat.getName(), "zbar");
        }
      }
    }

    return scannedBarcode;
  }

  /**
   * The scanner is built when the state is created, while the image is created on first use
   * because it needs the frame size.
   */
  private static class ThreadState {
    public Image image;
    public ImageScanner scanner;
    public byte[] bytes;

    public ThreadState() {
      this.scanner = buildScanner();
    }
  }
}
