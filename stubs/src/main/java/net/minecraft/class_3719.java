// Stand-in for Minecraft's BarrelBlockEntity (intermediary class_3719): a barrel's 27 slots.
package net.minecraft;

public class class_3719 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> items = class_2371.method_10213(27, class_1799.field_8037);

    public class_3719(class_2338 pos, class_2680 state) {
        super(new class_2960("minecraft", "barrel"), pos, state);
    }

    @Override public int method_5439() { return items.size(); }

    @Override public class_1799 method_5438(int slot) { return items.get(slot); }

    @Override public void method_5447(int slot, class_1799 stack) { items.set(slot, stack); method_5431(); }

    /**
     * A LootTable key is ignored here, unlike the game's barrel, which rolls it later.
     */
    @Override public void method_11014(class_2487 tag) { loadItems(tag, items); }

    @Override protected void method_11007(class_2487 tag) { saveItems(tag, items); }
}
