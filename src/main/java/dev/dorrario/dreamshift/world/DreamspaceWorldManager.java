/*
 * Finds Dreamspace world templates in resource packs and in a custom folder on disk, parses their
 * JSON metadata into DreamspaceWorld records, picks one by weight, and installs its region, poi
 * and entities files into a dimension's save folder. Every selection or lookup goes through
 * refresh, which rescans only when the resource manager instance changes or nothing is known yet.
 * An install copies files, then either finalizes at once when the level is loaded or queues a
 * PendingInstall. The server post-tick advances that entry until the level appears, generation
 * finishes, or 600 ticks pass. Static maps keyed by dimension hold pending installs, failures,
 * suspension and portal-sync deadlines and queued clears, and server stop empties them.
 */
package dev.dorrario.dreamshift.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3518;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceWorldManager {
    /**
     * One shared Gson turns each metadata file into a plain JsonElement. All typed reading and
     * validation is then done by hand in the read methods below, so no custom type adapters are
     * involved.
     */
    private static final Gson GSON = new Gson();
    /**
     * Resource folder searched in every pack. A world id is the first path segment under it:
     * dreamspaces/foo/region/r.0.0.mca belongs to world foo in the resource's namespace.
     */
    private static final String DIRECTORY = "dreamspaces";
    /**
     * Folder under the game folder that holds folder-based worlds. Ids found there are given the
     * dreamshiftcustom namespace by customWorldId.
     */
    private static final String CUSTOM_DIRECTORY = "custom_dreamspaces";
    private static final String METADATA_FILE = "dreamspace.json";
    private static final String LEVEL_FILE = "level.dat";
    /**
     * Only these three subfolders, region, poi and entities, are copied into a dimension or
     * emptied from it. level.dat and dreamspace.json are read for discovery and spawn data but are
     * never copied by this code.
     */
    private static final String REGION_DIRECTORY = "region";
    private static final String POI_DIRECTORY = "poi";
    private static final String ENTITIES_DIRECTORY = "entities";
    /**
     * Age limit measured against the method_8510 reading stored when the install was queued. An
     * entry older than 600 is dropped and its dimension recorded in FAILED_INSTALLS.
     */
    public static final int INSTALL_TIMEOUT_TICKS = 600;
    /** Minimum delay after a player exits before the vacant loaded level may be suspended. */
    public static final int POST_EXIT_SUSPEND_DELAY_TICKS = 40;
    /** Ticks to wait after an install before authored portals may sync. */
    public static final int POST_EXPOSURE_PORTAL_SYNC_DELAY_TICKS = 5;
    /**
     * Immutable snapshot that refresh replaces as a whole. A reader never sees a half-built map,
     * and a key set taken earlier keeps showing the old worlds after a rescan.
     */
    private static Map<class_2960, DreamspaceWorld> worlds = Map.of();
    /**
     * Maps each custom world id to its source folder from the latest discovery. customWorldRoot
     * refuses any id missing here, so a folder added after discovery cannot be installed until the
     * next rescan.
     */
    private static Map<class_2960, Path> customWorldRoots = Map.of();
    /**
     * Identity of the resource manager that produced the snapshot. refresh compares it with ==, so
     * a new instance after a reload triggers rediscovery.
     */
    private static class_3300 cachedResourceManager;
    /**
     * Dimensions queued by clearWhenVacant. Each tick clears them once isReadyForReplacement
     * passes, and only entries holding TRUE are acted on.
     */
    private static final Map<class_5321<class_1937>, Boolean> clearPendingByDimension = new HashMap<>();
    /**
     * Earliest method_8510 reading at which suspendDimension may unload a dimension. Each player
     * exit can push it later, and a successful suspension removes it.
     */
    private static final Map<class_5321<class_1937>, Long> SUSPEND_NOT_BEFORE = new HashMap<>();
    /**
     * Holds set by finalizeInstall. isReadyForPortalSync answers false until the reading reaches
     * the stored value, then removes the entry.
     */
    private static final Map<class_5321<class_1937>, Long> PORTAL_SYNC_NOT_BEFORE = new HashMap<>();
    /**
     * Installs waiting for the dimension to be exposed or for familiar generation to finish,
     * advanced once per server tick. A dimension has at most one entry, and while it exists
     * isInstallInProgress returns true.
     */
    private static final Map<class_5321<class_1937>, PendingInstall> PENDING_INSTALLS = new HashMap<>();
    /**
     * Dimensions whose last install timed out, lost its template or failed generation.
     * consumeInstallFailure reads and clears the flag in one step, and startInstall clears it
     * before a new attempt.
     */
    private static final Set<class_5321<class_1937>> FAILED_INSTALLS = new HashSet<>();

    /**
     * Immutable state of one queued install. tickPendingInstalls changes the phase or the exposure
     * count by putting a new record and copies startedGameTime along, so the 600 limit covers the
     * whole install. generationContextId is null for copied or resumed templates and set for
     * familiar generation.
     */
    private record PendingInstall(class_2960 worldId, InstallPhase phase, long startedGameTime,
                                  int dimensionExposeAttempts, UUID generationContextId) {}

    /**
     * Forgets a queued install, its failure flag and its portal-sync hold without touching files
     * or the familiar generator. Callers that own generation state also call
     * FamiliarBackroomsGenerator.releaseDimension, as clearDreamspaceContent and retireVacantWorld
     * do.
     */
    public static void cancelPendingInstall(class_5321<class_1937> dimension) {
        PENDING_INSTALLS.remove(dimension);
        FAILED_INSTALLS.remove(dimension);
        PORTAL_SYNC_NOT_BEFORE.remove(dimension);
    }

    /**
     * Only used in the timeout log message. tickPendingInstalls decides each step from whether the
     * level is loaded and whether generationContextId is set, not from this value.
     */
    private enum InstallPhase {
        AWAITING_DIMENSION,
        GENERATING
    }

    /**
     * Result of readPortalPlaneBounds: the centre of the portal face plus its width and height in
     * blocks, ready to become a DreamspacePortalPlane.
     */
    private record PortalPlaneBounds(class_243 center, double width, double height) {
    }

    /**
     * All state is static and shared, so the class is never instantiated.
     */
    private DreamspaceWorldManager() {
    }

    /**
     * Must run once at startup. It creates the custom folder, runs tick after every server tick,
     * discovers templates when a server starts, and on stopping drops every per-server map so a
     * later server in the same process starts empty.
     */
    public static void init() {
        ensureCustomDirectory();
        TickEvent.SERVER_POST.register(DreamspaceWorldManager::tick);
        LifecycleEvent.SERVER_STARTED.register(DreamspaceWorldManager::refresh);
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            // Resetting both cachedResourceManager and worlds means the next refresh cannot match
            // the old cache, so the next server always rescans its own resources.
            clearPendingByDimension.clear();
            SUSPEND_NOT_BEFORE.clear();
            PORTAL_SYNC_NOT_BEFORE.clear();
            PENDING_INSTALLS.clear();
            FAILED_INSTALLS.clear();
            cachedResourceManager = null;
            worlds = Map.of();
            customWorldRoots = Map.of();
            // Generator contexts and dynamic dimension bookkeeping belong to the stopping server,
            // so they are reset together with the maps above.
            FamiliarBackroomsGenerator.clearAll();
            DreamspaceDynamicDimensions.reset();
        });
    }

    /**
     * True from the moment an install is queued until tickPendingInstalls finalizes it, times it
     * out or fails it. An install that finalizes within the same call that started it never shows
     * up here.
     */
    public static boolean isInstallInProgress(class_5321<class_1937> dimension) {
        return PENDING_INSTALLS.containsKey(dimension);
    }

    /**
     * Set.remove both reports and clears the flag, so a given failure is reported to at most one
     * caller.
     */
    public static boolean consumeInstallFailure(class_5321<class_1937> dimension) {
        return FAILED_INSTALLS.remove(dimension);
    }

    /**
     * With no hold recorded, sync may go ahead. Otherwise the answer is false until the reading
     * reaches the stored value, and the first call at or after it removes the hold. For example, a
     * finalize at 100 stores 105: calls at 100 to 104 return false, and a call at 105 returns true
     * and clears the entry.
     */
    public static boolean isReadyForPortalSync(MinecraftServer server, class_5321<class_1937> dimension) {
        Long notBefore = PORTAL_SYNC_NOT_BEFORE.get(dimension);
        if (notBefore == null) {
            return true;
        }
        if (server.method_30002().method_8510() < notBefore) {
            return false;
        }
        PORTAL_SYNC_NOT_BEFORE.remove(dimension);
        return true;
    }

    /**
     * Same comparison as isReadyForPortalSync, but it never removes the entry, so it can be polled
     * without using up the hold. A hold whose time has passed reads as not pending even before it
     * is removed.
     */
    public static boolean isPortalSyncPending(MinecraftServer server, class_5321<class_1937> dimension) {
        Long notBefore = PORTAL_SYNC_NOT_BEFORE.get(dimension);
        return notBefore != null && server.method_30002().method_8510() < notBefore;
    }

    /**
     * Merging with max keeps the later deadline. An exit read at 500 gives 540; if 560 is already
     * stored, it stays 560, and an older 520 is raised to 540.
     */
    public static void deferSuspensionAfterExit(MinecraftServer server, class_5321<class_1937> dimension) {
        long notBefore = server.method_30002().method_8510() + POST_EXIT_SUSPEND_DELAY_TICKS;
        SUSPEND_NOT_BEFORE.merge(dimension, notBefore, Math::max);
    }

    /**
     * Unloads a vacant level but keeps its files. It returns early while
     * method_3760().method_14574() is above zero, before the post-exit deadline, while an install,
     * reset, slippage or transaction still involves the dimension, or when the level is not loaded
     * or holds players. Only when every check passes does it drop the deadline and tear the level
     * down.
     */
    public static void suspendDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        if (server.method_3760().method_14574() > 0) {
            return;
        }
        Long notBefore = SUSPEND_NOT_BEFORE.get(dimension);
        if (notBefore != null && server.method_30002().method_8510() < notBefore) {
            return;
        }
        if (isInstallInProgress(dimension)
                || DreamspaceRuntimeManager.isResetBlocked(dimension)
                || DreamspaceRuntimeManager.hasOpenSlippageTo(dimension)
                || SlippageManager.hasOpenSlippageToDimension(server, dimension)
                || DreamspaceRuntimeManager.hasPendingTransaction(dimension)) {
            return;
        }
        class_3218 level = server.method_3847(dimension);
        if (level == null || hasPlayersInDimension(server, dimension)) {
            return;
        }
        Dreamshift.LOGGER.info("Suspending vacant Dreamspace {} (unloading level, retaining disk).",
                dimension.method_29177());
        SUSPEND_NOT_BEFORE.remove(dimension);
        // The order matters: portal state is told first, then storage is flushed while the level
        // object still exists, and removal of the level comes last.
        DreamspaceAuthoredPortalManager.onWorldCleared(server, dimension);
        DreamspaceStorageFlusher.flushBeforeWorldDataReplace(level);
        DreamspaceDynamicDimensions.removeIfLoaded(level);
    }

    /**
     * Reads the current snapshot without calling refresh, so it answers false for every id before
     * the first discovery.
     */
    public static boolean isKnownWorld(class_2960 worldId) {
        return worlds.containsKey(worldId);
    }

    /**
     * Returns the key set of the immutable snapshot. It is read-only and does not follow a later
     * refresh, which swaps in a new map instead of changing this one.
     */
    public static Set<class_2960> knownWorldIds() {
        return worlds.keySet();
    }

    /**
     * Resolved from the game folder on each call. normalize removes redundant segments, so the
     * startsWith test in customWorldRoot compares paths of the same shape.
     */
    public static Path customDreamspaceDirectory() {
        return Platform.getGameFolder().resolve(CUSTOM_DIRECTORY).normalize();
    }

    /**
     * Weighted pick among packaged templates with no player preference. The overload below avoids
     * one id unless that id is the only candidate.
     */
    public static Optional<DreamspaceWorld> getDefaultWorld(MinecraftServer server) {
        return selectPackaged(server, null);
    }

    public static Optional<DreamspaceWorld> getDefaultWorld(MinecraftServer server, class_2960 excludeWorldId) {
        return selectPackaged(server, excludeWorldId);
    }

    /** Full ordinary slip selection: packaged plus any familiar-generated template. */
    public static Optional<DreamspaceWorld> selectForOrdinarySlip(
            class_3222 player,
            SlipReason reason,
            class_2960 excludeWorldId) {
        // Eligibility is checked once per call. Familiar templates join the pool only when it
        // holds, while packaged templates are always candidates.
        boolean familiar = FamiliarBackroomsGenerator.isEligible(player, reason);
        return selectWeighted(
                player.method_5682(),
                player.method_5667(),
                excludeWorldId,
                w -> w.generationType() == DreamspaceGenerationType.PACKAGED
                        || (familiar && w.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS));
    }

    /**
     * A null player id skips the visit-history step in selectWeighted, so every packaged candidate
     * keeps its plain weight.
     */
    public static Optional<DreamspaceWorld> selectPackaged(MinecraftServer server, class_2960 excludeWorldId) {
        return selectWeighted(
                server,
                null,
                excludeWorldId,
                w -> w.generationType() == DreamspaceGenerationType.PACKAGED);
    }

    /** Packaged-only selection biased towards the player's least visited worlds. */
    public static Optional<DreamspaceWorld> selectPackaged(class_3222 player, class_2960 excludeWorldId) {
        // Passing the player's method_5667 value lets selectWeighted consult that player's
        // recorded visits before drawing.
        return selectWeighted(
                player.method_5682(),
                player.method_5667(),
                excludeWorldId,
                w -> w.generationType() == DreamspaceGenerationType.PACKAGED);
    }

    /** Slippage variant of ordinary selection (includes familiar backrooms when face matches). */
    public static Optional<DreamspaceWorld> selectForSlippage(
            class_3218 source,
            SlippageFace face,
            class_2960 excludeWorldId) {
        // Delegates with a null preference id, so the pick uses weights only and ignores any
        // player's visit history.
        return selectForSlippage(source, face, excludeWorldId, null);
    }

    public static Optional<DreamspaceWorld> selectForSlippage(
            class_3218 source,
            SlippageFace face,
            class_2960 excludeWorldId,
            UUID preferencePlayerId) {
        // Eligibility comes from the source level and the slippage face rather than a player.
        // preferencePlayerId may be null, which turns off visit-based preference.
        boolean familiar = FamiliarBackroomsGenerator.isEligible(source, face);
        return selectWeighted(
                source.method_8503(),
                preferencePlayerId,
                excludeWorldId,
                w -> w.generationType() == DreamspaceGenerationType.PACKAGED
                        || (familiar && w.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS));
    }

    /**
     * Refreshes the catalogue, then keeps worlds that are enabled, have positive weight and no
     * requiredItem, pass filter, and differ from excludeWorldId. It may reshape the list by visit
     * history and then draws one by cumulative weight. A world with weight 0 or a requiredItem is
     * never returned here.
     */
    private static Optional<DreamspaceWorld> selectWeighted(
            MinecraftServer server,
            UUID preferencePlayerId,
            class_2960 excludeWorldId,
            Predicate<DreamspaceWorld> filter) {
        refresh(server);
        List<DreamspaceWorld> choices = worlds.values().stream()
                .filter(DreamspaceWorld::enabled)
                .filter(world -> world.weight() > 0)
                .filter(world -> world.requiredItem().isEmpty())
                .filter(filter)
                .filter(world -> excludeWorldId == null || !excludeWorldId.equals(world.id()))
                .toList();
        // When the excluded world is the only candidate, allow it again rather than selecting nothing.
        if (choices.isEmpty() && excludeWorldId != null) {
            choices = worlds.values().stream()
                    .filter(DreamspaceWorld::enabled)
                    .filter(world -> world.weight() > 0)
                    .filter(world -> world.requiredItem().isEmpty())
                    .filter(filter)
                    .toList();
        }
        // The list returned by preferLeastVisited replaces choices outright, so its contents and
        // weights decide the draw below.
        if (preferencePlayerId != null) {
            choices = DreamspaceVisitPreference.preferLeastVisited(
                    choices,
                    world -> FamiliarityTracker.dreamspaceVisits(server, preferencePlayerId, world.id()));
        }
        // Empty choices sum to 0 and give an empty result, so the random call below never receives
        // 0 as its bound.
        int totalWeight = choices.stream().mapToInt(DreamspaceWorld::weight).sum();
        if (totalWeight <= 0) {
            return Optional.empty();
        }

        // Cumulative draw, traced with A of weight 3 followed by B of weight 1, total 4. A roll of
        // 2 gives 2 - 3 = -1, so A is chosen. A roll of 3 leaves 0 after A and -1 after B, so B is
        // chosen. Each world gets as many roll values as its weight, and list order only decides
        // which values map to which world.
        int roll = server.method_30002().method_8409().method_43048(totalWeight);
        for (DreamspaceWorld world : choices) {
            roll -= world.weight();
            if (roll < 0) {
                return Optional.of(world);
            }
        }
        return Optional.empty();
    }

    /**
     * Refreshes only when the snapshot is empty, unlike getWorld, so frequent calls stay cheap.
     * The template id remembered in DreamspaceWorldMemory is looked up in worlds. An id that is no
     * longer discovered gives null from worlds::get, which Optional.map turns into empty.
     */
    public static Optional<DreamspaceWorld> getLoadedWorld(MinecraftServer server, class_5321<class_1937> dimension) {
        if (worlds.isEmpty()) {
            refresh(server);
        }
        return DreamspaceWorldMemory.get(server).loadedWorld(dimension).map(worlds::get);
    }

    /**
     * Derives the template id from the player's dimension key through DreamspaceRegistry rather
     * than from DreamspaceWorldMemory, then resolves it with getWorld, which refreshes.
     */
    public static Optional<DreamspaceWorld> getLoadedWorldForPlayer(class_3222 player) {
        return DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983())
                .flatMap(worldId -> getWorld(player.method_5682(), worldId));
    }

    /**
     * Refreshes first, so the answer reflects the latest resource reload, and gives empty for an
     * unknown id.
     */
    public static Optional<DreamspaceWorld> getWorld(MinecraftServer server, class_2960 id) {
        refresh(server);
        return Optional.ofNullable(worlds.get(id));
    }

    /**
     * Sorting by the ids' string form gives a stable listing order, for example a:b before a:c,
     * independent of discovery order.
     */
    public static List<class_2960> getWorldIds(MinecraftServer server) {
        refresh(server);
        return worlds.keySet().stream()
                .sorted(Comparator.comparing(class_2960::toString))
                .toList();
    }

    /**
     * Installs into the template's own dimensionKey. The three-argument form below lets a caller
     * target another dimension with the same template.
     */
    public static boolean ensureInstalled(MinecraftServer server, DreamspaceWorld world) {
        return ensureInstalled(server, world, world.dimensionKey());
    }

    /**
     * Guards run in this order. A generated template is refused and must go through
     * ensureGeneratedInstalled. A matching template that is already installed returns true without
     * copying. A running reset or a dimension that is still in use refuses. Passing true to
     * isReadyForReplacement waives the SlippageManager check and the pending-transaction check,
     * but players inside still block.
     */
    public static boolean ensureInstalled(MinecraftServer server, DreamspaceWorld world, class_5321<class_1937> dimension) {
        if (world.isGenerated()) {
            Dreamshift.LOGGER.error(
                    "Generated Dreamspace {} requires a familiar generation context; refusing packaged install.",
                    world.id());
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            Dreamshift.LOGGER.warn("Dreamspace {} cannot be installed yet because a reset is in progress.",
                    dimension.method_29177());
            return false;
        }
        if (!isReadyForReplacement(server, dimension, true)) {
            Dreamshift.LOGGER.warn("Dreamspace {} cannot be installed yet because it is still active.",
                    dimension.method_29177());
            return false;
        }
        // true means the template is installed now. false covers both a refusal and an install
        // that is queued and still waiting for the dimension.
        return installWorld(server, dimension, world);
    }

    /**
     * Uses the same guards as ensureInstalled but refuses without logging, and only accepts
     * FAMILIAR_BACKROOMS templates. installGeneratedWorld only starts generation; completion
     * happens over later ticks.
     */
    public static boolean ensureGeneratedInstalled(
            MinecraftServer server,
            DreamspaceWorld world,
            class_5321<class_1937> dimension,
            FamiliarBackroomsGenerator.GenerationContext context) {
        if (world.generationType() != DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            Dreamshift.LOGGER.error("Dreamspace {} is not a familiar generated world.", world.id());
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            return false;
        }
        if (!isReadyForReplacement(server, dimension, true)) {
            return false;
        }
        return installGeneratedWorld(server, dimension, world, context);
    }

    /**
     * Reinstalls a packaged template. It needs canReset, a known non-generated template, and
     * strict readiness: the two-argument isReadyForReplacement lets open slippages and pending
     * transactions block the reset.
     */
    public static boolean resetToTemplate(MinecraftServer server, class_5321<class_1937> dimension, class_2960 worldId) {
        if (!DreamspaceRuntimeManager.canReset(dimension)) {
            return false;
        }
        Optional<DreamspaceWorld> world = getWorld(server, worldId);
        if (world.isEmpty() || world.get().isGenerated()) {
            return false;
        }
        if (!isReadyForReplacement(server, dimension)) {
            return false;
        }

        Path destination = destinationRoot(server, dimension);
        Dreamshift.LOGGER.info("Reset Dreamspace {} folder at {}", dimension.method_29177(), destination);
        // When progress is preserved and the same template is remembered, installWorld() resumes
        // the saved content rather than copying again. Otherwise a live copy of the same template
        // is copied over again.
        if (isInstallComplete(server, dimension, world.get())
                && !canResumeSavedInstall(server, dimension, world.get())) {
            // installWorld would return true at once for a complete install, so startInstall is
            // called directly to force a fresh copy over the live content.
            return startInstall(server, dimension, world.get());
        }
        return installWorld(server, dimension, world.get());
    }

    /**
     * Deletes the dimension's chunk data and forgets its installed template.
     * A live dynamic level must be removed first; until then the clear is deferred.
     */
    public static boolean clearDreamspaceContent(MinecraftServer server, class_5321<class_1937> dimension) {
        // Drops every queued action for the dimension first, so a clear overrides a pending
        // install, a suspension deadline, an earlier queued clear and any familiar generation
        // bound to it.
        clearPendingByDimension.remove(dimension);
        SUSPEND_NOT_BEFORE.remove(dimension);
        cancelPendingInstall(dimension);
        FamiliarBackroomsGenerator.releaseDimension(dimension);
        class_3218 level = server.method_3847(dimension);
        if (level != null) {
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(level);
            DreamspaceDynamicDimensions.removeIfLoaded(level);
            // removeIfLoaded may leave a dynamic level in place. Checking method_3847 again
            // detects that, and the files are left alone while that level could still use them.
            // Legacy shared dimensions go on to be cleared in place after the flush.
            if (server.method_3847(dimension) != null
                    && !DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
                Dreamshift.LOGGER.info(
                        "Deferring Dreamspace {} content clear until its live level can be removed safely.",
                        dimension.method_29177());
                return false;
            }
        }
        // Files are deleted before memory and listeners are updated, so an IOException leaves
        // DreamspaceWorldMemory still naming the old template and the listeners unnotified.
        Path destination = destinationRoot(server, dimension);
        try {
            clearDreamspaceContent(destination);
            DreamspaceWorldMemory.get(server).clearLoaded(dimension);
            DreamspaceAuthoredPortalManager.onWorldCleared(server, dimension);
            DreamspaceEnvironmentManager.onWorldCleared(server, dimension);
            Dreamshift.LOGGER.info("Cleared Dreamspace {} content in {}.", dimension.method_29177(), destination);
            return true;
        } catch (IOException exception) {
            Dreamshift.LOGGER.error("Failed to clear Dreamspace {} content in {}.",
                    dimension.method_29177(), destination, exception);
            return false;
        }
    }

    /**
     * Forgets the installed template of an unloaded, vacant dimension without
     * touching its files, so the next entry installs the template again.
     * Dimensions whose progress is preserved are left alone.
     */
    public static boolean retireVacantWorld(MinecraftServer server, class_5321<class_1937> dimension) {
        // Refuses while the level is loaded, any player is in the dimension, or progress is
        // preserved. Otherwise it drops the same queued state a clear does and forgets the
        // remembered template. isInstallComplete and canResumeSavedInstall then both fail, so the
        // next install copies the template afresh over the kept files.
        if (server.method_3847(dimension) != null || hasPlayersInDimension(server, dimension)) {
            return false;
        }
        if (DreamspaceWorldManager.shouldPreserveDreamspaceProgress(dimension)) {
            return false;
        }
        clearPendingByDimension.remove(dimension);
        SUSPEND_NOT_BEFORE.remove(dimension);
        cancelPendingInstall(dimension);
        FamiliarBackroomsGenerator.releaseDimension(dimension);
        DreamspaceWorldMemory.get(server).clearLoaded(dimension);
        DreamspaceAuthoredPortalManager.onWorldCleared(server, dimension);
        DreamspaceEnvironmentManager.onWorldCleared(server, dimension);
        Dreamshift.LOGGER.info("Retired vacant Dreamspace {}; template data will be replaced on next entry.",
                dimension.method_29177());
        return true;
    }

    /**
     * Queues the clear and runs a full tick at once. A dimension that is already replaceable is
     * cleared during this call; otherwise the server post-tick tries again every tick until it is.
     */
    public static void clearWhenVacant(MinecraftServer server, class_5321<class_1937> dimension) {
        clearPendingByDimension.put(dimension, true);
        tick(server);
    }

    /**
     * Strict form: players, any open slippage into the dimension and any pending transaction all
     * block replacement.
     */
    public static boolean isReadyForReplacement(MinecraftServer server, class_5321<class_1937> dimension) {
        return isReadyForReplacement(server, dimension, false);
    }

    /**
     * && binds tighter than ||, so the flag only waives the SlippageManager slippage check and the
     * pending-transaction check. Players inside and DreamspaceRuntimeManager slippages always
     * block. An unloaded level is ready. A loaded dynamic level never is, and a loaded legacy
     * shared level is ready only when it has no players and its IO workers are idle.
     */
    private static boolean isReadyForReplacement(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            boolean allowCurrentOpenTransaction) {
        if (DreamspaceRuntimeManager.hasPlayersInside(dimension)
                || DreamspaceRuntimeManager.hasOpenSlippageTo(dimension)
                || !allowCurrentOpenTransaction
                && SlippageManager.hasOpenSlippageToDimension(server, dimension)
                || !allowCurrentOpenTransaction
                && DreamspaceRuntimeManager.hasPendingTransaction(dimension)) {
            return false;
        }
        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            return true;
        }
        // Dynamic dimensions can only be replaced once their live level has been unloaded.
        if (!DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return false;
        }
        return !hasPlayersInDimension(server, dimension)
                && DreamspaceStorageFlusher.areIoWorkersIdle(level);
    }

    /**
     * Reports whether players, slippages or pending transactions still depend on
     * the dimension's files.
     */
    public static boolean isDimensionOccupiedOnDisk(class_5321<class_1937> dimension) {
        // Unlike isReadyForReplacement, it ignores whether the level is loaded and leaves out the
        // SlippageManager check, looking only at DreamspaceRuntimeManager state.
        return DreamspaceRuntimeManager.hasPlayersInside(dimension)
                || DreamspaceRuntimeManager.hasOpenSlippageTo(dimension)
                || DreamspaceRuntimeManager.hasPendingTransaction(dimension);
    }

    /**
     * The cache key is the identity of the resource manager. A new instance after a reload, or an
     * empty snapshot, forces a rescan, so a catalogue in which discovery finds nothing is
     * rescanned on every call.
     */
    private static void refresh(MinecraftServer server) {
        class_3300 resourceManager = server.method_34864();
        if (resourceManager == cachedResourceManager && !worlds.isEmpty()) {
            return;
        }

        Map<class_2960, DreamspaceWorld> discovered = discover(resourceManager);
        // Map.copyOf publishes an immutable snapshot, while the LinkedHashMap still holds
        // discovery order when its keys go to setDiscovered.
        worlds = Map.copyOf(discovered);
        cachedResourceManager = resourceManager;
        DreamspaceWorldMemory.get(server).setDiscovered(discovered.keySet());
    }

    /**
     * Runs after every server tick in a fixed order: advance pending installs, suspend vacant
     * levels, then carry out queued clears for dimensions that have become replaceable.
     */
    private static void tick(MinecraftServer server) {
        tickPendingInstalls(server);
        tickVacantLoadedDimensions(server);

        // Iterates a copy because clearDreamspaceContent removes its own dimension from
        // clearPendingByDimension, which would break iteration over the live map.
        for (Map.Entry<class_5321<class_1937>, Boolean> entry : new HashMap<>(clearPendingByDimension).entrySet()) {
            class_5321<class_1937> dimension = entry.getKey();
            if (Boolean.TRUE.equals(entry.getValue()) && isReadyForReplacement(server, dimension)) {
                clearDreamspaceContent(server, dimension);
            }
        }
    }

    /**
     * Each entry ends one of these ways per tick: timed out, template gone, level still absent
     * (exposure requested again, count raised), generation failed, generation still running, or
     * finalized. put on an existing key is not a structural change to a HashMap, so the iterator
     * does not throw ConcurrentModificationException. Removals go through iterator.remove.
     */
    private static void tickPendingInstalls(MinecraftServer server) {
        if (PENDING_INSTALLS.isEmpty()) {
            return;
        }
        long now = server.method_30002().method_8510();
        Iterator<Map.Entry<class_5321<class_1937>, PendingInstall>> iterator = PENDING_INSTALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_5321<class_1937>, PendingInstall> entry = iterator.next();
            class_5321<class_1937> dimension = entry.getKey();
            PendingInstall install = entry.getValue();
            // The test is strictly greater. An install started at 1000 still runs at 1600 and
            // times out at 1601.
            if (now - install.startedGameTime() > INSTALL_TIMEOUT_TICKS) {
                iterator.remove();
                FAILED_INSTALLS.add(dimension);
                // Familiar installs also tell the generator that their context failed. Copied and
                // resumed templates carry a null id and skip this call.
                if (install.generationContextId() != null) {
                    FamiliarBackroomsGenerator.markFailed(install.generationContextId());
                }
                Dreamshift.LOGGER.error(
                        "Dreamspace {} install timed out after {} ticks in phase {} ({} exposure attempts).",
                        dimension.method_29177(), now - install.startedGameTime(),
                        install.phase(), install.dimensionExposeAttempts());
                continue;
            }
            // getWorld refreshes, so a resource reload that removes the template aborts the
            // install on the next tick instead of finalizing a world that no longer exists.
            Optional<DreamspaceWorld> world = getWorld(server, install.worldId());
            if (world.isEmpty()) {
                iterator.remove();
                FAILED_INSTALLS.add(dimension);
                if (install.generationContextId() != null) {
                    FamiliarBackroomsGenerator.markFailed(install.generationContextId());
                }
                Dreamshift.LOGGER.error(
                        "Dreamspace {} install aborted because template {} is no longer available.",
                        dimension.method_29177(), install.worldId());
                continue;
            }
            class_3218 level = server.method_3847(dimension);
            // Exposure is requested again on every tick until the level appears. The attempt count
            // only appears in this log and in the timeout message.
            if (level == null) {
                Dreamshift.LOGGER.info(
                        "Dreamspace {} install phase: awaiting dimension exposure (attempt {})",
                        dimension.method_29177(), install.dimensionExposeAttempts() + 1);
                DreamspaceDynamicDimensions.requestExposure(server, dimension);
                PENDING_INSTALLS.put(dimension, new PendingInstall(
                        install.worldId(), InstallPhase.AWAITING_DIMENSION,
                        install.startedGameTime(), install.dimensionExposeAttempts() + 1,
                        install.generationContextId()));
                continue;
            }
            if (install.generationContextId() != null) {
                FamiliarBackroomsGenerator.GenerationStep step =
                        FamiliarBackroomsGenerator.generateBatch(level, install.generationContextId());
                // On FAILED the generator is not told through markFailed, unlike the timeout and
                // missing-template paths. The entry is simply dropped and the dimension flagged.
                if (step == FamiliarBackroomsGenerator.GenerationStep.FAILED) {
                    iterator.remove();
                    FAILED_INSTALLS.add(dimension);
                    continue;
                }
                // IN_PROGRESS keeps the entry with its original start time, so one batch runs per
                // tick until generation finishes or the 600 limit ends it.
                if (step == FamiliarBackroomsGenerator.GenerationStep.IN_PROGRESS) {
                    PENDING_INSTALLS.put(dimension, new PendingInstall(
                            install.worldId(), InstallPhase.GENERATING,
                            install.startedGameTime(), install.dimensionExposeAttempts(),
                            install.generationContextId()));
                    continue;
                }
            }
            // The entry is removed before finalizeInstall, so isInstallInProgress already returns
            // false while the install listeners run.
            iterator.remove();
            finalizeInstall(server, dimension, world.get(), level);
        }
    }

    /**
     * Decision order: generated templates are refused; a matching install already present returns
     * true; preserved saved content is resumed; an install already pending for the dimension
     * returns false whatever its template; only then does a fresh copy begin.
     */
    private static boolean installWorld(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        if (world.isGenerated()) {
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (canResumeSavedInstall(server, dimension, world)) {
            return resumeSavedInstall(server, dimension, world);
        }
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        if (pending != null) {
            if (!pending.worldId().equals(world.id())) {
                Dreamshift.LOGGER.warn(
                        "Dreamspace {} install already pending for {}; refusing conflicting install for {}.",
                        dimension.method_29177(), pending.worldId(), world.id());
                return false;
            }
            return false;
        }
        return startInstall(server, dimension, world);
    }

    /**
     * True only when progress preservation applies and memory still names this same template for
     * the dimension. The level does not need to be loaded.
     */
    private static boolean canResumeSavedInstall(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld targetWorld) {
        return shouldPreserveDreamspaceProgress(dimension)
                && getLoadedWorld(server, dimension)
                        .map(loaded -> loaded.id().equals(targetWorld.id()))
                        .orElse(false);
    }

    /**
     * Reattaches a preserved Dreamspace to its saved content without copying the
     * template again, exposing the dynamic dimension when it is not loaded.
     */
    private static boolean resumeSavedInstall(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld world) {
        // A queued install for the dimension is never overridden. A conflicting template is
        // logged, but the result is false in both cases.
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        if (pending != null) {
            if (!pending.worldId().equals(world.id())) {
                Dreamshift.LOGGER.warn(
                        "Dreamspace {} resume already pending for {}; refusing conflicting install for {}.",
                        dimension.method_29177(), pending.worldId(), world.id());
            }
            return false;
        }
        // With the level loaded there is nothing to copy or wait for, so the install is finalized
        // at once.
        class_3218 level = server.method_3847(dimension);
        if (level != null) {
            return finalizeInstall(server, dimension, world, level);
        }
        // A legacy shared dimension that is not loaded is not exposed through
        // DreamspaceDynamicDimensions here, so the call returns false with nothing queued.
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return false;
        }
        long now = server.method_30002().method_8510();
        // The entry is queued before requestExposure, so if exposure does not load the level right
        // away the tick loop finishes the resume. The 600 limit still applies.
        PENDING_INSTALLS.put(dimension, new PendingInstall(
                world.id(),
                InstallPhase.AWAITING_DIMENSION,
                now,
                0,
                null));
        Dreamshift.LOGGER.info("Dreamspace {} install phase: reusing saved content for {}", dimension.method_29177(), world.id());
        DreamspaceDynamicDimensions.requestExposure(server, dimension);
        // Read again after the request because exposure may load the level during the call. In
        // that case the queue entry is dropped and finalizing happens now.
        level = server.method_3847(dimension);
        if (level != null) {
            PENDING_INSTALLS.remove(dimension);
            return finalizeInstall(server, dimension, world, level);
        }
        return false;
    }

    /**
     * The config flag covers only dimensions that DreamspaceRegistry does not count as instance
     * dimensions. Instance dimensions are always treated as resettable.
     */
    private static boolean shouldPreserveDreamspaceProgress(class_5321<class_1937> dimension) {
        return DreamshiftConfig.get().preventDreamspacesFromResetting
                && !DreamspaceRegistry.isInstanceDimension(dimension);
    }

    /**
     * Does nothing while method_3760().method_14574() is above zero. Otherwise each loaded dynamic
     * Dreamspace level with no install, reset, session reference or players is offered to
     * suspendDimension, which applies its own further checks and the post-exit delay.
     */
    private static void tickVacantLoadedDimensions(MinecraftServer server) {
        if (server.method_3760().method_14574() > 0) {
            return;
        }

        // Suspension removes loaded levels, so do not mutate the live level map
        // while iterating it.
        List<class_3218> loadedLevels = new ArrayList<>();
        for (class_3218 level : server.method_3738()) {
            loadedLevels.add(level);
        }
        for (class_3218 level : loadedLevels) {
            class_5321<class_1937> dimension = level.method_27983();
            if (!DreamspaceRegistry.isDreamspaceDimension(dimension)
                    || DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())
                    || isInstallInProgress(dimension)
                    || DreamspaceRuntimeManager.isResetBlocked(dimension)
                    || DreamspaceSessionManager.hasSessionReference(dimension)
                    || hasPlayersInDimension(server, dimension)) {
                continue;
            }
            suspendDimension(server, dimension);
        }
    }

    /**
     * Needs both a loaded level and memory naming the same template. Files on disk do not count,
     * so an installed but unloaded dimension reads as incomplete.
     */
    private static boolean isInstallComplete(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            return false;
        }
        return getLoadedWorld(server, dimension)
                .map(loadedWorld -> loadedWorld.id().equals(world.id()))
                .orElse(false);
    }

    /**
     * Clears any old failure flag first, so a failure from an earlier attempt is not reported
     * against this one.
     */
    private static boolean startInstall(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        FAILED_INSTALLS.remove(dimension);
        Dreamshift.LOGGER.info(
                "Dreamspace {} install phase: begin template {}",
                dimension.method_29177(),
                world.id());

        class_3218 existingLevel = server.method_3847(dimension);
        // A live dynamic level blocks the copy, and nothing is queued. The caller has to try again
        // once the level has been removed.
        if (existingLevel != null) {
            if (!DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
                Dreamshift.LOGGER.info(
                        "Dreamspace {} install phase: waiting for the previous live level to unload",
                        dimension.method_29177());
                return false;
            }
            // Legacy shared dimensions are flushed in place before their files are replaced.
            Dreamshift.LOGGER.info("Dreamspace {} install phase: flush existing level", dimension.method_29177());
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(existingLevel);
        }

        try {
            class_3300 resourceManager = server.method_34864();
            // Checked before the destination is cleared, so a template with no region, poi or
            // entities files leaves the existing content untouched.
            if (!hasImportableTemplateFiles(resourceManager, world.id())) {
                Dreamshift.LOGGER.warn("Dreamspace world {} has no importable chunk resources.", world.id());
                return false;
            }

            Path destination = destinationRoot(server, dimension);
            // Emptying the three data folders before copying means chunk files missing from the
            // new template cannot survive from the previous world. Other files in the dimension
            // folder are kept.
            clearDreamspaceContent(destination);
            Dreamshift.LOGGER.info("Dreamspace {} install phase: cleared destination {}", dimension.method_29177(), destination);

            // Ids in the dreamshiftcustom namespace copy from their discovered folder. Every other
            // id copies from resources under dreamspaces/<path>.
            int copiedFiles = isCustomWorld(world.id())
                    ? copyCustomWorld(world.id(), destination)
                    : copyPackagedWorld(resourceManager, world.id(), destination);
            // If no files are copied, the destination has already been cleared above and stays
            // empty, and nothing is queued.
            if (copiedFiles == 0) {
                Dreamshift.LOGGER.warn("Dreamspace world {} has no importable chunk resources.", world.id());
                return false;
            }
            Dreamshift.LOGGER.info(
                    "Dreamspace {} install phase: copied {} template files into {}",
                    dimension.method_29177(),
                    copiedFiles,
                    destination);
        } catch (IOException exception) {
            // An IOException part way through leaves a partly copied destination with no queue
            // entry and no memory update, so isInstallComplete stays false.
            Dreamshift.LOGGER.error("Failed to install Dreamspace world {} into {}.",
                    world.id(), destinationRoot(server, dimension), exception);
            return false;
        }

        // A loaded legacy shared level is finalized at once. Otherwise the install is queued and
        // exposure requested, then the level is read again in case exposure loaded it during the
        // call.
        class_3218 level = server.method_3847(dimension);
        if (level != null) {
            return finalizeInstall(server, dimension, world, level);
        }

        long now = server.method_30002().method_8510();
        PENDING_INSTALLS.put(dimension, new PendingInstall(
                world.id(), InstallPhase.AWAITING_DIMENSION, now, 0, null));
        Dreamshift.LOGGER.info("Dreamspace {} install phase: queued dynamic dimension exposure after file copy", dimension.method_29177());
        DreamspaceDynamicDimensions.requestExposure(server, dimension);
        level = server.method_3847(dimension);
        if (level != null) {
            PENDING_INSTALLS.remove(dimension);
            return finalizeInstall(server, dimension, world, level);
        }
        return false;
    }

    /**
     * Returns false whenever it starts work. Generation runs batch by batch in
     * tickPendingInstalls, and success is seen later through isInstallComplete.
     */
    private static boolean installGeneratedWorld(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld world,
            FamiliarBackroomsGenerator.GenerationContext context) {
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        // A queued install for this dimension is never replaced. The result is true only when it
        // is the same template and context and the install has already completed.
        if (pending != null) {
            return pending.worldId().equals(world.id())
                    && context.id().equals(pending.generationContextId())
                    && isInstallComplete(server, dimension, world);
        }
        // Fails when the generator will not tie this context to the dimension. Binding happens
        // before the loaded-level check below.
        if (!FamiliarBackroomsGenerator.bindDimension(context.id(), dimension)) {
            Dreamshift.LOGGER.error("Could not bind familiar context {} to {}.",
                    context.id(), dimension.method_29177());
            return false;
        }
        class_3218 existing = server.method_3847(dimension);
        if (existing != null && !DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return false;
        }
        Path destination = destinationRoot(server, dimension);
        try {
            // Only region, poi and entities are emptied. Nothing is copied, because the generator
            // fills the level once it is exposed.
            clearDreamspaceContent(destination);
        } catch (IOException exception) {
            Dreamshift.LOGGER.error("Failed to clear generated Dreamspace destination {} for context {}.",
                    destination, context.id(), exception);
            return false;
        }
        FAILED_INSTALLS.remove(dimension);
        long now = server.method_30002().method_8510();
        // Queued with the context id, so tickPendingInstalls drives generateBatch for it and
        // reports timeouts and missing templates back to the generator.
        PENDING_INSTALLS.put(dimension, new PendingInstall(
                world.id(), InstallPhase.AWAITING_DIMENSION, now, 0, context.id()));
        Dreamshift.LOGGER.info(
                "Dreamspace {} install phase: begin familiar generation {} from {} chunk={}.",
                dimension.method_29177(), context.id(), context.sourceDimension().method_29177(),
                context.sourceCenterChunk());
        DreamspaceDynamicDimensions.requestExposure(server, dimension);
        return false;
    }

    /**
     * Records the template in memory first, so any getLoadedWorld call made by the listeners
     * already returns it. It then notifies the map, environment, runtime, still-life, observer and
     * portal managers in that order, and finally sets the portal-sync hold.
     */
    private static boolean finalizeInstall(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld world,
            class_3218 level) {
        Dreamshift.LOGGER.info("Dreamspace {} install phase: finalize", dimension.method_29177());
        DreamspaceWorldMemory.get(server).rememberLoaded(dimension, world.id());
        DreamspaceAuthoredMapManager.onWorldInstalled(server, dimension, world);
        DreamspaceEnvironmentManager.onWorldInstalled(server, dimension, world);
        DreamspaceRuntimeManager.onWorldInstalled(dimension, world.id());
        DreamspaceAuthoredStillLifeManager.onWorldInstalled(server, dimension, world);
        DreamspaceAuthoredObserverManager.onWorldInstalled(server, dimension, world);
        DreamspaceAuthoredPortalManager.onWorldInstalled(server, dimension, world);
        // Hold off authored portal sync for a few ticks after the install.
        PORTAL_SYNC_NOT_BEFORE.put(dimension,
                server.method_30002().method_8510() + POST_EXPOSURE_PORTAL_SYNC_DELAY_TICKS);
        Path destination = destinationRoot(server, dimension);
        Dreamshift.LOGGER.info("Installed Dreamspace {} from template {} in {}.",
                dimension.method_29177(), world.id(), destination);
        return true;
    }

    /**
     * Scans the server's full player list from method_3760().method_14571() and compares each
     * player's method_51469().method_27983() with the key. It does not depend on
     * DreamspaceRuntimeManager bookkeeping.
     */
    public static boolean hasPlayersInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        return server.method_3760().method_14571().stream()
                .anyMatch(player -> dimension.equals(player.method_51469().method_27983()));
    }

    /**
     * Builds <method_27050(field_24188)>/dimensions/<namespace>/<path>. For dreamshift:ds_1 that
     * is .../dimensions/dreamshift/ds_1. Only its region, poi and entities children are written or
     * emptied by this code.
     */
    public static Path destinationRoot(MinecraftServer server, class_5321<class_1937> dimension) {
        class_2960 id = dimension.method_29177();
        return server.method_27050(class_5218.field_24188)
                .resolve("dimensions")
                .resolve(id.method_12836())
                .resolve(id.method_12832())
                .normalize();
    }

    /**
     * Lists dreamspace.json and level.dat resources, sorts their ids as strings and keeps the
     * first one per world. "dreamspace.json" sorts before "level.dat" in the same folder, so
     * metadata wins over a bare level.dat, and a level.dat alone yields a default entry. Custom
     * folders are added after packaged ones, and publishing customWorldRoots is a side effect of
     * this method.
     */
    private static Map<class_2960, DreamspaceWorld> discover(class_3300 resourceManager) {
        Map<class_2960, class_3298> metadataResources = resourceManager.method_14488(DIRECTORY, location ->
                isDreamspaceMetadata(location.method_12832()) || isDreamspaceLevel(location.method_12832()));
        Map<class_2960, DreamspaceWorld> discovered = new LinkedHashMap<>();
        List<class_2960> sortedResources = new ArrayList<>(metadataResources.keySet());
        sortedResources.sort(Comparator.comparing(class_2960::toString));

        for (class_2960 resourceId : sortedResources) {
            Optional<class_2960> worldId = worldIdFromResource(resourceId);
            if (worldId.isEmpty() || discovered.containsKey(worldId.get())) {
                continue;
            }
            // When parsing throws, nothing is stored for that world, so a level.dat of the same
            // world later in the sorted order still adds it with default settings.
            try {
                DreamspaceWorld world = isDreamspaceMetadata(resourceId.method_12832())
                        ? parseWorld(worldId.get(), metadataResources.get(resourceId))
                        : defaultWorld(worldId.get());
                discovered.put(world.id(), world);
            } catch (IOException | JsonParseException | IllegalArgumentException exception) {
                Dreamshift.LOGGER.error("Skipping invalid Dreamspace world metadata {}", resourceId, exception);
            }
        }
        // Counted before custom worlds are added, so the log can split the total into packaged and
        // custom counts.
        int packagedWorlds = discovered.size();
        Map<class_2960, Path> discoveredCustomWorldRoots = new LinkedHashMap<>();
        discoverCustomWorlds(discovered, discoveredCustomWorldRoots);
        customWorldRoots = Map.copyOf(discoveredCustomWorldRoots);
        Dreamshift.LOGGER.info("Discovered {} Dreamspace world(s): {} packaged and {} custom.",
                discovered.size(), packagedWorlds, discovered.size() - packagedWorlds);
        return discovered;
    }

    /**
     * Scans the direct subfolders of the custom root in folder-name order and skips symbolic
     * links. Each name becomes a dreamshiftcustom id, and on a collision the first folder wins.
     * "My World" and "my_world" both map to my_world, and uppercase sorts first, so "my_world" is
     * skipped. A folder with no files under region, poi or entities, or one that fails to read, is
     * skipped by itself.
     */
    private static void discoverCustomWorlds(
            Map<class_2960, DreamspaceWorld> discovered,
            Map<class_2960, Path> discoveredRoots) {
        if (!ensureCustomDirectory()) {
            return;
        }
        Path root = customDreamspaceDirectory();
        // try-with-resources closes the directory stream from Files.list. A failure in the listing
        // itself skips every custom world for this discovery.
        try (var paths = Files.list(root)) {
            List<Path> directories = paths
                    .filter(candidate -> Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing(candidate -> candidate.getFileName().toString()))
                    .toList();
            for (Path directory : directories) {
                String folderName = directory.getFileName().toString();
                Optional<class_2960> normalizedId = customWorldId(folderName);
                if (normalizedId.isEmpty()) {
                    Dreamshift.LOGGER.warn("Skipping custom Dreamspace folder {} because its name cannot form a valid resource path.", directory);
                    continue;
                }
                class_2960 worldId = normalizedId.get();
                Path existing = discoveredRoots.get(worldId);
                if (existing != null) {
                    Dreamshift.LOGGER.warn(
                            "Skipping custom Dreamspace folder {} because it normalizes to {}, already used by {}.",
                            directory, worldId, existing);
                    continue;
                }
                try {
                    if (listCustomImportFiles(directory).isEmpty()) {
                        Dreamshift.LOGGER.warn(
                                "Skipping custom Dreamspace {} because it has no files under region, poi, or entities.",
                                worldId);
                        continue;
                    }
                    DreamspaceWorld world = readCustomWorld(worldId, directory);
                    discovered.put(world.id(), world);
                    discoveredRoots.put(world.id(), directory.normalize());
                    if (!folderName.equals(worldId.method_12832())) {
                        Dreamshift.LOGGER.info("Mapped custom Dreamspace folder {} to {}.", folderName, worldId);
                    }
                } catch (IOException | RuntimeException exception) {
                    Dreamshift.LOGGER.error("Skipping invalid custom Dreamspace world {} from {}.", worldId, directory, exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error("Failed to scan custom Dreamspaces in {}.", root, exception);
        }
    }

    /**
     * The spawn comes from the folder's level.dat when it can be read. If dreamspace.json is a
     * regular file and not a link, it is parsed with custom rules and that spawn as the fallback;
     * otherwise a default entry is built at that spawn.
     */
    private static DreamspaceWorld readCustomWorld(class_2960 id, Path directory) throws IOException {
        class_2338 defaultSpawn = readCustomSpawn(directory.resolve(LEVEL_FILE));
        Path metadata = directory.resolve(METADATA_FILE);
        if (!Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)) {
            return defaultWorld(id, defaultSpawn);
        }
        try (var reader = Files.newBufferedReader(metadata)) {
            return parseWorld(id, reader, defaultSpawn, true);
        }
    }

    /**
     * Falls back to DreamspaceDimensions.DREAMSPACE_SPAWN when level.dat is missing, is a link,
     * lacks any of SpawnX, SpawnY or SpawnZ under Data, or cannot be read. Read errors are logged
     * and never propagate, so a broken level.dat does not hide the world.
     */
    private static class_2338 readCustomSpawn(Path levelFile) {
        if (!Files.isRegularFile(levelFile, LinkOption.NOFOLLOW_LINKS)) {
            return DreamspaceDimensions.DREAMSPACE_SPAWN;
        }
        try {
            class_2487 root = class_2507.method_30613(levelFile.toFile());
            class_2487 data = root.method_10562("Data");
            if (data.method_10545("SpawnX") && data.method_10545("SpawnY") && data.method_10545("SpawnZ")) {
                return new class_2338(data.method_10550("SpawnX"), data.method_10550("SpawnY"), data.method_10550("SpawnZ"));
            }
            Dreamshift.LOGGER.warn("Custom Dreamspace level data {} has no complete spawn position; using {}.",
                    levelFile, DreamspaceDimensions.DREAMSPACE_SPAWN);
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Could not read the spawn from custom Dreamspace level data {}; using {}.",
                    levelFile, DreamspaceDimensions.DREAMSPACE_SPAWN, exception);
        }
        return DreamspaceDimensions.DREAMSPACE_SPAWN;
    }

    /**
     * Packaged metadata: the fallback spawn is DREAMSPACE_SPAWN and the custom-only restrictions
     * are off. The reader is closed whether or not parsing succeeds.
     */
    private static DreamspaceWorld parseWorld(class_2960 id, class_3298 resource) throws IOException {
        try (BufferedReader reader = resource.method_43039()) {
            return parseWorld(id, reader, DreamspaceDimensions.DREAMSPACE_SPAWN, false);
        }
    }

    /**
     * Reads each field with its fallback, rejects keys that custom worlds may not use, checks
     * cross references, then builds the record. Bad input throws JsonParseException or
     * IllegalArgumentException. discover catches both and skips the world, and the custom path
     * catches any RuntimeException.
     */
    private static DreamspaceWorld parseWorld(
            class_2960 id,
            BufferedReader reader,
            class_2338 defaultSpawn,
            boolean custom) {
        JsonElement element = GSON.fromJson(reader, JsonElement.class);
        JsonObject json = class_3518.method_15295(element, "dreamspace world");

        // When spawnPos is given, it sets both the spawn block and, through readArrivalPos, the
        // exact arrival point.
        class_2338 spawnPos = json.has("spawnPos") ? readBlockPos(json.get("spawnPos"), "spawnPos") : defaultSpawn;
        // Without an authored spawnPos, arrival is the bottom centre of the default spawn block.
        class_243 arrivalPos = json.has("spawnPos")
                ? readArrivalPos(json.get("spawnPos"), "spawnPos", spawnPos)
                : class_243.method_24955(defaultSpawn);
        Optional<Float> arrivalYaw = json.has("spawnYaw") ? Optional.of(class_3518.method_15259(json, "spawnYaw")) : Optional.empty();
        Optional<Float> arrivalPitch = json.has("spawnPitch") ? Optional.of(class_3518.method_15259(json, "spawnPitch")) : Optional.empty();
        int weight = class_3518.method_15282(json, "weight", 1);
        String displayName = class_3518.method_15253(json, "displayName", DreamspaceWorld.defaultDisplayName(id));
        boolean enabled = class_3518.method_15258(json, "enabled", true);
        // A custom metadata file that names encounters, authored_still_lifes or authored_observers
        // fails the whole world instead of having the key dropped.
        if (custom && json.has("encounters")) {
            throw new JsonParseException("Custom Dreamspaces are unscripted and cannot declare encounters");
        }
        if (custom && json.has("authored_still_lifes")) {
            throw new JsonParseException("Custom Dreamspaces are unscripted and cannot declare authored_still_lifes");
        }
        if (custom && json.has("authored_observers")) {
            throw new JsonParseException("Custom Dreamspaces cannot declare authored_observers");
        }
        // Encounters are read only for packaged worlds. A custom world that has the key has
        // already failed above.
        List<DreamspaceEncounter> encounters = custom || !json.has("encounters")
                ? List.of()
                : readEncounters(id, json.get("encounters"));
        Optional<class_2960> musicTrack = json.has("musicTrack")
                ? Optional.of(readResourceLocation(json, "musicTrack"))
                : Optional.empty();
        Optional<DreamspaceEncounter.BlockBounds> musicBounds = json.has("musicBounds")
                ? Optional.of(readBlockBounds(json.get("musicBounds"), "musicBounds"))
                : Optional.empty();
        Optional<String> musicStopItemName = json.has("musicStopItemName")
                ? Optional.of(class_3518.method_15265(json, "musicStopItemName"))
                : Optional.empty();
        Optional<DreamspaceWorld.RequiredItem> requiredItem = json.has("requiredItem")
                ? Optional.of(readRequiredItem(json.get("requiredItem")))
                : Optional.empty();
        Optional<String> arrivalTooltip = json.has("arrivalTooltip")
                ? Optional.of(class_3518.method_15265(json, "arrivalTooltip"))
                : Optional.empty();
        int arrivalTooltipTicks = readArrivalTooltipTicks(json);
        DreamspaceEnvironment environment = readEnvironment(json);
        Optional<class_2350> portalViewFacing = json.has("portal_view_facing")
                ? Optional.of(readHorizontalDirection(json, "portal_view_facing"))
                : Optional.empty();
        List<DreamspacePortalPlane> authoredPortals = json.has("authored_portals")
                ? readAuthoredPortals(json.get("authored_portals"))
                : List.of();
        List<DreamspaceWorld.AuthoredStillLife> authoredStillLifes = json.has("authored_still_lifes")
                ? readAuthoredStillLifes(json.get("authored_still_lifes"))
                : List.of();
        List<DreamspaceWorld.AuthoredObserver> authoredObservers = json.has("authored_observers")
                ? readAuthoredObservers(json.get("authored_observers"))
                : List.of();
        // Cross check: each still_life_escape encounter must name an id defined in
        // authored_still_lifes of the same file. An encounter with stillLifeId "statue" and no
        // authored still life "statue" fails the world.
        for (DreamspaceEncounter encounter : encounters) {
            if (!encounter.isStillLifeEscape()) {
                continue;
            }
            String stillLifeId = encounter.stillLifeEscape().orElseThrow().stillLifeId();
            if (authoredStillLifes.stream().noneMatch(stillLife -> stillLife.id().equals(stillLifeId))) {
                throw new JsonParseException("still_life_escape encounter " + encounter.id()
                        + " references unknown authored_still_lifes id " + stillLifeId);
            }
        }
        DreamspaceGenerationType generationType =
                DreamspaceGenerationType.fromMetadata(class_3518.method_15253(json, "generation", "packaged"));

        // Weight 0 is accepted. Such a world stays known and installable by id but never comes out
        // of selectWeighted, which keeps only positive weights.
        if (weight < 0) {
            throw new JsonParseException("Dreamspace world weight must be 0 or greater");
        }
        // generation falls back to "packaged", and custom folders may only use that type, since
        // they provide chunk files rather than a generation context.
        if (custom && generationType != DreamspaceGenerationType.PACKAGED) {
            throw new JsonParseException("Custom Dreamspaces only support packaged world data");
        }
        return new DreamspaceWorld(
                id,
                displayName,
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                authoredStillLifes,
                authoredObservers,
                arrivalTooltip,
                arrivalTooltipTicks,
                generationType
        );
    }

    /**
     * Package-visible reader with 100 supplied for a missing key. Negative values are rejected,
     * while 0 is accepted.
     */
    static int readArrivalTooltipTicks(JsonObject json) {
        int ticks = class_3518.method_15282(json, "arrivalTooltipTicks", 100);
        if (ticks < 0) {
            throw new JsonParseException("Dreamspace world arrivalTooltipTicks must be 0 or greater");
        }
        return ticks;
    }

    /**
     * An environment object takes priority. Without it, legacy top-level time and weather keys are
     * wrapped into an object with lockTime and lockWeather forced to true, and with none of the
     * three keys the defaults apply. {"time": 100} is passed on as
     * {"time":100,"lockTime":true,"lockWeather":true}.
     */
    private static DreamspaceEnvironment readEnvironment(JsonObject json) {
        if (json.has("environment")) {
            return DreamspaceEnvironment.fromJson(json.get("environment"));
        }

        if (!json.has("time") && !json.has("weather")) {
            return DreamspaceEnvironment.defaults();
        }

        JsonObject legacy = new JsonObject();
        if (json.has("time")) {
            legacy.add("time", json.get("time"));
        }
        if (json.has("weather")) {
            legacy.add("weather", json.get("weather"));
        }
        legacy.addProperty("lockTime", true);
        legacy.addProperty("lockWeather", true);
        return DreamspaceEnvironment.fromJson(legacy);
    }

    /**
     * Used for a level.dat that has no metadata, with the shared default spawn.
     */
    private static DreamspaceWorld defaultWorld(class_2960 id) {
        return defaultWorld(id, DreamspaceDimensions.DREAMSPACE_SPAWN);
    }

    /**
     * Used for custom folders without dreamspace.json, with the spawn read from their level.dat.
     */
    private static DreamspaceWorld defaultWorld(class_2960 id, class_2338 spawnPos) {
        return new DreamspaceWorld(
                id,
                spawnPos,
                1,
                true
        );
    }

    /**
     * Each entry needs a face among north, south, east and west, a chance within 0 to 1 (1.0 when
     * missing), and either a selection of two corner blocks or an explicit center with width and
     * height. Both sizes must be positive. Missing ids become portal_<index>, such as portal_0.
     */
    private static List<DreamspacePortalPlane> readAuthoredPortals(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_portals must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspacePortalPlane> portals = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject json = class_3518.method_15295(array.get(index), "authored_portals[" + index + "]");
            String id = class_3518.method_15253(json, "id", "portal_" + index);
            class_2350 face = readHorizontalDirection(json, "face");
            double chance = class_3518.method_34915(json, "chance", 1.0);
            if (chance < 0.0D || chance > 1.0D) {
                throw new JsonParseException("authored_portals[" + index + "].chance must be between 0 and 1");
            }
            class_243 center;
            double width;
            double height;
            // When both forms are present, selection takes precedence and center, width and height
            // are ignored.
            if (json.has("selection")) {
                PortalPlaneBounds selection = readPortalPlaneBounds(
                        json.get("selection"),
                        "authored_portals[" + index + "].selection",
                        face);
                center = selection.center();
                width = selection.width();
                height = selection.height();
            } else {
                center = readVec3(json.get("center"), "authored_portals[" + index + "].center");
                width = class_3518.method_34927(json, "width");
                height = class_3518.method_34927(json, "height");
            }
            if (width <= 0.0D || height <= 0.0D) {
                throw new JsonParseException("authored_portals[" + index + "] width and height must be greater than 0");
            }
            Optional<class_2960> targetWorld = json.has("target_world")
                    ? Optional.of(readResourceLocation(json, "target_world"))
                    : Optional.empty();
            portals.add(new DreamspacePortalPlane(id, center, face, width, height, chance, targetWorld));
        }
        return portals;
    }

    /**
     * Accepts two corners of a one-block-thick vertical rectangle in any order. A flat selection
     * (minY equal to maxY) or one that spans both X and Z is rejected. A single column passes
     * through the Z branch with width 1.
     */
    private static PortalPlaneBounds readPortalPlaneBounds(JsonElement element, String key, class_2350 face) {
        JsonObject json = class_3518.method_15295(element, key);
        class_2338 first = readBlockPos(json.get("first"), key + ".first");
        class_2338 second = readBlockPos(json.get("second"), key + ".second");
        int minX = Math.min(first.method_10263(), second.method_10263());
        int maxX = Math.max(first.method_10263(), second.method_10263());
        int minY = Math.min(first.method_10264(), second.method_10264());
        int maxY = Math.max(first.method_10264(), second.method_10264());
        int minZ = Math.min(first.method_10260(), second.method_10260());
        int maxZ = Math.max(first.method_10260(), second.method_10260());
        if (minY == maxY || minX != maxX && minZ != maxZ) {
            throw new JsonParseException(key + " must describe a vertical X/Y or Z/Y plane");
        }

        double width;
        double x;
        double z;
        // Example: corners (2,64,5) and (4,66,5) share one Z, giving width 3, x centre (2+4+1)/2 =
        // 3.5, y centre 65.5 and height 3. z is 6 for face south (field_11035) and 5 for any other
        // face; the X-facing branch likewise uses maxX + 1 only for east (field_11034).
        if (minZ == maxZ) {
            width = maxX - minX + 1.0D;
            z = face == class_2350.field_11035 ? maxZ + 1.0D : minZ;
            x = (minX + maxX + 1.0D) / 2.0D;
        } else {
            width = maxZ - minZ + 1.0D;
            x = face == class_2350.field_11034 ? maxX + 1.0D : minX;
            z = (minZ + maxZ + 1.0D) / 2.0D;
        }
        double y = (minY + maxY + 1.0D) / 2.0D;
        return new PortalPlaneBounds(new class_243(x, y, z), width, maxY - minY + 1.0D);
    }

    /**
     * position, texture and corruptionSeed are read with no fallback and must be present.
     * customNameVisible falls back to whether customName was given, and missing ids become
     * still_life_<index>.
     */
    private static List<DreamspaceWorld.AuthoredStillLife> readAuthoredStillLifes(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_still_lifes must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceWorld.AuthoredStillLife> stillLifes = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject json = class_3518.method_15295(array.get(index), "authored_still_lifes[" + index + "]");
            String id = class_3518.method_15253(json, "id", "still_life_" + index);
            class_243 position = readVec3(json.get("position"), "authored_still_lifes[" + index + "].position");
            float yaw = class_3518.method_15277(json, "yaw", 0.0F);
            float pitch = class_3518.method_15277(json, "pitch", 0.0F);
            class_2960 texture = readResourceLocation(json, "texture");
            String copiedName = class_3518.method_15253(json, "copiedName", "Still Life");
            Optional<String> customName = json.has("customName")
                    ? Optional.of(class_3518.method_15265(json, "customName"))
                    : Optional.empty();
            boolean customNameVisible = class_3518.method_15258(
                    json,
                    "customNameVisible",
                    customName.isPresent());
            long corruptionSeed = class_3518.method_22449(json, "corruptionSeed");
            String skinModel = class_3518.method_15253(json, "skinModel", "default");
            stillLifes.add(new DreamspaceWorld.AuthoredStillLife(
                    id,
                    position,
                    yaw,
                    pitch,
                    texture,
                    copiedName,
                    customName,
                    customNameVisible,
                    corruptionSeed,
                    skinModel));
        }
        return stillLifes;
    }

    /**
     * Ids fall back to observer_<index> and must be nonblank and unique in the array; Set.add
     * returning false detects a repeat. appearance is upper-cased with Locale.ROOT and matched by
     * valueOf against Appearance constants. An unknown name becomes a JsonParseException naming
     * the entry.
     */
    private static List<DreamspaceWorld.AuthoredObserver> readAuthoredObservers(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_observers must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceWorld.AuthoredObserver> observers = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            String label = "authored_observers[" + index + "]";
            JsonObject json = class_3518.method_15295(array.get(index), label);
            String id = class_3518.method_15253(json, "id", "observer_" + index);
            if (id.isBlank() || !identifiers.add(id)) {
                throw new JsonParseException(label + ".id must be nonblank and unique");
            }
            class_243 position = readVec3(json.get("position"), label + ".position");
            float yaw = class_3518.method_15277(json, "yaw", 0.0F);
            float pitch = class_3518.method_15277(json, "pitch", 0.0F);
            String appearanceName = class_3518.method_15265(json, "appearance");
            DreamspaceObserverEntity.Appearance appearance;
            try {
                appearance = DreamspaceObserverEntity.Appearance.valueOf(appearanceName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new JsonParseException(label + ".appearance is unknown: " + appearanceName, exception);
            }
            Optional<String> customName = json.has("customName")
                    ? Optional.of(class_3518.method_15265(json, "customName"))
                    : Optional.empty();
            observers.add(new DreamspaceWorld.AuthoredObserver(
                    id, position, yaw, pitch, appearance, customName));
        }
        return observers;
    }

    /**
     * A missing or non-object element fails with the key in the message. The three coordinates are
     * read through method_34927 and passed to class_2338.method_49637.
     */
    private static class_2338 readBlockPos(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }
        JsonObject json = element.getAsJsonObject();
        return class_2338.method_49637(
                class_3518.method_34927(json, "x"),
                class_3518.method_34927(json, "y"),
                class_3518.method_34927(json, "z")
        );
    }

    /**
     * Ids without a colon take the world's namespace, so "stalker" in world dreamshift:foo becomes
     * dreamshift:stalker. An id that method_12829 still rejects fails. type falls back to
     * observer_stalker, and an unknown type fails the whole world.
     */
    private static List<DreamspaceEncounter> readEncounters(class_2960 worldId, JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("encounters must be an array");
        }

        List<DreamspaceEncounter> encounters = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonObject json = class_3518.method_15295(array.get(index), "encounter");
            String rawId = class_3518.method_15265(json, "id");
            class_2960 id = class_2960.method_12829(rawId.contains(":") ? rawId : worldId.method_12836() + ":" + rawId);
            if (id == null) {
                throw new JsonParseException("encounter id is invalid: " + rawId);
            }
            String type = class_3518.method_15253(json, "type", "observer_stalker");
            switch (type) {
                case "observer_stalker" -> encounters.add(readObserverStalkerEncounter(id, json));
                case "instant_ln_scripted" -> encounters.add(DreamspaceEncounter.instantLnScripted(
                        id, readInstantLnEncounter(json)));
                case "paragraph_aisle_scripted" -> encounters.add(DreamspaceEncounter.paragraphAisleScripted(
                        id, readParagraphAisleEncounter(json)));
                case "timezones_scripted" ->
                        encounters.add(DreamspaceEncounter.timezonesScripted(id, readTimezonesEncounter(json)));
                case "dystopic_ruins_scripted" ->
                        encounters.add(DreamspaceEncounter.dystopicRuinsScripted(id, readDystopicRuinsEncounter(json)));
                case "offices_underground_scripted" ->
                        encounters.add(DreamspaceEncounter.officesUndergroundScripted(id, readOfficesUndergroundEncounter(json)));
                case "route_66_hitchhiker_scripted" ->
                        encounters.add(DreamspaceEncounter.route66HitchhikerScripted(id, readRoute66HitchhikerEncounter(json)));
                case "unauthorized_church_scripted" ->
                        encounters.add(DreamspaceEncounter.unauthorizedChurchScripted(id, readUnauthorizedChurchEncounter(json)));
                case "whirl_gap_scripted" -> encounters.add(DreamspaceEncounter.whirlGapScripted(id, readWhirlGapEncounter(json)));
                case "lost_homes_scripted" -> encounters.add(DreamspaceEncounter.lostHomesScripted(id, readLostHomesEncounter(json)));
                case "dystopian_studio_scripted" -> encounters.add(DreamspaceEncounter.dystopianStudioScripted(
                        id,
                        readDystopianStudioEncounter(json)));
                case "dystopic_upbring_scripted" -> encounters.add(DreamspaceEncounter.dystopicUpbringScripted(
                        id,
                        readDystopicUpbringEncounter(json)));
                case "unified_oblivion_scripted" -> encounters.add(DreamspaceEncounter.unifiedOblivionScripted(
                        id,
                        readUnifiedOblivionEncounter(json)));
                case "still_life_escape" -> encounters.add(DreamspaceEncounter.stillLifeEscape(
                        id,
                        readStillLifeEscapeEncounter(json)));
                default -> throw new JsonParseException("Unknown Dreamspace encounter type: " + type);
            }
        }
        return encounters;
    }

    /**
     * bookPool, returnLectern, the three shelf lists, threatAnchors, seams and lightZones must all
     * be present. Each seam is two points with minProgress falling back to 2. At least one central
     * shelf, three west and three east shelves, four threat anchors and one seam are required;
     * lightZones may be empty.
     */
    static DreamspaceEncounter.ParagraphAisleEncounterConfig readParagraphAisleEncounter(JsonObject json) {
        class_2960 bookPool = readResourceLocation(json, "bookPool");
        class_2338 returnLectern = readBlockPos(json.get("returnLectern"), "returnLectern");
        List<class_2338> centralShelves = readBlockPosList(json.get("centralShelves"), "centralShelves");
        List<class_2338> westShelves = readBlockPosList(json.get("westShelves"), "westShelves");
        List<class_2338> eastShelves = readBlockPosList(json.get("eastShelves"), "eastShelves");
        List<class_243> threatAnchors = readVec3List(json.get("threatAnchors"), "threatAnchors");
        JsonArray seamArray = class_3518.method_15252(json.get("seams"), "seams");
        List<DreamspaceEncounter.ParagraphAisleSeam> seams = new ArrayList<>();
        for (int index = 0; index < seamArray.size(); index++) {
            JsonObject seam = class_3518.method_15295(seamArray.get(index), "seams[" + index + "]");
            seams.add(new DreamspaceEncounter.ParagraphAisleSeam(
                    readVec3(seam.get("first"), "seams[" + index + "].first"),
                    readVec3(seam.get("second"), "seams[" + index + "].second"),
                    class_3518.method_15282(seam, "minProgress", 2)));
        }
        JsonArray lightArray = class_3518.method_15252(json.get("lightZones"), "lightZones");
        List<DreamspaceEncounter.BlockBounds> lightZones = new ArrayList<>();
        for (int index = 0; index < lightArray.size(); index++) {
            lightZones.add(readBlockBounds(lightArray.get(index), "lightZones[" + index + "]"));
        }
        if (centralShelves.isEmpty() || westShelves.size() < 3 || eastShelves.size() < 3
                || threatAnchors.size() < 4 || seams.isEmpty()) {
            throw new JsonParseException(
                    "paragraph_aisle_scripted requires central shelves, three west/east shelves, "
                            + "four threat anchors, and a seam");
        }
        return new DreamspaceEncounter.ParagraphAisleEncounterConfig(bookPool, returnLectern, centralShelves,
                westShelves, eastShelves, threatAnchors, seams, lightZones);
    }

    /**
     * triggerPos and revealPos are required. stepToPos falls back to triggerPos, so with no
     * stepToPos the observer steps to the trigger point. Missing requiredFacing becomes direction
     * (0,0,1) with 0.65 and missing knockback becomes (0,0.35,1.6). The radius must be positive,
     * revealDelayTicks 0 or more and stepTicks at least 1.
     */
    private static DreamspaceEncounter readObserverStalkerEncounter(class_2960 id, JsonObject json) {
        Optional<DreamspaceEncounter.InitialObserver> initialObserver = json.has("initialObserver")
                ? Optional.of(readInitialObserver(json.get("initialObserver")))
                : Optional.empty();
        class_243 triggerPos = readVec3(json.get("triggerPos"), "triggerPos");
        double triggerRadius = class_3518.method_34915(json, "triggerRadius", 1.25D);
        DreamspaceEncounter.FacingRequirement requiredFacing = json.has("requiredFacing")
                ? readFacingRequirement(json.get("requiredFacing"))
                : new DreamspaceEncounter.FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.65D);
        class_243 revealPos = readVec3(json.get("revealPos"), "revealPos");
        float revealYaw = class_3518.method_15277(json, "revealYaw", 0.0F);
        int revealDelayTicks = class_3518.method_15282(json, "revealDelayTicks", 20);
        class_243 stepToPos = json.has("stepToPos") ? readVec3(json.get("stepToPos"), "stepToPos") : triggerPos;
        int stepTicks = class_3518.method_15282(json, "stepTicks", 8);
        class_243 knockback = json.has("knockback")
                ? readVec3(json.get("knockback"), "knockback")
                : new class_243(0.0D, 0.35D, 1.6D);
        float damage = class_3518.method_15277(json, "damage", 1.0F);
        double sightDotThreshold = class_3518.method_34915(json, "sightDotThreshold", 0.68D);

        if (triggerRadius <= 0.0D) {
            throw new JsonParseException("encounter triggerRadius must be greater than 0");
        }
        if (revealDelayTicks < 0) {
            throw new JsonParseException("encounter revealDelayTicks must be 0 or greater");
        }
        if (stepTicks < 1) {
            throw new JsonParseException("encounter stepTicks must be at least 1");
        }

        return DreamspaceEncounter.observerStalker(
                id,
                initialObserver,
                triggerPos,
                triggerRadius,
                requiredFacing,
                revealPos,
                revealYaw,
                revealDelayTicks,
                stepToPos,
                stepTicks,
                knockback,
                damage,
                sightDotThreshold
        );
    }

    /**
     * Reads four sound ids, the phase schedule, observer groups and tuning values, then validates
     * them. Phase ticks must be nonnegative and non-decreasing in the order firstNight,
     * firstReveal, firstDawn, secondNight, secondReveal, secondDawn, attack, intrusion, finale,
     * impact, return. The literal values 320, 400, 457, 712, 800, 889, 997, 1103, 1108, 1121 and
     * 1152 satisfy this.
     */
    static DreamspaceEncounter.InstantLnEncounter readInstantLnEncounter(JsonObject json) {
        class_2960 soundtrack = readResourceLocation(json, "soundtrack");
        class_2960 revealSound = readResourceLocation(json, "revealSound");
        class_2960 jumpscareSound = readResourceLocation(json, "jumpscareSound");
        class_2960 impactSound = readResourceLocation(json, "impactSound");
        int gatherTicks = class_3518.method_15282(json, "gatherTicks", 300);
        int soundtrackTicks = class_3518.method_15282(json, "soundtrackTicks", 1124);
        List<DreamspaceEncounter.InstantLnTimeCue> timeCues =
                readInstantLnTimeCues(json.get("timeCues"));
        int firstNightTick = class_3518.method_15282(json, "firstNightTick", 320);
        int firstRevealTick = class_3518.method_15282(json, "firstRevealTick", 400);
        int firstDawnTick = class_3518.method_15282(json, "firstDawnTick", 457);
        int secondNightTick = class_3518.method_15282(json, "secondNightTick", 712);
        int secondRevealTick = class_3518.method_15282(json, "secondRevealTick", 800);
        int secondDawnTick = class_3518.method_15282(json, "secondDawnTick", 889);
        int attackTick = class_3518.method_15282(json, "attackTick", 997);
        int intrusionTick = class_3518.method_15282(json, "intrusionTick", 1103);
        int finaleTick = class_3518.method_15282(json, "finaleTick", 1108);
        int impactTick = class_3518.method_15282(json, "impactTick", 1121);
        int returnTick = class_3518.method_15282(json, "returnTick", 1152);
        List<DreamspaceEncounter.ObserverSpawn> streetlightObservers =
                readObserverSpawns(json.get("streetlightObservers"));
        int clusterMinSize = class_3518.method_15282(json, "clusterMinSize", 8);
        int clusterMaxSize = class_3518.method_15282(json, "clusterMaxSize", 12);
        int ambientMinSize = class_3518.method_15282(json, "ambientMinSize", 4);
        int ambientMaxSize = class_3518.method_15282(json, "ambientMaxSize", 6);
        double smileyMinFraction = class_3518.method_34915(json, "smileyMinFraction", 0.25D);
        double smileyMaxFraction = class_3518.method_34915(json, "smileyMaxFraction", 0.4D);
        double clusterRadius = class_3518.method_34915(json, "clusterRadius", 16.0D);
        double roamSpeed = class_3518.method_34915(json, "roamSpeed", 0.1D);
        double patrolMinRadius = class_3518.method_34915(json, "patrolMinRadius", 5.0D);
        double patrolMaxRadius = class_3518.method_34915(json, "patrolMaxRadius", 12.0D);
        double windowSearchRadius = class_3518.method_34915(json, "windowSearchRadius", 14.0D);
        double chaseSpeed = class_3518.method_34915(json, "chaseSpeed", 0.34D);
        double contactRange = class_3518.method_34915(json, "contactRange", 1.35D);
        float hitDamage = class_3518.method_15277(json, "hitDamage", 4.0F);
        // The array order must match the schedule order, because the loop below only compares each
        // tick with the one before it.
        int[] phaseTicks = {
                firstNightTick, firstRevealTick, firstDawnTick,
                secondNightTick, secondRevealTick, secondDawnTick,
                attackTick, intrusionTick, finaleTick, impactTick,
                returnTick
        };
        if (gatherTicks < 0 || soundtrackTicks < 1) {
            throw new JsonParseException("instant_ln gatherTicks must be nonnegative and soundtrackTicks must be positive");
        }
        int previous = -1;
        for (int tick : phaseTicks) {
            if (tick < 0 || tick < previous) {
                throw new JsonParseException("instant_ln cue ticks must be nonnegative and ordered");
            }
            previous = tick;
        }
        // Stricter than the loop: intrusion must lie strictly between attack and impact, so equal
        // ticks that pass the non-decreasing test still fail here.
        if (attackTick >= intrusionTick || intrusionTick >= impactTick) {
            throw new JsonParseException("instant_ln intrusionTick must be after attackTick and before impactTick");
        }
        // With the literal values, soundtrackTicks 1124 stays within returnTick 1152, and the last
        // time cue may not pass 1152 either. get(size - 1) cannot hit an empty list because
        // readInstantLnTimeCues rejects an empty array.
        if (soundtrackTicks > returnTick) {
            throw new JsonParseException("instant_ln soundtrackTicks cannot exceed returnTick");
        }
        if (timeCues.get(timeCues.size() - 1).tick() > returnTick) {
            throw new JsonParseException("instant_ln time cues cannot occur after returnTick");
        }
        // Each night tick (firstNight, secondNight, attack) needs a cue at exactly that tick with
        // dayTime 18000, and each dawn tick one with dayTime 1000. With the literal schedule, that
        // means cues at 320, 712 and 997 with 18000 and at 457 and 889 with 1000.
        if (!hasInstantLnTimeCue(timeCues, firstNightTick, 18_000L)
                || !hasInstantLnTimeCue(timeCues, firstDawnTick, 1_000L)
                || !hasInstantLnTimeCue(timeCues, secondNightTick, 18_000L)
                || !hasInstantLnTimeCue(timeCues, secondDawnTick, 1_000L)
                || !hasInstantLnTimeCue(timeCues, attackTick, 18_000L)) {
            throw new JsonParseException("instant_ln night and dawn phases must match their time cues");
        }
        // There must be exactly three streetlight observers. Cluster size starts at 2 or more and
        // ambient size at 1 or more, each maximum at least its minimum. The smiley fractions need
        // min above 0, max below 1 and min not above max.
        if (streetlightObservers.size() != 3) {
            throw new JsonParseException("instant_ln streetlightObservers must contain exactly three spawns");
        }
        if (clusterMinSize < 2 || clusterMaxSize < clusterMinSize) {
            throw new JsonParseException("instant_ln cluster sizes must be ordered and contain at least two observers");
        }
        if (ambientMinSize < 1 || ambientMaxSize < ambientMinSize) {
            throw new JsonParseException("instant_ln ambient sizes must be positive and ordered");
        }
        if (smileyMinFraction <= 0.0D || smileyMaxFraction >= 1.0D
                || smileyMinFraction > smileyMaxFraction) {
            throw new JsonParseException("instant_ln smiley fractions must be ordered between zero and one");
        }
        if (clusterRadius <= 0.0D || roamSpeed <= 0.0D
                || patrolMinRadius <= 0.0D || patrolMaxRadius < patrolMinRadius
                || windowSearchRadius <= 0.0D || chaseSpeed <= 0.0D
                || contactRange <= 0.0D || hitDamage < 0.0F) {
            throw new JsonParseException("instant_ln radii and speeds must be positive and hitDamage cannot be negative");
        }
        return new DreamspaceEncounter.InstantLnEncounter(
                soundtrack, revealSound, jumpscareSound, impactSound,
                gatherTicks, soundtrackTicks, timeCues,
                firstNightTick, firstRevealTick, firstDawnTick,
                secondNightTick, secondRevealTick, secondDawnTick,
                attackTick, intrusionTick, finaleTick, impactTick, returnTick,
                streetlightObservers, clusterMinSize, clusterMaxSize,
                ambientMinSize, ambientMaxSize, smileyMinFraction, smileyMaxFraction,
                clusterRadius, roamSpeed, patrolMinRadius, patrolMaxRadius,
                windowSearchRadius, chaseSpeed, contactRange, hitDamage);
    }

    /**
     * Matches on both tick and dayTime exactly; a cue at the right tick with a different dayTime
     * does not count.
     */
    private static boolean hasInstantLnTimeCue(
            List<DreamspaceEncounter.InstantLnTimeCue> timeCues, int tick, long dayTime) {
        return timeCues.stream()
                .anyMatch(cue -> cue.tick() == tick && cue.dayTime() == dayTime);
    }

    /**
     * Cue ticks must start at 0 and strictly increase, and each dayTime must lie in 0 to 23999.
     * Ticks 0, 320, 320 fail on the repeat, and a list starting at 10 fails the first-tick check.
     * The result is an unmodifiable copy.
     */
    static List<DreamspaceEncounter.InstantLnTimeCue> readInstantLnTimeCues(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("instant_ln timeCues must be a nonempty array");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty()) {
            throw new JsonParseException("instant_ln timeCues must be a nonempty array");
        }
        List<DreamspaceEncounter.InstantLnTimeCue> cues =
                new ArrayList<>(array.size());
        int previousTick = -1;
        for (JsonElement entry : array) {
            if (!entry.isJsonObject()) {
                throw new JsonParseException("instant_ln timeCues entries must be objects");
            }
            JsonObject json = entry.getAsJsonObject();
            int tick = class_3518.method_15260(json, "tick");
            long dayTime = class_3518.method_22449(json, "dayTime");
            if (tick < 0 || tick <= previousTick) {
                throw new JsonParseException("instant_ln time cue ticks must be nonnegative and strictly ordered");
            }
            if (dayTime < 0L || dayTime >= 24_000L) {
                throw new JsonParseException("instant_ln time cue dayTime must be between 0 and 23999");
            }
            cues.add(new DreamspaceEncounter.InstantLnTimeCue(tick, dayTime));
            previousTick = tick;
        }
        if (cues.get(0).tick() != 0) {
            throw new JsonParseException("instant_ln timeCues must begin at tick 0");
        }
        return List.copyOf(cues);
    }

    /**
     * stillLifeId, eyesTexture, rumbleSound, transformationSound, escapeLadderBounds and both yank
     * vectors are required. transformationRadius must be below rumbleRadius (10 below 24 with the
     * literal values), and yankTicks may not exceed gripTicks (2 against 6). stillLifeId and
     * taskText must be nonblank.
     */
    private static DreamspaceEncounter.StillLifeEscapeEncounter readStillLifeEscapeEncounter(JsonObject json) {
        String stillLifeId = class_3518.method_15265(json, "stillLifeId");
        double rumbleRadius = class_3518.method_34915(json, "rumbleRadius", 24.0D);
        double transformationRadius = class_3518.method_34915(json, "transformationRadius", 10.0D);
        boolean requireLineOfSight = class_3518.method_15258(json, "requireLineOfSight", true);
        class_2960 eyesTexture = readResourceLocation(json, "eyesTexture");
        class_2960 rumbleSound = readResourceLocation(json, "rumbleSound");
        class_2960 transformationSound = readResourceLocation(json, "transformationSound");
        double chaseSpeed = class_3518.method_34915(json, "chaseSpeed", 0.025D);
        double contactRange = class_3518.method_34915(json, "contactRange", 1.1D);
        String taskText = class_3518.method_15253(json, "taskText", "0/1 Escape Quillmarsh");
        DreamspaceEncounter.BlockBounds escapeLadderBounds =
                readBlockBounds(json.get("escapeLadderBounds"), "escapeLadderBounds");
        int gripTicks = class_3518.method_15282(json, "gripTicks", 6);
        int yankTicks = class_3518.method_15282(json, "yankTicks", 2);
        class_243 initialYankVector =
                readVec3(json.get("initialYankVector"), "initialYankVector");
        class_243 snatchVector = readVec3(json.get("snatchVector"), "snatchVector");
        int snatchTicks = class_3518.method_15282(json, "snatchTicks", 40);
        if (stillLifeId.isBlank()) {
            throw new JsonParseException("still_life_escape stillLifeId cannot be blank");
        }
        if (rumbleRadius <= 0.0D || transformationRadius <= 0.0D
                || transformationRadius >= rumbleRadius) {
            throw new JsonParseException(
                    "still_life_escape radii must be positive and transformationRadius "
                            + "must be less than rumbleRadius");
        }
        if (chaseSpeed <= 0.0D || contactRange <= 0.0D) {
            throw new JsonParseException(
                    "still_life_escape chaseSpeed and contactRange must be greater than 0");
        }
        if (taskText.isBlank()) {
            throw new JsonParseException("still_life_escape taskText cannot be blank");
        }
        if (gripTicks < 1 || yankTicks < 1 || yankTicks > gripTicks || snatchTicks < 1) {
            throw new JsonParseException(
                    "still_life_escape durations must be positive and yankTicks cannot exceed gripTicks");
        }
        return new DreamspaceEncounter.StillLifeEscapeEncounter(
                stillLifeId, rumbleRadius, transformationRadius, requireLineOfSight,
                eyesTexture, rumbleSound, transformationSound, chaseSpeed, contactRange,
                taskText, escapeLadderBounds, gripTicks, yankTicks,
                initialYankVector, snatchVector, snatchTicks);
    }

    /**
     * Every field has a fallback, so an empty object gives a complete config with the built-in
     * positions, end rod bounds, and the sounds Dreamshift.id("timezones") and
     * Dreamshift.id("timezones_shatter"). Validation requires a positive look radius, charge speed
     * and attack range, and nonnegative countdown, hit delay and damage.
     */
    private static DreamspaceEncounter.TimezonesEncounter readTimezonesEncounter(JsonObject json) {
        class_243 observerPos = json.has("observerPos")
                ? readVec3(json.get("observerPos"), "observerPos")
                : new class_243(7.429D, -60.0D, -33.432D);
        float observerYaw = class_3518.method_15277(json, "observerYaw", 0.1F);
        float observerPitch = class_3518.method_15277(json, "observerPitch", 3.8F);
        String clockInItemName = class_3518.method_15253(json, "clockInItemName", "CLOCK IN");
        class_2960 clockInSound = json.has("clockInSound")
                ? readResourceLocation(json, "clockInSound")
                : Dreamshift.id("timezones");
        double observerLookRadius = class_3518.method_34915(json, "observerLookRadius", 4.0D);
        double observerSightDotThreshold = class_3518.method_34915(json, "observerSightDotThreshold", 0.68D);
        int countdownTicks = class_3518.method_15282(json, "countdownTicks", 30);
        DreamspaceEncounter.BlockBounds endRodBounds = json.has("endRodBounds")
                ? readBlockBounds(json.get("endRodBounds"), "endRodBounds")
                : new DreamspaceEncounter.BlockBounds(new class_2338(5, -57, -35), new class_2338(42, -56, -22));
        class_2960 endRodBreakSound = json.has("endRodBreakSound")
                ? readResourceLocation(json, "endRodBreakSound")
                : Dreamshift.id("timezones_shatter");
        class_243 dreamcatcherPos = json.has("dreamcatcherPos")
                ? readVec3(json.get("dreamcatcherPos"), "dreamcatcherPos")
                : new class_243(7.475D, -60.0D, -25.307D);
        float dreamcatcherYaw = class_3518.method_15277(json, "dreamcatcherYaw", -179.7F);
        float dreamcatcherPitch = class_3518.method_15277(json, "dreamcatcherPitch", 1.9F);
        double dreamcatcherSightDotThreshold = class_3518.method_34915(json, "dreamcatcherSightDotThreshold", 0.68D);
        double dreamcatcherChargeSpeed = class_3518.method_34915(json, "dreamcatcherChargeSpeed", 0.35D);
        double dreamcatcherAttackRange = class_3518.method_34915(json, "dreamcatcherAttackRange", 1.8D);
        int dreamcatcherHitDelayTicks = class_3518.method_15282(json, "dreamcatcherHitDelayTicks", 4);
        float dreamcatcherDamage = class_3518.method_15277(json, "dreamcatcherDamage", 1.0F);

        if (observerLookRadius <= 0.0D) {
            throw new JsonParseException("timezones observerLookRadius must be greater than 0");
        }
        if (countdownTicks < 0) {
            throw new JsonParseException("timezones countdownTicks must be 0 or greater");
        }
        if (dreamcatcherChargeSpeed <= 0.0D) {
            throw new JsonParseException("timezones dreamcatcherChargeSpeed must be greater than 0");
        }
        if (dreamcatcherAttackRange <= 0.0D) {
            throw new JsonParseException("timezones dreamcatcherAttackRange must be greater than 0");
        }
        if (dreamcatcherHitDelayTicks < 0) {
            throw new JsonParseException("timezones dreamcatcherHitDelayTicks must be 0 or greater");
        }
        if (dreamcatcherDamage < 0.0F) {
            throw new JsonParseException("timezones dreamcatcherDamage must be 0 or greater");
        }

        return new DreamspaceEncounter.TimezonesEncounter(
                observerPos,
                observerYaw,
                observerPitch,
                clockInItemName,
                clockInSound,
                observerLookRadius,
                observerSightDotThreshold,
                countdownTicks,
                endRodBounds,
                endRodBreakSound,
                dreamcatcherPos,
                dreamcatcherYaw,
                dreamcatcherPitch,
                dreamcatcherSightDotThreshold,
                dreamcatcherChargeSpeed,
                dreamcatcherAttackRange,
                dreamcatcherHitDelayTicks,
                dreamcatcherDamage
        );
    }

    /**
     * Hold region corners A and B may be given in any order; per-axis min and max turn them into
     * an ordered box. The built-in A (-447.618, 0, 47.597) and B (-469.602, 28, 60.423) give min
     * (-469.602, 0, 47.597) and max (-447.618, 28, 60.423). returnChance must lie in 0 to 1, and
     * both spawn lists must be nonempty.
     */
    private static DreamspaceEncounter.UnauthorizedChurchEncounter readUnauthorizedChurchEncounter(JsonObject json) {
        class_243 lecternPos = json.has("lecternPos")
                ? readVec3(json.get("lecternPos"), "lecternPos")
                : new class_243(-495.0D, 11.0D, 41.0D);
        double lecternCloseRadius = class_3518.method_34915(json, "lecternCloseRadius", 4.0D);
        List<DreamspaceEncounter.ObserverSpawn> observerSpawns = json.has("observerSpawns")
                ? readObserverSpawns(json.get("observerSpawns"))
                : List.of(
                        new DreamspaceEncounter.ObserverSpawn(new class_243(-493.424D, 0.0D, 53.997D), 90.0F, 0.0F),
                        new DreamspaceEncounter.ObserverSpawn(new class_243(-496.0D, 0.0D, 59.0D), 90.0F, 0.0F),
                        new DreamspaceEncounter.ObserverSpawn(new class_243(-496.0D, 0.0D, 48.0D), 90.0F, 0.0F));
        double observerSightDotThreshold = class_3518.method_34915(json, "observerSightDotThreshold", 0.68D);
        class_243 observerHoldRegionA = json.has("observerHoldRegionA")
                ? readVec3(json.get("observerHoldRegionA"), "observerHoldRegionA")
                : new class_243(-447.618D, 0.0D, 47.597D);
        class_243 observerHoldRegionB = json.has("observerHoldRegionB")
                ? readVec3(json.get("observerHoldRegionB"), "observerHoldRegionB")
                : new class_243(-469.602D, 28.0D, 60.423D);
        class_243 observerHoldRegionMin = new class_243(
                Math.min(observerHoldRegionA.method_10216(), observerHoldRegionB.method_10216()),
                Math.min(observerHoldRegionA.method_10214(), observerHoldRegionB.method_10214()),
                Math.min(observerHoldRegionA.method_10215(), observerHoldRegionB.method_10215()));
        class_243 observerHoldRegionMax = new class_243(
                Math.max(observerHoldRegionA.method_10216(), observerHoldRegionB.method_10216()),
                Math.max(observerHoldRegionA.method_10214(), observerHoldRegionB.method_10214()),
                Math.max(observerHoldRegionA.method_10215(), observerHoldRegionB.method_10215()));
        class_243 dreamcatcherPos = json.has("dreamcatcherPos")
                ? readVec3(json.get("dreamcatcherPos"), "dreamcatcherPos")
                : new class_243(-474.432D, 0.0D, 54.014D);
        float dreamcatcherYaw = class_3518.method_15277(json, "dreamcatcherYaw", 90.0F);
        float dreamcatcherPitch = class_3518.method_15277(json, "dreamcatcherPitch", 0.0F);
        double dreamcatcherSightDotThreshold = class_3518.method_34915(json, "dreamcatcherSightDotThreshold", 0.68D);
        int dreamcatcherLookDelayTicks = class_3518.method_15282(json, "dreamcatcherLookDelayTicks", 30);
        double dreamcatcherChargeSpeed = class_3518.method_34915(json, "dreamcatcherChargeSpeed", 0.35D);
        double dreamcatcherAttackRange = class_3518.method_34915(json, "dreamcatcherAttackRange", 1.8D);
        float dreamcatcherDamage = class_3518.method_15277(json, "dreamcatcherDamage", 1.0F);
        double returnChance = class_3518.method_34915(json, "returnChance", 0.8D);
        class_243 alternatePlayerPos = json.has("alternatePlayerPos")
                ? readVec3(json.get("alternatePlayerPos"), "alternatePlayerPos")
                : new class_243(-450.691D, 2.41419D, 53.995D);
        float alternatePlayerYaw = class_3518.method_15277(json, "alternatePlayerYaw", 90.0F);
        float alternatePlayerPitch = class_3518.method_15277(json, "alternatePlayerPitch", 0.0F);
        class_243 alternateDreamcatcherPos = json.has("alternateDreamcatcherPos")
                ? readVec3(json.get("alternateDreamcatcherPos"), "alternateDreamcatcherPos")
                : new class_243(-448.756D, 1.125D, 53.988D);
        float alternateDreamcatcherYaw = class_3518.method_15277(json, "alternateDreamcatcherYaw", 90.0F);
        float alternateDreamcatcherPitch = class_3518.method_15277(json, "alternateDreamcatcherPitch", 0.0F);
        List<DreamspaceEncounter.ObserverSpawn> audienceObserverSpawns = json.has("audienceObserverSpawns")
                ? readObserverSpawns(json.get("audienceObserverSpawns"))
                : defaultUnauthorizedChurchAudienceSpawns();
        int alternateDurationTicks = class_3518.method_15282(json, "alternateDurationTicks", 200);

        if (lecternCloseRadius <= 0.0D) {
            throw new JsonParseException("unauthorized_church lecternCloseRadius must be greater than 0");
        }
        if (observerSpawns.isEmpty()) {
            throw new JsonParseException("unauthorized_church observerSpawns must not be empty");
        }
        if (dreamcatcherLookDelayTicks < 0) {
            throw new JsonParseException("unauthorized_church dreamcatcherLookDelayTicks must be 0 or greater");
        }
        if (dreamcatcherChargeSpeed <= 0.0D) {
            throw new JsonParseException("unauthorized_church dreamcatcherChargeSpeed must be greater than 0");
        }
        if (dreamcatcherAttackRange <= 0.0D) {
            throw new JsonParseException("unauthorized_church dreamcatcherAttackRange must be greater than 0");
        }
        if (dreamcatcherDamage < 0.0F) {
            throw new JsonParseException("unauthorized_church dreamcatcherDamage must be 0 or greater");
        }
        if (returnChance < 0.0D || returnChance > 1.0D) {
            throw new JsonParseException("unauthorized_church returnChance must be between 0 and 1");
        }
        if (audienceObserverSpawns.isEmpty()) {
            throw new JsonParseException("unauthorized_church audienceObserverSpawns must not be empty");
        }
        if (alternateDurationTicks < 0) {
            throw new JsonParseException("unauthorized_church alternateDurationTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.UnauthorizedChurchEncounter(
                lecternPos,
                lecternCloseRadius,
                observerSpawns,
                observerSightDotThreshold,
                observerHoldRegionMin,
                observerHoldRegionMax,
                dreamcatcherPos,
                dreamcatcherYaw,
                dreamcatcherPitch,
                dreamcatcherSightDotThreshold,
                dreamcatcherLookDelayTicks,
                dreamcatcherChargeSpeed,
                dreamcatcherAttackRange,
                dreamcatcherDamage,
                returnChance,
                alternatePlayerPos,
                alternatePlayerYaw,
                alternatePlayerPitch,
                alternateDreamcatcherPos,
                alternateDreamcatcherYaw,
                alternateDreamcatcherPitch,
                audienceObserverSpawns,
                alternateDurationTicks
        );
    }

    /**
     * Built-in audience of 32 spawns: x runs from -453.049 to -467.049 in steps of 2 at each of z
     * 58.65, 56.65, 49.413 and 51.393, all at y 0.5 and yaw 90.
     */
    private static List<DreamspaceEncounter.ObserverSpawn> defaultUnauthorizedChurchAudienceSpawns() {
        return List.of(
                new DreamspaceEncounter.ObserverSpawn(new class_243(-453.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-453.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-455.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-455.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-457.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-457.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-459.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-459.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-461.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-461.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-463.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-463.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-465.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-465.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-467.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-467.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-453.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-453.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-455.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-455.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-457.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-457.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-459.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-459.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-461.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-461.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-463.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-463.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-465.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-465.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-467.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-467.049D, 0.5D, 51.393D), 90.0F, 0.0F));
    }

    /**
     * Each entry needs pos, and yaw and pitch fall back to 0. An empty array is accepted here, and
     * each caller decides whether an empty list is allowed.
     */
    private static List<DreamspaceEncounter.ObserverSpawn> readObserverSpawns(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("observerSpawns must be an array");
        }

        List<DreamspaceEncounter.ObserverSpawn> spawns = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonObject json = class_3518.method_15295(array.get(index), "observerSpawn");
            class_243 pos = readVec3(json.get("pos"), "observerSpawn.pos");
            float yaw = class_3518.method_15277(json, "yaw", 0.0F);
            float pitch = class_3518.method_15277(json, "pitch", 0.0F);
            spawns.add(new DreamspaceEncounter.ObserverSpawn(pos, yaw, pitch));
        }
        return spawns;
    }

    /**
     * Every field has a fallback. Only dropPickupRadius, which must be positive, and
     * potionThrowDelayTicks, which must be 0 or more, are checked.
     */
    private static DreamspaceEncounter.DystopicRuinsEncounter readDystopicRuinsEncounter(JsonObject json) {
        class_243 observerPos = json.has("observerPos")
                ? readVec3(json.get("observerPos"), "observerPos")
                : new class_243(0.473D, 220.0625D, 15.561D);
        float observerYaw = class_3518.method_15277(json, "observerYaw", 179.5F);
        float observerPitch = class_3518.method_15277(json, "observerPitch", 1.6F);
        double dropPickupRadius = class_3518.method_34915(json, "dropPickupRadius", 2.0D);
        int potionThrowDelayTicks = class_3518.method_15282(json, "potionThrowDelayTicks", 40);
        class_243 potionLandingPos = json.has("potionLandingPos")
                ? readVec3(json.get("potionLandingPos"), "potionLandingPos")
                : new class_243(0.489D, 221.0D, 14.561D);

        if (dropPickupRadius <= 0.0D) {
            throw new JsonParseException("dystopic ruins dropPickupRadius must be greater than 0");
        }
        if (potionThrowDelayTicks < 0) {
            throw new JsonParseException("dystopic ruins potionThrowDelayTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.DystopicRuinsEncounter(
                observerPos,
                observerYaw,
                observerPitch,
                dropPickupRadius,
                potionThrowDelayTicks,
                potionLandingPos
        );
    }

    /**
     * legCount and legGrowTicks must be at least 1, reach and look radius positive. damage may be
     * 0, which is also its fallback.
     */
    private static DreamspaceEncounter.OfficesUndergroundEncounter readOfficesUndergroundEncounter(JsonObject json) {
        class_243 paperPos = json.has("paperPos")
                ? readVec3(json.get("paperPos"), "paperPos")
                : new class_243(73.478D, -60.0D, 3.592D);
        String paperName = class_3518.method_15253(json, "paperName", "Don't look up");
        class_243 observerPos = json.has("observerPos")
                ? readVec3(json.get("observerPos"), "observerPos")
                : new class_243(73.478D, -16.2D, 3.592D);
        float observerYaw = class_3518.method_15277(json, "observerYaw", 0.0F);
        float observerPitch = class_3518.method_15277(json, "observerPitch", 0.0F);
        double observerLookRadius = class_3518.method_34915(json, "observerLookRadius", 64.0D);
        double observerSightDotThreshold = class_3518.method_34915(json, "observerSightDotThreshold", 0.68D);
        int preAttackDelayTicks = class_3518.method_15282(json, "preAttackDelayTicks", 60);
        int legCount = class_3518.method_15282(json, "legCount", 4);
        int legGrowTicks = class_3518.method_15282(json, "legGrowTicks", 8);
        double legReach = class_3518.method_34915(json, "legReach", 48.0D);
        float damage = class_3518.method_15277(json, "damage", 0.0F);

        if (observerLookRadius <= 0.0D) {
            throw new JsonParseException("offices underground observerLookRadius must be greater than 0");
        }
        if (preAttackDelayTicks < 0) {
            throw new JsonParseException("offices underground preAttackDelayTicks must be 0 or greater");
        }
        if (legCount < 1) {
            throw new JsonParseException("offices underground legCount must be at least 1");
        }
        if (legGrowTicks < 1) {
            throw new JsonParseException("offices underground legGrowTicks must be at least 1");
        }
        if (legReach <= 0.0D) {
            throw new JsonParseException("offices underground legReach must be greater than 0");
        }
        if (damage < 0.0F) {
            throw new JsonParseException("offices underground damage must be 0 or greater");
        }

        return new DreamspaceEncounter.OfficesUndergroundEncounter(
                paperPos,
                paperName,
                observerPos,
                observerYaw,
                observerPitch,
                observerLookRadius,
                observerSightDotThreshold,
                preAttackDelayTicks,
                legCount,
                legGrowTicks,
                legReach,
                damage
        );
    }

    /**
     * captureRerouteWorld is optional but becomes required when captureRerouteChance is above 0.
     * The chance falls back to 0, so rerouting stays off unless both are set.
     */
    private static DreamspaceEncounter.Route66HitchhikerEncounter readRoute66HitchhikerEncounter(JsonObject json) {
        class_243 pointA = json.has("pointA")
                ? readVec3(json.get("pointA"), "pointA")
                : new class_243(7.534D, -61.0D, 0.935D);
        float pointAYaw = class_3518.method_15277(json, "pointAYaw", -180.0F);
        float pointAPitch = class_3518.method_15277(json, "pointAPitch", 0.0F);
        class_243 pointB = json.has("pointB")
                ? readVec3(json.get("pointB"), "pointB")
                : new class_243(7.534D, -61.0D, -64.935D);
        float pointBYaw = class_3518.method_15277(json, "pointBYaw", 0.0F);
        float pointBPitch = class_3518.method_15277(json, "pointBPitch", 0.0F);
        double walkSpeed = class_3518.method_34915(json, "walkSpeed", 0.215D);
        int escalationTicks = class_3518.method_15282(json, "escalationTicks", 600);
        int messageIntervalTicks = class_3518.method_15282(json, "messageIntervalTicks", 85);
        int countdownTicks = class_3518.method_15282(json, "countdownTicks", 100);
        double chaseStartDistance = class_3518.method_34915(json, "chaseStartDistance", 48.0D);
        double chaseSpeed = class_3518.method_34915(json, "chaseSpeed", 0.34D);
        Optional<class_2960> captureRerouteWorld = json.has("captureRerouteWorld")
                ? Optional.of(readResourceLocation(json, "captureRerouteWorld"))
                : Optional.empty();
        double captureRerouteChance = class_3518.method_34915(json, "captureRerouteChance", 0.0D);

        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker walkSpeed must be greater than 0");
        }
        if (escalationTicks < 1) {
            throw new JsonParseException("route 66 hitchhiker escalationTicks must be at least 1");
        }
        if (messageIntervalTicks < 1) {
            throw new JsonParseException("route 66 hitchhiker messageIntervalTicks must be at least 1");
        }
        if (countdownTicks < 0) {
            throw new JsonParseException("route 66 hitchhiker countdownTicks must be 0 or greater");
        }
        if (chaseStartDistance <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker chaseStartDistance must be greater than 0");
        }
        if (chaseSpeed <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker chaseSpeed must be greater than 0");
        }
        if (captureRerouteChance < 0.0D || captureRerouteChance > 1.0D) {
            throw new JsonParseException("route 66 hitchhiker captureRerouteChance must be between 0 and 1");
        }
        if (captureRerouteChance > 0.0D && captureRerouteWorld.isEmpty()) {
            throw new JsonParseException("route 66 hitchhiker captureRerouteWorld is required when rerouting is enabled");
        }

        return new DreamspaceEncounter.Route66HitchhikerEncounter(
                pointA,
                pointAYaw,
                pointAPitch,
                pointB,
                pointBYaw,
                pointBPitch,
                walkSpeed,
                escalationTicks,
                messageIntervalTicks,
                countdownTicks,
                chaseStartDistance,
                chaseSpeed,
                captureRerouteWorld,
                captureRerouteChance
        );
    }

    /**
     * A patrol needs at least two points; the built-in loop has six. doorPos falls back to block
     * (9, -55, 5), and the speed, radius and tick values are checked for sign.
     */
    private static DreamspaceEncounter.WhirlGapEncounter readWhirlGapEncounter(JsonObject json) {
        List<class_243> patrolPoints = json.has("patrolPoints")
                ? readVec3List(json.get("patrolPoints"), "patrolPoints")
                : List.of(
                new class_243(8.5D, -55.0D, 3.5D),
                new class_243(10.5D, -55.0D, 3.5D),
                new class_243(11.5D, -55.0D, 5.5D),
                new class_243(10.5D, -55.0D, 7.5D),
                new class_243(8.5D, -55.0D, 7.5D),
                new class_243(7.5D, -55.0D, 5.5D)
        );
        double walkSpeed = class_3518.method_34915(json, "walkSpeed", 0.05D);
        double messageRadius = class_3518.method_34915(json, "messageRadius", 5.0D);
        int noticePauseTicks = class_3518.method_15282(json, "noticePauseTicks", 60);
        class_2338 doorPos = json.has("doorPos")
                ? readBlockPos(json.get("doorPos"), "doorPos")
                : new class_2338(9, -55, 5);
        int tooltipTicks = class_3518.method_15282(json, "tooltipTicks", 100);

        if (patrolPoints.size() < 2) {
            throw new JsonParseException("whirl_gap patrolPoints must contain at least two points");
        }
        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("whirl_gap walkSpeed must be greater than 0");
        }
        if (messageRadius <= 0.0D) {
            throw new JsonParseException("whirl_gap messageRadius must be greater than 0");
        }
        if (noticePauseTicks < 0) {
            throw new JsonParseException("whirl_gap noticePauseTicks must be 0 or greater");
        }
        if (tooltipTicks < 0) {
            throw new JsonParseException("whirl_gap tooltipTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.WhirlGapEncounter(
                patrolPoints,
                walkSpeed,
                messageRadius,
                noticePauseTicks,
                doorPos,
                tooltipTicks
        );
    }

    /**
     * Timings must be 0 or more and balconyPullTicks at least 1. The door, observer spawn and
     * sound position lists must be nonempty, and balconySafeYawMin may not exceed
     * balconySafeYawMax (5 against 180 with the literal values).
     */
    private static DreamspaceEncounter.LostHomesEncounter readLostHomesEncounter(JsonObject json) {
        int openingTooltipTicks = class_3518.method_15282(json, "openingTooltipTicks", 100);
        int safetyCompletionTicks = class_3518.method_15282(json, "safetyCompletionTicks", 200);
        class_2960 suspenseSound = json.has("suspenseSound")
                ? readResourceLocation(json, "suspenseSound")
                : Dreamshift.id("music.dreamspace.lost_homes_suspense_sequence");
        DreamspaceEncounter.BlockBounds apartmentBounds = json.has("apartmentBounds")
                ? readBlockBounds(json.get("apartmentBounds"), "apartmentBounds")
                : new DreamspaceEncounter.BlockBounds(new class_2338(12, 1, 59), new class_2338(22, 19, 74));
        List<class_2338> exteriorDoorPositions = json.has("exteriorDoorPositions")
                ? readBlockPosList(json.get("exteriorDoorPositions"), "exteriorDoorPositions")
                : List.of(new class_2338(11, 1, 66), new class_2338(11, 1, 67), new class_2338(11, 17, 60));
        DreamspaceEncounter.BlockBounds topFloorBounds = json.has("topFloorBounds")
                ? readBlockBounds(json.get("topFloorBounds"), "topFloorBounds")
                : new DreamspaceEncounter.BlockBounds(new class_2338(12, 17, 59), new class_2338(22, 19, 74));
        List<DreamspaceEncounter.ObserverSpawn> observerSpawns = json.has("observerSpawns")
                ? readObserverSpawns(json.get("observerSpawns"))
                : List.of(
                new DreamspaceEncounter.ObserverSpawn(new class_243(-4.5D, 45.0D, 44.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(3.5D, 52.0D, 84.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(18.5D, 48.0D, 98.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(32.5D, 55.0D, 81.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(42.5D, 43.0D, 61.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(31.5D, 50.0D, 39.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(15.5D, 58.0D, 31.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new class_243(-10.5D, 49.0D, 66.5D), 0.0F, 0.0F));
        class_243 stillLifeSpawnPos = json.has("stillLifeSpawnPos")
                ? readVec3(json.get("stillLifeSpawnPos"), "stillLifeSpawnPos")
                : new class_243(-5.5D, 1.0D, 66.5D);
        double stillLifeChaseSpeed = class_3518.method_34915(json, "stillLifeChaseSpeed", 0.22D);
        double stillLifeContactRange = class_3518.method_34915(json, "stillLifeContactRange", 1.1D);
        List<class_243> stillLifeSoundPositions = json.has("stillLifeSoundPositions")
                ? readVec3List(json.get("stillLifeSoundPositions"), "stillLifeSoundPositions")
                : List.of(new class_243(8.5D, 1.0D, 64.5D), new class_243(8.5D, 1.0D, 69.5D));
        DreamspaceEncounter.BlockBounds balconyBounds = json.has("balconyBounds")
                ? readBlockBounds(json.get("balconyBounds"), "balconyBounds")
                : new DreamspaceEncounter.BlockBounds(new class_2338(9, 16, 62), new class_2338(11, 19, 59));
        int balconyGraceTicks = class_3518.method_15282(json, "balconyGraceTicks", 20);
        float balconySafeYawMin = class_3518.method_15277(json, "balconySafeYawMin", 5.0F);
        float balconySafeYawMax = class_3518.method_15277(json, "balconySafeYawMax", 180.0F);
        class_243 balconyPullOffset = json.has("balconyPullOffset")
                ? readVec3(json.get("balconyPullOffset"), "balconyPullOffset")
                : new class_243(-22.0D, 24.0D, 0.0D);
        int balconyPullTicks = class_3518.method_15282(json, "balconyPullTicks", 6);

        if (openingTooltipTicks < 0 || safetyCompletionTicks < 0 || balconyGraceTicks < 0) {
            throw new JsonParseException("lost_homes tooltip and grace timings must be 0 or greater");
        }
        if (exteriorDoorPositions.isEmpty()) {
            throw new JsonParseException("lost_homes exteriorDoorPositions must not be empty");
        }
        if (observerSpawns.isEmpty()) {
            throw new JsonParseException("lost_homes observerSpawns must not be empty");
        }
        if (stillLifeChaseSpeed <= 0.0D || stillLifeContactRange <= 0.0D) {
            throw new JsonParseException("lost_homes Still Life speed and contact range must be greater than 0");
        }
        if (stillLifeSoundPositions.isEmpty()) {
            throw new JsonParseException("lost_homes stillLifeSoundPositions must not be empty");
        }
        if (balconySafeYawMin > balconySafeYawMax) {
            throw new JsonParseException("lost_homes balconySafeYawMin must not exceed balconySafeYawMax");
        }
        if (balconyPullTicks < 1) {
            throw new JsonParseException("lost_homes balconyPullTicks must be at least 1");
        }

        return new DreamspaceEncounter.LostHomesEncounter(
                openingTooltipTicks,
                safetyCompletionTicks,
                suspenseSound,
                apartmentBounds,
                exteriorDoorPositions,
                topFloorBounds,
                observerSpawns,
                stillLifeSpawnPos,
                stillLifeChaseSpeed,
                stillLifeContactRange,
                stillLifeSoundPositions,
                balconyBounds,
                balconyGraceTicks,
                balconySafeYawMin,
                balconySafeYawMax,
                balconyPullOffset,
                balconyPullTicks
        );
    }

    /**
     * partyBounds, treeBounds, revealPos, poolAnchors and counterSpawns are required.
     * finaleObserverIndex indexes counterSpawns, so with two spawns only 0 and 1 pass. Roam, sit
     * and pool ranges go through validateTickRange, and sightDotThreshold must lie in -1 to 1.
     */
    private static DreamspaceEncounter.DystopianStudioEncounter readDystopianStudioEncounter(JsonObject json) {
        DreamspaceEncounter.BlockBounds partyBounds = readBlockBounds(json.get("partyBounds"), "partyBounds");
        int partyCount = class_3518.method_15282(json, "partyCount", 6);
        double walkSpeed = class_3518.method_34915(json, "walkSpeed", 0.06D);
        int roamMinTicks = class_3518.method_15282(json, "roamMinTicks", 80);
        int roamMaxTicks = class_3518.method_15282(json, "roamMaxTicks", 240);
        int sitMinTicks = class_3518.method_15282(json, "sitMinTicks", 100);
        int sitMaxTicks = class_3518.method_15282(json, "sitMaxTicks", 300);
        int poolMinTicks = class_3518.method_15282(json, "poolMinTicks", 80);
        int poolMaxTicks = class_3518.method_15282(json, "poolMaxTicks", 200);
        int stuckTicks = class_3518.method_15282(json, "stuckTicks", 40);
        List<DreamspaceEncounter.ObserverSpawn> poolAnchors = readObserverSpawns(json.get("poolAnchors"));
        List<DreamspaceEncounter.ObserverSpawn> counterSpawns = readObserverSpawns(json.get("counterSpawns"));
        class_243 counterGlanceTarget = json.has("counterGlanceTarget")
                ? readVec3(json.get("counterGlanceTarget"), "counterGlanceTarget")
                : new class_243(37.861D, 91.0D, 68.434D);
        double counterGlanceRadius = class_3518.method_34915(json, "counterGlanceRadius", 3.0D);
        int counterGlanceTurnTicks = class_3518.method_15282(json, "counterGlanceTurnTicks", 30);
        int counterGlanceHoldTicks = class_3518.method_15282(json, "counterGlanceHoldTicks", 20);
        int counterGlanceReturnTicks = class_3518.method_15282(json, "counterGlanceReturnTicks", 30);
        int finaleObserverIndex = class_3518.method_15282(json, "finaleObserverIndex", 0);
        DreamspaceEncounter.BlockBounds treeBounds = readBlockBounds(json.get("treeBounds"), "treeBounds");
        String presenceMessage =
                class_3518.method_15253(json, "presenceMessage", "You feel a presence watching you");
        class_243 revealPos = readVec3(json.get("revealPos"), "revealPos");
        float revealYaw = class_3518.method_15277(json, "revealYaw", 0.0F);
        float revealPitch = class_3518.method_15277(json, "revealPitch", 0.0F);
        double sightDotThreshold = class_3518.method_34915(json, "sightDotThreshold", 0.68D);
        int windupTicks = class_3518.method_15282(json, "windupTicks", 10);
        int nauseaTicks = class_3518.method_15282(json, "nauseaTicks", 60);
        int retryTicks = class_3518.method_15282(json, "retryTicks", 40);

        if (partyCount < 1) {
            throw new JsonParseException("dystopian_studio partyCount must be at least 1");
        }
        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("dystopian_studio walkSpeed must be greater than 0");
        }
        validateTickRange("roam", roamMinTicks, roamMaxTicks);
        validateTickRange("sit", sitMinTicks, sitMaxTicks);
        validateTickRange("pool", poolMinTicks, poolMaxTicks);
        if (stuckTicks < 1 || windupTicks < 0 || nauseaTicks < 1 || retryTicks < 0) {
            throw new JsonParseException("dystopian_studio timings are invalid");
        }
        if (poolAnchors.isEmpty()) {
            throw new JsonParseException("dystopian_studio poolAnchors must not be empty");
        }
        if (counterSpawns.size() < 2) {
            throw new JsonParseException("dystopian_studio requires at least two counterSpawns");
        }
        if (counterGlanceRadius <= 0.0D) {
            throw new JsonParseException("dystopian_studio counterGlanceRadius must be greater than 0");
        }
        if (counterGlanceTurnTicks < 1 || counterGlanceHoldTicks < 1 || counterGlanceReturnTicks < 1) {
            throw new JsonParseException("dystopian_studio counter glance timings must be positive");
        }
        if (finaleObserverIndex < 0 || finaleObserverIndex >= counterSpawns.size()) {
            throw new JsonParseException("dystopian_studio finaleObserverIndex is outside counterSpawns");
        }
        if (sightDotThreshold < -1.0D || sightDotThreshold > 1.0D) {
            throw new JsonParseException("dystopian_studio sightDotThreshold must be between -1 and 1");
        }

        return new DreamspaceEncounter.DystopianStudioEncounter(
                partyBounds,
                partyCount,
                walkSpeed,
                roamMinTicks,
                roamMaxTicks,
                sitMinTicks,
                sitMaxTicks,
                poolMinTicks,
                poolMaxTicks,
                stuckTicks,
                poolAnchors,
                counterSpawns,
                counterGlanceTarget,
                counterGlanceRadius,
                counterGlanceTurnTicks,
                counterGlanceHoldTicks,
                counterGlanceReturnTicks,
                finaleObserverIndex,
                treeBounds,
                presenceMessage,
                revealPos,
                revealYaw,
                revealPitch,
                sightDotThreshold,
                windupTicks,
                nauseaTicks,
                retryTicks
        );
    }

    /**
     * Observer and glance yaw and pitch, finaleBounds and rosePos have no fallback.
     * Double.isFinite comes first because every comparison with NaN is false, so a NaN reaching
     * here would otherwise pass both the range and sign checks.
     */
    static DreamspaceEncounter.DystopicUpbringEncounter readDystopicUpbringEncounter(JsonObject json) {
        class_243 observerPos = readVec3(json.get("observerPos"), "observerPos");
        float observerYaw = class_3518.method_15259(json, "observerYaw");
        float observerPitch = class_3518.method_15259(json, "observerPitch");
        float glanceYaw = class_3518.method_15259(json, "glanceYaw");
        float glancePitch = class_3518.method_15259(json, "glancePitch");
        double glanceRange = class_3518.method_34915(json, "glanceRange", 8.0D);
        double sightDotThreshold = class_3518.method_34915(json, "sightDotThreshold", 0.9D);
        int glanceTurnTicks = class_3518.method_15282(json, "glanceTurnTicks", 30);
        int glanceHoldTicks = class_3518.method_15282(json, "glanceHoldTicks", 20);
        int glanceReturnTicks = class_3518.method_15282(json, "glanceReturnTicks", 30);
        DreamspaceEncounter.BlockBounds finaleBounds = readBlockBounds(json.get("finaleBounds"), "finaleBounds");
        class_2338 rosePos = readBlockPos(json.get("rosePos"), "rosePos");
        int finaleHoldTicks = class_3518.method_15282(json, "finaleHoldTicks", 15);

        if (!Double.isFinite(glanceRange) || glanceRange <= 0.0D) {
            throw new JsonParseException("dystopic_upbring glanceRange must be greater than 0");
        }
        if (!Double.isFinite(sightDotThreshold)
                || sightDotThreshold < -1.0D
                || sightDotThreshold > 1.0D) {
            throw new JsonParseException("dystopic_upbring sightDotThreshold must be between -1 and 1");
        }
        if (glanceTurnTicks < 1 || glanceHoldTicks < 1 || glanceReturnTicks < 1) {
            throw new JsonParseException("dystopic_upbring glance timings must be positive");
        }
        if (finaleHoldTicks < 1) {
            throw new JsonParseException("dystopic_upbring finaleHoldTicks must be positive");
        }

        return new DreamspaceEncounter.DystopicUpbringEncounter(
                new DreamspaceEncounter.ObserverSpawn(observerPos, observerYaw, observerPitch),
                glanceYaw,
                glancePitch,
                glanceRange,
                sightDotThreshold,
                glanceTurnTicks,
                glanceHoldTicks,
                glanceReturnTicks,
                finaleBounds,
                rosePos,
                finaleHoldTicks
        );
    }

    /**
     * noteChestPos, noteItemName, observerSpawnPos and observerRiseY are required. observerRiseY
     * must be finite and above observerSpawnPos.method_10214(). The speeds and contact range must
     * be finite and positive, and both tooltips nonblank.
     */
    static DreamspaceEncounter.UnifiedOblivionEncounter readUnifiedOblivionEncounter(JsonObject json) {
        class_2338 noteChestPos = readBlockPos(json.get("noteChestPos"), "noteChestPos");
        String noteItemName = class_3518.method_15265(json, "noteItemName");
        double notePickupRadius = class_3518.method_34915(json, "notePickupRadius", 8.0D);
        class_243 observerSpawnPos = readVec3(json.get("observerSpawnPos"), "observerSpawnPos");
        double observerRiseY = class_3518.method_34927(json, "observerRiseY");
        double observerRiseSpeed = class_3518.method_34915(json, "observerRiseSpeed", 0.35D);
        double observerChaseSpeed = class_3518.method_34915(json, "observerChaseSpeed", 0.28D);
        double observerContactRange = class_3518.method_34915(json, "observerContactRange", 1.25D);
        String summonTooltip = class_3518.method_15253(
                json, "summonTooltip", "Something answered from the middle.");
        int summonTooltipTicks = class_3518.method_15282(json, "summonTooltipTicks", 100);
        String chaseTooltip = class_3518.method_15253(json, "chaseTooltip", "RUN.");
        List<DreamspaceEncounter.RegionTooltip> regionTooltips = json.has("regionTooltips")
                ? readRegionTooltips(json.get("regionTooltips"))
                : List.of();

        if (noteItemName.isBlank()) {
            throw new JsonParseException("unified_oblivion noteItemName must not be blank");
        }
        if (!Double.isFinite(notePickupRadius) || notePickupRadius <= 0.0D) {
            throw new JsonParseException("unified_oblivion notePickupRadius must be greater than 0");
        }
        if (!Double.isFinite(observerRiseY) || observerRiseY <= observerSpawnPos.method_10214()) {
            throw new JsonParseException("unified_oblivion observerRiseY must be above observerSpawnPos");
        }
        if (!Double.isFinite(observerRiseSpeed) || observerRiseSpeed <= 0.0D
                || !Double.isFinite(observerChaseSpeed) || observerChaseSpeed <= 0.0D
                || !Double.isFinite(observerContactRange) || observerContactRange <= 0.0D) {
            throw new JsonParseException("unified_oblivion observer speeds and contact range must be greater than 0");
        }
        if (summonTooltip.isBlank() || chaseTooltip.isBlank()) {
            throw new JsonParseException("unified_oblivion encounter tooltips must not be blank");
        }
        if (summonTooltipTicks < 0) {
            throw new JsonParseException("unified_oblivion summonTooltipTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.UnifiedOblivionEncounter(
                noteChestPos,
                noteItemName,
                notePickupRadius,
                observerSpawnPos,
                observerRiseY,
                observerRiseSpeed,
                observerChaseSpeed,
                observerContactRange,
                summonTooltip,
                summonTooltipTicks,
                chaseTooltip,
                regionTooltips
        );
    }

    /**
     * Ids fall back to region_<index> and must be nonblank and unique. Text must be nonblank,
     * durationTicks falls back to 80 and may be 0, and bounds are required. The result is an
     * unmodifiable copy.
     */
    private static List<DreamspaceEncounter.RegionTooltip> readRegionTooltips(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("unified_oblivion regionTooltips must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceEncounter.RegionTooltip> tooltips = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject json = class_3518.method_15295(
                    array.get(index), "regionTooltips[" + index + "]");
            String id = class_3518.method_15253(json, "id", "region_" + index);
            String text = class_3518.method_15265(json, "text");
            int durationTicks = class_3518.method_15282(json, "durationTicks", 80);
            if (id.isBlank() || !ids.add(id)) {
                throw new JsonParseException(
                        "unified_oblivion region tooltip ids must be nonblank and unique");
            }
            if (text.isBlank()) {
                throw new JsonParseException("unified_oblivion region tooltip text must not be blank");
            }
            if (durationTicks < 0) {
                throw new JsonParseException(
                        "unified_oblivion region tooltip durationTicks must be 0 or greater");
            }
            tooltips.add(new DreamspaceEncounter.RegionTooltip(
                    id,
                    readBlockBounds(json.get("bounds"), "regionTooltips[" + index + "].bounds"),
                    text,
                    durationTicks));
        }
        return List.copyOf(tooltips);
    }

    /**
     * Both ends are tick counts starting at 1, with the maximum at least the minimum: roam 80 to
     * 240 passes, while 0 to 10 and 50 to 40 fail. The message names dystopian_studio because
     * every call comes from that reader.
     */
    private static void validateTickRange(String name, int minimum, int maximum) {
        if (minimum < 1 || maximum < minimum) {
            throw new JsonParseException("dystopian_studio " + name + " tick range must be positive and ordered");
        }
    }

    /**
     * Each element's key carries its index, such as threatAnchors[2], so an error points to the
     * failing entry. An empty array passes.
     */
    private static List<class_243> readVec3List(JsonElement element, String key) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException(key + " must be an array of positions");
        }

        JsonArray array = element.getAsJsonArray();
        List<class_243> positions = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            positions.add(readVec3(array.get(index), key + "[" + index + "]"));
        }
        return positions;
    }

    /**
     * Each element's key carries its index, such as centralShelves[0], in error messages. An empty
     * array passes, and the callers check the counts.
     */
    private static List<class_2338> readBlockPosList(JsonElement element, String key) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException(key + " must be an array of block positions");
        }

        JsonArray array = element.getAsJsonArray();
        List<class_2338> positions = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            positions.add(readBlockPos(array.get(index), key + "[" + index + "]"));
        }
        return positions;
    }

    /**
     * pos is required, yaw and pitch fall back to 0, and despawnRadius falls back to 12 and must
     * be positive.
     */
    private static DreamspaceEncounter.InitialObserver readInitialObserver(JsonElement element) {
        JsonObject json = class_3518.method_15295(element, "initialObserver");
        double despawnRadius = class_3518.method_34915(json, "despawnRadius", 12.0D);
        if (despawnRadius <= 0.0D) {
            throw new JsonParseException("initialObserver.despawnRadius must be greater than 0");
        }
        return new DreamspaceEncounter.InitialObserver(
                readVec3(json.get("pos"), "initialObserver.pos"),
                class_3518.method_15277(json, "yaw", 0.0F),
                class_3518.method_15277(json, "pitch", 0.0F),
                despawnRadius
        );
    }

    /**
     * direction is passed through method_1029 before the check, and a result whose method_1027 is
     * not above zero is rejected. minDot falls back to 0.65.
     */
    private static DreamspaceEncounter.FacingRequirement readFacingRequirement(JsonElement element) {
        JsonObject json = class_3518.method_15295(element, "requiredFacing");
        class_243 direction = readVec3(json.get("direction"), "requiredFacing.direction").method_1029();
        if (direction.method_1027() <= 0.0D) {
            throw new JsonParseException("requiredFacing.direction must not be zero");
        }
        return new DreamspaceEncounter.FacingRequirement(direction, class_3518.method_34915(json, "minDot", 0.65D));
    }

    /**
     * method_12829 returns null for text it cannot parse, and that null becomes a
     * JsonParseException naming the key.
     */
    private static class_2960 readResourceLocation(JsonObject json, String key) {
        String rawId = class_3518.method_15265(json, key);
        class_2960 id = class_2960.method_12829(rawId);
        if (id == null) {
            throw new JsonParseException(key + " must be a valid resource location");
        }
        return id;
    }

    /**
     * Matching ignores case, so "North" and "NORTH" both give field_11043. Any other word,
     * including up or down, fails.
     */
    private static class_2350 readHorizontalDirection(JsonObject json, String key) {
        String rawDirection = class_3518.method_15265(json, key).toLowerCase(Locale.ROOT);
        return switch (rawDirection) {
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "east" -> class_2350.field_11034;
            case "west" -> class_2350.field_11039;
            default -> throw new JsonParseException(key + " must be one of: north, south, east, west");
        };
    }

    /**
     * A world with requiredItem is never chosen by selectWeighted. item must be a valid resource
     * location, and name is optional.
     */
    private static DreamspaceWorld.RequiredItem readRequiredItem(JsonElement element) {
        JsonObject json = class_3518.method_15295(element, "requiredItem");
        class_2960 item = readResourceLocation(json, "item");
        Optional<String> name = json.has("name")
                ? Optional.of(class_3518.method_15265(json, "name"))
                : Optional.empty();
        return new DreamspaceWorld.RequiredItem(item, name);
    }

    /**
     * min and max are used as written, with no reordering, unlike the hold region in
     * readUnauthorizedChurchEncounter.
     */
    private static DreamspaceEncounter.BlockBounds readBlockBounds(JsonElement element, String key) {
        JsonObject json = class_3518.method_15295(element, key);
        return new DreamspaceEncounter.BlockBounds(
                readBlockPos(json.get("min"), key + ".min"),
                readBlockPos(json.get("max"), key + ".max")
        );
    }

    /**
     * Builds a class_243 from x, y and z read through method_34927. A missing or non-object
     * element fails with the key in the message.
     */
    private static class_243 readVec3(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }
        JsonObject json = element.getAsJsonObject();
        return new class_243(
                class_3518.method_34927(json, "x"),
                class_3518.method_34927(json, "y"),
                class_3518.method_34927(json, "z")
        );
    }

    /**
     * Example: spawnPos {x:10, y:64, z:-3} arrives at the bottom centre of block (10, 64, -3),
     * while {x:10.25, y:64, z:-3} arrives exactly at (10.25, 64, -3).
     */
    private static class_243 readArrivalPos(JsonElement element, String key, class_2338 spawnPos) {
        JsonObject json = class_3518.method_15295(element, key);
        double x = class_3518.method_34927(json, "x");
        double y = class_3518.method_34927(json, "y");
        double z = class_3518.method_34927(json, "z");
        // Whole-number coordinates arrive at the bottom centre of the spawn block;
        // fractional coordinates are used exactly as authored.
        if (isWholeNumber(x) && isWholeNumber(y) && isWholeNumber(z)) {
            return class_243.method_24955(spawnPos);
        }
        return new class_243(x, y, z);
    }

    /**
     * rint(3.0) equals 3.0 but rint(3.5) is 4.0, so only integral values pass. NaN never equals
     * itself and fails.
     */
    private static boolean isWholeNumber(double value) {
        return Math.rint(value) == value;
    }

    /**
     * Returns true only when the path is a real directory and not a link. A link to a directory
     * can get through createDirectories, and the NOFOLLOW_LINKS check afterwards rejects it. A
     * regular file at the path makes createDirectories throw, which is logged and gives false. The
     * creation message appears only when the directory was absent before.
     */
    private static boolean ensureCustomDirectory() {
        Path root = customDreamspaceDirectory();
        boolean alreadyDirectory = Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS);
        try {
            Files.createDirectories(root);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                Dreamshift.LOGGER.error("Custom Dreamspace path {} is not a directory.", root);
                return false;
            }
            if (!alreadyDirectory) {
                Dreamshift.LOGGER.info("Created custom Dreamspace directory {}.", root);
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error("Failed to create custom Dreamspace directory {}.", root, exception);
            return false;
        }
    }

    /**
     * Folder-based worlds are recognized only by the dreamshiftcustom namespace, which
     * customWorldId always assigns.
     */
    private static boolean isCustomWorld(class_2960 worldId) {
        return "dreamshiftcustom".equals(worldId.method_12836());
    }

    /**
     * Lower-cases the name and turns each run of other characters into one underscore, while
     * underscores already in the name are kept. "My World!!" becomes dreamshiftcustom:my_world_,
     * "a !b" becomes a_b, and "a__b" stays a__b. Only an empty name leaves an empty path, and a
     * path method_12829 rejects gives empty through ofNullable.
     */
    private static Optional<class_2960> customWorldId(String folderName) {
        String folded = folderName.toLowerCase(Locale.ROOT);
        StringBuilder path = new StringBuilder(folded.length());
        for (int index = 0; index < folded.length(); index++) {
            char character = folded.charAt(index);
            if (isCustomPathCharacter(character)) {
                path.append(character);
            } else if (path.isEmpty() || path.charAt(path.length() - 1) != '_') {
                path.append('_');
            }
        }
        if (path.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(class_2960.method_12829("dreamshiftcustom:" + path));
    }

    /**
     * Allows lowercase ASCII letters, digits, underscore, hyphen and dot. Slash is not allowed, so
     * no folder name maps to a nested path.
     */
    private static boolean isCustomPathCharacter(char character) {
        return character >= 'a' && character <= 'z'
                || character >= '0' && character <= '9'
                || character == '_' || character == '-' || character == '.';
    }

    /**
     * Three refusals, all as IOException: an id outside the custom namespace, an id missing from
     * the last discovery, or a mapped folder that is now outside the custom root or no longer a
     * real directory.
     */
    private static Path customWorldRoot(class_2960 worldId) throws IOException {
        if (!isCustomWorld(worldId)) {
            throw new IOException("Not a custom Dreamspace id: " + worldId);
        }
        // Only folders mapped during the last discovery can be installed.
        Path root = customDreamspaceDirectory();
        Path mapped = customWorldRoots.get(worldId);
        if (mapped == null) {
            throw new IOException("No source folder is registered for custom Dreamspace " + worldId);
        }
        Path resolved = mapped.normalize();
        if (!resolved.startsWith(root) || !Files.isDirectory(resolved, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Custom Dreamspace folder is unavailable: " + resolved);
        }
        return resolved;
    }

    /**
     * Collects regular files, not links, under region, poi and entities, skipping a missing
     * subfolder or one that normalizes outside the source root. Files.walk reports IO errors as
     * UncheckedIOException, which is unwrapped so callers see an IOException. Sorting by relative
     * path fixes the order: entities before poi before region.
     */
    private static List<Path> listCustomImportFiles(Path sourceRoot) throws IOException {
        List<Path> files = new ArrayList<>();
        for (String directoryName : List.of(REGION_DIRECTORY, POI_DIRECTORY, ENTITIES_DIRECTORY)) {
            Path directory = sourceRoot.resolve(directoryName).normalize();
            if (!directory.startsWith(sourceRoot) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (var paths = Files.walk(directory)) {
                paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).forEach(files::add);
            } catch (UncheckedIOException exception) {
                throw exception.getCause();
            } catch (SecurityException exception) {
                throw new IOException("Cannot scan custom Dreamspace directory: " + directory, exception);
            }
        }
        files.sort(Comparator.comparing(path -> sourceRoot.relativize(path).toString()));
        return files;
    }

    /**
     * Takes the first segment after dreamspaces/ as the world path in the resource's namespace.
     * dreamspaces/foo/dreamspace.json gives foo; dreamspaces/dreamspace.json has no further slash,
     * and dreamspaces//x has an empty first segment, so both give empty.
     */
    private static Optional<class_2960> worldIdFromResource(class_2960 resourceId) {
        String path = resourceId.method_12832();
        if (!path.startsWith(DIRECTORY + "/")) {
            return Optional.empty();
        }

        String remainder = path.substring((DIRECTORY + "/").length());
        int separator = remainder.indexOf('/');
        if (separator <= 0) {
            return Optional.empty();
        }

        return Optional.of(new class_2960(resourceId.method_12836(), remainder.substring(0, separator)));
    }

    /**
     * Matches at any depth under dreamspaces, so dreamspaces/foo/sub/dreamspace.json also counts
     * for world foo after worldIdFromResource.
     */
    private static boolean isDreamspaceMetadata(String path) {
        return path.startsWith(DIRECTORY + "/") && path.endsWith("/" + METADATA_FILE);
    }

    /**
     * Lets a folder with only level.dat and chunk data be discovered as a world even without
     * metadata.
     */
    private static boolean isDreamspaceLevel(String path) {
        return path.startsWith(DIRECTORY + "/") && path.endsWith("/" + LEVEL_FILE);
    }

    /**
     * Only the id's path enters the prefix: dreamshift:foo gives dreamspaces/foo, and the
     * namespace is not part of the string.
     */
    private static String resourceRoot(class_2960 worldId) {
        return DIRECTORY + "/" + worldId.method_12832();
    }

    /**
     * With root dreamspaces/foo, dreamspaces/foo/region/r.0.0.mca passes.
     * dreamspaces/foo/level.dat fails because it is outside the three folders, and
     * dreamspaces/foobar/region/x fails on the trailing slash in the prefix test.
     */
    private static boolean shouldCopyToDreamspaceWorld(String path, String resourceRoot) {
        if (!path.startsWith(resourceRoot + "/")) {
            return false;
        }

        String relative = relativeImportPath(path, resourceRoot);
        return relative.startsWith(REGION_DIRECTORY + "/")
                || relative.startsWith(POI_DIRECTORY + "/")
                || relative.startsWith(ENTITIES_DIRECTORY + "/");
    }

    /**
     * Strips the root and its slash: dreamspaces/foo/region/r.0.0.mca becomes region/r.0.0.mca,
     * which copyResource places under the destination.
     */
    private static String relativeImportPath(String path, String resourceRoot) {
        return path.substring((resourceRoot + "/").length());
    }

    /**
     * Custom ids check their folder listing, which throws IOException when the id has no mapped
     * folder. Packaged ids list resources that pass shouldCopyToDreamspaceWorld.
     */
    private static boolean hasImportableTemplateFiles(class_3300 resourceManager, class_2960 worldId) throws IOException {
        if (isCustomWorld(worldId)) {
            return !listCustomImportFiles(customWorldRoot(worldId)).isEmpty();
        }
        String resourceRoot = resourceRoot(worldId);
        return !resourceManager.method_14488(resourceRoot,
                location -> shouldCopyToDreamspaceWorld(location.method_12832(), resourceRoot)).isEmpty();
    }

    /**
     * Copies in sorted id order, overwriting any file already present, and returns the number of
     * resources written. startInstall treats 0 as a failed install.
     */
    private static int copyPackagedWorld(
            class_3300 resourceManager,
            class_2960 worldId,
            Path destinationRoot) throws IOException {
        String resourceRoot = resourceRoot(worldId);
        Map<class_2960, class_3298> resources = resourceManager.method_14488(resourceRoot,
                location -> shouldCopyToDreamspaceWorld(location.method_12832(), resourceRoot));
        List<class_2960> resourceIds = new ArrayList<>(resources.keySet());
        resourceIds.sort(Comparator.comparing(class_2960::toString));

        for (class_2960 resourceId : resourceIds) {
            copyResource(resources.get(resourceId), destinationRoot,
                    relativeImportPath(resourceId.method_12832(), resourceRoot));
        }
        return resourceIds.size();
    }

    /**
     * Copies the files from listCustomImportFiles in their sorted order and returns how many there
     * were.
     */
    private static int copyCustomWorld(class_2960 worldId, Path destinationRoot) throws IOException {
        Path sourceRoot = customWorldRoot(worldId);
        List<Path> sourceFiles = listCustomImportFiles(sourceRoot);
        for (Path source : sourceFiles) {
            copyCustomFile(sourceRoot, source, destinationRoot);
        }
        return sourceFiles.size();
    }

    /**
     * Rejects a relative path that normalizes outside the destination, such as region/../../x.
     * Parent folders are created as needed and existing files are replaced.
     */
    private static void copyResource(class_3298 resource, Path destinationRoot, String relativePath) throws IOException {
        Path normalizedDestinationRoot = destinationRoot.normalize();
        Path destination = normalizedDestinationRoot.resolve(relativePath).normalize();
        if (!destination.startsWith(normalizedDestinationRoot)) {
            throw new IOException("Refusing to copy Dreamspace resource outside destination root: " + relativePath);
        }

        Files.createDirectories(destination.getParent());
        try (InputStream input = resource.method_14482()) {
            Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Checks again that the source is a regular non-link file inside its root, then mirrors its
     * relative path under the destination: <source>/region/r.0.0.mca goes to
     * <destination>/region/r.0.0.mca.
     */
    private static void copyCustomFile(Path sourceRoot, Path source, Path destinationRoot) throws IOException {
        Path normalizedSourceRoot = sourceRoot.normalize();
        Path normalizedSource = source.normalize();
        if (!normalizedSource.startsWith(normalizedSourceRoot)
                || !Files.isRegularFile(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Refusing to copy invalid custom Dreamspace file: " + source);
        }
        Path normalizedDestinationRoot = destinationRoot.normalize();
        Path relativePath = normalizedSourceRoot.relativize(normalizedSource);
        Path destination = normalizedDestinationRoot.resolve(relativePath).normalize();
        if (!destination.startsWith(normalizedDestinationRoot)) {
            throw new IOException("Refusing to copy custom Dreamspace file outside destination root: " + source);
        }
        Files.createDirectories(destination.getParent());
        Files.copy(normalizedSource, destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Empties only the three data folders. The folders themselves and everything else in the world
     * root remain, and a failure part way through leaves the earlier folders already emptied.
     */
    private static void clearDreamspaceContent(Path worldRoot) throws IOException {
        deleteDirectoryContents(worldRoot.resolve(REGION_DIRECTORY));
        deleteDirectoryContents(worldRoot.resolve(POI_DIRECTORY));
        deleteDirectoryContents(worldRoot.resolve(ENTITIES_DIRECTORY));
    }

    /**
     * A missing directory does nothing. Sorting paths in reverse puts children before their
     * parents (a/b/c before a/b), so each directory is already empty when it is deleted. The root
     * itself is filtered out and kept.
     */
    private static void deleteDirectoryContents(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (var paths = Files.walk(directory)) {
            List<Path> toDelete = paths
                    .filter(path -> !path.equals(directory))
                    .sorted(Comparator.reverseOrder())
                    .toList();
            for (Path path : toDelete) {
                Files.deleteIfExists(path);
            }
        }
    }
}
