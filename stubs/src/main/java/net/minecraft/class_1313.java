// Stand-in for Minecraft's MoverType (intermediary class_1313): only what Dreamshift calls.
package net.minecraft;

public enum class_1313 {
    field_6308 // SELF
}
