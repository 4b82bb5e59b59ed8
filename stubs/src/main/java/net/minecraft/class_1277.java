// Stand-in for Minecraft's SimpleContainer (intermediary class_1277): a plain list of slots, used by the stand-in menus.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final class_2371<class_1799> items;
    private int changes; // host-side: how often setChanged ran

    public class_1277(int size) { items = class_2371.method_10213(size, class_1799.field_8037); }

    @Override public int method_5439() { return items.size(); }

    @Override public class_1799 method_5438(int slot) { return items.get(slot); }

    /**
     * Minecraft trims counts above 64 here; this doesn't.
     */
    @Override public void method_5447(int slot, class_1799 stack) { items.set(slot, stack); method_5431(); }

    @Override public void method_5431() { changes++; }

    public int changes() { return changes; }
}
