// Stand-in for Minecraft's ChunkProgressListenerFactory (intermediary class_3950): makes the (silent) progress listener of a level.
package net.minecraft;

public interface class_3950 {
    /** create: a listener for a spawn area of that radius. */
    class_3949 method_17266(int radius);
}
