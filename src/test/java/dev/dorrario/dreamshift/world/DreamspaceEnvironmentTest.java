/*
 * Tests parsing a dreamspace environment from JSON and how it resolves a day time. The record's
 * components, in order, are the fixed time, randomizedDaytime, weather, lockTime and lockWeather.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.Optional;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

class DreamspaceEnvironmentTest {
    private static DreamspaceEnvironment parse(String json) {
        return DreamspaceEnvironment.fromJson(JsonParser.parseString(json));
    }

    @Test
    void missingEnvironmentIsRandomDaytimeClearAndLocked() {
        // Null input and an empty object both give the defaults: no fixed time, randomized
        // daytime, CLEAR, and both locks on.
        assertEquals(DreamspaceEnvironment.defaults(), DreamspaceEnvironment.fromJson(null));
        assertEquals(new DreamspaceEnvironment(Optional.empty(), true, DreamspaceWeather.CLEAR, true, true), parse("{}"));
    }

    @Test
    void fixedTimeAndTimeFixTheDay() {
        // fixedTime 13000 wins over time 1, and the weather text is trimmed and matched regardless
        // of case.
        DreamspaceEnvironment fixed = parse("{\"fixedTime\": 13000, \"time\": 1, \"weather\": \" Thunder \", \"lockWeather\": false}");
        assertEquals(Optional.of(13000L), fixed.fixedTime());
        assertFalse(fixed.randomizedDaytime());
        assertEquals(DreamspaceWeather.THUNDER, fixed.weather());
        assertTrue(fixed.lockTime());
        assertFalse(fixed.lockWeather());
        assertEquals(13000L, fixed.resolveDayTime(new class_2960("dreamshift:a")));
        // time alone may exceed 24000 and, unlike fixedTime, may appear with randomizedDaytime
        // true; it still becomes the fixed time.
        assertEquals(Optional.of(30000L), parse("{\"time\": 30000, \"randomizedDaytime\": true}").fixedTime());
    }

    @Test
    void invalidEnvironmentsFailTheFile() {
        // Each of these is rejected: fixedTime together with randomizedDaytime, a negative time, a
        // non-numeric fixedTime, and an unknown weather name.
        for (String json : new String[] {"{\"fixedTime\": 100, \"randomizedDaytime\": true}", "{\"time\": -1}",
                "{\"fixedTime\": \"noon\"}", "{\"weather\": \"fog\"}"}) {
            assertThrows(JsonParseException.class, () -> parse(json), json);
        }
    }

    @Test
    void dayTimeWithoutFixedTime() {
        DreamspaceEnvironment still = new DreamspaceEnvironment(Optional.empty(), false, DreamspaceWeather.RAIN, false, true);
        // With no fixed time and no randomizing, the day time is NOON.
        assertEquals(DreamspaceEnvironment.NOON, still.resolveDayTime(new class_2960("dreamshift:a")));
        DreamspaceEnvironment random = DreamspaceEnvironment.defaults();
        // Randomized times fall between 0 and SUNSET and are the same on every call for the same
        // id.
        for (String id : new String[] {"dreamshift:a", "dreamshift:b", "pack:long/path"}) {
            long time = random.resolveDayTime(new class_2960(id));
            assertTrue(time >= 0 && time <= DreamspaceEnvironment.SUNSET, id);
            assertEquals(time, random.resolveDayTime(new class_2960(id)));
        }
    }
}
