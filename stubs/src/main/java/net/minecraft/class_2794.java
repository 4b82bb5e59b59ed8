// Stand-in for Minecraft's ChunkGenerator (intermediary class_2794): terrain generation is left out.
package net.minecraft;

public abstract class class_2794 {
}
