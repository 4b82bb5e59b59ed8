/*
 * Holds the time of day and weather for a Dreamspace entry, read from an optional JSON environment
 * object. resolveDayTime turns it into a tick value, preferring a fixed time, then a random
 * daytime seeded by the entry id, then NOON.
 */
package dev.dorrario.dreamshift.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Optional;
import java.util.Random;

import net.minecraft.class_2960;
import net.minecraft.class_3518;

public record DreamspaceEnvironment(Optional<Long> fixedTime, boolean randomizedDaytime, DreamspaceWeather weather, boolean lockTime, boolean lockWeather) {
    public static final long SUNRISE = 0L;
    public static final long NOON = 6_000L;
    public static final long SUNSET = 12_000L;
    public static final long MIDNIGHT = 18_000L;

    /**
     * Used when the JSON element is absent or null: random daytime, clear weather, both locks on.
     */
    public static DreamspaceEnvironment defaults() {
        return new DreamspaceEnvironment(Optional.empty(), true, DreamspaceWeather.CLEAR, true, true);
    }

    public static DreamspaceEnvironment midnight(DreamspaceWeather weather) {
        return new DreamspaceEnvironment(Optional.of(MIDNIGHT), false, weather, true, true);
    }

    public static DreamspaceEnvironment fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return defaults();
        }

        JsonObject object = class_3518.method_15295(element, "environment");
        Optional<Long> fixedTime = Optional.empty();
        boolean randomizedDaytime = true;

        // fixedTime wins over time when both are present. With fixedTime, randomizedDaytime
        // defaults to false, and setting it true fails below. With time it is forced false. With
        // neither key it stays true and any randomizedDaytime key is ignored.
        if (object.has("fixedTime")) {
            fixedTime = Optional.of(readTickTime(object.get("fixedTime"), "fixedTime"));
            randomizedDaytime = class_3518.method_15258(object, "randomizedDaytime", false);
        } else if (object.has("time")) {
            fixedTime = Optional.of(readTickTime(object.get("time"), "time"));
            randomizedDaytime = false;
        }

        DreamspaceWeather weather = object.has("weather")
                ? DreamspaceWeather.fromJson(class_3518.method_15265(object, "weather"))
                : DreamspaceWeather.CLEAR;
        // This default is true on every path, because either a time is set or random daytime is
        // on.
        boolean lockTime = class_3518.method_15258(object, "lockTime", fixedTime.isPresent() || randomizedDaytime);
        boolean lockWeather = class_3518.method_15258(object, "lockWeather", true);

        if (fixedTime.isPresent() && randomizedDaytime) {
            throw new JsonParseException("environment cannot set both fixedTime and randomizedDaytime");
        }
        return new DreamspaceEnvironment(fixedTime, randomizedDaytime, weather, lockTime, lockWeather);
    }

    public long resolveDayTime(class_2960 entryId) {
        if (fixedTime.isPresent()) {
            return fixedTime.get();
        }
        if (randomizedDaytime) {
            return randomDaytimeWeightedTowardNoon(entryId);
        }
        return NOON;
    }

    /**
     * The mean of two uniform draws has a triangular spread peaking at 0.5, so results lie from 0
     * to 12000 ticks and cluster near 6000. The same id always gives the same value; for example,
     * draws of 0.2 and 0.6 give a bias of 0.4 and 4800 ticks.
     */
    public static long randomDaytimeWeightedTowardNoon(class_2960 entryId) {
        Random random = new Random(entryId.hashCode());
        double bias = (random.nextDouble() + random.nextDouble()) * 0.5D;
        return Math.round(bias * SUNSET);
    }

    /**
     * Only a JSON number passes; a string such as "6000" is rejected.
     */
    private static long readTickTime(JsonElement element, String key) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException(key + " must be a non-negative number");
        }
        long value = element.getAsLong();
        if (value < 0L) {
            throw new JsonParseException(key + " must be non-negative");
        }
        return value;
    }
}
