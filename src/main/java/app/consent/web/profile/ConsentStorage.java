package app.consent.web.profile;

import android.content.Context;

import app.consent.payload.ConsentPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored consent profile: the data subject's identifier and a consent logging payload stored for it, both in
 * the consent preferences.
 */
public class ConsentStorage extends ConsentPayload {

    public static final String IDENTIFIER = "OT_DATA_SUBJECT_IDENTIFIER";
    public static final String PAYLOAD_ID = "OT_CONSENT_PAYLOAD_ID";

    public ConsentStorage(Context context) {
        super(context);
    }

    public String getIdentifier() {
        return preferences().getString(IDENTIFIER, null);
    }

    public String getStoredPayloadId() {
        return preferences().getString(PAYLOAD_ID, null);
    }

    /** The payload stored under the stored payload id. */
    public JSONObject getStoredPayload() throws JSONException {
        return new JSONObject(preferences().getString(getStoredPayloadId(), null));
    }
}
