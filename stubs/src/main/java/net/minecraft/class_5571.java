// Stand-in for Minecraft's EntityPersistentStorage (intermediary class_5571): where a level's entities are saved.
package net.minecraft;

public interface class_5571<T> {
    /** flush: waits until saved entity data reached storage when sync is set. */
    void method_31758(boolean sync);
}
