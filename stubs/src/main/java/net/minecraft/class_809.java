// Stand-in for Minecraft's ItemTransforms (intermediary class_809): only its type is named by Dreamshift.
package net.minecraft;

public class class_809 {
}
