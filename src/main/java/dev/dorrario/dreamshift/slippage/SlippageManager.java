/*
 * Keeps the server-side life of slippage faces: saving them per level, spawning them near players,
 * checking them again, syncing them to clients, and opening or removing their portals into
 * Dreamspace dimensions. One post-tick handler drives the work in a fixed order: dimension-change
 * detection, validation every 40 ticks, spawn rolls at the configured interval, client sync every
 * 20 ticks, per-player portal contact and legacy entry, then open-portal decay. Static maps keyed
 * by player or slippage UUID hold sync sets, last seen dimensions, recent portal contacts and
 * decay deadlines. Server stop clears these maps, and turning faces off in config suspends the
 * runtime until they are turned on again. Adding a face, changing its state or intensity, and
 * removing it each rebuild the level's no-clip data and send a network message.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static members. The private constructor blocks instances, and init() registers the
 * event handlers once.
 */
public final class SlippageManager {
    /**
     * Every 40 enabled ticks, all levels are checked again and open portals are re-ensured.
     */
    private static final int VALIDATION_INTERVAL_TICKS = 40;
    /**
     * The incremental client sync runs once per 20 ticks.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 20;
    /**
     * Chunk radius for both client sync and the natural spawn candidate search. A value of 4
     * covers a 9 by 9 chunk square around the player.
     */
    private static final int CHUNK_SYNC_RADIUS = 4;
    /**
     * Squared distance, so a face counts as near for contact tracking when its portal center is
     * within 4 blocks of the player.
     */
    private static final double PORTAL_ENTRY_TRACKING_DISTANCE_SQR = 16.0D;
    /**
     * A recorded portal contact counts for 40 ticks of level time. Older contacts are ignored when
     * deciding which slippage a player entered.
     */
    private static final long PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS = 40L;
    /**
     * An open portal is removed once the clock passes the deadline set 600 ticks after
     * scheduleOpenPortalDecay ran.
     */
    private static final long OPEN_PORTAL_DECAY_TICKS = 600L;

    /**
     * These counters advance only on enabled ticks and reset to 0 when they reach their interval.
     * While suspended they stay frozen.
     */
    private static int validationTickCounter = 0;
    private static int scanTickCounter = 0;
    private static int syncTickCounter = 0;
    /**
     * Guards init() so the handlers are registered at most once, even if it is called again.
     */
    private static boolean initialized = false;
    /**
     * True while faces are off in config. The tick handler uses it so suspend and resume each run
     * only on a transition.
     */
    private static boolean runtimeSuspended = false;
    private static final Random RANDOM = new Random();

    /**
     * Per player, the face ids last sent to that client. syncNearby compares against this set, and
     * broadcastRemoveTo drops removed ids from it.
     */
    private static final Map<UUID, Set<UUID>> LAST_SYNCED_FACE_IDS = new HashMap<>();
    /**
     * Per player, the dimension the last sync covered. If it is missing or does not match, the
     * next sync is a full sync.
     */
    private static final Map<UUID, class_5321<class_1937>> LAST_SYNCED_DIMENSIONS = new HashMap<>();
    /**
     * Per player, the latest open portal they stood near. It is used to tie a later dimension
     * change to one slippage.
     */
    private static final Map<UUID, SlippagePortalContact> LAST_PORTAL_CONTACTS = new HashMap<>();
    /**
     * Per player, the dimension seen last. The change-dimension event and the tick polling both
     * check it, so one change is handled only once.
     */
    private static final Map<UUID, class_5321<class_1937>> LAST_OBSERVED_PLAYER_DIMENSIONS = new HashMap<>();
    /**
     * Maps a slippage id to the absolute clock time at which its open portal decays.
     */
    private static final Map<UUID, Long> OPEN_PORTAL_DECAY_DEADLINES = new HashMap<>();

    private SlippageManager() {
    }

    /**
     * Returns at once after the first call. Otherwise it registers the tick, quit,
     * change-dimension, stop and start handlers.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        TickEvent.SERVER_POST.register(SlippageManager::onServerTick);
        // On quit, all per-player maps are cleared. Decay deadlines stay, because they are keyed
        // by slippage, not by player.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            clearPlayerSyncState(player.method_5667());
            LAST_PORTAL_CONTACTS.remove(player.method_5667());
            LAST_OBSERVED_PLAYER_DIMENSIONS.remove(player.method_5667());
        });
        PlayerEvent.CHANGE_DIMENSION.register(SlippageManager::handlePlayerDimensionChange);
        // Stop wipes every runtime map and clears suspension, so the next SERVER_STARTED handler
        // begins from empty state.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            LAST_SYNCED_FACE_IDS.clear();
            LAST_SYNCED_DIMENSIONS.clear();
            LAST_PORTAL_CONTACTS.clear();
            LAST_OBSERVED_PLAYER_DIMENSIONS.clear();
            OPEN_PORTAL_DECAY_DEADLINES.clear();
            runtimeSuspended = false;
        });
        // At start, saved faces are checked again, or the runtime is suspended when faces are off.
        LifecycleEvent.SERVER_STARTED.register(SlippageManager::initializeRuntimeState);
    }

    /**
     * Overload with no target world, the chunk cap in force, and no preferred player.
     */
    public static SlippageFace addFace(class_3218 level,
                                       class_2338 pos,
                                       class_2350 face,
                                       SlippageType type,
                                       SlippageState state,
                                       int variant,
                                       float intensity) {
        return addFace(level, pos, face, type, state, variant, intensity, null);
    }

    /**
     * Keeps the per-chunk cap and passes no preferred player.
     */
    public static SlippageFace addFace(class_3218 level,
                                       class_2338 pos,
                                       class_2350 face,
                                       SlippageType type,
                                       SlippageState state,
                                       int variant,
                                       float intensity,
                                       class_2960 targetWorldId) {
        return addFace(level, pos, face, type, state, variant, intensity, targetWorldId, false);
    }

    /**
     * Lets callers skip the per-chunk cap. No player preference is passed, so a face with no
     * target gets one later in openPortal.
     */
    public static SlippageFace addFace(class_3218 level,
                                       class_2338 pos,
                                       class_2350 face,
                                       SlippageType type,
                                       SlippageState state,
                                       int variant,
                                       float intensity,
                                       class_2960 targetWorldId,
                                       boolean bypassChunkLimit) {
        return addFace(level, pos, face, type, state, variant, intensity, targetWorldId, bypassChunkLimit, null);
    }

