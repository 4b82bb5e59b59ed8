// Stand-in for Minecraft's StructureTemplate (intermediary class_3499): blocks at offsets, read from a structure NBT file.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3499 {
    private record Placed(class_2338 offset, class_2680 state) {}

    private final List<Placed> blocks = new ArrayList<>();

    // host-side (load): reads "palette" and "blocks". Palette entries take their block's default state (their
    // properties and the blocks' entity data are not read by the stand-in).
    public static class_3499 load(class_2487 tag) {
        class_3499 template = new class_3499();
        List<class_2680> palette = new ArrayList<>();
        for (class_2520 entry : tag.method_10554("palette", 10)) {
            class_2248 block = class_7923.field_41175.method_10223(class_2960.method_12829(((class_2487) entry).method_10558("Name")));
            palette.add((block != null ? block : class_2246.field_10124).method_9564());
        }
        for (class_2520 entry : tag.method_10554("blocks", 10)) {
            class_2487 block = (class_2487) entry;
            class_2499 pos = block.method_10554("pos", 3);
            int state = block.method_10550("state");
            if (pos.size() != 3 || state < 0 || state >= palette.size()) continue;
            template.blocks.add(new Placed(new class_2338(intAt(pos, 0), intAt(pos, 1), intAt(pos, 2)), palette.get(state)));
        }
        return template;
    }

    private static int intAt(class_2499 list, int index) {
        return ((Number) ((class_2520.Value) list.get(index)).value()).intValue();
    }

    /** placeInWorld: sets every block at pos plus its offset; false for an empty template. */
    public boolean method_15172(class_5425 level, class_2338 pos, class_2338 pivot, class_3492 settings, class_5819 random, int flags) {
        if (blocks.isEmpty()) return false;
        for (Placed placed : blocks) level.method_8410().method_8652(pos.method_10081(placed.offset()), placed.state(), flags);
        return true;
    }
}
