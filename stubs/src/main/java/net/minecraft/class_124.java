// Stand-in for Minecraft's ChatFormatting (intermediary class_124): only what Dreamshift calls.
package net.minecraft;

public enum class_124 {
    field_1063, // DARK_GRAY
    field_1068, // WHITE
    field_1075, // AQUA
    field_1080  // GRAY
}
