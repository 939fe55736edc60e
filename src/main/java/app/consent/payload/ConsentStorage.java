package app.consent.payload;

import android.content.Context;

/**
 * The consent web code's name for {@link app.consent.web.profile.ConsentStorage}.
 */
public class ConsentStorage extends app.consent.web.profile.ConsentStorage {

    public ConsentStorage(Context context) {
        super(context);
    }
}
