// Stand-in for Minecraft's AbstractContainerMenu (intermediary class_1703): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>(); // slots
    public final int field_7763; // containerId
    private class_1799 carried = class_1799.field_8037;

    protected class_1703(int containerId) {
        this.field_7763 = containerId;
    }

    protected class_1735 method_7621(class_1735 slot) { field_7761.add(slot); return slot; } // addSlot

    // host-side: the 36 slots of the player's main inventory.
    protected void addPlayerSlots(class_1661 inventory) {
        // This stub adds inventory indexes 0 to 35 in order, unlike Minecraft, which adds 9 to 35
        // before the hotbar 0 to 8.
        for (int i = 0; i < 36; i++) method_7621(new class_1735(inventory, i));
    }

    public class_1799 method_34255() { return carried; } // getCarried: the stack on the cursor

    public void method_34254(class_1799 stack) { carried = stack; } // setCarried

    // broadcastChanges: sends changed slots to the client; the stand-in client reads the server's
    // menu directly, so there is nothing to send.
    public void method_7623() {
    }
}
