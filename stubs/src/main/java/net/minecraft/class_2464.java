// Stand-in for Minecraft's RenderShape (intermediary class_2464): only what Dreamshift calls.
package net.minecraft;

/**
 * Lacks ENTITYBLOCK_ANIMATED, so MODEL has ordinal 1 here, 2 in Minecraft.
 */
public enum class_2464 {
    field_11455, // INVISIBLE
    field_11458  // MODEL
}
