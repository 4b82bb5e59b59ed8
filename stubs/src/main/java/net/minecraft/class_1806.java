// Stand-in for Minecraft's MapItem (intermediary class_1806): filled maps name their map data by the id in their tag.
package net.minecraft;

public class class_1806 extends class_1792 {
    public class_1806(class_1792.class_1793 properties) {
        super(properties);
    }

    /** makeKey: the saved-data id of a map number. */
    public static String method_17440(int mapId) { return "map_" + mapId; }

    /** getMapId: the map number in the stack's tag, null when it has none. */
    public static Integer method_8003(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        return tag != null && tag.method_10573("map", 99) ? tag.method_10550("map") : null;
    }
}
