// Stand-in for Minecraft's CraftingMenu (intermediary class_1714): only what Dreamshift calls.
package net.minecraft;

// A crafting table's menu: the result slot, a 3x3 grid, the inventory. Matching recipes is left out.
public class class_1714 extends class_1703 {
    public class_1714(int containerId, class_1661 playerInventory) {
        super(containerId);
        method_7621(new class_1735(new class_1277(1), 0));
        class_1277 grid = new class_1277(9);
        for (int i = 0; i < 9; i++) method_7621(new class_1735(grid, i));
        addPlayerSlots(playerInventory);
    }
}
