// Stand-in for Minecraft's Slot (intermediary class_1735): only what Dreamshift calls.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871; // container
    public final int slot; // host-side: the index in the container

    public class_1735(class_1263 container, int slot) { // where the slot sits on screen is the client's
        this.field_7871 = container;
        this.slot = slot;
    }
}
