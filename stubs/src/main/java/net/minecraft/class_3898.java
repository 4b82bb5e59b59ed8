// Stand-in for Minecraft's ChunkMap (intermediary class_3898): the level's chunk storage.
package net.minecraft;

public class class_3898 extends class_3977 {
    public class_3898(class_4698 worker) {
        super(worker);
    }
}
