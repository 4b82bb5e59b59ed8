// Stand-in for Minecraft's ChestMenu (intermediary class_1707): only what Dreamshift calls.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 container;

    public class_1707(int containerId, class_1661 playerInventory, class_1263 container, int rows) {
        super(containerId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++) method_7621(new class_1735(container, i));
        addPlayerSlots(playerInventory);
    }

    public class_1263 method_7629() { return container; } // getContainer
}
