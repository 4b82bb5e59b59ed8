// Stand-in for Minecraft's LevelResource (intermediary class_5218): a file or folder inside the world folder.
package net.minecraft;

public class class_5218 {
    /** ROOT: the world folder itself. */
    public static final class_5218 field_24188 = new class_5218(".");
    private final String id;

    private class_5218(String id) { this.id = id; }

    // host-side: the path relative to the world folder.
    public String id() { return id; }
}
