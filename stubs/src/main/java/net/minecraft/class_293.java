// Stand-in for Minecraft's VertexFormat (intermediary class_293): a named format; only what Dreamshift calls.
package net.minecraft;

public class class_293 {
    private final String name;

    class_293(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /** VertexFormat.Mode */
    public enum class_5596 {
        field_27379, // TRIANGLES
        field_27382  // QUADS
    }
}
