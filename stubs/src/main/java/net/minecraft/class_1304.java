// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): only what Dreamshift calls.
package net.minecraft;

public enum class_1304 {
    field_6173(true, 0),  // MAINHAND
    field_6171(true, 1),  // OFFHAND
    field_6166(false, 0), // FEET
    field_6172(false, 1), // LEGS
    field_6174(false, 2), // CHEST
    field_6169(false, 3); // HEAD

    private final boolean hand;
    private final int index;

    class_1304(boolean hand, int index) {
        this.hand = hand;
        this.index = index;
    }

    /** getIndex: the slot's place among the hands or among the armor pieces. */
    public int method_5927() { return index; }

    // Host-side: hand slots versus armor slots.
    public boolean isHand() { return hand; }
}
