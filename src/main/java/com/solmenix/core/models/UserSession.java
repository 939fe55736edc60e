/*
 * Holds a session token, serialized by Gson under the name userSessionToken, and a map of extra
 * values. createUnknown builds a placeholder whose token is the fixed text that isUnknown compares
 * against. setExtras replaces the map with the members of a JSON object, and toJsonObject writes
 * those extras back out as string properties.
 */
package com.solmenix.core.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UserSession {
    @SerializedName("userSessionToken")
    private String sessionToken = "";
    /**
     * Filled with JsonElement values by setExtras; getExtras returns this same map, so callers'
     * changes show up in toJsonObject.
     */
    private Map<String, Object> extras = new HashMap<>();

    public static UserSession createUnknown() {
        UserSession cookie = new UserSession();
        cookie.sessionToken = "Unknown";
        return cookie;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        // Only the extras are written, each as a string property taken from toString(), or from
        // getAsString() for JSON primitives. The session token is not included.
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            Object value = entry.getValue();
            // Example: the JSON string primitive "abc" is written as abc without quotes, while a
            // nested object or array is written as its JSON text.
            String text = value instanceof JsonElement && ((JsonElement) value).isJsonPrimitive()
                    ? ((JsonElement) value).getAsString() : value.toString();
            obj.addProperty(entry.getKey(), text);
        }
        return obj;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isUnknown() {
        // Expects a non-null token; hasSessionToken checks for null first.
        return sessionToken.equals("Unknown");
    }

    public boolean hasSessionToken() {
        // The Unknown placeholder also counts as having a token here.
        return sessionToken != null && !sessionToken.equals("");
    }

    public void setExtras(JsonObject extrasObject) {
        // Cleared before the null check, so passing null leaves the extras empty rather than
        // unchanged.
        extras.clear();
        if (extrasObject == null) return;
        for (Map.Entry<String, JsonElement> entry : extrasObject.entrySet()) {
            String key = entry.getKey();
            extras.put(key, extrasObject.get(key));
        }
    }

    public Map<String, Object> getExtras() { return extras; }
}
