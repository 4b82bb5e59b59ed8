/*
 * Tracks, in one static map keyed by dimension, the runtime state of each dreamspace dimension and
 * retires vacant ones after a short delay. Server events feed it: dimension changes and quits
 * update the player sets, while slippage code calls the begin/complete/fail open-transaction
 * methods and onSlippageRemoved to keep each dimension's open-slippage set and pending count
 * current. Whenever a dimension loses its last reference, scheduleResetIfVacant marks it
 * VACANT_PENDING_RESET. The post-tick handler then stamps the vacancy time and, once the delay has
 * passed and the world manager agrees, retires the world and drops its entry. At server start,
 * open slippages restored from saved data are removed, and the legacy shared slot may be cleared.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageSavedData;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Runtime state for dreamspace dimensions and delayed vacancy cleanup.
 */
public final class DreamspaceRuntimeManager {
    /**
     * Ticks a dimension must stay vacant after its vacancy is stamped before tick retires it; at
     * the normal 20 ticks per second this is about three seconds.
     */
    public static final int VACANT_RESET_DELAY_TICKS = 60;

    /**
     * Lifecycle of one dimension's entry. resolveOccupancyState picks among OCCUPIED, READY,
     * INSTALLING and UNLOADED, while the reset path moves between VACANT_PENDING_RESET and
     * RESETTING.
     */
    public enum DreamspaceState {
        UNLOADED,
        INSTALLING,
        READY,
        OCCUPIED,
        VACANT_PENDING_RESET,
        RESETTING,
        ERROR
    }

    /**
     * Immutable snapshot of one dimension. Every change builds a new record through the
     * with-methods and puts it back into the map, so a reference held in a local variable keeps
     * its old values after later puts.
     */
    public record DreamspaceRuntimeState(
            class_5321<class_1937> dimension,
            class_2960 templateId,
            Set<UUID> openSlippages,
            Set<UUID> playersInside,
            boolean resetPending,
            boolean installInProgress,
            long lastVacantGameTime,
            DreamspaceState state,
            int pendingTransactions
    ) {
        /**
         * Stores an immutable copy, so callers can build the set in a mutable HashSet and keep
         * using it afterwards without affecting the record.
         */
        DreamspaceRuntimeState withOpenSlippages(Set<UUID> value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    Set.copyOf(value),
                    playersInside,
                    resetPending,
                    installInProgress,
                    lastVacantGameTime,
                    state,
                    pendingTransactions
            );
        }

