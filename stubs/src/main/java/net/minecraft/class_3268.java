// Stand-in for Minecraft's VanillaPackResources (intermediary class_3268): the game's own pack; only its type is named by Dreamshift.
package net.minecraft;

public class class_3268 {
}
