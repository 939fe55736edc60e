package app.consent.payload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The consent page's cookies, a JSON array of {"name", "value"} objects. They are kept in the default preferences
 * under "completeOptanonCookie" as a JavaScript string literal, which the page builder hands to JSON.parse when it
 * builds the page again.
 */
public class CookieDataPayload extends ConsentPayload {

    public static final String KEY = "completeOptanonCookie";

    public CookieDataPayload(Context context) {
        super(context);
    }

    public void save(String json) {
        defaults().edit().putString(KEY, JSONObject.quote(json)).apply();
    }

    /** The value of the stored cookie of that name, or null. */
    public String get(String name) {
        String stored = defaults().getString(KEY, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONArray cookies = new JSONArray((String) new JSONTokener(stored).nextValue());
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject cookie = cookies.getJSONObject(i);
                if (name.equals(cookie.optString("name"))) {
                    return cookie.optString("value", null);
                }
            }
        } catch (JSONException | ClassCastException e) {
            return null;
        }
        return null;
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
