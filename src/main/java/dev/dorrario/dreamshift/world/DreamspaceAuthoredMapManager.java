/*
 * Gives filled maps in Dreamspace item frames a runtime map id and map data loaded from packaged
 * templates. init hooks entity additions, a server tick that rescans loaded frames, and server
 * shutdown. remapFrame resolves the world id and finds the template for the stack's source map id.
 * It then takes a runtime id from DreamspaceAuthoredMapStorage, registers the template's data
 * under that id once, and rewrites the stack. Template lists, registered keys and warned keys are
 * static caches shared by all levels. They are flushed when the server's resource manager instance
 * changes or the server stops.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1806;
import net.minecraft.class_1937;
import net.minecraft.class_22;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Remaps filled maps in Dreamspace item frames from their packaged source ids
 * to runtime map ids allocated by the ordinary global map-id counter, loading
 * the map data from packaged templates.
 */
public final class DreamspaceAuthoredMapManager {
	private static final String DREAMSPACES_DIRECTORY = "dreamspaces";
	private static final String MAP_DATA_DIRECTORY = "data";
	private static final String MAP_FILE_PREFIX = "map_";
	private static final String MAP_FILE_SUFFIX = ".dat";
	private static final String MAP_DATA_KEY = "data";
	private static final String SOURCE_ID_TAG = "dreamshift:authored_map_source_id";
	/**
	 * tick only does work on server ticks whose count is a multiple of this, so with 20 it skips
	 * 19 of every 20.
	 */
	private static final int RESCAN_INTERVAL_TICKS = 20;
	/**
	 * For each world id, maps source map ids to the resource holding that template; filled lazily
	 * by templates().
	 */
	private static final Map<class_2960, Map<Integer, class_2960>> TEMPLATES_BY_WORLD = new HashMap<>();
	/**
	 * World/source pairs whose template data is already in the server's map storage, so
	 * registerMap reads each template file at most once per cache lifetime.
	 */
	private static final Set<MapKey> REGISTERED_MAPS = new HashSet<>();
	/**
	 * World/source pairs already warned about, so each problem is logged once; clearBrokenMap uses
	 * source id -1 when the stack has no id.
	 */
	private static final Set<MapKey> WARNED_MAPS = new HashSet<>();

	/**
	 * The resource manager the caches were built from; a different instance means resources were
	 * reloaded.
	 */
	private static class_3300 cachedResourceManager;

	private DreamspaceAuthoredMapManager() {
	}

	public static void init() {
		EntityEvent.ADD.register((entity, level) -> {
			if (entity instanceof class_1533 frame && level instanceof class_3218 serverLevel) {
				remapFrame(serverLevel, frame, worldIdFor(serverLevel));
			}
			return EventResult.pass();
		});
		TickEvent.SERVER_POST.register(DreamspaceAuthoredMapManager::tick);
		LifecycleEvent.SERVER_STOPPING.register(server -> clearRuntimeState());
	}

	private static void tick(MinecraftServer server) {
		if (server.method_3780() % RESCAN_INTERVAL_TICKS != 0) {
			return;
		}
		for (class_3218 level : server.method_3738()) {
			Optional<class_2960> worldId = worldIdFor(level);
			// Levels that are not Dreamspaces, or whose world has no templates, are skipped before
			// walking their entities.
			if (!worldId.isEmpty() && !templates(server, worldId.get()).isEmpty()) {
				remapLoadedFrames(level, worldId.get());
			}
		}
	}

	public static void onWorldInstalled(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
		class_3218 level = server.method_3847(dimension);
		if (level == null) {
			return;
		}
		remapLoadedFrames(level, world.id());
	}

	private static void remapLoadedFrames(class_3218 level, class_2960 worldId) {
		for (class_1297 entity : level.method_27909()) {
			if (entity instanceof class_1533 frame) {
				remapFrame(level, frame, Optional.of(worldId));
			}
		}
	}

	/**
	 * Prefers the id of a loaded Dreamspace world for this dimension and falls back to deriving
	 * one from the dimension key; empty means the level is not a Dreamspace.
	 */
	private static Optional<class_2960> worldIdFor(class_3218 level) {
		return DreamspaceWorldManager.getLoadedWorld(level.method_8503(), level.method_27983())
				.map(DreamspaceWorld::id)
				.or(() -> DreamspaceRegistry.worldIdFromDimension(level.method_27983()));
	}