        DreamspaceRuntimeState withPlayersInside(Set<UUID> value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    openSlippages,
                    Set.copyOf(value),
                    resetPending,
                    installInProgress,
                    lastVacantGameTime,
                    state,
                    pendingTransactions
            );
        }

        DreamspaceRuntimeState withState(DreamspaceState value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    openSlippages,
                    playersInside,
                    resetPending,
                    installInProgress,
                    lastVacantGameTime,
                    value,
                    pendingTransactions
            );
        }

        DreamspaceRuntimeState withLastVacantGameTime(long value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    openSlippages,
                    playersInside,
                    resetPending,
                    installInProgress,
                    value,
                    state,
                    pendingTransactions
            );
        }

        DreamspaceRuntimeState withInstallInProgress(boolean value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    openSlippages,
                    playersInside,
                    resetPending,
                    value,
                    lastVacantGameTime,
                    state,
                    pendingTransactions
            );
        }

        DreamspaceRuntimeState withPendingTransactions(int value) {
            return new DreamspaceRuntimeState(
                    dimension,
                    templateId,
                    openSlippages,
                    playersInside,
                    resetPending,
                    installInProgress,
                    lastVacantGameTime,
                    state,
                    value
            );
        }
    }

    /**
     * Per-dimension state that only lives in memory. A dimension with no entry reads as having no
     * players, slippages or transactions, so it counts as vacant. The map is emptied when the
     * server stops.
     */
    private static final Map<class_5321<class_1937>, DreamspaceRuntimeState> RUNTIME_BY_DIMENSION = new HashMap<>();

    private DreamspaceRuntimeManager() {
    }

    /**
     * Wires the manager to server events. No state exists until a dimension is first touched
     * through stateFor.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceRuntimeManager::tick);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceRuntimeManager::onChangeDimension);
        PlayerEvent.PLAYER_QUIT.register(DreamspaceRuntimeManager::onPlayerQuit);
        LifecycleEvent.SERVER_STARTED.register(DreamspaceRuntimeManager::onServerStarted);
        // Clearing on stop keeps entries from carrying over into the next server start in the same
        // process.
        LifecycleEvent.SERVER_STOPPING.register(server -> RUNTIME_BY_DIMENSION.clear());
    }

    public static boolean hasPlayersInside(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        return state != null && !state.playersInside().isEmpty();
    }

    public static boolean hasOpenSlippageTo(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        return state != null && !state.openSlippages().isEmpty();
    }

    public static boolean hasOpenSlippageReference(class_5321<class_1937> dimension, UUID slippageId) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        return state != null && state.openSlippages().contains(slippageId);
    }

    public static boolean hasPendingTransaction(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        return state != null && state.pendingTransactions() > 0;
    }

    /**
     * All three reference kinds must be empty. For example, a dimension with no players and no
     * slippages but one pending open transaction is not vacant.
     */
    public static boolean isVacant(class_5321<class_1937> dimension) {
        return !hasPlayersInside(dimension)
                && !hasOpenSlippageTo(dimension)
                && !hasPendingTransaction(dimension);
    }

    /**
     * Adds the world manager's on-disk occupancy check to the in-memory vacancy test.
     */
    public static boolean canReset(class_5321<class_1937> dimension) {
        return isVacant(dimension) && !DreamspaceWorldManager.isDimensionOccupiedOnDisk(dimension);
    }

    /**
     * Starts an open request for a dimension, creating its entry with worldId as template if it
     * has none; an existing entry keeps its template. Each successful call must be matched by
     * completeOpenTransaction or failOpenTransaction, which decrement the pending count.
     */
    public static void beginOpenTransaction(class_5321<class_1937> dimension, class_2960 worldId) {
        DreamspaceRuntimeState state = stateFor(dimension, worldId);
        // While a reset runs, the request is logged and dropped without counting it, so a later
        // complete or fail call still finds the count at zero and cannot take it negative because
        // of the clamp.
        if (state.state() == DreamspaceState.RESETTING) {
            Dreamshift.LOGGER.warn("Dreamspace {} reset in progress; deferring open transaction.", dimension.method_29177());
            return;
        }
        // A pending reset is cancelled first, so a dimension that is about to be retired is kept
        // for the new opener.
        if (state.state() == DreamspaceState.VACANT_PENDING_RESET) {
            cancelPendingReset(dimension);
        }
        // Built from the state read at the start of the method, so the state becomes INSTALLING
        // whatever the cancel step wrote, and the pending count rises by one.
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withPendingTransactions(state.pendingTransactions() + 1)
                .withState(DreamspaceState.INSTALLING));
        Dreamshift.LOGGER.info("Ensuring Dreamspace {} is installed/reset-ready", dimension.method_29177());
    }

    /**
     * Records a new slippage reference and closes one pending transaction. Nothing happens if the
     * dimension has no entry, for example after it was retired.
     */
    public static void completeOpenTransaction(class_5321<class_1937> dimension, UUID slippageId) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        Set<UUID> openSlippages = new HashSet<>(state.openSlippages());
        openSlippages.add(slippageId);
        // Clamped so an unmatched completion cannot drive the count below zero.
        int pending = Math.max(0, state.pendingTransactions() - 1);
        // A dimension that already holds players stays OCCUPIED; otherwise the new slippage makes
        // it READY.
        DreamspaceState newState = state.playersInside().isEmpty() ? DreamspaceState.READY : DreamspaceState.OCCUPIED;
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withOpenSlippages(openSlippages)
                .withPendingTransactions(pending)
                .withState(newState)
                .withInstallInProgress(false));
        Dreamshift.LOGGER.info("Dreamspace {} now referenced by slippage {}; openSlippages={} playersInside={}",
                dimension.method_29177(), slippageId, openSlippages.size(), state.playersInside().size());
    }

    /**
     * Closes one pending transaction without adding a reference. Occupancy is resolved from the
     * entry as it was before this update, so its old install flag still counts.
     */
    public static void failOpenTransaction(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        int pending = Math.max(0, state.pendingTransactions() - 1);
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withPendingTransactions(pending)
                .withInstallInProgress(false)
                .withState(resolveOccupancyState(state)));
    }

    /**
     * Drops one slippage reference, recomputes occupancy, then schedules a reset if nothing else
     * holds the dimension. Removing an id that is not in the set changes nothing but the
     * scheduling check.
     */
    public static void onSlippageRemoved(class_5321<class_1937> dimension, UUID slippageId) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        Set<UUID> openSlippages = new HashSet<>(state.openSlippages());
        openSlippages.remove(slippageId);
        DreamspaceRuntimeState updated = state.withOpenSlippages(openSlippages);
        RUNTIME_BY_DIMENSION.put(dimension, updated.withState(resolveOccupancyState(updated)));
        Dreamshift.LOGGER.info("Dreamspace {} references after removal: openSlippages={} playersInside={}",
                dimension.method_29177(), openSlippages.size(), updated.playersInside().size());
        scheduleResetIfVacant(dimension);
    }

    /**
     * Creates the entry on demand, since a player can reach a dreamspace that no open transaction
     * has touched. The template id falls back through worldIdFor.
     */
    public static void onPlayerEntered(class_5321<class_1937> dimension, UUID playerId) {
        DreamspaceRuntimeState state = stateFor(dimension, worldIdFor(dimension));
        Set<UUID> playersInside = new HashSet<>(state.playersInside());
        playersInside.add(playerId);
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withPlayersInside(playersInside)
                .withState(DreamspaceState.OCCUPIED));
    }

    /**
     * Removes the player, then suspends the dimension only when both the tracked set and the world
     * manager's own player check report no one inside.
     */
    public static void onPlayerLeft(MinecraftServer server, class_5321<class_1937> dimension, UUID playerId) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        Set<UUID> playersInside = new HashSet<>(state.playersInside());
        playersInside.remove(playerId);
        DreamspaceRuntimeState updated = state.withPlayersInside(playersInside);
        RUNTIME_BY_DIMENSION.put(dimension, updated.withState(resolveOccupancyState(updated)));
        // Deferral is requested before the suspend call, and that order is kept here.
        if (!hasPlayersInside(dimension) && !DreamspaceWorldManager.hasPlayersInDimension(server, dimension)) {
            DreamspaceWorldManager.deferSuspensionAfterExit(server, dimension);
            DreamspaceWorldManager.suspendDimension(server, dimension);
        }
        // Runs even when a suspension happened, so an empty dimension with no slippages and no
        // pending work is queued for reset.
        scheduleResetIfVacant(dimension);
    }

    /**
     * Clears the install flag but derives the new state and the logged status from the entry as it
     * was before, including its old install flag.
     */
    public static void onWorldInstalled(class_5321<class_1937> dimension, class_2960 worldId) {
        DreamspaceRuntimeState state = stateFor(dimension, worldId);
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withInstallInProgress(false)
                .withState(resolveOccupancyState(state)));
        Dreamshift.LOGGER.info("Dreamspace {} install status: {}", dimension.method_29177(), resolveOccupancyState(state));
    }

    /**
     * Removing the entry puts the dimension back into the no-entry case, which counts as vacant
     * and unloaded.
     */
    public static void onWorldCleared(class_5321<class_1937> dimension) {
        RUNTIME_BY_DIMENSION.remove(dimension);
        Dreamshift.LOGGER.info("Dreamspace {} reset complete", dimension.method_29177());
    }

    /**
     * True while a reset is running or an install is marked in progress; false for a dimension
     * with no entry.
     */
    public static boolean isResetBlocked(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        return state != null && (state.state() == DreamspaceState.RESETTING || state.installInProgress());
    }

    /**
     * Migration runs first, so slippages restored from saved data are removed before the shared
     * slot is tested for vacancy.
     */
    private static void onServerStarted(MinecraftServer server) {
        migrateLegacySlippages(server);
        cleanupLegacySharedSlotState(server);
    }

    /**
     * Every face restored in the PORTAL_OPEN state, in any level, is queued for removal; the two
     * branches differ only in how the target is resolved and what is logged. Removal waits until
     * both loops end, so the face collections are not changed while they are being walked.
     */
    private static void migrateLegacySlippages(MinecraftServer server) {
        List<RestoredSlippage> staleOpenSlippages = new ArrayList<>();
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN) {
                    continue;
                }
                class_2960 targetWorld = face.targetWorldId();
                // A face without a target world comes from the shared-slot scheme and is logged as
                // legacy.
                boolean legacyTarget = targetWorld == null;
                // For such a face, the target is taken from the world currently loaded in the
                // shared dreamspace level, if any.
                if (targetWorld == null) {
                    targetWorld = DreamspaceWorldManager.getLoadedWorld(server, DreamspaceDimensions.DREAMSPACE_LEVEL)
                            .map(DreamspaceWorld::id)
                            .orElse(null);
                }
                // With no target to resolve, the face is removed without any portal compat
                // cleanup.
                if (targetWorld == null) {
                    Dreamshift.LOGGER.warn("Removing restored slippage {} because shared-slot destination could not be resolved.", face.id());
                    staleOpenSlippages.add(new RestoredSlippage(level.method_27983(), face.id()));
                    continue;
                }
                class_5321<class_1937> resolved = DreamspaceRegistry.instanceDimensionKeyFor(targetWorld, face.id());
                // A failing compat integration is logged and swallowed, so one bad portal cannot
                // stop the remaining faces from being processed.
                try {
                    PortalCompatManager.get().removeSlippagePortal(server, face.id());
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn("Portal compat cleanup threw while clearing stale startup portal {}.", face.id(), exception);
                }
                staleOpenSlippages.add(new RestoredSlippage(level.method_27983(), face.id()));
                if (legacyTarget) {
                    Dreamshift.LOGGER.info("Removing restored legacy slippage {} from shared slot {} targeting {}.",
                            face.id(), DreamspaceDimensions.DREAMSPACE_ID, resolved.method_29177());
                } else {
                    Dreamshift.LOGGER.info("Removing restored one-shot slippage {} targeting {}.",
                            face.id(), resolved.method_29177());
                }
            }
        }
        // Faces are removed through SlippageManager's grace path, keyed by the level each face was
        // found in.
        for (RestoredSlippage slippage : staleOpenSlippages) {
            SlippageManager.removeFaceAfterGrace(server, slippage.originDimension(), slippage.slippageId());
        }
    }

    /**
     * Clears the shared slot's content once at startup when nothing references it and the world
     * manager reports it ready for replacement. The config flag that blocks resets skips this
     * entirely.
     */
    private static void cleanupLegacySharedSlotState(MinecraftServer server) {
        if (DreamshiftConfig.get().preventDreamspacesFromResetting) {
            return;
        }
        if (isVacant(DreamspaceDimensions.DREAMSPACE_LEVEL)
                && DreamspaceWorldManager.isReadyForReplacement(server, DreamspaceDimensions.DREAMSPACE_LEVEL)) {
            DreamspaceWorldManager.clearDreamspaceContent(server, DreamspaceDimensions.DREAMSPACE_LEVEL);
            Dreamshift.LOGGER.info("Cleared legacy shared Dreamspace slot {}", DreamspaceDimensions.DREAMSPACE_ID);
        }
    }

    private record RestoredSlippage(class_5321<class_1937> originDimension, UUID slippageId) {
    }

    /**
     * Handles leaving before entering, so the old dimension's counts drop before the new one's
     * rise. The source dimension may be null and is then skipped.
     */
    private static void onChangeDimension(class_3222 player, class_5321<class_1937> from, class_5321<class_1937> to) {
        MinecraftServer server = player.method_5682();
        if (from != null && DreamspaceRegistry.isDreamspaceDimension(from)) {
            onPlayerLeft(server, from, player.method_5667());
        }
        if (DreamspaceRegistry.isDreamspaceDimension(to)) {
            onPlayerEntered(to, player.method_5667());
        }
    }

    /**
     * A quitting player is treated as leaving the dimension they are in, so a disconnect frees the
     * dreamspace just like walking out.
     */
    private static void onPlayerQuit(class_3222 player) {
        class_5321<class_1937> dimension = player.method_51469().method_27983();
        if (DreamspaceRegistry.isDreamspaceDimension(dimension)) {
            onPlayerLeft(player.method_5682(), dimension, player.method_5667());
        }
    }

    /**
     * Drives delayed retirement for entries in VACANT_PENDING_RESET. Each tick they are
     * re-checked; any new reference cancels the pending reset, and a fresh one stamps the current
     * time before waiting out VACANT_RESET_DELAY_TICKS.
     */
    private static void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        // Iterates a copy because the loop body puts and removes map entries, which would break
        // iteration over the live entry set.
        for (Map.Entry<class_5321<class_1937>, DreamspaceRuntimeState> entry : new ArrayList<>(RUNTIME_BY_DIMENSION.entrySet())) {
            class_5321<class_1937> dimension = entry.getKey();
            DreamspaceRuntimeState state = entry.getValue();
            if (state.state() != DreamspaceState.VACANT_PENDING_RESET) {
                continue;
            }
            // The config may have changed since scheduling, so the prevention check is repeated
            // here.
            if (shouldPreventReset(dimension)) {
                cancelPendingReset(dimension);
                continue;
            }
            // Asks SlippageManager directly, catching open slippages that the runtime reference
            // set does not list.
            if (SlippageManager.hasOpenSlippageToDimension(server, dimension)) {
                cancelPendingReset(dimension);
                continue;
            }
            if (!isVacant(dimension)) {
                cancelPendingReset(dimension);
                continue;
            }
            long vacantSince = state.lastVacantGameTime();
            // scheduleResetIfVacant stores 0, so the first tick here only stamps the time and the
            // wait starts from it. A stamp of 0 cannot be told from an unstamped entry and is
            // stamped again the next tick.
            if (vacantSince <= 0L) {
                RUNTIME_BY_DIMENSION.put(dimension, state.withLastVacantGameTime(now));
                continue;
            }
            // Example: stamped at 1000, the gap at 1059 is 59 and the loop waits; at 1060 the gap
            // is 60 and the dimension may retire.
            if (now - vacantSince < VACANT_RESET_DELAY_TICKS) {
                continue;
            }
            // If the world manager is not ready, the entry stays pending with its stamp, so
            // retirement is tried again on every later tick without a fresh delay.
            if (!DreamspaceWorldManager.isReadyForReplacement(server, dimension)) {
                continue;
            }
            // Marked RESETTING before retiring, so beginOpenTransaction and isResetBlocked see the
            // reset while it runs.
            RUNTIME_BY_DIMENSION.put(dimension, state.withState(DreamspaceState.RESETTING));
            Optional<class_2960> worldId = DreamspaceRegistry.worldIdFromDimension(dimension);
            // A dimension that maps to no world id cannot be retired and its entry is simply
            // dropped.
            if (worldId.isEmpty()) {
                RUNTIME_BY_DIMENSION.remove(dimension);
                continue;
            }
            Dreamshift.LOGGER.info("Dreamspace {} vacant for {} ticks; retiring runtime state",
                    dimension.method_29177(), now - state.lastVacantGameTime());
            // On success the entry is removed; on failure the pre-reset snapshot is put back, with
            // its nonzero stamp, so the next tick retries at once.
            if (DreamspaceWorldManager.retireVacantWorld(server, dimension)) {
                onWorldCleared(dimension);
            } else {
                RUNTIME_BY_DIMENSION.put(dimension, state.withState(DreamspaceState.VACANT_PENDING_RESET));
            }
        }
    }

    /**
     * Queues a reset only for a dimension that is vacant, allowed to reset, not the legacy shared
     * slot, tracked, and not already pending or resetting. The stamp is set to 0 so tick records
     * the start time itself.
     */
    private static void scheduleResetIfVacant(class_5321<class_1937> dimension) {
        if (!isVacant(dimension)) {
            return;
        }
        if (shouldPreventReset(dimension)) {
            return;
        }
        // The legacy shared slot is never queued here; in this class it is only cleared by the
        // startup cleanup.
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return;
        }
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        // Repeated vacancy events are ignored while a reset is queued or running, so the wait does
        // not restart.
        if (state.state() == DreamspaceState.VACANT_PENDING_RESET || state.state() == DreamspaceState.RESETTING) {
            return;
        }
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withState(DreamspaceState.VACANT_PENDING_RESET)
                .withLastVacantGameTime(0L));
        Dreamshift.LOGGER.info("Dreamspace {} became vacant; reset scheduled", dimension.method_29177());
    }

    /**
     * The config flag only protects non-instance dimensions; instance dimensions still reset when
     * it is set.
     */
    private static boolean shouldPreventReset(class_5321<class_1937> dimension) {
        return DreamshiftConfig.get().preventDreamspacesFromResetting
                && !DreamspaceRegistry.isInstanceDimension(dimension);
    }

    /**
     * Returns the entry to its occupancy state and clears the vacancy stamp, so a later scheduling
     * starts a full new wait. Nothing happens for an untracked dimension.
     */
    private static void cancelPendingReset(class_5321<class_1937> dimension) {
        DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
        if (state == null) {
            return;
        }
        RUNTIME_BY_DIMENSION.put(dimension, state
                .withState(resolveOccupancyState(state))
                .withLastVacantGameTime(0L));
    }

    /**
     * Priority runs players, then slippages, then the install flag, ending at UNLOADED. For
     * example, one player and two slippages give OCCUPIED. Pending transactions are not considered
     * here.
     */
    private static DreamspaceState resolveOccupancyState(DreamspaceRuntimeState state) {
        if (!state.playersInside().isEmpty()) {
            return DreamspaceState.OCCUPIED;
        }
        if (!state.openSlippages().isEmpty()) {
            return DreamspaceState.READY;
        }
        if (state.installInProgress()) {
            return DreamspaceState.INSTALLING;
        }
        return DreamspaceState.UNLOADED;
    }

    /**
     * Returns the existing entry or inserts an empty UNLOADED one. worldId only applies when the
     * entry is created, so an existing entry keeps its first template id.
     */
    private static DreamspaceRuntimeState stateFor(class_5321<class_1937> dimension, class_2960 worldId) {
        return RUNTIME_BY_DIMENSION.computeIfAbsent(dimension, key -> new DreamspaceRuntimeState(
                dimension,
                worldId,
                Set.of(),
                Set.of(),
                false,
                false,
                0L,
                DreamspaceState.UNLOADED,
                0));
    }

    /**
     * Falls back to the dimension's own id when the registry cannot map the dimension to a world
     * id.
     */
    private static class_2960 worldIdFor(class_5321<class_1937> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension).orElse(dimension.method_29177());
    }
}
