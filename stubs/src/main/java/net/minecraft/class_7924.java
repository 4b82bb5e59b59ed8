// Stand-in for Minecraft's Registries (intermediary class_7924): only what Dreamshift calls.
package net.minecraft;

public class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type");
    public static final class_5321<class_2378<class_3414>> field_41225 = key("sound_event");
    public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");
    public static final class_5321<class_2378<class_5363>> field_41224 = key("dimension");
    public static final class_5321<class_2378<class_2874>> field_41241 = key("dimension_type");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.intern(new class_2960("root"), new class_2960("minecraft", path));
    }

    // Added by H2 (damage sources): the damage type registry key.
    public static final class_5321<class_2378<class_8110>> field_42534 = key("damage_type");
}
