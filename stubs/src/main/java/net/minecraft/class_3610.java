// Stand-in for Minecraft's FluidState (intermediary class_3610): only what Dreamshift calls.
package net.minecraft;

public class class_3610 {
    // Host-side: no stand-in block holds a fluid, so every block state shares the empty fluid state.
    public static final class_3610 EMPTY = new class_3610(true);

    private final boolean empty;

    private class_3610(boolean empty) { this.empty = empty; }

    public boolean method_15769() { return empty; } // isEmpty
}
