package app.consent.payload;

import android.content.Context;
import android.content.SharedPreferences;

import app.consent.web.util.prefs.ConsentPreferences;

/**
 * Something the consent page hands to the app through its bridge.
 */
public abstract class ConsentPayload {

    public final Context context;

    protected ConsentPayload(Context context) {
        this.context = context;
    }

    /** The consent preferences, where the payloads are kept. */
    protected SharedPreferences preferences() {
        return new ConsentPreferences(context).sharedPreferences;
    }
}
