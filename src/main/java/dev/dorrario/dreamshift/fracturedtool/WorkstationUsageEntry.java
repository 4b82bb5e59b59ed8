/*
 * Holds one workstation's position, block id and use count, and converts to and from a compound
 * tag with the keys x, y, z, block and uses. fromTag reads exactly the keys toTag writes, so
 * renaming one of them breaks loading of saved data.
 */
package dev.dorrario.dreamshift.fracturedtool;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Persistent record for a workstation's usage count.
 */
public final class WorkstationUsageEntry {

    private final class_2338 pos;
    private final class_2960 blockId;
    private int uses;

    public WorkstationUsageEntry(class_2338 pos, class_2960 blockId, int uses) {
        this.pos = pos.method_10062();
        this.blockId = blockId;
        // Negative counts are clamped, so a saved uses value of -3 loads as 0.
        this.uses = Math.max(0, uses);
    }

    public class_2338 pos() {
        return pos;
    }

    public class_2960 blockId() {
        return blockId;
    }

    public int uses() {
        return uses;
    }

    public void incrementUses() {
        // Marks nothing dirty; FracturedToolSavedData.incrementUsage calls method_80 after calling
        // this.
        uses++;
    }

    public class_2487 toTag() {
        class_2487 tag = new class_2487();
        tag.method_10569("x", pos.method_10263());
        tag.method_10569("y", pos.method_10264());
        tag.method_10569("z", pos.method_10260());
        tag.method_10582("block", blockId.toString());
        tag.method_10569("uses", uses);
        return tag;
    }

    public static WorkstationUsageEntry fromTag(class_2487 tag) {
        class_2338 pos = new class_2338(
                tag.method_10550("x"),
                tag.method_10550("y"),
                tag.method_10550("z")
        );
        class_2960 blockId = new class_2960(tag.method_10558("block"));
        int uses = tag.method_10550("uses");
        return new WorkstationUsageEntry(pos, blockId, uses);
    }
}
