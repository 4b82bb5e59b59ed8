// Stand-in for Minecraft's Pose (intermediary class_4050): only what Dreamshift calls.
package net.minecraft;

public enum class_4050 {
    field_18076 // STANDING: the only pose entities take here
}
