// Stand-in for Minecraft's BlockEntity (intermediary class_2586): only what Dreamshift calls.
package net.minecraft;

public abstract class class_2586 {
    private final class_2960 type; // host-side: the block entity type's id, as saved under "id"
    protected final class_2338 field_11867; // worldPosition
    protected class_1937 field_11863; // level
    private class_2680 blockState;
    private boolean changed;

    protected class_2586(class_2960 type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.blockState = state;
    }

    public class_1937 method_10997() { return field_11863; } // getLevel

    public void method_31662(class_1937 level) { field_11863 = level; } // setLevel: the level calls it when it takes the entity

    public class_2338 method_11016() { return field_11867; } // getBlockPos

    // setChanged: the entity's data changed and must be saved with its chunk.
    public void method_5431() { changed = true; }

    public boolean changed() { return changed; } // host-side: read by whoever saves the level

    public class_2960 type() { return type; } // host-side

    public void method_11014(class_2487 tag) { } // load: the entity's own data; subclasses read theirs

    protected void method_11007(class_2487 tag) { } // saveAdditional: subclasses write theirs

    public final class_2487 method_38242() { // saveWithoutMetadata: the entity's data, without id or position
        class_2487 tag = new class_2487();
        method_11007(tag);
        return tag;
    }

    // loadStatic: a new block entity of the type the tag's "id" names, for the state's block, loaded
    // from the tag; null when the tag names no type or one the block does not carry.
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 tag) {
        class_2960 id = class_2960.method_12829(tag.method_10558("id"));
        if (id == null || !state.method_26204().hasBlockEntity()) return null;
        class_2586 entity = state.method_26204().newBlockEntity(pos, state);
        if (!entity.type.equals(id)) return null;
        entity.method_11014(tag);
        return entity;
    }

    // host-side: a container's stacks under "Items", each with its "Slot" (what the game's ContainerHelper does)
    static void saveItems(class_2487 tag, java.util.List<class_1799> items) {
        class_2499 list = new class_2499();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).method_7960()) continue;
            class_2487 entry = items.get(i).method_7953(new class_2487());
            entry.method_10567("Slot", (byte) i);
            list.add(entry);
        }
        tag.method_10566("Items", list);
    }

    static void loadItems(class_2487 tag, java.util.List<class_1799> items) {
        // Clears every slot first; the game's ContainerHelper does not, and its chests and
        // furnaces make a fresh list before loading.
        java.util.Collections.fill(items, class_1799.field_8037);
        class_2499 list = tag.method_10554("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            int slot = entry.method_10571("Slot") & 255;
            if (slot < items.size()) items.set(slot, class_1799.method_7915(entry));
        }
    }
}
