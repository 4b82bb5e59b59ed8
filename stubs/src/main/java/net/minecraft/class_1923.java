// Stand-in for Minecraft's ChunkPos (intermediary class_1923): only what Dreamshift calls.
package net.minecraft;

public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) {
        field_9181 = x;
        field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.x >> 4, pos.z >> 4);
    }

    /** toLong */
    public long method_8324() { return method_8331(field_9181, field_9180); }

    /** asLong(x, z): x in the low 32 bits, z in the high 32 bits. */
    public static long method_8331(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }

    /** getX(long) */
    public static int method_8325(long packed) { return (int) packed; }

    /** getZ(long) */
    public static int method_8332(long packed) { return (int) (packed >>> 32); }

    /** getMiddleBlockX */
    public int method_33940() { return (field_9181 << 4) + 8; }

    /** getMiddleBlockZ */
    public int method_33942() { return (field_9180 << 4) + 8; }

    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }

    @Override public int hashCode() { return Long.hashCode(method_8324()); }

    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
