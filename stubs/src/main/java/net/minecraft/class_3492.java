// Stand-in for Minecraft's StructurePlaceSettings (intermediary class_3492): the default placement (no rotation, mirror or processors).
package net.minecraft;

public class class_3492 {
}
