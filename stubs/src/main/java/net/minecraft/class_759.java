// Stand-in for Minecraft's ItemInHandRenderer (intermediary class_759): only its type is named by Dreamshift; it draws nothing.
package net.minecraft;

public class class_759 {
}
