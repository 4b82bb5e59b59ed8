// Stand-in for Minecraft's Heightmap (intermediary class_2902): only the heightmap type Dreamshift asks for.
package net.minecraft;

public class class_2902 {
    /** Heightmap.Types */
    public enum class_2903 {
        field_13203 // MOTION_BLOCKING_NO_LEAVES
    }
}
