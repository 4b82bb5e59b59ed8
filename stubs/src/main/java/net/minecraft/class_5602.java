// Stand-in for Minecraft's ModelLayers (intermediary class_5602): only what Dreamshift calls.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601(new class_2960("minecraft", "player"), "main"); // PLAYER
    public static final class_5601 field_27581 = new class_5601(new class_2960("minecraft", "player_slim"), "main"); // PLAYER_SLIM
}
