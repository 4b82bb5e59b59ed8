// Stand-in for Minecraft's ResourceManagerReloadListener (intermediary class_4013): a listener that simply rereads.
package net.minecraft;

public interface class_4013 extends class_3302 {
    /** onResourceManagerReload */
    void method_14491(class_3300 resourceManager);

    @Override default void reload(class_3300 resourceManager) { method_14491(resourceManager); }
}
