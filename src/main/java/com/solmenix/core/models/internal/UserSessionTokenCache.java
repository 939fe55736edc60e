package com.solmenix.core.models.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.solmenix.core.models.UserSession;

/**
 * Caches User Session Tokens and their flags in the default shared preferences.
 */
public class UserSessionTokenCache {
    /**
     * The token string is appended to this prefix to form the key, so each token gets its own
     * entry; loadToken and removeToken rebuild the same key from the token string they are given.
     */
    private static final String UST_TOKEN_HEADER =
        "com.solmenix.core.models.internal.UserSessionTokenCache.UST_TOKEN_HEADER.";
    private static final String UST_FLAGS_HEADER =
        "com.solmenix.core.models.internal.UserSessionTokenCache.UST_FLAGS_HEADER.";

    private SharedPreferences prefs;

    public UserSessionTokenCache(Context ctx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Saves the UST of the session to cache
     * @param userSession The Session containing UST to cache
     * @return Success or failure
     */
    public boolean saveToken(UserSession userSession) {
        try {
            String tokenString = userSession.getSessionToken();
            JsonObject tokenFlags = userSession.toJsonObject();
            SharedPreferences.Editor edit = prefs.edit();
            // The value is never read back; loadToken only checks that this key exists.
            edit.putString(UST_TOKEN_HEADER + tokenString, tokenString);
            // With no flags, no flags entry is written, and loadToken then returns a session
            // without extras.
            if (tokenFlags.size() > 0) {
                edit.putString(UST_FLAGS_HEADER + tokenString, tokenFlags.toString())
                    .apply();
                Log.d(
                    "UserSessionTokenCache",
                    "Saved token string to cache"
                );
            } else {
                edit.remove(UST_FLAGS_HEADER + tokenString).apply();
                Log.d(
                    "UserSessionTokenCache",
                    "No token flags to cache"
                );
            }
        } catch (JsonIOException ex) {
            Log.d(
                "UserSessionTokenCache",
                "Unable to cache UST due to parsing error"
            );
            // Only JsonIOException is turned into false; any other exception reaches the caller.
            return false;
        }
        return true;
    }

    /**
     * Loads a UST from cache, if the key exists
     * @param ustKey The key to lookup for the UST
     * @return May be null if no UST exists under the supplied key
     */
    public UserSession loadToken(String ustKey) {
        // The token entry alone decides whether a session exists; a flags entry without it is
        // ignored.
        if (!prefs.contains(UST_TOKEN_HEADER + ustKey)) {
            return null;
        }
        UserSession userSession = new UserSession();
        userSession.setSessionToken(ustKey);
        try {
            String flagsString = prefs.getString(UST_FLAGS_HEADER + ustKey, null);
            if (flagsString != null) {
                JsonObject flags = new Gson().fromJson(flagsString, JsonObject.class);
                userSession.setExtras(flags);
            }
            Log.d("UserSessionTokenCache", "Retrieved UST from cache");
        } catch (JsonIOException ex) {
            Log.d("UserSessionTokenCache", "Error in creating JSON object from cached flags JSON string");
        }
        return userSession;
    }

    /**
     * Removes a UST from cache, if the key exists
     * @param ustKey The key to lookup for the UST
     */
    public void removeToken(String ustKey) {
        if (prefs.contains(UST_TOKEN_HEADER + ustKey)) {
            prefs.edit()
                .remove(UST_TOKEN_HEADER + ustKey)
                .remove(UST_FLAGS_HEADER + ustKey)
                .apply();
            Log.d("UserSessionTokenCache", "Removed UST from cache");
        } else {
            Log.d("UserSessionTokenCache", "Already removed UST from cache");
        }
    }
}
