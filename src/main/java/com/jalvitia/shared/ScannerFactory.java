/*
 * Turns a scanner type name into a new scanner bound to the given web view and scan handler, and
 * fails fast on any unknown name.
 */
package com.jalvitia.shared;

import android.os.Handler;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Makes the scanner that openScanner asks for, by the type names of Settings.supportedScanners.
 */
public class ScannerFactory {
    public static ScannerInterface makeScanner(String type, CordovaWebView webView, Handler scanHandler, JSONObject args) {
        // Switching on a String throws a NullPointerException for a null type before any case is
        // compared.
        switch (type) {
            case "zbar":
                // Only zbar ignores args; the other three types receive the JSON options.
                return new ZbarCustomScanner(webView, scanHandler);
            case "manatee":
                return new ManateeScanner(webView, scanHandler, args);
            case "tachyoniq":
                return new TachyoniqScanner(webView, scanHandler, args);
            case "talbemex":
                return new TalbemexScanner(webView, scanHandler, args);
            default:
                // Matching is case-sensitive, so a name such as "ZBAR" ends up here too.
                throw new IllegalArgumentException("Unknown scanner type: " + type);
        }
    }
}
