// Stand-in for Minecraft's DoubleBlockHalf (intermediary class_2756): only what Dreamshift calls.
package net.minecraft;

public enum class_2756 {
    field_12609("upper"), // UPPER
    field_12607("lower"); // LOWER

    private final String name;

    class_2756(String name) { this.name = name; }

    // The name a saved block state (a structure palette) spells the value with.
    @Override public String toString() { return name; }
}