    /**
     * Shared creation path. It returns null when faces are off, the level is a Dreamspace
     * dimension, or the chunk is full and the cap is not bypassed. Otherwise it makes a face with
     * a random id and may bind a world using the player's preference. It then saves the face,
     * rebuilds no-clip and tells nearby clients. For PORTAL_OPEN it also starts decay and opens
     * the portal.
     */
    private static SlippageFace addFace(class_3218 level,
                                        class_2338 pos,
                                        class_2350 face,
                                        SlippageType type,
                                        SlippageState state,
                                        int variant,
                                        float intensity,
                                        class_2960 targetWorldId,
                                        boolean bypassChunkLimit,
                                        UUID preferencePlayerId) {
        if (!DreamshiftConfig.get().enableSlippageFaces
                || DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            return null;
        }
        if (!bypassChunkLimit && isChunkLimitReached(level, pos)) {
            return null;
        }
        UUID id = UUID.randomUUID();
        SlippageFace slippage = new SlippageFace(level.method_27983(), pos, face, id, type, state, variant, intensity, targetWorldId);
        // Preference-based world selection happens only when no target was given. If nothing is
        // selected, the face stays unbound.
        if (targetWorldId == null && preferencePlayerId != null) {
            Optional<DreamspaceWorld> selected = DreamspaceWorldManager.selectForSlippage(level, slippage, null, preferencePlayerId);
            if (selected.isPresent()) {
                slippage = slippage.withTargetWorldId(selected.get().id());
            }
        }
        // The face is saved before the broadcast and portal open, so openPortal and any lookup by
        // id already find it.
        SlippageSavedData.get(level).put(slippage);
        SlippageNoClip.rebuildServerLevel(level);

        broadcastAddTo(level, slippage);
        // Decay is scheduled before the open attempt. If openPortal returns early, the face still
        // expires later.
        if (state == SlippageState.PORTAL_OPEN) {
            scheduleOpenPortalDecay(level, slippage);
            openPortal(level, slippage);
        }
        return slippage;
    }

    /**
     * True when the chunk holding pos already has maxSlippageFacesPerChunk faces. Since a count is
     * never negative, a cap of 0 or less always reports the chunk as full.
     */
    private static boolean isChunkLimitReached(class_3218 level, class_2338 pos) {
        int maxFaces = DreamshiftConfig.get().maxSlippageFacesPerChunk;
        return facesInChunk(level, new class_1923(pos)).size() >= maxFaces;
    }

    public static SlippageFace getFace(class_3218 level, UUID id) {
        return SlippageSavedData.get(level).get(id);
    }

    /**
     * Returns false, and removes nothing, while the session manager holds this slippage in its
     * grace window. Otherwise it behaves exactly as removeFaceAfterGrace.
     */
    public static boolean removeFace(MinecraftServer server, class_5321<class_1937> dimension, UUID id) {
        if (DreamspaceSessionManager.isSlippageInGrace(id, server)) {
            return false;
        }

        return removeFaceAfterGrace(server, dimension, id);
    }

