package com.jalvitia.shared;

/**
 * One decoded code as the scanners hand it to the plugin's scan handler: the code, its type and the
 * scanner it came from ("zbar", "manatee", "tachyoniq" or "talbemex").
 */
public class ScannedBarcode {
    private final String code;
    private final String type;
    private final String source;

    public ScannedBarcode(String code, String type, String source) {
        this.code = code;
        this.type = type;
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}
