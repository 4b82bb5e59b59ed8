// Stand-in for Minecraft's ThreadedLevelLightEngine (intermediary class_3227): lighting is left out.
package net.minecraft;

public class class_3227 {
    /** hasLightWork: the stand-in computes no light, so there is never work pending. */
    public boolean method_15518() { return false; }
}
