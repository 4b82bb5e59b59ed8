package dev.dorrario.dreamshift.world;

import com.google.gson.JsonParseException;

import java.util.Locale;

/** Weather pinned in a dreamspace. Sent as the ordinal, so client and server keep one order. */
public enum DreamspaceWeather {
    CLEAR,
    RAIN,
    SNOW,
    THUNDER;

    /** Reads the "weather" value of a dreamspace.json, ignoring case; an unknown name fails the file. */
    public static DreamspaceWeather fromJson(String value) {
        // Trimmed and upper-cased with Locale.ROOT, so " Rain " matches RAIN on any system locale.
        String name = value.trim().toUpperCase(Locale.ROOT);
        for (DreamspaceWeather weather : values()) {
            if (weather.name().equals(name)) {
                return weather;
            }
        }
        throw new JsonParseException("Unknown weather '" + value + "'; expected clear, rain, snow or thunder");
    }
}
