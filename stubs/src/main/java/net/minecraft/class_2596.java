// Stand-in for Minecraft's Packet (intermediary class_2596): what a connection sends to the client.
package net.minecraft;

/**
 * Empty here, unlike the game's, which declares a handle method.
 */
public interface class_2596 {
}
