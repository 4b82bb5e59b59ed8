// Stand-in for Minecraft's Tag (intermediary class_2520): only what Dreamshift calls.
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;

public interface class_2520 {
    /** host-side: the NBT type id (1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]). */
    byte typeId();

    /** host-side: a deep copy. */
    class_2520 copyTag();

    /** host-side: a number, string or array tag (value is Byte, Short, Integer, Long, Float, Double, String or an array). */
    record Value(byte typeId, Object value) implements class_2520 {
        @Override public class_2520 copyTag() {
            if (value instanceof byte[] a) return new Value(typeId, a.clone());
            if (value instanceof int[] a) return new Value(typeId, a.clone());
            if (value instanceof long[] a) return new Value(typeId, a.clone());
            return this;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Value v && v.typeId == typeId && Objects.deepEquals(v.value, value);
        }

        @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {value}); }

        @Override public String toString() {
            if (value instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            // Arrays print like "[B;1, 2]", while the game's SNBT prints "[B;1B,2B]" with element
            // suffixes.
            if (value instanceof byte[] a) return "[B;" + Arrays.toString(a).substring(1);
            if (value instanceof int[] a) return "[I;" + Arrays.toString(a).substring(1);
            if (value instanceof long[] a) return "[L;" + Arrays.toString(a).substring(1);
            String suffix = switch (typeId) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
            return value + suffix;
        }
    }
}
