// Stand-in for Minecraft's AbstractFurnaceBlockEntity (intermediary class_2609): only what Dreamshift calls.
package net.minecraft;

// A furnace, blast furnace or smoker: input, fuel and result slots. Smelting itself is left out.
public abstract class class_2609 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> items = class_2371.method_10213(3, class_1799.field_8037);

    protected class_2609(class_2960 type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    @Override public int method_5439() { return items.size(); }

    @Override public class_1799 method_5438(int slot) { return items.get(slot); }

    /**
     * The game also clamps stacks and resets cooking.
     */
    @Override public void method_5447(int slot, class_1799 stack) { items.set(slot, stack); method_5431(); }

    @Override public void method_11014(class_2487 tag) { loadItems(tag, items); }

    @Override protected void method_11007(class_2487 tag) { saveItems(tag, items); }
}
