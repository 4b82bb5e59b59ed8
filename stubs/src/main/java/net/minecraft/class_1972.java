// Stand-in for Minecraft's Biomes (intermediary class_1972): the biome keys Dreamshift names.
package net.minecraft;

public class class_1972 {
    /** THE_VOID */
    public static final class_5321<class_1959> field_9473 = class_5321.method_29179(class_7924.field_41236, new class_2960("minecraft", "the_void"));
}
