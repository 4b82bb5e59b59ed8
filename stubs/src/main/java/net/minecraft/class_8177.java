// Stand-in for Minecraft's BlockSetType (intermediary class_8177): only what Dreamshift calls.
package net.minecraft;

public class class_8177 {
    public static final class_8177 field_42823 = new class_8177("oak"); // OAK

    private final String name;

    private class_8177(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
