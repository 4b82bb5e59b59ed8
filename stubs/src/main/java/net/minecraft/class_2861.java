// Stand-in for Minecraft's RegionFile (intermediary class_2861): a region file handle.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;

public class class_2861 implements Closeable {
    // The stand-in never opens region files, so closing one releases nothing.
    @Override public void close() throws IOException {
    }
}
