// Stand-in for Minecraft's ProgressListener (intermediary class_3536): save progress reports are left out.
package net.minecraft;

public interface class_3536 {
}