    /**
     * Removes a face without the grace check, and always drops its decay deadline first. If the
     * level or the saved face is missing, it still forces portal and destination cleanup by id and
     * returns false. On success it tells the backrooms generator, removes the portal through
     * compat, and releases the destination when nothing else targets it. It then rebuilds no-clip,
     * tells every player in the level, frees vacant sessions and returns true.
     */
    public static boolean removeFaceAfterGrace(MinecraftServer server, class_5321<class_1937> dimension, UUID id) {
        OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            cleanupOrphanedPortal(server, id, "source level is unavailable");
            return false;
        }
        SlippageSavedData data = SlippageSavedData.get(level);
        SlippageFace removed = data.remove(id);
        if (removed == null) {
            cleanupOrphanedPortal(server, id, "saved marker is already missing");
            return false;
        }
        FamiliarBackroomsGenerator.onSlippageRemoved(removed);
        // Worked out from the removed record and the session state, so it does not depend on the
        // face still being saved.
        class_5321<class_1937> destination = destinationDimensionForSlippage(server, removed).orElse(null);
        Dreamshift.LOGGER.info("Removing slippage {} destination={}", removed.id(), destination == null ? "unknown" : destination.method_29177());
        // A compat failure is only logged, so runtime cleanup, no-clip rebuild and client removal
        // still run.
        try {
            PortalCompatManager.get().removeSlippagePortal(server, removed.id());
            Dreamshift.LOGGER.info("Removed IP portal entity for {}", removed.id());
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat removal threw for slippage {}.", removed.id(), exception);
        }
        // With no known destination, no runtime notice or destination release happens for this
        // face.
        if (destination != null) {
            DreamspaceRuntimeManager.onSlippageRemoved(destination, removed.id());
            cleanupDreamspacePortalStateIfUnused(server, destination, removed.id());
        }
        SlippageNoClip.rebuildServerLevel(level);
        // Sent to every player in the level, not only to those within broadcast range.
        broadcastRemoveTo(level, removed.id());
        Dreamshift.LOGGER.info("Removed SlippageFace {}", removed.id());
        DreamspaceSessionManager.releaseVacantSessions(server);
        return true;
    }

    /**
     * Cleanup when only the id is known. The destination comes from the session manager. If it has
     * none, the base dimension of every known world is checked for release, with this id excluded.
     */
    private static void cleanupOrphanedPortal(MinecraftServer server, UUID id, String reason) {
        OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        Dreamshift.LOGGER.warn("Forcing cleanup for slippage {} because {}.", id, reason);
        try {
            PortalCompatManager.get().removeSlippagePortal(server, id);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat removal threw during orphan cleanup for {}.", id, exception);
        }
        Optional<class_5321<class_1937>> destination = DreamspaceSessionManager.destinationDimensionForSlippage(id);
        if (destination.isPresent()) {
            DreamspaceRuntimeManager.onSlippageRemoved(destination.get(), id);
            cleanupDreamspacePortalStateIfUnused(server, destination.get(), id);
        } else {
            cleanupDreamspacePortalStateIfUnused(server, id);
        }
        DreamspaceSessionManager.releaseVacantSessions(server);
    }

    /**
     * Returns null for an unknown id. If the state is unchanged, it returns the existing face, so
     * no save, effect or message happens. Entering PORTAL_OPEN restarts the decay deadline and
     * opens the portal. Any other state only cancels the deadline.
     */
    public static SlippageFace updateState(class_3218 level, UUID id, SlippageState newState) {
        SlippageSavedData data = SlippageSavedData.get(level);
        SlippageFace existing = data.get(id);
        if (existing == null) {
            return null;
        }
        if (existing.state() == newState) {
            return existing;
        }
        SlippageFace updated = existing.withState(newState);
        data.put(updated);
        SlippageNoClip.rebuildServerLevel(level);
        broadcastUpdateTo(level, updated);
        // Uses the updated face, so the sound and particles match the new state.
        playStateChangeEffect(level, updated);
        if (newState == SlippageState.PORTAL_OPEN) {
            scheduleOpenPortalDecay(level, updated);
            openPortal(level, updated);
        } else {
            OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        }
        return updated;
    }

    /**
     * Stores the given intensity as-is, with no range check in this method. It then rebuilds
     * no-clip and tells nearby clients. Returns null for an unknown id.
     */
    public static SlippageFace updateIntensity(class_3218 level, UUID id, float intensity) {
        SlippageSavedData data = SlippageSavedData.get(level);
        SlippageFace existing = data.get(id);
        if (existing == null) {
            return null;
        }
        SlippageFace updated = existing.withIntensity(intensity);
        data.put(updated);
        SlippageNoClip.rebuildServerLevel(level);
        broadcastUpdateTo(level, updated);
        return updated;
    }

    /**
     * Scans every face in the level and compares both chunk coordinates, so the area is a square
     * (2r+1) chunks wide. A radius of 0 gives only the center chunk. Example: center chunk (3, 5)
     * with radius 1 accepts faces whose chunk coordinates lie within 2..4 and 4..6.
     */
    public static List<SlippageFace> facesNear(class_3218 level, class_2338 center, int chunkRadius) {
        SlippageSavedData data = SlippageSavedData.get(level);
        List<SlippageFace> result = new ArrayList<>();
        class_1923 centerChunk = new class_1923(center);
        for (SlippageFace face : data.all().values()) {
            class_1923 faceChunk = new class_1923(face.pos());
            if (Math.abs(faceChunk.field_9181 - centerChunk.field_9181) <= chunkRadius
                    && Math.abs(faceChunk.field_9180 - centerChunk.field_9180) <= chunkRadius) {
                result.add(face);
            }
        }
        return result;
    }

    /**
     * Exact chunk match, found by scanning every face in the level, so the cost grows with the
     * level's total face count.
     */
    public static List<SlippageFace> facesInChunk(class_3218 level, class_1923 chunkPos) {
        SlippageSavedData data = SlippageSavedData.get(level);
        List<SlippageFace> result = new ArrayList<>();
        for (SlippageFace face : data.all().values()) {
            if (new class_1923(face.pos()).equals(chunkPos)) {
                result.add(face);
            }
        }
        return result;
    }

    /**
     * If the level's check on the face position is false, the face counts as valid and is not
     * scanned. Otherwise the candidate scanner's diagnosis for that position and side decides.
     */
    public static boolean validate(class_3218 level, SlippageFace face) {
        if (!level.method_22340(face.pos())) {
            return true;
        }
        return SlippageCandidateScanner.diagnose(level, face.pos(), face.face()).accepted();
    }

    /**
     * Returns the first face with an equal position and the same direction, or null. It scans all
     * faces in the level.
     */
    public static SlippageFace findFaceAt(class_3218 level, class_2338 pos, class_2350 faceDirection) {
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            if (face.pos().equals(pos) && face.face() == faceDirection) {
                return face;
            }
        }
        return null;
    }

    /**
     * Public wrapper. It returns how many faces validation removed from the level.
     */
    public static int validateNow(class_3218 level) {
        return validateLevel(level);
    }

    /**
     * True as soon as any level holds any PORTAL_OPEN face, whatever its target world.
     */
    public static boolean hasOpenDreamspaceSlippagePortals(MinecraftServer server) {
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks every level, because the id alone does not say which level holds the face.
     */
    public static boolean hasOpenSlippagePortal(MinecraftServer server, UUID slippageId) {
        for (class_3218 level : server.method_3738()) {
            SlippageFace face = SlippageSavedData.get(level).get(slippageId);
            if (face != null && face.state() == SlippageState.PORTAL_OPEN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only open faces that resolve to a world and whose derived destination dimension
     * equals the argument.
     */
    public static boolean hasOpenSlippageToDimension(MinecraftServer server, class_5321<class_1937> destination) {
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN) {
                    continue;
                }
                DreamspaceWorld world = resolveWorldForSlippage(server, face);
                if (world != null && destinationDimensionForSlippage(server, face).map(destination::equals).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null ignore id means no face is excluded while each known world's dimension is checked.
     */
    public static void cleanupDreamspacePortalStateIfUnused(MinecraftServer server) {
        cleanupDreamspacePortalStateIfUnused(server, null);
    }

    /**
     * Removes only the portal entities of open faces. Saved faces keep their PORTAL_OPEN state, so
     * ensurePortalOpen can reopen them once seamless portals are in use again.
     */
    public static void removeSeamlessPortalsForLegacyClients(MinecraftServer server) {
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN) {
                    continue;
                }
                try {
                    PortalCompatManager.get().removeSlippagePortal(server, face.id());
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn("Portal compat removal threw while disabling seamless slippage portal {} for legacy clients.", face.id(), exception);
                }
            }
        }
    }

    /**
     * The order within a tick matters. Dimension changes are handled first, using the contact
     * recorded on an earlier tick, before this tick's tracking can store a new contact.
     */
    private static void onServerTick(MinecraftServer server) {
        // While faces are off, only the first tick suspends the runtime. Later ticks return at
        // once.
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            if (!runtimeSuspended) {
                suspendRuntime(server);
            }
            return;
        }
        // The first enabled tick after suspension restores state before doing any other work.
        if (runtimeSuspended) {
            resumeRuntime(server);
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            detectPlayerDimensionChange(player);
        }

        // All three counters advance together, once per enabled tick.
        validationTickCounter++;
        scanTickCounter++;
        syncTickCounter++;

        if (validationTickCounter >= VALIDATION_INTERVAL_TICKS) {
            validationTickCounter = 0;
            for (class_3218 level : server.method_3738()) {
                validateLevel(level);
            }
        }

        // The interval is read from config on each tick, and the same value is credited to each
        // player's timer as elapsed ticks. Because the counter is at least 1 here, an interval of
        // 1 or less runs the check on every tick.
        int spawnCheckInterval = DreamshiftConfig.get().slippageSpawnCheckIntervalTicks;
        if (scanTickCounter >= spawnCheckInterval) {
            scanTickCounter = 0;
            for (class_3222 player : server.method_3760().method_14571()) {
                maybeSpawnSlippageNear(player, spawnCheckInterval);
            }
        }

        if (syncTickCounter >= CLIENT_SYNC_INTERVAL_TICKS) {
            syncTickCounter = 0;
            for (class_3222 player : server.method_3760().method_14571()) {
                syncNearby(player);
            }
        }

        // Runs on every enabled tick, not on an interval.
        for (class_3222 player : server.method_3760().method_14571()) {
            trackOpenPortalContact(player);
            tickLegacySlippageEntry(player);
        }

        tickOpenPortalDecay(server);
    }

    /**
     * Deadline = server clock now + 600. Scheduling an id that already has a deadline overwrites
     * it, which restarts the countdown.
     */
    private static void scheduleOpenPortalDecay(class_3218 level, SlippageFace face) {
        OPEN_PORTAL_DECAY_DEADLINES.put(face.id(), level.method_8503().method_30002().method_8510() + OPEN_PORTAL_DECAY_TICKS);
    }

    /**
     * Loops over a copy, because removeFaceAfterGrace deletes entries from the same map. Example:
     * a portal opened at 1000 has deadline 1600. At 1599 it is skipped, and at 1600 it is removed
     * unless grace or a missing face applies first.
     */
    private static void tickOpenPortalDecay(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(OPEN_PORTAL_DECAY_DEADLINES.entrySet())) {
            UUID slippageId = entry.getKey();
            if (now < entry.getValue()) {
                continue;
            }

            // A slippage in grace loses its deadline here and is not rescheduled by this method.
            if (DreamspaceSessionManager.isSlippageInGrace(slippageId, server)) {
                OPEN_PORTAL_DECAY_DEADLINES.remove(slippageId);
                continue;
            }

            SlippageFace face = findOpenSlippageFace(server, slippageId);
            if (face == null) {
                // The face is gone or no longer open, so only the stale deadline is dropped.
                OPEN_PORTAL_DECAY_DEADLINES.remove(slippageId);
                continue;
            }

            Dreamshift.LOGGER.info("Open slippage {} decayed after {} ticks without entry.", slippageId, OPEN_PORTAL_DECAY_TICKS);
            removeFaceAfterGrace(server, face.dimension(), slippageId);
        }
    }

    /**
     * Scans all levels for the id and returns the face only while it is still PORTAL_OPEN.
     */
    private static SlippageFace findOpenSlippageFace(MinecraftServer server, UUID slippageId) {
        for (class_3218 level : server.method_3738()) {
            SlippageFace face = SlippageSavedData.get(level).get(slippageId);
            if (face != null && face.state() == SlippageState.PORTAL_OPEN) {
                return face;
            }
        }
        return null;
    }

    /**
     * Returns the number of faces removed. In a Dreamspace dimension every saved face is removed.
     * Elsewhere each face is checked again: failing faces are removed after the loop, and passing
     * open faces have their portal re-ensured.
     */
    private static int validateLevel(class_3218 level) {
        SlippageSavedData data = SlippageSavedData.get(level);
        if (DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            // Copied first, because each removal edits the saved map.
            List<SlippageFace> invalidDreamspaceFaces = new ArrayList<>(data.all().values());
            for (SlippageFace face : invalidDreamspaceFaces) {
                removeFaceAfterGrace(level.method_8503(), level.method_27983(), face.id());
            }
            SlippageNoClip.rebuildServerLevel(level);
            return invalidDreamspaceFaces.size();
        }

        List<SlippageFace> removed = new ArrayList<>();
        // Loops over a copy and defers removal, so the saved map is not changed during the scan.
        // ensurePortalOpen may still rebind and save a face here.
        for (SlippageFace face : new ArrayList<>(data.all().values())) {
            if (!validate(level, face)) {
                removed.add(face);
            } else if (face.state() == SlippageState.PORTAL_OPEN) {
                ensurePortalOpen(level, face);
            }
        }
        if (!removed.isEmpty()) {
            for (SlippageFace face : removed) {
                removeFaceAfterGrace(level.method_8503(), level.method_27983(), face.id());
            }
        }
        // Rebuilt even when nothing was removed.
        SlippageNoClip.rebuildServerLevel(level);
        return removed.size();
    }

    /**
     * Natural spawn step for one player. Each call credits elapsedTicks to the player's saved
     * eligible time, with the configured maximum passed along. Reaching the forced condition skips
     * both the due check and the chance roll. Otherwise a roll happens only when due and passes
     * with slippageSpawnChance. A chosen candidate becomes an open face, and the timer resets.
     */
    private static void maybeSpawnSlippageNear(class_3222 player, int elapsedTicks) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!isEligibleForNaturalSlippageTimer(player, config)) {
            return;
        }

        class_3218 level = player.method_51469();
        SlippageSpawnTimerSavedData timers = SlippageSpawnTimerSavedData.get(player.method_5682());
        int eligibleTicks = timers.advance(
                player.method_5667(),
                elapsedTicks,
                config.slippageSpawnMaximumEligibleTicks
        );
        boolean forced = SlippageSpawnTiming.isForced(
                eligibleTicks,
                config.slippageSpawnMaximumEligibleTicks
        );
        if (!forced && !SlippageSpawnTiming.isRollDue(
                eligibleTicks,
                config.slippageSpawnMinimumEligibleTicks
        )) {
            return;
        }
        // nextDouble is in [0, 1), so a chance of 0.25 passes on rolls below 0.25, and a chance of
        // 1 or more always passes.
        if (!forced && RANDOM.nextDouble() >= config.slippageSpawnChance) {
            return;
        }

        // Candidates are searched within the same chunk radius that client sync uses.
        List<SlippageCandidateScanner.Candidate> candidates = SlippageCandidateScanner.findCandidatesNear(level, player, CHUNK_SYNC_RADIUS, 2);
        // Candidates in full chunks are dropped before picking, so pick never chooses a spot that
        // addFace would reject for the chunk cap.
        candidates.removeIf(candidate -> !isNaturalSpawnCandidateAllowed(level, candidate, config));
        SlippageCandidateScanner.Candidate chosen = SlippageCandidateScanner.pick(candidates, RANDOM);
        if (chosen == null) {
            return;
        }

        // The type is uniform over all SlippageType values, and the variant is 0 or 1. New natural
        // faces start PORTAL_OPEN at intensity 1 and carry the player's world preference.
        SlippageType type = randomEnum(SlippageType.values());
        int variant = RANDOM.nextInt(2);
        SlippageFace created = addFace(level, chosen.pos(), chosen.face(),
                type, SlippageState.PORTAL_OPEN, variant, 1.0f, null, false, player.method_5667());
        // The timer resets only when a face was created. A null result keeps the time built up so
        // far.
        if (created != null) {
            timers.reset(player.method_5667());
        }
    }

    /**
     * Eligible only when the area cap and the chance are positive, the player is in a
     * non-Dreamspace level, the chunk passes the familiarity check when tracking is on, and fewer
     * faces than the area cap lie within 2 chunks. Players who are not eligible do not advance
     * their timer.
     */
    private static boolean isEligibleForNaturalSlippageTimer(class_3222 player,
                                                             DreamshiftConfig config) {
        if (config.maxSlippageFacesPerPlayerArea <= 0 || config.slippageSpawnChance <= 0.0D) {
            return false;
        }
        class_3218 level = player.method_51469();
        if (level == null || DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            return false;
        }
        class_1923 playerChunk = new class_1923(player.method_24515());
        if (config.enableFamiliarityTracking && !FamiliarityTracker.isFamiliar(level, playerChunk)) {
            return false;
        }
        return facesNear(level, player.method_24515(), 2).size()
                < config.maxSlippageFacesPerPlayerArea;
    }

    /**
     * Allowed while the candidate's chunk has fewer faces than the per-chunk cap.
     */
    private static boolean isNaturalSpawnCandidateAllowed(class_3218 level,
                                                          SlippageCandidateScanner.Candidate candidate,
                                                          DreamshiftConfig config) {
        class_1923 candidateChunk = new class_1923(candidate.pos());
        return facesInChunk(level, candidateChunk).size() < config.maxSlippageFacesPerChunk;
    }

    /**
     * Uniform pick from the array. An empty array would make nextInt throw.
     */
    private static <T> T randomEnum(T[] values) {
        return values[RANDOM.nextInt(values.length)];
    }

    /**
     * Sends a full sync when no ids were recorded, no dimension was recorded, or the dimension
     * changed. Otherwise it sends adds for faces newly in range and removes for faces that left
     * range. An area with no faces therefore gets an empty full sync on each pass. Changes to
     * faces already in range are not resent here; broadcastUpdateTo sends those.
     */
    private static void syncNearby(class_3222 player) {
        class_3218 level = player.method_51469();
        if (level == null) return;
        List<SlippageFace> nearby = facesNear(level, player.method_24515(), CHUNK_SYNC_RADIUS);
        Set<UUID> currentIds = new HashSet<>();
        for (SlippageFace face : nearby) {
            currentIds.add(face.id());
        }
        // computeIfAbsent keeps one set instance per player, which is cleared and refilled in
        // place below.
        Set<UUID> previous = LAST_SYNCED_FACE_IDS.computeIfAbsent(player.method_5667(), id -> new HashSet<>());
        class_5321<class_1937> previousDimension = LAST_SYNCED_DIMENSIONS.get(player.method_5667());
        if (previous.isEmpty() || previousDimension == null || !previousDimension.equals(level.method_27983())) {
            DreamshiftNetwork.sendSlippageSync(player, level.method_27983(), nearby);
        } else {
            for (SlippageFace face : nearby) {
                if (!previous.contains(face.id())) {
                    DreamshiftNetwork.sendSlippageAddOrUpdate(player, face);
                }
            }
            for (UUID oldId : previous) {
                if (!currentIds.contains(oldId)) {
                    DreamshiftNetwork.sendSlippageRemove(player, oldId);
                }
            }
        }
        // The recorded set is replaced with the current ids only after the messages are sent, so
        // the comparison above sees the old set.
        previous.clear();
        previous.addAll(currentIds);
        LAST_SYNCED_DIMENSIONS.put(player.method_5667(), level.method_27983());
    }

    /**
     * Picks the closest open face in a 3 by 3 chunk area whose portal center is within 4 blocks.
     * If the player's bounds touch that face's column, the source-side return position is stored,
     * unless a fresh contact with the same face already stored one. Otherwise the one-argument
     * recording call is made. Each call stamps the contact with the level time.
     */
    private static void trackOpenPortalContact(class_3222 player) {
        class_3218 level = player.method_51469();
        if (level == null) {
            LAST_PORTAL_CONTACTS.remove(player.method_5667());
            return;
        }

        // No tracking inside Dreamspace, and the earlier contact is left in place for the
        // dimension-change handler.
        if (DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            return;
        }

        SlippageFace nearest = null;
        double nearestDistanceSqr = PORTAL_ENTRY_TRACKING_DISTANCE_SQR;
        class_243 playerPosition = player.method_19538();
        for (SlippageFace face : facesNear(level, player.method_24515(), 1)) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }

            double distanceSqr = portalCenter(face).method_1025(playerPosition);
            // Uses <=, so an equal distance replaces the current pick and the last face scanned
            // wins ties.
            if (distanceSqr <= nearestDistanceSqr) {
                nearest = face;
                nearestDistanceSqr = distanceSqr;
            }
        }

        if (nearest == null) {
            return;
        }

        SlippagePortalContact previousContact = LAST_PORTAL_CONTACTS.get(player.method_5667());
        // A contact is fresh only when it has the same dimension and the same face and was seen at
        // most 40 level ticks ago.
        boolean freshMatchingContact = previousContact != null
                && previousContact.originDimension().equals(level.method_27983())
                && previousContact.slippageId().equals(nearest.id())
                && level.method_8510() - previousContact.seenGameTime() <= PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS;
        // The 0.05 margin on the player's bounds lets touching the column count.
        boolean intersectsPortalColumn = intersectsSlippageColumn(player.method_5829().method_1014(0.05), nearest.pos());
        if (!intersectsPortalColumn) {
            RealitySlipManager.recordReturnFromSlippageContact(player);
        } else if (!freshMatchingContact || !RealitySlipManager.hasStoredReturnPosition(player)) {
            RealitySlipManager.recordReturnFromSlippageContact(
                    player,
                    SlippagePortalGeometry.sourceReturnFeetPosition(level, nearest, player.method_17681())
            );
        }

        // Refreshed on every tick the player is near an open face, which keeps the 40-tick window
        // open.
        LAST_PORTAL_CONTACTS.put(
                player.method_5667(),
                new SlippagePortalContact(level.method_27983(), nearest.id(), level.method_8510())
        );
    }

    /**
     * Entry path used only when seamless portals are off. In a non-Dreamspace level with no
     * transfer pending, a player touching an open face gets a return point if needed and is handed
     * to the session manager.
     */
    private static void tickLegacySlippageEntry(class_3222 player) {
        class_3218 level = player.method_51469();
        if (level == null || DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            return;
        }

        // Prevents another entry request while a transfer for this player is still pending.
        if (DreamshiftTransitionMaskManager.isTransferPending(player)) {
            return;
        }

        if (shouldUseSeamlessPortal(level.method_8503())) {
            return;
        }

        SlippageFace entered = findIntersectingOpenSlippage(level, player);
        if (entered == null) {
            return;
        }

        // The return position is ensured before entry is requested. The session manager's result
        // only controls the log line.
        ensureSlippageReturnPosition(player, level, entered);
        if (DreamspaceSessionManager.enterViaLegacySlippage(player, entered)) {
            Dreamshift.LOGGER.info("Started legacy Dreamspace entry for {} through slippage {} with grace window.", player.method_7334().getName(), entered.id());
        }
    }

    /**
     * Returns the first open face within a 3 by 3 chunk area whose column touches the player's
     * bounds, using the same 0.05 margin. Scan order decides between overlapping faces.
     */
    private static SlippageFace findIntersectingOpenSlippage(class_3218 level, class_3222 player) {
        class_238 playerBounds = player.method_5829().method_1014(0.05);
        for (SlippageFace face : facesNear(level, player.method_24515(), 1)) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }
            if (intersectsSlippageColumn(playerBounds, face.pos())) {
                return face;
            }
        }
        return null;
    }

    // A slippage spans its own block and the block directly below it.
    private static boolean intersectsSlippageColumn(class_238 bounds, class_2338 upperPos) {
        return bounds.method_994(new class_238(upperPos))
                || bounds.method_994(new class_238(upperPos.method_10074()));
    }

    /**
     * Keeps a stored return target whose dimension matches this level. A missing target, or one in
     * another dimension, is replaced by the source-side position computed from the face geometry.
     */
    private static void ensureSlippageReturnPosition(class_3222 player, class_3218 level, SlippageFace face) {
        Optional<RealitySlipManager.ReturnTarget> stored = RealitySlipManager.getStoredReturnTarget(player);
        if (stored.isPresent() && stored.get().dimension().equals(level.method_27983().method_29177())) {
            return;
        }

        RealitySlipManager.recordReturnFromSlippageContact(
                player,
                SlippagePortalGeometry.sourceReturnFeetPosition(level, face, player.method_17681())
        );
    }

    /**
     * Ties a move into Dreamspace to one slippage. Only a move from a known non-Dreamspace
     * dimension into a Dreamspace one counts; any other move just drops the contact. For a counted
     * move, a fresh contact from the old dimension is used. Failing that, the old level's only
     * open portal is used, and with zero or several open portals nothing is reported.
     */
    private static void consumeEnteredSlippage(class_3222 player,
                                               class_5321<class_1937> oldDimension,
                                               class_5321<class_1937> newDimension) {
        if (oldDimension == null
                || !DreamspaceRegistry.isDreamspaceDimension(newDimension)
                || DreamspaceRegistry.isDreamspaceDimension(oldDimension)) {
            LAST_PORTAL_CONTACTS.remove(player.method_5667());
            return;
        }

        MinecraftServer server = player.method_5682();
        class_3218 originLevel = server.method_3847(oldDimension);
        // remove() reads and consumes the contact at once, so each contact is used at most once.
        SlippagePortalContact contact = LAST_PORTAL_CONTACTS.remove(player.method_5667());
        if (originLevel != null
                && contact != null
                && contact.originDimension().equals(oldDimension)
                && originLevel.method_8510() - contact.seenGameTime() <= PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS) {
            DreamspaceSessionManager.onSlippagePortalEntered(player, oldDimension, contact.slippageId());
            return;
        }

        // originLevel may be null here, and findSingleOpenPortal returns null for that case.
        SlippageFace fallback = findSingleOpenPortal(originLevel);
        if (fallback != null) {
            DreamspaceSessionManager.onSlippagePortalEntered(player, oldDimension, fallback.id());
        }
    }

    /**
     * Sync state is always cleared, so the next syncNearby sends a full sync. If the new dimension
     * was already observed, polling or the event has handled this change already, and it is
     * skipped.
     */
    private static void handlePlayerDimensionChange(class_3222 player,
                                                    class_5321<class_1937> oldDimension,
                                                    class_5321<class_1937> newDimension) {
        clearPlayerSyncState(player.method_5667());
        class_5321<class_1937> observedDimension = LAST_OBSERVED_PLAYER_DIMENSIONS.get(player.method_5667());
        if (observedDimension != null && observedDimension.equals(newDimension)) {
            return;
        }

        LAST_OBSERVED_PLAYER_DIMENSIONS.put(player.method_5667(), newDimension);
        consumeEnteredSlippage(player, oldDimension, newDimension);
    }

    /**
     * Polling backup for the change event. The first sighting only records the dimension. A later
     * difference goes through the same handler, which records the new dimension so the event does
     * not repeat the work.
     */
    private static void detectPlayerDimensionChange(class_3222 player) {
        class_5321<class_1937> currentDimension = player.method_51469().method_27983();
        class_5321<class_1937> previousDimension = LAST_OBSERVED_PLAYER_DIMENSIONS.get(player.method_5667());
        if (previousDimension == null) {
            LAST_OBSERVED_PLAYER_DIMENSIONS.put(player.method_5667(), currentDimension);
            return;
        }

        if (!previousDimension.equals(currentDimension)) {
            handlePlayerDimensionChange(player, previousDimension, currentDimension);
        }
    }

    /**
     * Returns the open face only if exactly one exists in the level. Example: a closed face plus
     * open A gives A, while open A plus open B gives null.
     */
    private static SlippageFace findSingleOpenPortal(class_3218 level) {
        if (level == null) {
            return null;
        }

        SlippageFace result = null;
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }

            if (result != null) {
                return null;
            }
            result = face;
        }
        return result;
    }

    /**
     * Takes the block's center on the two horizontal axes, shifted half a block toward the face
     * direction, at the block's base height. Example: pos (10, 64, -3) with horizontal offsets (1,
     * 0) gives (11.0, 64, -2.5).
     */
    private static class_243 portalCenter(SlippageFace face) {
        class_2350 direction = face.face();
        return new class_243(
                face.pos().method_10263() + 0.5 + direction.method_10148() * 0.5,
                face.pos().method_10264(),
                face.pos().method_10260() + 0.5 + direction.method_10165() * 0.5
        );
    }

    /**
     * Sent only to players within 80 blocks, and it uses the same message as an update.
     */
    private static void broadcastAddTo(class_3218 level, SlippageFace face) {
        forNearbyPlayers(level, face.pos(), player -> DreamshiftNetwork.sendSlippageAddOrUpdate(player, face));
    }

    private static void broadcastUpdateTo(class_3218 level, SlippageFace face) {
        forNearbyPlayers(level, face.pos(), player -> DreamshiftNetwork.sendSlippageAddOrUpdate(player, face));
    }

    /**
     * Removal reaches every player in the level. The id is also dropped from each player's
     * last-synced set, so syncNearby does not send a second remove.
     */
    private static void broadcastRemoveTo(class_3218 level, UUID id) {
        for (class_3222 player : level.method_18456()) {
            DreamshiftNetwork.sendSlippageRemove(player, id);
            Set<UUID> previous = LAST_SYNCED_FACE_IDS.get(player.method_5667());
            if (previous != null) {
                previous.remove(id);
            }
        }
    }

    /**
     * Clearing both maps makes the next syncNearby send a full sync.
     */
    private static void clearPlayerSyncState(UUID playerId) {
        LAST_SYNCED_FACE_IDS.remove(playerId);
        LAST_SYNCED_DIMENSIONS.remove(playerId);
    }

    /**
     * Compares the squared distance from the block center with 80 × 80 = 6400.
     */
    private static void forNearbyPlayers(class_3218 level, class_2338 pos, Consumer<class_3222> action) {
        int rangeBlocks = 80;
        int rangeBlocksSqr = rangeBlocks * rangeBlocks;
        for (class_3222 player : level.method_18456()) {
            if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= rangeBlocksSqr) {
                action.accept(player);
            }
        }
    }

    /**
     * The effect point sits 0.55 blocks from the block center toward the face, just past the
     * block's side. Only WATCHED_SLIT and BREACHING play a sound and particles; every other state
     * is silent.
     */
    private static void playStateChangeEffect(class_3218 level, SlippageFace face) {
        double x = face.pos().method_10263() + 0.5 + face.face().method_10148() * 0.55;
        double y = face.pos().method_10264() + 0.5 + face.face().method_10164() * 0.55;
        double z = face.pos().method_10260() + 0.5 + face.face().method_10165() * 0.55;
        switch (face.state()) {
            case WATCHED_SLIT -> {
                level.method_8396(null, face.pos(), class_3417.field_26980, class_3419.field_15245, 0.25f, 0.55f);
                level.method_14199(class_2398.field_11251, x, y, z, 2, 0.02, 0.02, 0.02, 0.0);
            }
            case BREACHING -> {
                level.method_8396(null, face.pos(), class_3417.field_14791, class_3419.field_15245, 0.35f, 0.55f);
                level.method_14199(class_2398.field_23190, x, y, z, 6, 0.05, 0.05, 0.05, 0.01);
            }
            default -> {
            }
        }
    }

    /**
     * Binds a target world if none is set, then resolves it. It returns early when there is no
     * world, seamless portals are not in use, or the session is not prepared; validation retries
     * these through ensurePortalOpen. The destination prefers the session's dimension, else the
     * per-slippage instance key. Runtime exceptions are logged, not thrown.
     */
    private static void openPortal(class_3218 level, SlippageFace face) {
        MinecraftServer server = level.method_8503();
        // Reassigned, so every later step uses the bound world id.
        face = bindTargetWorldIfNeeded(level, face);
        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) {
            Dreamshift.LOGGER.warn("Skipping slippage portal {}: no eligible Dreamspace world enabled (dreamspace.json).", face.id());
            return;
        }
        if (!shouldUseSeamlessPortal(server)) {
            Dreamshift.LOGGER.debug("Skipping seamless slippage portal {} because the active runtime will use legacy slippage entry.", face.id());
            return;
        }
        if (!DreamspaceSessionManager.prepareSlippagePortal(level, face, world)) {
            Dreamshift.LOGGER.debug("Dreamspace session not ready for portal {} — will retry on next validation pass.", face.id());
            return;
        }
        try {
            Optional<class_5321<class_1937>> sessionDestination = DreamspaceSessionManager.destinationDimensionForSlippage(face.id());
            class_5321<class_1937> destinationDimension = sessionDestination.isPresent()
                    ? sessionDestination.get()
                    : DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
            SlippageDestination destination;
            // A generated world needs generator context for the exact destination dimension.
            // Without it an exception is thrown, which the catch below logs.
            if (world.isGenerated()) {
                FamiliarBackroomsGenerator.GenerationContext context = FamiliarBackroomsGenerator.contextForDimension(destinationDimension)
                        .orElseThrow(() -> new IllegalStateException("Generated slippage context is missing for " + destinationDimension.method_29177()));
                destination = SlippageDestination.forGeneratedWorld(face, destinationDimension, level, context);
            } else {
                destination = SlippageDestination.forWorld(face, world, destinationDimension, server);
            }
            Dreamshift.LOGGER.info("Creating IP portal {} -> {} @ {}",
                    face.id(), destination.destinationDimension().method_29177(), destination.destinationCenter());
            PortalCompatManager.get().createSlippagePortal(level, face, destination);
            Dreamshift.LOGGER.info("Registered SlippageFace {}", face.id());
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat createSlippagePortal threw for slippage {}.", face.id(), exception);
        }
    }

    /**
     * Returns the face unchanged when it already has a target or no world is selected. Otherwise
     * the selection, made without player preference, is saved and broadcast, and the updated face
     * is returned.
     */
    private static SlippageFace bindTargetWorldIfNeeded(class_3218 level, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return face;
        }
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.selectForSlippage(level, face, null);
        if (world.isEmpty()) {
            return face;
        }

        SlippageFace updated = face.withTargetWorldId(world.get().id());
        SlippageSavedData.get(level).put(updated);
        broadcastUpdateTo(level, updated);
        Dreamshift.LOGGER.info("Bound slippage {} to Dreamspace world {}.", updated.id(), updated.targetWorldId());
        return updated;
    }

    /**
     * Calls openPortal only when seamless portals are in use, compat is available and compat
     * reports this id as not open. Exceptions from the check or the open are logged.
     */
    private static void ensurePortalOpen(class_3218 level, SlippageFace face) {
        try {
            DreamshiftPortalCompat compat = PortalCompatManager.get();
            if (shouldUseSeamlessPortal(level.method_8503()) && compat.isAvailable() && !compat.isPortalOpen(face.id())) {
                openPortal(level, face);
            }
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat status check threw for slippage {}.", face.id(), exception);
        }
    }

    private static boolean shouldUseSeamlessPortal(MinecraftServer server) {
        return shouldUseSeamlessSlippagePortals(server);
    }

    /**
     * False for a null server or when faces are off. Otherwise compat must be available and the
     * client capabilities must not call for suppression.
     */
    public static boolean shouldUseSeamlessSlippagePortals(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            return false;
        }
        return PortalCompatManager.get().isAvailable()
                && !SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(server);
    }

    /**
     * An explicit target that is not found gives null. It does not fall back to the default world.
     */
    private static DreamspaceWorld resolveWorldForSlippage(MinecraftServer server, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return DreamspaceWorldManager.getWorld(server, face.targetWorldId()).orElse(null);
        }
        return DreamspaceWorldManager.getDefaultWorld(server).orElse(null);
    }

    /**
     * Checks the base dimension key of every known world.
     */
    private static void cleanupDreamspacePortalStateIfUnused(MinecraftServer server, UUID ignoredOpenSlippageId) {
        for (class_2960 worldId : DreamspaceWorldManager.knownWorldIds()) {
            cleanupDreamspacePortalStateIfUnused(
                    server,
                    DreamspaceRegistry.dimensionKeyFor(worldId),
                    ignoredOpenSlippageId);
        }
    }

    /**
     * Releases the destination through compat only when no other open slippage still resolves to
     * it. A failure is logged.
     */
    private static void cleanupDreamspacePortalStateIfUnused(MinecraftServer server,
                                                             class_5321<class_1937> destination,
                                                             UUID ignoredOpenSlippageId) {
        if (hasOpenSlippagePortalsToDimensionExcept(server, destination, ignoredOpenSlippageId)) {
            return;
        }

        try {
            PortalCompatManager.get().releaseSlippageDestination(destination);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat destination release threw for {}.", destination.method_29177(), exception);
        }
    }

    private static boolean hasOpenSlippagePortalsToDimensionExcept(MinecraftServer server,
                                                                   class_5321<class_1937> destination,
                                                                   UUID ignoredSlippageId) {
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN && !face.id().equals(ignoredSlippageId)) {
                    DreamspaceWorld world = resolveWorldForSlippage(server, face);
                    if (world != null && destinationDimensionForSlippage(server, face).map(destination::equals).orElse(false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries the session's destination first, then the per-slippage instance key of the resolved
     * world, then the instance key from the raw target id even when that world is not found. It is
     * empty only with no session destination, no resolved world and no target id.
     */
    private static Optional<class_5321<class_1937>> destinationDimensionForSlippage(MinecraftServer server, SlippageFace face) {
        Optional<class_5321<class_1937>> sessionDimension = DreamspaceSessionManager.destinationDimensionForSlippage(face.id());
        if (sessionDimension.isPresent()) {
            return sessionDimension;
        }
        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world != null) {
            return Optional.of(DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id()));
        }
        if (face.targetWorldId() != null) {
            return Optional.of(DreamspaceRegistry.instanceDimensionKeyFor(face.targetWorldId(), face.id()));
        }
        return Optional.empty();
    }

    private static boolean hasOpenDreamspaceSlippagePortalsExcept(MinecraftServer server, UUID ignoredSlippageId) {
        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN && !face.id().equals(ignoredSlippageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs at server start. It clears the flag, then either suspends when faces are off, or
     * validates every level and rebuilds all no-clip data.
     */
    private static void initializeRuntimeState(MinecraftServer server) {
        runtimeSuspended = false;
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            suspendRuntime(server);
            return;
        }

        for (class_3218 level : server.method_3738()) {
            validateLevel(level);
        }
        SlippageNoClip.rebuildServerLevels(server);
    }

    /**
     * Clears decay, contact and observed-dimension state and the server no-clip data. It removes
     * the portal entity of every saved face while keeping the faces themselves. Each online player
     * then gets an empty full sync for their current dimension, and their sync state is cleared.
     */
    private static void suspendRuntime(MinecraftServer server) {
        runtimeSuspended = true;
        OPEN_PORTAL_DECAY_DEADLINES.clear();
        LAST_PORTAL_CONTACTS.clear();
        LAST_OBSERVED_PLAYER_DIMENSIONS.clear();
        SlippageNoClip.clearServer();

        for (class_3218 level : server.method_3738()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                try {
                    PortalCompatManager.get().removeSlippagePortal(server, face.id());
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn("Portal compat removal threw while suspending "
                            + "disabled slippage {}.", face.id(), exception);
                }
            }
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            DreamshiftNetwork.sendSlippageSync(
                    player,
                    player.method_51469().method_27983(),
                    List.of()
            );
            clearPlayerSyncState(player.method_5667());
        }

        Dreamshift.LOGGER.info("Reality Slippages are disabled; suspended saved faces and open portals.");
    }

    /**
     * Clears the sync maps so each player next gets a full sync. It validates each level, which
     * removes failing faces and re-ensures portals. It then restarts decay from now for remaining
     * open faces, since suspension cleared all deadlines.
     */
    private static void resumeRuntime(MinecraftServer server) {
        runtimeSuspended = false;
        LAST_SYNCED_FACE_IDS.clear();
        LAST_SYNCED_DIMENSIONS.clear();

        for (class_3218 level : server.method_3738()) {
            validateLevel(level);
            // Runs after validateLevel, so only faces that survived validation get new deadlines.
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN) {
                    scheduleOpenPortalDecay(level, face);
                }
            }
        }

        SlippageNoClip.rebuildServerLevels(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            syncNearby(player);
        }
        Dreamshift.LOGGER.info("Reality Slippages were re-enabled; restored saved runtime faces.");
    }

    /**
     * The origin dimension, the face id and the origin level's time when the player was last near
     * that open face.
     */
    private record SlippagePortalContact(class_5321<class_1937> originDimension,
                                         UUID slippageId,
                                         long seenGameTime) {
    }
}
