// Stand-in for Minecraft's `GsonHelper` (host): only the members this mod calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Typed reads of JSON members; a missing or mistyped member throws JsonSyntaxException. */
public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement member(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a value");
        return json.get(key);
    }

    /** convertToString: the element as a string. */
    public static String m_13805_(JsonElement element, String name) {
        if (element.isJsonPrimitive()) return element.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
    }

    public static String m_13906_(JsonObject json, String key) { return m_13805_(member(json, key), key); } // getAsString

    /** convertToInt. */
    private static int toInt(JsonElement element, String name) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + element);
    }

    private static long toLong(JsonElement element, String name) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsLong();
        throw new JsonSyntaxException("Expected " + name + " to be a Long, was " + element);
    }

    public static int m_13927_(JsonObject json, String key) { return toInt(member(json, key), key); } // getAsInt
    public static int m_13824_(JsonObject json, String key, int fallback) { return json.has(key) ? toInt(json.get(key), key) : fallback; } // getAsInt(default)
    public static long m_13921_(JsonObject json, String key) { return toLong(member(json, key), key); } // getAsLong
    public static long m_13828_(JsonObject json, String key, long fallback) { return json.has(key) ? toLong(json.get(key), key) : fallback; } // getAsLong(default)

    public static boolean m_13855_(JsonObject json, String key, boolean fallback) { // getAsBoolean(default)
        if (!json.has(key)) return fallback;
        JsonElement element = json.get(key);
        // Only a JSON boolean is accepted here, while the game's GsonHelper takes any primitive,
        // so a string "true" reads as true there but throws in this stub.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + element);
    }

    public static JsonObject m_13930_(JsonObject json, String key) { // getAsJsonObject
        JsonElement element = member(json, key);
        if (element.isJsonObject()) return element.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + element);
    }

    public static JsonArray m_13933_(JsonObject json, String key) { // getAsJsonArray
        JsonElement element = member(json, key);
        if (element.isJsonArray()) return element.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + element);
    }
}
