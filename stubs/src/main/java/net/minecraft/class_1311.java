// Stand-in for Minecraft's MobCategory (intermediary class_1311): only what Dreamshift calls.
package net.minecraft;

public enum class_1311 {
    field_6302, // MONSTER
    field_17715 // MISC
}
