// Stand-in for Minecraft's PreparableReloadListener (intermediary class_3302): something rebuilt from a resource manager.
package net.minecraft;

public interface class_3302 {
    // host-side: runs the listener against the resources (the game's reload barrier and executors are left out).
    void reload(class_3300 resourceManager);
}
