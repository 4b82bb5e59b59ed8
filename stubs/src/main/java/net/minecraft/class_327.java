// Stand-in for Minecraft's Font (intermediary class_327): only its type is named by Dreamshift; it measures and draws nothing.
package net.minecraft;

public class class_327 {
}