	private static void remapFrame(class_3218 level, class_1533 frame, Optional<class_2960> optionalWorldId) {
		if (optionalWorldId.isEmpty()) {
			return;
		}
		class_2960 worldId = optionalWorldId.get();
		Map<Integer, class_2960> templates = templates(level.method_8503(), worldId);
		if (templates.isEmpty()) {
			return;
		}
		class_1799 stack = frame.method_6940();
		// Only filled map stacks are handled; anything else in the frame is left alone.
		if (!stack.method_31574(class_1802.field_8204)) {
			return;
		}
		class_2487 itemTag = stack.method_7969();
		Integer currentMapId = class_1806.method_8003(stack);
		// A filled map with no tag or no map id cannot be matched to a template, so it is removed
		// from the frame.
		if (itemTag == null || currentMapId == null) {
			clearBrokenMap(frame, worldId, -1, "the filled-map stack has no source map id");
			return;
		}

		boolean hasSourceId = itemTag.method_10573(SOURCE_ID_TAG, 3);
		// A remapped stack keeps its source id in its own tag; on first sight the current map id
		// is the source id. Example: map 7 with no source tag looks up map_7.dat; after remapping
		// to runtime id 412 it holds map 412 and source 7, so later passes still look up 7.
		int sourceId = hasSourceId ? itemTag.method_10550(SOURCE_ID_TAG) : currentMapId;
		class_2960 templateId = templates.get(sourceId);
		if (templateId == null) {
			// A map that was never remapped and matches no template is not authored, so it stays.
			if (hasSourceId) {
				clearBrokenMap(frame, worldId, sourceId, "the packaged map template is missing");
			}
			return;
		}

		DreamspaceAuthoredMapStorage storage = DreamspaceAuthoredMapStorage.get(level.method_8503());
		// The runtime id is persisted per world/source pair, so an authored map keeps the same id
		// across restarts.
		int runtimeId = storage.getOrAllocate(level.method_8503(), worldId, sourceId);
		if (!registerMap(level.method_8503(), worldId, sourceId, runtimeId, templateId)) {
			clearBrokenMap(frame, worldId, sourceId, "the packaged map template could not be loaded");
			return;
		}

		// Writes only when the id differs or the source tag is missing, so rescans leave an
		// already remapped stack untouched.
		if (currentMapId != runtimeId || !hasSourceId) {
			itemTag.method_10569("map", runtimeId);
			itemTag.method_10569(SOURCE_ID_TAG, sourceId);
			frame.method_6933(stack, false);
		}
	}

	private static boolean registerMap(
			MinecraftServer server,
			class_2960 worldId,
			int sourceId,
			int runtimeId,
			class_2960 templateId
	) {
		MapKey key = new MapKey(worldId, sourceId);
		// Already registered during this cache lifetime, so the template is not read again.
		if (REGISTERED_MAPS.contains(key)) {
			return true;
		}
		Optional<class_3298> resource = server.method_34864().method_14486(templateId);
		if (resource.isEmpty()) {
			warnOnce(key, "Packaged Dreamspace map template {} is unavailable.", templateId);
			return false;
		}
		try (InputStream input = resource.get().method_14482()) {
			class_2487 root = class_2507.method_10629(input);
			// The template must hold a compound (tag type 10) under "data", which is parsed as map
			// data.
			if (!root.method_10573(MAP_DATA_KEY, 10)) {
				warnOnce(key, "Packaged Dreamspace map template {} has no data compound.", templateId);
				return false;
			}
			class_22 mapData = class_22.method_32371(root.method_10562(MAP_DATA_KEY));
			// The parsed data is flagged as changed and stored in the overworld's map storage
			// under the name built from the runtime id.
			mapData.method_80();
			server.method_30002().method_17890(class_1806.method_17440(runtimeId), mapData);
			REGISTERED_MAPS.add(key);
			Dreamshift.LOGGER.info("Registered authored Dreamspace map {} source id {} as runtime map id {}.",
					worldId, sourceId, runtimeId);
			return true;
		} catch (IOException | RuntimeException exception) {
			if (WARNED_MAPS.add(key)) {
				Dreamshift.LOGGER.warn("Could not load packaged Dreamspace map template {} for {} source id {}.",
						templateId, worldId, sourceId, exception);
			}
			return false;
		}
	}

