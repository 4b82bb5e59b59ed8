// Stand-in for Minecraft's IconSet (intermediary class_8518): only what Dreamshift calls.
package net.minecraft;

public enum class_8518 {
    field_44650 // RELEASE
}
