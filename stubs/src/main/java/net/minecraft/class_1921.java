// Stand-in for Minecraft's RenderType (intermediary class_1921): named render types, one instance per name; nothing is drawn.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1921 {
    private static final Map<String, class_1921> TYPES = new ConcurrentHashMap<>();
    private final String name;

    private class_1921(String name) { this.name = name; }

    private static class_1921 of(String name) { return TYPES.computeIfAbsent(name, class_1921::new); }

    /** cutout (block layer) */
    public static class_1921 method_23581() { return of("cutout"); }

    /** eyes */
    public static class_1921 method_23026(class_2960 texture) { return of("eyes:" + texture); }

    /** entityCutoutNoCull */
    public static class_1921 method_23578(class_2960 texture) { return of("entity_cutout_no_cull:" + texture); }

    @Override public String toString() { return name; }
}
