// Stand-in for Minecraft's ItemOverrides (intermediary class_806): only its type is named by Dreamshift.
package net.minecraft;

public class class_806 {
}
