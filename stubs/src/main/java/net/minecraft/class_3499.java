// Stand-in for Minecraft's StructureTemplate (intermediary class_3499): blocks at offsets with their states and data, read from a structure NBT file.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3499 {
    // nbt: the block entity's data (a chest's items, a lectern's book), null for a block without one.
    private record Placed(class_2338 offset, class_2680 state, class_2487 nbt) {}

    private final List<Placed> blocks = new ArrayList<>();

    // host-side (load): reads "palette" and "blocks", each block with its "nbt" when it has one.
    public static class_3499 load(class_2487 tag) {
        // Only "palette", "blocks" and their "nbt" are read here. The game also reads the size,
        // the entities and a "palettes" list.
        class_3499 template = new class_3499();
        List<class_2680> palette = new ArrayList<>();
        for (class_2520 entry : tag.method_10554("palette", 10)) palette.add(readState((class_2487) entry));
        for (class_2520 entry : tag.method_10554("blocks", 10)) {
            class_2487 block = (class_2487) entry;
            class_2499 pos = block.method_10554("pos", 3);
            int state = block.method_10550("state");
            if (pos.size() != 3 || state < 0 || state >= palette.size()) continue;
            template.blocks.add(new Placed(new class_2338(intAt(pos, 0), intAt(pos, 1), intAt(pos, 2)), palette.get(state),
                    block.method_10545("nbt") ? block.method_10562("nbt") : null));
        }
        return template;
    }

    // A palette entry: the named block's default state with its "Properties" set; a name or value the block
    // lacks is skipped, as the game skips it (an unknown block is air).
    private static class_2680 readState(class_2487 entry) {
        class_2248 block = class_7923.field_41175.method_10223(class_2960.method_12829(entry.method_10558("Name")));
        class_2680 state = (block != null ? block : class_2246.field_10124).method_9564();
        class_2487 properties = entry.method_10562("Properties");
        for (class_2769<?> property : state.method_28501()) {
            if (properties.method_10545(property.toString())) state = withValue(state, property, properties.method_10558(property.toString()));
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(state);
    }

    private static int intAt(class_2499 list, int index) {
        return ((Number) ((class_2520.Value) list.get(index)).value()).intValue();
    }

    /** placeInWorld: sets every block at pos plus its offset and loads its block entity's data; false for an empty template. */
    public boolean method_15172(class_5425 level, class_2338 pos, class_2338 pivot, class_3492 settings, class_5819 random, int flags) {
        // pivot, settings and random go unused here. The game rotates and processes the blocks by
        // settings and also places the template's entities.
        if (blocks.isEmpty()) return false;
        for (Placed placed : blocks) {
            class_2338 at = pos.method_10081(placed.offset());
            level.method_8410().method_8652(at, placed.state(), flags);
            class_2586 blockEntity = level.method_8410().method_8321(at);
            if (placed.nbt() != null && blockEntity != null) {
                blockEntity.method_11014(placed.nbt().method_10553());
                blockEntity.method_5431();
            }
        }
        return true;
    }
}
