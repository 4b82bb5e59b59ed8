// Stand-in for Minecraft's GameNarrator (intermediary class_333): only what Dreamshift calls.
package net.minecraft;

public class class_333 {
    public static final class_2561 field_18967 = class_2561.method_43473(); // NO_TITLE
}
