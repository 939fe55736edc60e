package com.talbemex.dms.imported.resolver;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class ResolveUtils {

    private static final String TAG = "ResolveUtils";

    private static final String FP_URL = "/api/v2/linkcpm/";
    private static final String FP_SERVER_FORMAT = "%s%s%s";
    public static final String googleSearch = "https://www.google.com/search?q=%s&tbm=shop";
    public static final String Smart_Label_Parameter = "?type=SmartLabel";

    /**
     * Determines if a {@link Payload} is resolvable.
     *
     * @param payload the payload to be checked
     * @return false for payloads that are non-resolvable, true for all other payloads
     */
    public static boolean isResolvable(Payload payload) {
        // These are the types simulateResolver answers locally instead of the server.
        CpmBase base = new CpmBase(payload.getPayloadString());

        // non-resolvable CPMs:
        // ISO 1D non-Talbemex barcodes
        if (base.isQRCode() ||
                base.isCode39() ||
                base.isCode128() ||
                base.isDataBar() ||
                base.isObscured() ||
                base.isCodeITF())
            return false;

        // v9 image watermarks of subtype 2 are also answered locally, as the fresh-item case in
        // simulateResolver.
        if (base.isImageWatermark() && base.getVersion().compareTo("v9") == 0)
            if (base.getSubType() == 2)
                return false;

        return true;
    }

    /**
     * Simulates the {@link Resolver} for cases where the barcode is not one that can be resolved via server,
     * but in cases where DMS can resolve locally and without server calls.
     *
     * @param payload The origin payload to be resolved.
     * @param BASE_URL The desired base URL.
     * @return A {@link ResolvedContainer} containing the current localized values.
     */
    public static ResolvedContainer simulateResolver(String BASE_URL, Payload payload) {
        // Branches are tested in order, so an obscured path takes the SmartLabel branch even if a
        // later test would also match.
        CpmBase base = new CpmBase(payload.getPayloadString());

        String title;
        String imageURL = "";
        // Default link is the raw value; web QR codes keep it unchanged.
        String resolvedLink = base.getValue();

        if (base.isObscured()) {
            title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
            // The single-argument overload passes "" as BASE_URL, leaving a relative path here.
            resolvedLink = BASE_URL + buildFastPathBasePath(base.getCpmPath(), true);
        }
        else if (base.isCode39() ||
                base.isCode128() ||
                base.isDataBar() ||
                base.isCodeITF()) {
            title = base.getValue();
            try {
                resolvedLink = String.format(googleSearch, URLEncoder.encode(title, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (base.isQRCode()) {

            title = base.getValue();

            // If this is not a 'web' link, let Google handle it.
            QRCodeResolver resolver = new QRCodeResolver(title);
            if (!resolver.isWebUri) {
                try {
                    resolvedLink = String.format(googleSearch, URLEncoder.encode(title, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (base.getVersion().compareTo("v9") == 0 && base.getSubType() == 2) {

            // If a fresh item, display the DataBar value and a link to a Google Search.
            title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_expanded_fresh);

            // DataBar text becomes the subtitle, while the search uses the GTIN-14.
            String dataBar = payload.getRepresentation(Payload.BasicRepresentation.DataBar);
            String gtin14 = payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
            try {
                resolvedLink = String.format(googleSearch, URLEncoder.encode(gtin14, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The int cast keeps only the low 32 bits of the epoch milliseconds, so the time wraps
            // and can be negative.
            return new ResolvedContainer(payload,
                    new ResolvedContent(payload, title, dataBar, imageURL, resolvedLink, null, base.getCpmPath(), true),
                    "RESOLVED", (int) new Date().getTime());
        } else {
            // Other types get a null title and the raw value as link.
            title = null;
        }

        return new ResolvedContainer(payload,
                new ResolvedContent(payload, title, "", imageURL, resolvedLink, null, base.getCpmPath(), true),
                "RESOLVED",  (int) new Date().getTime());
    }

    /**
     * Simulates the {@link Resolver} for cases where the barcode is not one that can be resolved via server,
     * but in cases where DMS can resolve locally and without server calls.
     *
     * @param payload The origin payload to be resolved.
     * @return A {@link ResolvedContainer} containing the current localized values.
     */
    public static ResolvedContainer simulateResolver(Payload payload) {
        return simulateResolver("", payload);
    }

    /**
     * Builds the "Fast Path" base URL.  This element is static and does not change with server
     * configuration, except obscuring (if required).
     *
     * @param cpmPath The CPM path from which a link should be built.
     * @param obscure Whether the SmartLabel type parameter should be appended.
     * @return A formatted string with a complete base FastPath.
     */
    public static String buildFastPathBasePath(String cpmPath, boolean obscure) {

        // Obscured paths are used as they are; any other path is first converted with
        // getObscuredCpmPath(true).
        CpmBase cpm = new CpmBase(cpmPath);
        if (cpm.isObscured()) {
            cpmPath = cpm.getCpmPath();
        }
        else {
            cpmPath = cpm.getObscuredCpmPath(true);
        }
        // Result is "/api/v2/linkcpm/" plus the path, with "?type=SmartLabel" appended when
        // obscure is true.
        return String.format(Locale.US, FP_SERVER_FORMAT, FP_URL, reformatForResolve(cpmPath),
                obscure ? Smart_Label_Parameter : "");
    }

    /**
     * Re-formats a standard CPM code path for use with server-based resolvers.  Necessary for links that
     * are returned and contain 1D barcode values.
     *
     * @param rawPath The raw encoded CPM URL as returned by the resolver.
     * @return The reformatted path.
     */
    public static String reformatForResolve(String rawPath) {
        // Only 1D barcodes other than Code39, Code128, DataBar and ITF are changed. The last
        // dot-separated segment is hex-encoded char by char, so "0123" becomes "30313233"; earlier
        // segments are kept.
        CpmBase cpm = new CpmBase(rawPath);
        if (cpm.is1DBarCode() &&
                !cpm.isCode39() &&
                !cpm.isCode128() &&
                !cpm.isDataBar() &&
                !cpm.isCodeITF()) {
            String[] pathParts = rawPath.split("[.]");
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < pathParts.length; i++) {
                if (i == pathParts.length - 1) {
                    String text = pathParts[pathParts.length - 1];
                    StringBuilder sbb = new StringBuilder();
                    for (int j = 0; j < text.length(); j++) {
                        // Gives two upper-case hex digits per char for char codes below 256.
                        sbb.append(String.format("%02X", (int) text.charAt(j)));
                    }
                    sb.append(sbb.toString());
                } else {
                    sb.append(pathParts[i]);
                    sb.append(".");
                }
            }
            Log.d(TAG, "Resolving CPM Path: " + sb.toString());
            rawPath = sb.toString();
        }
        return rawPath;
    }

    /**
     * Re-formats a CPM code path from server-based resolvers to a standard format.  Necessary for links that
     * are returned and contain 1D barcode values.
     *
     * @param rawPath The raw encoded URL path as returned by the resolver.
     * @return The reformatted path.
     */
    public static String reformatFromResolve(String rawPath) {
        // Reverses reformatForResolve for digit text: each hex pair minus '0', so "30313233" gives
        // "0123". Non-digits do not round-trip; "41" ('A') gives 17. An odd-length or non-hex
        // segment throws.
        CpmBase cpm = new CpmBase(rawPath);
        if (cpm.is1DBarCode() &&
                !cpm.isCode39() &&
                !cpm.isCode128() &&
                !cpm.isDataBar() &&
                !cpm.isCodeITF()) {
            String[] pathParts = rawPath.split("[.]");
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < pathParts.length; i++) {
                if (i == pathParts.length - 1) {
                    String text = pathParts[pathParts.length - 1];
                    StringBuilder sbb = new StringBuilder();
                    for (int j = 0; j < text.length(); j += 2) {
                        int n = Integer.parseInt(text.substring(j, j + 2), 16) - '0';
                        sbb.append(Integer.toString(n));
                    }
                    sb.append(sbb.toString());
                } else {
                    sb.append(pathParts[i]);
                    sb.append(".");
                }
            }
            Log.d(TAG, "Resolving CPM Path: " + sb.toString());
            rawPath = sb.toString();
        }
        return rawPath;
    }
}
