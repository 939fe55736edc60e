/*
 * Static Gson helpers that turn objects and string maps into JSON trees and read optional fields
 * from a JsonObject. The readers fall back to a default when the object is null or the field is
 * missing or JSON null.
 */
package com.solmenix.core.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class LoopbackQuery {

    public static JsonElement convert(Object object) {
        return new Gson().toJsonTree(object);
    }

    public static JsonElement convertMap(Map<String, String> map) {
        Type type = new TypeToken<Map>() {
        }.getType();
        return new Gson().toJsonTree(map, type);
    }

    public static boolean isValidField(JsonObject obj, String field) {
        // A field holding JSON null counts as absent, so the opt methods return their default for
        // it.
        return obj != null && !obj.isJsonNull() && obj.has(field) && !obj.get(field).isJsonNull();
    }

    public static double optDouble(JsonObject obj, String field) {
        return optDouble(obj, field, 0.0);
    }

    public static int optInt(JsonObject obj, String field) {
        return optInt(obj, field, 0);
    }

    public static String optString(JsonObject obj, String field) {
        return optString(obj, field, null);
    }

    public static double optDouble(JsonObject obj, String field, double def) {
        // A present field of the wrong kind is not defaulted: getAsDouble throws for a value such
        // as {"a":"x"}.
        return isValidField(obj, field) ? obj.get(field).getAsDouble() : def;
    }

    public static int optInt(JsonObject obj, String field, int def) {
        return isValidField(obj, field) ? obj.get(field).getAsInt() : def;
    }

    public static String optString(JsonObject obj, String field, String def) {
        return isValidField(obj, field) ? obj.get(field).getAsString() : def;
    }
}
