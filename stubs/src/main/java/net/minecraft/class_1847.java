// Stand-in for Minecraft's Potions (intermediary class_1847): only what Dreamshift calls.
package net.minecraft;

public class class_1847 {
    public static final class_1842 field_8984 = new class_1842("empty"); // EMPTY
    public static final class_1842 field_8985 = new class_1842("thick"); // THICK
}
