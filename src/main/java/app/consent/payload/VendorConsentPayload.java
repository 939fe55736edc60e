/*
 * Keeps the vendor consent JSON from the consent page in the consent preferences under
 * OT_VENDOR_CONSENT.
 */
package app.consent.payload;

import android.content.Context;

/**
 * The vendor consent the consent page reports.
 */
public class VendorConsentPayload extends ConsentPayload {

    public static final String KEY = "OT_VENDOR_CONSENT";

    public VendorConsentPayload(Context context) {
        super(context);
    }

    public void save(String json) {
        // Each save replaces the string stored before; apply writes to disk in the background.
        preferences().edit().putString(KEY, json).apply();
    }
}
