package app.consent.payload;

import android.content.Context;

/**
 * The domain data that the consent page loaded.
 */
public class DomainDataPayload extends ConsentPayload {

    public static final String KEY = "OT_DOMAIN_DATA";

    public DomainDataPayload(Context context) {
        super(context);
    }

    public void save(String json) {
        preferences().edit().putString(KEY, json).apply();
    }
}
