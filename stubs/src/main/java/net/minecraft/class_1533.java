// Stand-in for Minecraft's ItemFrame (intermediary class_1533): only what Dreamshift calls.
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_1799 item = class_1799.field_8037;

    public class_1533(class_1299<? extends class_1533> type, class_1937 level) {
        super(type, level);
    }

    @Override
    protected void method_5693() {
        // The framed item is a plain field here; nothing else is synced.
    }

    /** getItem */
    public class_1799 method_6940() { return item; }

    /** setItem: a frame holds a single item; neighbour updates (comparators) are not modelled. */
    public void method_6933(class_1799 stack, boolean updateNeighbours) {
        class_1799 copy = stack.method_7972();
        if (!copy.method_7960()) {
            copy.method_7939(1);
        }
        this.item = copy;
    }

    // A frame hangs where it was placed.
    @Override
    public void method_5773() {
        // Minecraft drops a frame whose wall is gone; this one never checks.
        baseTick();
    }

    @Override
    protected void method_5652(class_2487 tag) {
        if (!item.method_7960()) {
            tag.method_10566("Item", item.method_7953(new class_2487()));
        }
    }

    @Override
    protected void method_5749(class_2487 tag) {
        item = tag.method_10545("Item") ? class_1799.method_7915(tag.method_10562("Item")) : class_1799.field_8037;
    }
}
