// Stand-in for Minecraft's ChunkProgressListener (intermediary class_3949): chunk loading progress reports are left out.
package net.minecraft;

public interface class_3949 {
}
