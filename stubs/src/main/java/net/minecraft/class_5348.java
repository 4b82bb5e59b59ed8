// Stand-in for Minecraft's FormattedText (intermediary class_5348): only what Dreamshift calls.
package net.minecraft;

public interface class_5348 {
    class_5348 field_25310 = () -> "";

    /** The plain text, translations resolved. */
    String getString();
}
