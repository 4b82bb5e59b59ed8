/*
 * Persists a table from each world id and source map id pair to the runtime map id handed out for
 * it, kept once in the overworld's data storage. getOrAllocate returns the stored id or draws a
 * fresh one from the overworld's map id counter and records it, so each pair is allocated at most
 * once. Entries are written sorted by world id text, then source id, giving a stable saved order.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Persists the runtime Minecraft map id assigned to each authored source map
 * id.
 */
final class DreamspaceAuthoredMapStorage extends class_18 {
	private static final String SAVE_ID = "dreamshift_authored_map_ids";
	private static final String ENTRIES_KEY = "entries";
	private static final String WORLD_KEY = "world";
	private static final String SOURCE_ID_KEY = "sourceId";
	private static final String RUNTIME_ID_KEY = "runtimeId";

	private final Map<MapKey, Integer> runtimeIds = new HashMap<>();

	static DreamspaceAuthoredMapStorage get(MinecraftServer server) {
		return server.method_30002().method_17983().method_17924(
				DreamspaceAuthoredMapStorage::load,
				DreamspaceAuthoredMapStorage::new,
				SAVE_ID
		);
	}

	static DreamspaceAuthoredMapStorage load(class_2487 tag) {
		DreamspaceAuthoredMapStorage storage = new DreamspaceAuthoredMapStorage();
		class_2499 entries = tag.method_10554(ENTRIES_KEY, 10);
		for (class_2520 entryTag : entries) {
			if (!(entryTag instanceof class_2487 entry)) {
				continue;
			}
			// An entry is skipped with a warning when the world id fails to parse, when either id
			// is not stored as an int (tag type 3), or when either id is negative.
			class_2960 worldId = class_2960.method_12829(entry.method_10558(WORLD_KEY));
			int sourceId = entry.method_10550(SOURCE_ID_KEY);
			int runtimeId = entry.method_10550(RUNTIME_ID_KEY);
			if (worldId == null || !entry.method_10573(SOURCE_ID_KEY, 3)
					|| !entry.method_10573(RUNTIME_ID_KEY, 3)
					|| sourceId < 0 || runtimeId < 0) {
				Dreamshift.LOGGER.warn("Skipping invalid authored Dreamspace map id entry: {}", entry);
				continue;
			}
			storage.runtimeIds.put(new MapKey(worldId, sourceId), runtimeId);
		}
		return storage;
	}

	int getOrAllocate(MinecraftServer server, class_2960 worldId, int sourceMapId) {
		MapKey key = new MapKey(worldId, sourceMapId);
		Integer existing = runtimeIds.get(key);
		if (existing != null) {
			return existing;
		}
		// Draws the next id from the overworld's map id counter; the new pair is flagged as
		// changed so it is saved.
		int allocated = server.method_30002().method_17889();
		runtimeIds.put(key, allocated);
		method_80();
		return allocated;
	}

	@Override
	public class_2487 method_75(class_2487 tag) {
		class_2499 entries = new class_2499();
		runtimeIds.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> {
					class_2487 compound = new class_2487();
					compound.method_10582(WORLD_KEY, entry.getKey().worldId().toString());
					compound.method_10569(SOURCE_ID_KEY, entry.getKey().sourceId());
					compound.method_10569(RUNTIME_ID_KEY, entry.getValue());
					entries.add(compound);
				});
		tag.method_10566(ENTRIES_KEY, entries);
		return tag;
	}

	private record MapKey(class_2960 worldId, int sourceId)
			implements Comparable<MapKey> {

		@Override
		public int compareTo(MapKey other) {
			// Compares the world ids' string forms first and falls back to the source ids, e.g.
			// a:x 5 sorts before a:x 9, and both sort before b:x 1.
			int worldComparison = worldId.toString().compareTo(other.worldId.toString());
			return worldComparison != 0 ? worldComparison : Integer.compare(sourceId, other.sourceId);
		}
	}
}
