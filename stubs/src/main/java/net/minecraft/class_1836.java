// Stand-in for Minecraft's TooltipFlag (intermediary class_1836): only what Dreamshift calls.
package net.minecraft;

public interface class_1836 {
    class_1836 NORMAL = () -> false; // host-side: the flag for a plain (not F3+H) tooltip

    boolean method_8035(); // isAdvanced
}
