package com.talbemex.dms.imported.utils;

import android.net.Uri;

/**
 * Tells whether the text of a QR code is a web link (http or https with a host).
 */
public class QRCodeResolver {

    public final boolean isWebUri;

    public QRCodeResolver(String text) {
        Uri uri = text == null ? null : Uri.parse(text.trim());
        String scheme = uri == null ? null : uri.getScheme();
        isWebUri = scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }
}
