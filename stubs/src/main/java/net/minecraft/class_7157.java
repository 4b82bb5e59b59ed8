// Stand-in for Minecraft's CommandBuildContext (intermediary class_7157): handed to command registration; Dreamshift reads nothing from it.
package net.minecraft;

public final class class_7157 {
}
