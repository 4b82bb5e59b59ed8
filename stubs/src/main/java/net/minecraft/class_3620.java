// Stand-in for Minecraft's MapColor (intermediary class_3620): only what Dreamshift calls.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0); // NONE
    public static final class_3620 field_15996 = new class_3620(13); // WOOD

    public final int id; // the colour's index on a map; drawing maps is left to the renderer

    private class_3620(int id) { this.id = id; }
}
