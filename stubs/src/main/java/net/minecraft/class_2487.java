// Stand-in for Minecraft's CompoundTag (intermediary class_2487): only what Dreamshift calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A real map of named tags; getters answer 0 / "" / an empty tag when the key is missing or of another type. */
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    public class_2487() {
    }

    /** host-side: the live map of entries (NbtIo and the host read it). */
    public Map<String, class_2520> entries() { return tags; }

    /** put */
    public class_2520 method_10566(String key, class_2520 tag) { return tags.put(key, tag); }

    private void putValue(String key, int type, Object value) { tags.put(key, new Value((byte) type, value)); }

    public void method_10567(String key, byte v) { putValue(key, 1, v); }

    public void method_10569(String key, int v) { putValue(key, 3, v); }

    public void method_10544(String key, long v) { putValue(key, 4, v); }

    public void method_10548(String key, float v) { putValue(key, 5, v); }

    public void method_10549(String key, double v) { putValue(key, 6, v); }

    public void method_10582(String key, String v) { putValue(key, 8, v); }

    /** putBoolean: stored as a byte */
    public void method_10556(String key, boolean v) { putValue(key, 1, (byte) (v ? 1 : 0)); }

    /** putUUID: stored as four ints */
    public void method_25927(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        putValue(key, 11, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    private Number number(String key) {
        // Float and double values read as integer types truncate here (-1.5 gives -1); Minecraft
        // floors them (-2).
        return tags.get(key) instanceof Value v && v.value() instanceof Number n ? n : 0;
    }

    public byte method_10571(String key) { return number(key).byteValue(); }

    public int method_10550(String key) { return number(key).intValue(); }

    public long method_10537(String key) { return number(key).longValue(); }

    public float method_10583(String key) { return number(key).floatValue(); }

    public double method_10574(String key) { return number(key).doubleValue(); }

    public boolean method_10577(String key) { return method_10571(key) != 0; }

    public String method_10558(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof String s ? s : "";
    }

    /** getLongArray */
    public long[] method_10565(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof long[] a ? a : new long[0];
    }

    /** hasUUID */
    public boolean method_25928(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof int[] a && a.length == 4;
    }

    /** getUUID (the caller checks hasUUID first) */
    public UUID method_25926(String key) {
        if (!method_25928(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] a = (int[]) ((Value) tags.get(key)).value();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** getCompound: the stored compound, or a fresh empty one not attached to this tag. */
    public class_2487 method_10562(String key) {
        return tags.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList(key, elementType): the stored list when its elements are of that type (or it is empty). */
    public class_2499 method_10554(String key, int elementType) {
        if (tags.get(key) instanceof class_2499 list && (list.isEmpty() || list.elementType() == elementType)) return list;
        return new class_2499();
    }

    /** contains */
    public boolean method_10545(String key) { return tags.containsKey(key); }

    /** contains(key, type); type 99 accepts any number. */
    public boolean method_10573(String key, int type) {
        class_2520 tag = tags.get(key);
        if (tag == null) return false;
        return tag.typeId() == type || type == 99 && tag.typeId() >= 1 && tag.typeId() <= 6;
    }

    /** copy */
    public class_2487 method_10553() { return copyTag(); }

    @Override public byte typeId() { return 10; }

    @Override public class_2487 copyTag() {
        class_2487 copy = new class_2487();
        tags.forEach((k, v) -> copy.tags.put(k, v.copyTag()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v));
        return out.append('}').toString();
    }
}