	private static Map<Integer, class_2960> templates(MinecraftServer server, class_2960 worldId) {
		// Worlds in this namespace get no templates and are never remapped.
		if ("dreamshiftcustom".equals(worldId.method_12836())) {
			return Map.of();
		}
		class_3300 resourceManager = server.method_34864();
		// Identity comparison: a new resource manager instance invalidates discovered templates,
		// registrations and warnings together.
		if (resourceManager != cachedResourceManager) {
			cachedResourceManager = resourceManager;
			TEMPLATES_BY_WORLD.clear();
			REGISTERED_MAPS.clear();
			WARNED_MAPS.clear();
		}
		// Empty results are cached as well, so a world without templates is not listed again on
		// every scan.
		return TEMPLATES_BY_WORLD.computeIfAbsent(worldId, id -> discoverTemplates(resourceManager, id));
	}

	private static Map<Integer, class_2960> discoverTemplates(class_3300 resourceManager, class_2960 worldId) {
		// Example: a world id with path forest lists dreamspaces/forest/data, keeping only
		// resources in the world id's own namespace.
		String directory = DREAMSPACES_DIRECTORY + "/" + worldId.method_12832() + "/" + MAP_DATA_DIRECTORY;
		String prefix = directory + "/";
		Map<Integer, class_2960> templates = new HashMap<>();
		resourceManager.method_14488(directory, resourceId -> resourceId.method_12836().equals(worldId.method_12836()))
				.keySet()
				.forEach(resourceId -> sourceIdFromResource(resourceId, prefix)
						.ifPresent(sourceId -> templates.put(sourceId, resourceId)));
		return Map.copyOf(templates);
	}

	/**
	 * Accepts only files directly inside the data directory named map_<n>.dat with non-negative n.
	 * Example: map_12.dat gives 12, while map_-3.dat, map_a.dat and sub/map_1.dat give empty.
	 */
	private static Optional<Integer> sourceIdFromResource(class_2960 resourceId, String prefix) {
		String path = resourceId.method_12832();
		if (!path.startsWith(prefix)) {
			return Optional.empty();
		}
		String fileName = path.substring(prefix.length());
		if (fileName.contains("/") || !fileName.startsWith(MAP_FILE_PREFIX) || !fileName.endsWith(MAP_FILE_SUFFIX)) {
			return Optional.empty();
		}
		String sourceId = fileName.substring(MAP_FILE_PREFIX.length(), fileName.length() - MAP_FILE_SUFFIX.length());
		try {
			int parsed = Integer.parseInt(sourceId);
			return parsed >= 0 ? Optional.of(parsed) : Optional.empty();
		} catch (NumberFormatException exception) {
			return Optional.empty();
		}
	}

	/**
	 * Empties the frame every time but logs the reason only once per world/source pair.
	 */
	private static void clearBrokenMap(class_1533 frame, class_2960 worldId, int sourceId, String reason) {
		MapKey key = new MapKey(worldId, sourceId);
		if (WARNED_MAPS.add(key)) {
			Dreamshift.LOGGER.warn("Clearing authored map from item frame {} in {} because {}.",
					frame.method_24515(), worldId, reason);
		}
		frame.method_6933(class_1799.field_8037, false);
	}

	private static void warnOnce(MapKey key, String message, Object argument) {
		if (WARNED_MAPS.add(key)) {
			Dreamshift.LOGGER.warn(message, argument);
		}
	}

	/**
	 * Run on server stop so cached resources and registrations do not carry over to the next
	 * server.
	 */
	private static void clearRuntimeState() {
		cachedResourceManager = null;
		TEMPLATES_BY_WORLD.clear();
		REGISTERED_MAPS.clear();
		WARNED_MAPS.clear();
	}

	private record MapKey(class_2960 worldId, int sourceId) {
	}
}
