// Stand-in for Minecraft's HumanoidArm (intermediary class_1306): only what Dreamshift calls.
package net.minecraft;

public enum class_1306 {
    field_6182, // LEFT
    field_6183  // RIGHT
}
