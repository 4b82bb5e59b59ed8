// Stand-in for Minecraft's Item (intermediary class_1792): only what Dreamshift calls.
package net.minecraft;

import java.util.List;

public class class_1792 {
    private final int maxStackSize;

    public class_1792(class_1792.class_1793 properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    // use: an item without a use of its own passes, leaving the held stack as it is.
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        return class_1271.method_22431(player.method_5998(hand));
    }

    // appendHoverText: lines an item adds under its name; a plain item adds none.
    public void method_7851(class_1799 stack, class_1937 level, List<class_2561> tooltip, class_1836 flag) {
    }

    public int method_7882() { return maxStackSize; } // getMaxStackSize

    public String method_7876() { return descriptionId("item", registryId()); } // getDescriptionId

    // getName: the item's translated name, which a stack's custom name overrides.
    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(method_7876()); }

    static String descriptionId(String kind, class_2960 id) {
        // An unregistered item gives "kind.unregistered" in this stub, unlike Minecraft, whose
        // fallback id ends in "unregistered_sadface".
        return id == null ? kind + ".unregistered" : kind + "." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    class_2960 registryId() { return class_7923.field_41178.method_10221(this); }

    @Override public String toString() {
        class_2960 id = registryId();
        return id == null ? "unregistered_item" : id.method_12832();
    }

    /** Item.Properties */
    public static class class_1793 {
        int maxStackSize = 64;

        public class_1793 method_7889(int max) { maxStackSize = max; return this; } // stacksTo
    }
}
