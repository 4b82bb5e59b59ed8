// Stand-in for Minecraft's TextureAtlasSprite (intermediary class_1058): only its type is named by Dreamshift.
package net.minecraft;

public class class_1058 {
}
