// Stand-in for Minecraft's Biome (intermediary class_1959): a registry entry with nothing the mod reads.
package net.minecraft;

public class class_1959 {
}
