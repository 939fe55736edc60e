package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a ZBar result (see ImageScanner): the symbology and the data of one decoded code. The
 * symbology numbers are ZBar's, which me.dm7's BarcodeFormat names.
 */
public class Symbol {
    public static final int NONE = 0;
    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;
    public static final int I25 = 25;
    public static final int QRCODE = 64;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
