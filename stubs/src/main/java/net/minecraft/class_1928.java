// Stand-in for Minecraft's GameRules (intermediary class_1928): the boolean rules Dreamshift reads.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1928 {
    /** DO_DAYLIGHT_CYCLE */
    public static final class_4313 field_19396 = new class_4313("doDaylightCycle", true);
    private final Map<class_4313, Boolean> values = new HashMap<>();

    /** getBoolean */
    public boolean method_8355(class_4313 key) { return values.getOrDefault(key, key.defaultValue); }

    // host-side: what /gamerule would set.
    public void set(class_4313 key, boolean value) { values.put(key, value); }

    /** GameRules.Key */
    public static final class class_4313 {
        private final String id;
        private final boolean defaultValue;

        private class_4313(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override public String toString() { return id; }
    }
}
