// Stand-in for Minecraft's Potion (intermediary class_1842): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1842 {
    private static final Map<String, class_1842> BY_NAME = new HashMap<>();
    private final String name;

    // host-side: the potions of class_1847 register themselves by name, as the potion registry would hold them.
    class_1842(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String name() { return name; } // host-side: the id path a stack's "Potion" tag names

    // byName: the potion a stack's tag names, the empty potion when it names none.
    public static class_1842 method_8048(String name) {
        class_1842 empty = class_1847.field_8984;
        class_2960 id = class_2960.method_12829(name);
        // Only the id's path is looked up in this stub, unlike Minecraft's registry lookup, which
        // also matches the namespace.
        return id == null ? empty : BY_NAME.getOrDefault(id.method_12832(), empty);
    }

    @Override public String toString() { return name; }
}
