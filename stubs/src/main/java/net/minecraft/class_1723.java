// Stand-in for Minecraft's InventoryMenu (intermediary class_1723): only what Dreamshift calls.
package net.minecraft;

// The menu a player always has open: a 2x2 crafting grid, its result, and the inventory.
public class class_1723 extends class_1703 {
    public class_1723(class_1657 owner) {
        super(0);
        class_1661 inventory = owner.method_31548();
        method_7621(new class_1735(new class_1277(1), 0));
        class_1277 grid = new class_1277(4);
        for (int i = 0; i < 4; i++) method_7621(new class_1735(grid, i));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inventory, 36 + (3 - i)));
        addPlayerSlots(inventory);
        method_7621(new class_1735(inventory, 40));
    }
}
