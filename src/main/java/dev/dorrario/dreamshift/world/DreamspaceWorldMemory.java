/*
 * Keeps per-server saved state for dreamspace worlds: the set of world ids already discovered and,
 * for each dimension, which world id is loaded there. A single instance lives in the overworld's
 * persistent state storage under SAVE_ID; get fetches or creates it, load rebuilds it from NBT,
 * and method_75 writes it back. Mutators call method_80 after changing state, and all but
 * rememberLoaded skip that call when nothing changed. Dimension entries are keyed by the dimension
 * id's path alone, so dimensions whose ids differ only by namespace share one entry.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

final class DreamspaceWorldMemory extends class_18 {
    private static final String SAVE_ID = "dreamshift_dreamspace_worlds";
    private static final String DISCOVERED_KEY = "discovered";
    private static final String LOADED_DIMENSIONS_KEY = "loadedDimensions";
    private static final String LOADED_SLOTS_KEY = "loadedSlots";
    private static final String DIMENSION_KEY = "dimension";
    private static final String SLOT_KEY = "slot";
    private static final String ID_KEY = "id";

    private final Set<class_2960> discoveredWorlds = new HashSet<>();
    /**
     * Maps a dimension id's path, for example quiet_halls from dreamshift:quiet_halls, to the
     * world id loaded in that dimension.
     */
    private final Map<String, class_2960> loadedWorldsByDimension = new HashMap<>();

    /**
     * Always goes through the overworld, so every caller on the same server gets the same stored
     * instance whatever dimension it works in.
     */
    static DreamspaceWorldMemory get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return overworld.method_17983().method_17924(DreamspaceWorldMemory::load, DreamspaceWorldMemory::new, SAVE_ID);
    }

    /**
     * Lists are read with NBT type 10 (compound), and non-compound entries are ignored. The legacy
     * slots list is read only when loadedDimensions is absent; because method_75 always writes
     * loadedDimensions, an old save switches to the new format on its next write.
     */
    static DreamspaceWorldMemory load(class_2487 tag) {
        DreamspaceWorldMemory memory = new DreamspaceWorldMemory();
        readResourceLocations(tag.method_10554(DISCOVERED_KEY, 10), memory.discoveredWorlds);
        if (tag.method_10545(LOADED_DIMENSIONS_KEY)) {
            readLoadedDimensions(tag.method_10554(LOADED_DIMENSIONS_KEY, 10), memory.loadedWorldsByDimension);
        } else {
            readLegacyLoadedSlots(tag.method_10554(LOADED_SLOTS_KEY, 10), memory.loadedWorldsByDimension);
        }
        return memory;
    }

    /**
     * Replaces the whole set, but only when contents differ as sets; order and duplicates in ids
     * don't matter, so [a, a, b] against a stored {a, b} changes nothing. Set.copyOf throws
     * NullPointerException for a null element.
     */
    void setDiscovered(Collection<class_2960> ids) {
        if (!discoveredWorlds.equals(Set.copyOf(ids))) {
            discoveredWorlds.clear();
            discoveredWorlds.addAll(ids);
            method_80();
        }
    }

    /**
     * Also marks the world as discovered; a save is requested even when this exact mapping was
     * already stored.
     */
    void rememberLoaded(class_5321<class_1937> dimension, class_2960 id) {
        loadedWorldsByDimension.put(dimension.method_29177().method_12832(), id);
        discoveredWorlds.add(id);
        method_80();
    }

    void clearLoaded(class_5321<class_1937> dimension) {
        // Requests a save only if an entry for that path actually existed.
        if (loadedWorldsByDimension.remove(dimension.method_29177().method_12832()) != null) {
            method_80();
        }
    }

    void clearAllLoaded() {
        if (!loadedWorldsByDimension.isEmpty()) {
            loadedWorldsByDimension.clear();
            method_80();
        }
    }

    Optional<class_2960> loadedWorld(class_5321<class_1937> dimension) {
        return Optional.ofNullable(loadedWorldsByDimension.get(dimension.method_29177().method_12832()));
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        tag.method_10566(DISCOVERED_KEY, writeResourceLocations(discoveredWorlds));
        tag.method_10566(LOADED_DIMENSIONS_KEY, writeLoadedDimensions(loadedWorldsByDimension));
        return tag;
    }

    /**
     * Unparsable ids are logged and skipped, so one bad entry does not abort loading the rest.
     */
    private static void readResourceLocations(class_2499 entries, Set<class_2960> target) {
        for (class_2520 entryTag : entries) {
            if (entryTag instanceof class_2487 entry) {
                class_2960 id = class_2960.method_12829(entry.method_10558(ID_KEY));
                if (id == null) {
                    Dreamshift.LOGGER.warn("Skipping invalid Dreamspace world id in saved data: {}", entry.method_10558(ID_KEY));
                    continue;
                }
                target.add(id);
            }
        }
    }

    /**
     * Entries with an empty dimension string or an unparsable id are dropped without logging,
     * unlike readResourceLocations.
     */
    private static void readLoadedDimensions(class_2499 entries, Map<String, class_2960> target) {
        for (class_2520 entryTag : entries) {
            if (entryTag instanceof class_2487 entry) {
                String dimensionKey = entry.method_10558(DIMENSION_KEY);
                class_2960 id = class_2960.method_12829(entry.method_10558(ID_KEY));
                if (!dimensionKey.isEmpty() && id != null) {
                    target.put(dimensionKey, id);
                }
            }
        }
    }

    // Older saves stored a single "dreamspace" slot; those entries are keyed by the world id's path.
    private static void readLegacyLoadedSlots(class_2499 entries, Map<String, class_2960> target) {
        for (class_2520 entryTag : entries) {
            if (entryTag instanceof class_2487 entry) {
                String slotKey = entry.method_10558(SLOT_KEY);
                class_2960 id = class_2960.method_12829(entry.method_10558(ID_KEY));
                // Entries for any other slot are discarded. Example: slot dreamspace with id
                // dreamshift:quiet_halls becomes key quiet_halls mapped to that id.
                if (!slotKey.isEmpty() && id != null && "dreamspace".equals(slotKey)) {
                    target.put(id.method_12832(), id);
                }
            }
        }
    }

    /**
     * Entries follow the set's iteration order, so the written list has no fixed order between
     * saves.
     */
    private static class_2499 writeResourceLocations(Set<class_2960> ids) {
        class_2499 entries = new class_2499();
        for (class_2960 id : ids) {
            class_2487 entry = new class_2487();
            entry.method_10582(ID_KEY, id.toString());
            entries.add(entry);
        }
        return entries;
    }

    private static class_2499 writeLoadedDimensions(Map<String, class_2960> loadedDimensions) {
        class_2499 entries = new class_2499();
        // Each map entry becomes a compound holding the dimension path and the full world id
        // string, the shape readLoadedDimensions expects.
        for (Map.Entry<String, class_2960> entry : loadedDimensions.entrySet()) {
            class_2487 compound = new class_2487();
            compound.method_10582(DIMENSION_KEY, entry.getKey());
            compound.method_10582(ID_KEY, entry.getValue().toString());
            entries.add(compound);
        }
        return entries;
    }
}
