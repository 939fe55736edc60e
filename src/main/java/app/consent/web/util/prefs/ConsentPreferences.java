package app.consent.web.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent SDK's preferences: its settings and the consent payloads waiting for upload.
 */
public class ConsentPreferences {

    public static final String NAME = "com.onetrust.otpublisherssdk.Internal.preference";

    public final SharedPreferences sharedPreferences;

    public ConsentPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
