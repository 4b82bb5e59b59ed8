// Stand-in for Minecraft's MappedRegistry (intermediary class_2370): ids to entries both ways.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idByValue = new IdentityHashMap<>();
    private final Map<class_6862<T>, Set<T>> tags = new HashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** host-side: registers (or replaces) the entry under id and hands the value back. */
    public T register(class_2960 id, T value) {
        // A repeated id replaces the old entry here; Minecraft's registry throws on a duplicate
        // key.
        T old = byId.put(id, value);
        if (old != null) idByValue.remove(old);
        idByValue.put(value, id);
        return value;
    }

    /** host-side: the mutable set of entries in a tag (filled from data packs by the host). */
    public Set<T> tagged(class_6862<T> tag) {
        return tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** host-side: the key naming this registry. */
    public class_5321<? extends class_2378<T>> key() { return key; }

    @Override public class_2960 method_10221(T value) { return idByValue.get(value); }

    @Override public T method_10223(class_2960 id) { return id == null ? null : byId.get(id); }

    @Override public boolean method_10250(class_2960 id) { return byId.containsKey(id); }

    @Override public class_6880<T> method_40290(class_5321<T> entryKey) {
        class_2960 id = entryKey.method_29177();
        if (!byId.containsKey(id)) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        return () -> byId.get(id);
    }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
