// Stand-in for Minecraft's GsonHelper: typed reads from JSON that fail with JsonSyntaxException.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JSON object, was " + e);
    }

    private static JsonElement required(JsonObject o, String key) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key);
        return o.get(key);
    }

    public static String getAsString(JsonObject o, String key) {
        JsonElement e = required(o, key);
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + e);
    }

    public static String getAsString(JsonObject o, String key, String fallback) {
        return o.has(key) ? getAsString(o, key) : fallback;
    }

    public static int getAsInt(JsonObject o, String key, int fallback) {
        if (!o.has(key)) return fallback;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + key + " to be an int, was " + e);
    }

    public static JsonArray getAsJsonArray(JsonObject o, String key) {
        JsonElement e = required(o, key);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JSON array, was " + e);
    }
}
