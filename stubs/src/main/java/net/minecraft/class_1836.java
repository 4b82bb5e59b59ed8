// Stand-in for Minecraft's TooltipFlag (intermediary class_1836): only what Dreamshift calls.
package net.minecraft;

public interface class_1836 {
}
