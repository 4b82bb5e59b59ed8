// Stand-in for Minecraft's GsonHelper (intermediary class_3518): only what Dreamshift calls.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public class class_3518 {
    // The member must be a JSON primitive of the wanted kind, else JsonSyntaxException (a JsonParseException).
    private static JsonPrimitive primitive(JsonObject json, String key, String kind) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing " + key + ", expected to find a " + kind);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a " + kind + ", was " + e);
        JsonPrimitive p = e.getAsJsonPrimitive();
        boolean ok = switch (kind) {
            case "string" -> p.isString() || p.isNumber() || p.isBoolean();
            // Only a JSON boolean passes here, so a string such as "true" throws, whereas the
            // game's getAsBoolean takes any primitive and lets Gson convert it.
            case "boolean" -> p.isBoolean();
            default -> p.isNumber();
        };
        if (!ok) throw new JsonSyntaxException("Expected " + key + " to be a " + kind + ", was " + e);
        return p;
    }

    /** getAsString */
    public static String method_15265(JsonObject json, String key) { return primitive(json, key, "string").getAsString(); }

    /** getAsString with a fallback when absent */
    public static String method_15253(JsonObject json, String key, String fallback) {
        return json.has(key) ? method_15265(json, key) : fallback;
    }

    /** getAsBoolean with a fallback */
    public static boolean method_15258(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? primitive(json, key, "boolean").getAsBoolean() : fallback;
    }

    /** getAsInt */
    public static int method_15260(JsonObject json, String key) { return primitive(json, key, "int").getAsInt(); }

    /** getAsInt with a fallback */
    public static int method_15282(JsonObject json, String key, int fallback) { return json.has(key) ? method_15260(json, key) : fallback; }

    /** getAsLong */
    public static long method_22449(JsonObject json, String key) { return primitive(json, key, "long").getAsLong(); }

    /** getAsFloat */
    public static float method_15259(JsonObject json, String key) { return primitive(json, key, "float").getAsFloat(); }

    /** getAsFloat with a fallback */
    public static float method_15277(JsonObject json, String key, float fallback) { return json.has(key) ? method_15259(json, key) : fallback; }

    /** getAsDouble */
    public static double method_34927(JsonObject json, String key) { return primitive(json, key, "double").getAsDouble(); }

    /** getAsDouble with a fallback */
    public static double method_34915(JsonObject json, String key, double fallback) { return json.has(key) ? method_34927(json, key) : fallback; }

    /** getNonNull: the member, which must be present and not null. */
    public static JsonElement method_52226(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing field " + key);
        return e;
    }

    /** convertToJsonObject */
    public static JsonObject method_15295(JsonElement e, String name) {
        if (e == null || !e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
        return e.getAsJsonObject();
    }

    /** convertToJsonArray */
    public static JsonArray method_15252(JsonElement e, String name) {
        if (e == null || !e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
        return e.getAsJsonArray();
    }
}
