// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): only what Dreamshift calls.
package net.minecraft;

public enum class_1304 {
    field_6173(0), // MAINHAND
    field_6171(1), // OFFHAND
    field_6166(0), // FEET
    field_6172(1), // LEGS
    field_6174(2), // CHEST
    field_6169(3); // HEAD

    private final int index;

    class_1304(int index) {
        this.index = index;
    }

    /** getIndex: the slot's place among the hands or among the armor pieces. */
    public int method_5927() { return index; }
}
