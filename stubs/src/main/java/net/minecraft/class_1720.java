// Stand-in for Minecraft's AbstractFurnaceMenu (intermediary class_1720): only what Dreamshift calls.
package net.minecraft;

// A furnace-type menu: the furnace's input, fuel and result slots, then the inventory.
public abstract class class_1720 extends class_1703 {
    protected class_1720(int containerId, class_1661 playerInventory, class_1263 furnace) {
        super(containerId);
        for (int i = 0; i < 3; i++) method_7621(new class_1735(furnace, i));
        addPlayerSlots(playerInventory);
    }
}
