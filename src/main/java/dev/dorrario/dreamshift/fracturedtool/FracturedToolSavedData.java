/*
 * Keeps a usage count per workstation position as world saved data, keyed by each position's
 * packed long form. get fetches the shared instance from the level's data storage, passing load
 * for saved data and the constructor for a fresh one. load and method_75 convert the map to and
 * from a list of compound tags built by WorkstationUsageEntry. incrementUsage and remove call
 * method_80 after a change so the new state is saved.
 */
package dev.dorrario.dreamshift.fracturedtool;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/**
 * SavedData that persistently tracks how many times each workstation
 * has been used.
 */
public final class FracturedToolSavedData extends class_18 {

    private static final String SAVE_ID = "dreamshift_fractured_tool_usage";
    private static final String ENTRIES_KEY = "entries";

    /**
     * Keyed by pos.method_10063(), so two equal positions share one entry; load, get,
     * incrementUsage and remove must all use this same key form.
     */
    private final Map<Long, WorkstationUsageEntry> entriesByPos = new HashMap<>();

    public static FracturedToolSavedData get(class_3218 level) {
        return level.method_17983().method_17924(
                FracturedToolSavedData::load,
                FracturedToolSavedData::new,
                SAVE_ID
        );
    }

    public static FracturedToolSavedData load(class_2487 tag) {
        FracturedToolSavedData data = new FracturedToolSavedData();
        // 10 is the compound tag type id
        class_2499 list = tag.method_10554(ENTRIES_KEY, 10);
        // Elements that are not compound tags are skipped, and a later entry at the same position
        // replaces an earlier one.
        for (class_2520 t : list) {
            if (!(t instanceof class_2487 entryTag)) continue;
            WorkstationUsageEntry entry = WorkstationUsageEntry.fromTag(entryTag);
            data.entriesByPos.put(entry.pos().method_10063(), entry);
        }
        return data;
    }

    public WorkstationUsageEntry get(class_2338 pos) {
        return entriesByPos.get(pos.method_10063());
    }

    public Map<Long, WorkstationUsageEntry> all() {
        // Returns the backing map itself, not a copy.
        return entriesByPos;
    }

    /**
     * Increments usage count, marks dirty, returns updated entry.
     */
    public WorkstationUsageEntry incrementUsage(class_2338 pos, class_2960 blockId) {
        WorkstationUsageEntry entry = entriesByPos.get(pos.method_10063());
        if (entry == null) {
            entry = new WorkstationUsageEntry(pos, blockId, 0);
            entriesByPos.put(pos.method_10063(), entry);
        }
        entry.incrementUses();
        method_80();
        return entry;
    }

    public void remove(class_2338 pos) {
        if (entriesByPos.remove(pos.method_10063()) != null) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 list = new class_2499();
        for (WorkstationUsageEntry entry : entriesByPos.values()) {
            list.add(entry.toTag());
        }
        tag.method_10566(ENTRIES_KEY, list);
        return tag;
    }
}
