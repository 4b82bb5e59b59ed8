/*
 * Tracks Dreamspace sessions in static maps, where each session ties one instance dimension to a
 * world id, an entry kind, an optional slippage id, a state and a participant set. Every change
 * stores a fresh immutable record back under the same id. Players arrive by slips
 * (attemptEnterViaSlip, or prepareGeneratedSlip followed by pollGeneratedSlipPreparation) or
 * through slippage portals (prepareSlippagePortal, then enterViaLegacySlippage or
 * onSlippagePortalEntered). Each path creates or joins a session, asks the world manager to
 * install its dimension, and may leave the player pending while that install is deferred. A
 * slippage entry opens a grace window that keeps the session and portal alive, and a slip leader
 * may leave a short null zone whose visitors are sent after it. init must run once; after that
 * each server tick times out installs, expires graces, invites and zones, and releases vacant
 * sessions, and server stopping wipes all state.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.scene.DreamspaceScene;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceSessionManager {
    /**
     * 20 * 45 = 900 ticks, added to the current tick in startSlippageGrace to get the grace
     * expiry.
     */
    public static final int SLIPPAGE_GRACE_TICKS = 20 * 45;
    /**
     * Compared against squared distance, so 256.0 means a 16-block radius around the portal
     * centre.
     */
    public static final double SLIPPAGE_INVITE_RADIUS_SQR = 256.0D;
    /**
     * Half-width of the null zone box on x and z, so the box is 3 blocks wide around the anchor.
     */
    public static final double SLIP_NULL_ZONE_HORIZONTAL_RADIUS = 1.5D;
    /**
     * The box spans from 0.25 below the anchor up to this height above it, giving 2.75 blocks in
     * all.
     */
    public static final double SLIP_NULL_ZONE_HEIGHT = 2.5D;
    /**
     * 600 ticks: the lifetime of a null zone and the upper bound on any follow invite's expiry.
     */
    public static final int SLIP_FOLLOW_EXPIRY_TICKS = 20 * 30;

    /**
     * Canonical store of live sessions by id; the other maps hold only ids, so lookups through
     * them re-check here and may find nothing once a session is released.
     */
    private static final Map<UUID, DreamspaceSession> SESSIONS_BY_ID = new HashMap<>();
    /**
     * One session id per dimension; createSession overwrites the entry and releaseSession removes
     * it by the session's dimension.
     */
    private static final Map<class_5321<class_1937>, UUID> SESSION_BY_DIMENSION = new HashMap<>();
    /**
     * Player id to the session they were registered into by registerParticipant; cleared when they
     * return or the session is released.
     */
    private static final Map<UUID, UUID> PLAYER_SESSION = new HashMap<>();
    /**
     * Player id to a session whose install was deferred while that player waited; any entry here
     * keeps the session from being released as vacant.
     */
    private static final Map<UUID, UUID> PENDING_ENTRY_SESSION_BY_PLAYER = new HashMap<>();
    /**
     * Grace windows keyed by slippage id; a session bound to a slippage is kept alive while its
     * entry has not expired.
     */
    private static final Map<UUID, SlippageGrace> GRACES_BY_SLIPPAGE = new HashMap<>();
    /**
     * Follow invites keyed by the follower's player id, so a player holds at most one and a later
     * put replaces it.
     */
    private static final Map<UUID, SlipFollowInvite> FOLLOW_INVITES = new HashMap<>();
    /**
     * Null zones keyed by the leader's player id, one per leader.
     */
    private static final Map<UUID, SlipNullZone> SLIP_NULL_ZONES = new HashMap<>();
    /**
     * Players slipping together; while the active leader is among them, isAnotherPlayerSlipping
     * does not report each other as blocking.
     */
    private static final Set<UUID> GROUPED_SLIP_PLAYERS = new HashSet<>();
    /**
     * Set in onSlipStarted and cleared when any player reaches attemptEnterViaSlip, when the
     * leader quits, or when the server stops.
     */
    private static UUID activeSlipLeader;

    private DreamspaceSessionManager() {
    }

    /**
     * Registers the tick, quit, dimension-change and stopping handlers; calling it twice would
     * register each handler twice.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceSessionManager::tick);
        PlayerEvent.PLAYER_QUIT.register(DreamspaceSessionManager::onPlayerQuit);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceSessionManager::onChangeDimension);
        LifecycleEvent.SERVER_STOPPING.register(server -> clearAll());
    }

    /**
     * Expiry must be strictly after the current tick, so on the expiry tick this already returns
     * false even if tickSlippageGraces has not yet removed the entry.
     */
    public static boolean isSlippageInGrace(UUID slippageId, MinecraftServer server) {
        SlippageGrace grace = GRACES_BY_SLIPPAGE.get(slippageId);
        return grace != null && grace.expiresAtTick() > server.method_30002().method_8510();
    }

    /**
     * Empty when the player is unmapped or when the mapped id no longer resolves to a stored
     * session.
     */
    public static Optional<DreamspaceSession> sessionForPlayer(UUID playerId) {
        UUID sessionId = PLAYER_SESSION.get(playerId);
        return sessionId == null ? Optional.empty() : Optional.ofNullable(SESSIONS_BY_ID.get(sessionId));
    }

    public static Optional<DreamspaceSession> sessionForDimension(class_5321<class_1937> dimension) {
        UUID sessionId = SESSION_BY_DIMENSION.get(dimension);
        return sessionId == null ? Optional.empty() : Optional.ofNullable(SESSIONS_BY_ID.get(sessionId));
    }

    public static List<DreamspaceSession> activeSessions() {
        return List.copyOf(SESSIONS_BY_ID.values());
    }

    public static boolean hasPendingFollowInvite(UUID playerId) {
        return FOLLOW_INVITES.containsKey(playerId);
    }

    /**
     * Example: leader A with group {A, B}: B gets false through the group check, C gets true, and
     * A gets false because it is the leader itself.
     */
    public static boolean isAnotherPlayerSlipping(UUID playerId) {
        // Members of the same grouped slip do not block each other.
        if (activeSlipLeader != null && GROUPED_SLIP_PLAYERS.contains(activeSlipLeader) && GROUPED_SLIP_PLAYERS.contains(playerId)) {
            return false;
        }
        return activeSlipLeader != null && !activeSlipLeader.equals(playerId);
    }

    /**
     * Replaces the whole group instead of adding to it; duplicate ids collapse in the set.
     */
    public static void beginGroupedSlip(Collection<UUID> playerIds) {
        GROUPED_SLIP_PLAYERS.clear();
        GROUPED_SLIP_PLAYERS.addAll(playerIds);
    }

    /**
     * The leader is recorded for every reason, but only RANDOM, VOID_FALL and COMMAND slips leave
     * a null zone. A new zone replaces any earlier zone of the same leader and expires
     * SLIP_FOLLOW_EXPIRY_TICKS after the current tick.
     */
    public static void onSlipStarted(class_3222 leader, RealitySlipManager.ReturnTarget anchor, class_2960 targetWorldId, SlipReason reason) {
        MinecraftServer server = leader.method_5682();
        long now = server.method_30002().method_8510();
        activeSlipLeader = leader.method_5667();
        if (!createsSlipNullZone(reason)) {
            return;
        }
        class_238 bounds = createSlipNullZoneBounds(anchor);
        SLIP_NULL_ZONES.put(leader.method_5667(), new SlipNullZone(
                leader.method_5667(),
                anchor,
                bounds,
                targetWorldId,
                now + SLIP_FOLLOW_EXPIRY_TICKS,
                new HashSet<>()
        ));
    }

    /**
     * Delegates to enterViaSlip, so an INSTALLING outcome is reported as false just like a
     * failure.
     */
    public static boolean enterDirect(
            class_3222 player,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            boolean quiet,
            class_2960 targetWorldId
    ) {
        return enterViaSlip(player, reason, returnTarget, quiet, targetWorldId);
    }

    /**
     * Returns true when the instance is installed or its install is still running, in which case
     * the caller is expected to poll pollGeneratedSlipPreparation. A player who already has a
     * pending session for this world gets no new session; the result only says whether that
     * session targets the dimension derived from this context.
     */
    public static boolean prepareGeneratedSlip(class_3222 player, DreamspaceWorld world, FamiliarBackroomsGenerator.GenerationContext context) {
        if (!world.isGenerated()) {
            return false;
        }

        MinecraftServer server = player.method_5682();
        class_5321<class_1937> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), context.id());
        Optional<DreamspaceSession> existing = pendingSessionForPlayer(player.method_5667(), world.id());
        if (existing.isPresent()) {
            return existing.get().dimension().equals(dimension);
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            return false;
        }

        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIP, null, DreamspaceSessionState.INSTALLING);
        // The pending entry is recorded before installing, so a deferred install leaves the
        // session referenced and releaseVacantSessions skips it.
        PENDING_ENTRY_SESSION_BY_PLAYER.put(player.method_5667(), session.id());
        if (installWorld(server, dimension, world, context)) {
            SESSIONS_BY_ID.put(session.id(), session.withState(DreamspaceSessionState.ACTIVE));
            return true;
        }
        // A deferred install keeps the INSTALLING session and the pending entry for later polling.
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return true;
        }
        // The failure result is not checked; the session is released whether or not a failure was
        // recorded.
        DreamspaceWorldManager.consumeInstallFailure(dimension);
        releaseSession(server, session.id(), "generated slip preparation failed");
        return false;
    }

    /**
     * FAILED when the player has no pending session for this world, or when the world or its
     * generation context has gone. A recorded install failure is checked before the state, so it
     * wins even over an ACTIVE session. ACTIVE reports READY only once the dimension lookup
     * returns a level, and an INSTALLING session retries the install and becomes ACTIVE on
     * success.
     */
    public static PreparationStatus pollGeneratedSlipPreparation(class_3222 player, class_2960 worldId) {
        Optional<DreamspaceSession> pending = pendingSessionForPlayer(player.method_5667(), worldId);
        if (pending.isEmpty()) {
            return PreparationStatus.FAILED;
        }

        MinecraftServer server = player.method_5682();
        DreamspaceSession session = pending.get();
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, worldId);
        Optional<FamiliarBackroomsGenerator.GenerationContext> context = FamiliarBackroomsGenerator.contextForDimension(session.dimension());
        if (world.isEmpty() || context.isEmpty()) {
            releaseSession(server, session.id(), "generated slip preparation context disappeared");
            return PreparationStatus.FAILED;
        }

        if (DreamspaceWorldManager.consumeInstallFailure(session.dimension())) {
            releaseSession(server, session.id(), "generated slip preparation install failed");
            return PreparationStatus.FAILED;
        }
        if (session.state() == DreamspaceSessionState.ACTIVE) {
            return server.method_3847(session.dimension()) != null ? PreparationStatus.READY : PreparationStatus.WAITING;
        }
        if (installWorld(server, session.dimension(), world.get(), context.get())) {
            SESSIONS_BY_ID.put(session.id(), session.withState(DreamspaceSessionState.ACTIVE));
            return PreparationStatus.READY;
        }
        if (DreamspaceWorldManager.isInstallInProgress(session.dimension())) {
            return PreparationStatus.WAITING;
        }

        releaseSession(server, session.id(), "generated slip preparation stopped unexpectedly");
        return PreparationStatus.FAILED;
    }

    /**
     * Only ENTERED counts as success; INSTALLING and FAILED both return false.
     */
    public static boolean enterViaSlip(
            class_3222 player,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            boolean quiet,
            class_2960 targetWorldId
    ) {
        return attemptEnterViaSlip(player, reason, returnTarget, quiet, targetWorldId).status() == EntryStatus.ENTERED;
    }

    /**
     * Clears the active leader and removes this player from the slip group before anything else,
     * so a finished or retried slip no longer blocks others. An invite is honoured only for
     * SLIPPAGE slips and any other reason throws it away; an expired invite is ignored.
     */
    public static EntryAttempt attemptEnterViaSlip(
            class_3222 player,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            boolean quiet,
            class_2960 targetWorldId
    ) {
        activeSlipLeader = null;
        GROUPED_SLIP_PLAYERS.remove(player.method_5667());
        if (GROUPED_SLIP_PLAYERS.isEmpty()) {
            GROUPED_SLIP_PLAYERS.clear();
        }

        Optional<SlipFollowInvite> invite = Optional.empty();
        if (reason == SlipReason.SLIPPAGE) {
            invite = Optional.ofNullable(FOLLOW_INVITES.remove(player.method_5667()));
        } else {
            FOLLOW_INVITES.remove(player.method_5667());
        }
        if (invite.isPresent() && invite.get().isExpired(player.method_5682().method_30002().method_8510())) {
            invite = Optional.empty();
        }

        if (invite.isPresent()) {
            // The invite is used only while its leader is still a participant of the leader's
            // session; otherwise entry falls through to normal world resolution.
            Optional<DreamspaceSession> leaderSession = sessionForPlayer(invite.get().leaderId());
            if (leaderSession.isPresent() && leaderSession.get().hasParticipant(invite.get().leaderId())) {
                boolean entered = joinExistingSession(player, leaderSession.get(), reason, returnTarget, quiet);
                // A joined entry reports the leader session's world id rather than targetWorldId.
                return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, leaderSession.get().worldId());
            }
        }

        Optional<DreamspaceWorld> world = resolveTargetWorld(player, targetWorldId);
        // With no resolvable world, the default scene is tried first and then the slip manager's
        // own entry by world id; neither path creates a session here.
        if (world.isEmpty()) {
            Optional<DreamspaceScene> scene = DreamspaceSceneManager.getDefaultScene();
            if (scene.isPresent()) {
                boolean entered = RealitySlipManager.enterDreamspace(player, reason, scene.get(), returnTarget, quiet);
                return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, targetWorldId);
            }
            boolean entered = RealitySlipManager.enterDreamspace(player, reason, returnTarget, quiet, targetWorldId);
            return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, targetWorldId);
        }

        return attemptWorldSessionAndEnter(player, reason, world.get(), returnTarget, quiet, DreamspaceEntryKind.SLIP, null);
    }

    /**
     * Returns silently when the origin level, the face or the target world cannot be found. An
     * existing session for the slippage is reused, or a new ACTIVE one is created and installed.
     * Each entry stores a new grace expiring SLIPPAGE_GRACE_TICKS from now, so every arriving
     * player restarts the window. The grace is started before the close check so that closing can
     * remove it at once.
     */
    public static void onSlippagePortalEntered(class_3222 player, class_5321<class_1937> originDimension, UUID slippageId) {
        MinecraftServer server = player.method_5682();
        class_3218 originLevel = server.method_3847(originDimension);
        if (originLevel == null) {
            return;
        }

        SlippageFace face = findSlippageFace(originLevel, slippageId);
        if (face == null) {
            return;
        }

        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) {
            return;
        }

        Optional<DreamspaceSession> existing = sessionForSlippage(slippageId);
        DreamspaceSession session = existing.orElseGet(() -> createSessionForSlippage(server, face, world));
        session = registerParticipant(session, player);
        FamiliarityTracker.recordDreamspaceVisit(player, world.id());
        startSlippageGrace(server, originLevel, face, session);
        closeSlippageIfAllOnlinePlayersEntered(server, face, session);
        Dreamshift.LOGGER.info(
                "Player {} entered Dreamspace session {} via slippage {} (grace active).",
                player.method_7334().getName(),
                session.id(),
                slippageId
        );
    }

    /**
     * For generated worlds the portal must first be prepared by prepareSlippagePortal, which can
     * fail while installation is pending. A stored return target is reused only if it points at
     * the face's dimension; otherwise the player's current position is captured. Entry always runs
     * quiet with the SLIPPAGE reason.
     */
    public static boolean enterViaLegacySlippage(class_3222 player, SlippageFace face) {
        MinecraftServer server = player.method_5682();
        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) {
            return false;
        }
        class_3218 sourceLevel = server.method_3847(face.dimension());
        if (world.isGenerated() && (sourceLevel == null || !prepareSlippagePortal(sourceLevel, face, world))) {
            return false;
        }

        RealitySlipManager.ReturnTarget returnTarget = RealitySlipManager.getStoredReturnTarget(player)
                .filter(target -> target.dimension().equals(face.dimension().method_29177()))
                .orElseGet(() -> RealitySlipManager.captureReturnTarget(player));
        boolean entered = attemptWorldSessionAndEnter(
                player,
                SlipReason.SLIPPAGE,
                world,
                returnTarget,
                true,
                DreamspaceEntryKind.SLIPPAGE,
                face.id()
        ).status() == EntryStatus.ENTERED;
        if (!entered) {
            return false;
        }
        // The grace and close step run only when a session bound to this slippage exists after
        // entry.
        class_3218 originLevel = server.method_3847(face.dimension());
        if (originLevel != null) {
            sessionForSlippage(face.id()).ifPresent(session -> {
                startSlippageGrace(server, originLevel, face, session);
                closeSlippageIfAllOnlinePlayersEntered(server, face, session);
            });
        }
        return true;
    }

    /**
     * Returns true only when the slippage's instance dimension is installed, loaded and, for a new
     * install, synced; false means either failure or "try again later". A generated world looks
     * for a context by dimension, then by slippage, then prepares a new one from the face.
     */
    public static boolean prepareSlippagePortal(class_3218 sourceLevel, SlippageFace face, DreamspaceWorld world) {
        MinecraftServer server = sourceLevel.method_8503();
        class_5321<class_1937> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
        FamiliarBackroomsGenerator.GenerationContext generatedContext = null;
        if (world.isGenerated()) {
            Optional<FamiliarBackroomsGenerator.GenerationContext> prepared = FamiliarBackroomsGenerator.contextForDimension(dimension)
                    .or(() -> FamiliarBackroomsGenerator.contextForSlippage(face.id()))
                    .or(() -> FamiliarBackroomsGenerator.prepareForSlippage(sourceLevel, face));
            if (prepared.isEmpty()) {
                return false;
            }
            generatedContext = prepared.get();
        }
        Dreamshift.LOGGER.info(
                "Opening slippage {} source={} pos={} face={} requested={} resolved={}",
                face.id(),
                sourceLevel.method_27983().method_29177(),
                face.pos(),
                face.face(),
                face.targetWorldId() == null ? world.id() : face.targetWorldId(),
                dimension.method_29177()
        );
        // A recorded install failure releases the slippage session only if it is still INSTALLING,
        // and fails its open transaction; an existing live session is left alone.
        if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
            Optional<DreamspaceSession> failedSession = sessionForSlippage(face.id());
            if (failedSession.isPresent() && failedSession.get().state() == DreamspaceSessionState.INSTALLING) {
                DreamspaceRuntimeManager.failOpenTransaction(dimension);
                releaseSession(server, failedSession.get().id(), "slippage portal install timed out");
            }
            return false;
        }

        Optional<DreamspaceSession> existing = sessionForSlippage(face.id());
        if (existing.isPresent()) {
            DreamspaceSession session = existing.get();
            // Same world and dimension: an INSTALLING session retries completion, a loaded
            // dimension is ready, and otherwise the install is repeated.
            if (session.worldId().equals(world.id()) && session.dimension().equals(dimension)) {
                if (session.state() == DreamspaceSessionState.INSTALLING) {
                    return tryCompleteSlippageInstall(server, dimension, world, session, face.id(), generatedContext);
                }
                if (server.method_3847(dimension) != null) {
                    return true;
                }
                return installWorld(server, dimension, world, generatedContext) && server.method_3847(dimension) != null;
            }
            // A live session of the slippage for a different world or dimension blocks the portal;
            // sessions in other states fall through and a new session is opened.
            if (session.state() == DreamspaceSessionState.ACTIVE || session.state() == DreamspaceSessionState.GRACE) {
                return false;
            }
        }

        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            Dreamshift.LOGGER.debug("Dreamspace {} reset in progress; deferring portal {} until next pass.", dimension.method_29177(), face.id());
            return false;
        }

        // The transaction is opened before the session is created and must later be completed in
        // tryCompleteSlippageInstall or failed below.
        DreamspaceRuntimeManager.beginOpenTransaction(dimension, world.id());
        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIPPAGE, face.id(), DreamspaceSessionState.INSTALLING);
        if (tryCompleteSlippageInstall(server, dimension, world, session, face.id(), generatedContext)) {
            return true;
        }
        // Pending portal sync or a deferred install leaves both the INSTALLING session and the
        // open transaction in place; tickInstallingSessions or a later call settles them.
        if (DreamspaceWorldManager.isPortalSyncPending(server, dimension)) {
            return false;
        }
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return false;
        }

        if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
            DreamspaceRuntimeManager.failOpenTransaction(dimension);
            releaseSession(server, session.id(), "slippage portal install failed");
            return false;
        }

        // Any other outcome fails the transaction and drops the session.
        DreamspaceRuntimeManager.failOpenTransaction(dimension);
        releaseSession(server, session.id(), "slippage portal install failed");
        return false;
    }

    /**
     * Promotes the session to ACTIVE and completes the open transaction only when the install
     * succeeded, the dimension lookup returns a level, and portal sync is ready. A false result
     * while sync is pending leaves the session INSTALLING for a later pass.
     */
    private static boolean tryCompleteSlippageInstall(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld world,
            DreamspaceSession session,
            UUID slippageId,
            FamiliarBackroomsGenerator.GenerationContext generatedContext
    ) {
        if (installWorld(server, dimension, world, generatedContext) && server.method_3847(dimension) != null) {
            if (!DreamspaceWorldManager.isReadyForPortalSync(server, dimension)) {
                Dreamshift.LOGGER.debug(
                        "Dreamspace {} is installed; deferring portal {} until client dimension sync settles.",
                        dimension.method_29177(),
                        slippageId
                );
                return false;
            }
            DreamspaceSession activeSession = session.withState(DreamspaceSessionState.ACTIVE);
            SESSIONS_BY_ID.put(activeSession.id(), activeSession);
            DreamspaceRuntimeManager.completeOpenTransaction(dimension, slippageId);
            return true;
        }
        return false;
    }

    /**
     * Drops the player's mapping and rebuilds their session without them, then sweeps every
     * session, so a now-empty session can be released in the same call.
     */
    public static void onParticipantReturned(class_3222 player) {
        MinecraftServer server = player.method_5682();
        UUID sessionId = PLAYER_SESSION.remove(player.method_5667());
        DreamspaceSession session = sessionId == null ? null : SESSIONS_BY_ID.get(sessionId);
        if (session != null) {
            Set<UUID> participants = new HashSet<>(session.participants());
            participants.remove(player.method_5667());
            DreamspaceSession updated = session.withParticipants(participants);
            SESSIONS_BY_ID.put(updated.id(), updated);
        }
        releaseVacantSessions(server);
    }

    /**
     * Iterates over a copy because releaseSession removes from SESSIONS_BY_ID. A session survives
     * while it has participants, a pending entry, an unexpired grace, or is still waiting for
     * slippage entry.
     */
    public static void releaseVacantSessions(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        for (DreamspaceSession session : new ArrayList<>(SESSIONS_BY_ID.values())) {
            if (!session.participants().isEmpty() || PENDING_ENTRY_SESSION_BY_PLAYER.containsValue(session.id()) || sessionHasActiveGrace(session, now)) {
                continue;
            }
            if (sessionIsWaitingForSlippageEntry(server, session)) {
                continue;
            }
            releaseSession(server, session.id(), "session vacant");
        }
    }

    /**
     * Install timeouts, grace expiry and zone upkeep run before the vacant sweep, so a session
     * freed by any of them this tick is released in the same tick.
     */
    private static void tick(MinecraftServer server) {
        tickInstallingSessions(server);
        tickSlippageGraces(server);
        tickSlipNullZones(server);
        releaseVacantSessions(server);
    }

    /**
     * Only slippage sessions still INSTALLING are checked here; a failure is read only once the
     * install is no longer running, and then the open transaction is failed and the session
     * released.
     */
    private static void tickInstallingSessions(MinecraftServer server) {
        for (DreamspaceSession session : new ArrayList<>(SESSIONS_BY_ID.values())) {
            if (session.state() != DreamspaceSessionState.INSTALLING || session.slippageId() == null) {
                continue;
            }
            if (!DreamspaceWorldManager.isInstallInProgress(session.dimension())
                    && DreamspaceWorldManager.consumeInstallFailure(session.dimension())) {
                DreamspaceRuntimeManager.failOpenTransaction(session.dimension());
                releaseSession(server, session.id(), "install timed out");
            }
        }
    }

    /**
     * Removes graces whose expiry tick has been reached, through the iterator so the map can
     * shrink while being walked, and asks SlippageManager to remove the portal marker.
     */
    private static void tickSlippageGraces(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        Iterator<Map.Entry<UUID, SlippageGrace>> iterator = GRACES_BY_SLIPPAGE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SlippageGrace> entry = iterator.next();
            SlippageGrace grace = entry.getValue();
            if (now < grace.expiresAtTick()) {
                continue;
            }
            iterator.remove();
            SlippageManager.removeFaceAfterGrace(server, grace.originDimension(), grace.slippageId());
            Dreamshift.LOGGER.info("Slippage grace expired for {}; removing portal marker.", grace.slippageId());
        }
    }

    /**
     * Drops invites and zones whose expiry tick has been reached (expiry <= now). A live zone does
     * nothing until its leader is a participant of a session.
     */
    private static void tickSlipNullZones(MinecraftServer server) {
        long now = server.method_30002().method_8510();

        Iterator<Map.Entry<UUID, SlipFollowInvite>> inviteIterator = FOLLOW_INVITES.entrySet().iterator();
        while (inviteIterator.hasNext()) {
            if (inviteIterator.next().getValue().expiresAtTick() <= now) {
                inviteIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, SlipNullZone>> iterator = SLIP_NULL_ZONES.entrySet().iterator();
        while (iterator.hasNext()) {
            SlipNullZone zone = iterator.next().getValue();
            if (zone.expiresAtTick() <= now) {
                iterator.remove();
                continue;
            }

            Optional<DreamspaceSession> leaderSession = sessionForPlayer(zone.leaderId());
            if (leaderSession.isEmpty() || !leaderSession.get().hasParticipant(zone.leaderId())) {
                continue;
            }

            // Players stepping into the leader's slip spot follow the leader into the same session.
            for (class_3222 follower : server.method_3760().method_14571()) {
                // The leader, players already in Dreamspace and players mid-shift are never sent
                // after the leader.
                if (follower.method_5667().equals(zone.leaderId())
                        || RealitySlipManager.isInDreamspace(follower)
                        || SlipTransitionManager.isShifting(follower)) {
                    continue;
                }

                boolean inside = isInsideSlipNullZone(follower, zone.anchor().dimension(), zone.bounds());
                // Leaving the box clears the player's mark, so walking back in later triggers a
                // new follow.
                if (!inside) {
                    zone.playersInside().remove(follower.method_5667());
                    continue;
                }
                // Only the first tick a player is inside triggers a follow; later ticks inside
                // find the id already present and skip.
                if (!zone.playersInside().add(follower.method_5667())) {
                    continue;
                }

                // The invite is stored before the slip starts so that the slip's SLIPPAGE entry in
                // attemptEnterViaSlip finds the leader. Its expiry is the earlier of the zone's
                // expiry and now + 600; for example, with the zone ending at 1600 and now at 1200
                // it is min(1600, 1800) = 1600.
                FOLLOW_INVITES.put(follower.method_5667(), new SlipFollowInvite(
                        zone.leaderId(),
                        zone.anchor(),
                        zone.targetWorldId(),
                        Math.min(zone.expiresAtTick(), now + SLIP_FOLLOW_EXPIRY_TICKS)
                ));
                // If the slip cannot start, the invite and the inside mark are both undone, so the
                // player is retried on the next tick while still in the box.
                if (!SlipTransitionManager.startSlip(follower, SlipReason.SLIPPAGE, zone.targetWorldId(), true)) {
                    FOLLOW_INVITES.remove(follower.method_5667());
                    zone.playersInside().remove(follower.method_5667());
                }
            }
        }
    }

    /**
     * Leaves the session first, then drops the player's invite, their own zone and their mark in
     * other zones, and cancels any pending entry, which releases the whole pending session. The
     * final sweep catches sessions emptied by these steps.
     */
    private static void onPlayerQuit(class_3222 player) {
        onParticipantReturned(player);
        FOLLOW_INVITES.remove(player.method_5667());
        SLIP_NULL_ZONES.remove(player.method_5667());
        SLIP_NULL_ZONES.values().forEach(zone -> zone.playersInside().remove(player.method_5667()));
        GROUPED_SLIP_PLAYERS.remove(player.method_5667());
        cancelPendingEntry(player);
        if (player.method_5667().equals(activeSlipLeader)) {
            activeSlipLeader = null;
        }
        releaseVacantSessions(player.method_5682());
    }

    public static void cancelPendingEntry(class_3222 player) {
        cancelPendingEntry(player.method_5682(), player.method_5667());
        SLIP_NULL_ZONES.remove(player.method_5667());
    }

    /**
     * Releases the entire session the player was waiting on, not just their entry, and removes
     * their null zone.
     */
    public static void cancelPendingEntry(MinecraftServer server, UUID playerId) {
        UUID sessionId = PENDING_ENTRY_SESSION_BY_PLAYER.remove(playerId);
        if (sessionId != null) {
            releaseSession(server, sessionId, "pending player entry cancelled");
        }
        SLIP_NULL_ZONES.remove(playerId);
    }

    /**
     * Only a move from a Dreamspace dimension to a non-Dreamspace one counts as returning; moving
     * between Dreamspace dimensions keeps membership.
     */
    private static void onChangeDimension(class_3222 player, class_5321<class_1937> from, class_5321<class_1937> to) {
        if (DreamspaceRegistry.isDreamspaceDimension(to)) {
            return;
        }
        if (from != null && DreamspaceRegistry.isDreamspaceDimension(from)) {
            onParticipantReturned(player);
        }
    }

    /**
     * Picks the instance dimension, resumes or joins a session where allowed, and otherwise opens
     * and installs a new one. INSTALLING means the player was recorded as pending on a deferred
     * install; a failed entry after registration is undone through onParticipantReturned.
     */
    private static EntryAttempt attemptWorldSessionAndEnter(
            class_3222 player,
            SlipReason reason,
            DreamspaceWorld world,
            RealitySlipManager.ReturnTarget returnTarget,
            boolean quiet,
            DreamspaceEntryKind entryKind,
            UUID slippageId
    ) {
        if (!RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }

        MinecraftServer server = player.method_5682();
        class_5321<class_1937> dimension = world.dimensionKey();
        FamiliarBackroomsGenerator.GenerationContext generatedContext = null;
        // Each slippage has its own instance dimension, and a generated one takes the context its
        // face was prepared with (as prepareSlippagePortal finds it). Other generated worlds use
        // the player's snapshot context instead, and other worlds use their fixed key.
        if (entryKind == DreamspaceEntryKind.SLIPPAGE && slippageId != null) {
            dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), slippageId);
            generatedContext = FamiliarBackroomsGenerator.contextForDimension(dimension)
                    .or(() -> FamiliarBackroomsGenerator.contextForSlippage(slippageId))
                    .orElse(null);
        } else if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            // Familiar Backrooms entries outside a slippage need the player's own snapshot
            // context; without one the entry fails.
            Optional<FamiliarBackroomsGenerator.GenerationContext> prepared = FamiliarBackroomsGenerator.contextForPlayer(player.method_5667());
            if (prepared.isEmpty()) {
                if (!quiet) {
                    player.method_43496(class_2561.method_43470("Familiar Backrooms snapshot is no longer available."));
                }
                return new EntryAttempt(EntryStatus.FAILED, world.id());
            }
            generatedContext = prepared.get();
            dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), generatedContext.id());
        }

        Optional<DreamspaceSession> joinable = pendingSessionForPlayer(player.method_5667(), world.id());
        // Generated worlds are never shared through findJoinableSession, but for a slippage's own
        // session, which prepareSlippagePortal opened; otherwise only a player's own pending
        // session is resumed.
        if (joinable.isEmpty() && (!world.isGenerated() || slippageId != null)) {
            joinable = findJoinableSession(server, world.id(), slippageId);
        }
        if (joinable.isPresent()) {
            DreamspaceSession session = joinable.get();
            dimension = session.dimension();
            // Joining a session that is still installing retries the install: a recorded failure
            // or a stopped install releases it, while a running install records this player as
            // pending and returns INSTALLING.
            if (session.state() == DreamspaceSessionState.INSTALLING) {
                if (!installWorld(server, dimension, world, generatedContext)) {
                    if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
                        releaseSession(server, session.id(), "install failed");
                        return new EntryAttempt(EntryStatus.FAILED, world.id());
                    }
                    if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
                        PENDING_ENTRY_SESSION_BY_PLAYER.put(player.method_5667(), session.id());
                        return new EntryAttempt(EntryStatus.INSTALLING, world.id());
                    }
                    releaseSession(server, session.id(), "install failed");
                    return new EntryAttempt(EntryStatus.FAILED, world.id());
                }
                session = session.withState(DreamspaceSessionState.ACTIVE);
                SESSIONS_BY_ID.put(session.id(), session);
            }
            // The pending mark is cleared before entering, so a failed entry leaves no pending
            // reference and the later sweep may release the session.
            PENDING_ENTRY_SESSION_BY_PLAYER.remove(player.method_5667());
            boolean entered = joinExistingSession(player, session, reason, returnTarget, quiet);
            if (!entered) {
                onParticipantReturned(player);
            }
            return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, world.id());
        }

        // A reset on this dimension blocks a new session, and the player is told unless quiet.
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("Dreamspace is resetting. Try again in a moment."));
            }
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }

        // The new session starts INSTALLING; the same failure, deferred and stopped outcomes as
        // above apply, with the player told to retry unless quiet.
        DreamspaceSession session = createSession(server, dimension, world.id(), entryKind, slippageId, DreamspaceSessionState.INSTALLING);
        if (!installWorld(server, dimension, world, generatedContext)) {
            if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
                releaseSession(server, session.id(), "install failed");
                if (!quiet) {
                    player.method_43496(class_2561.method_43470("Dreamspace is still unloading. Try slipping again in a moment."));
                }
                return new EntryAttempt(EntryStatus.FAILED, world.id());
            }
            if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
                Dreamshift.LOGGER.info("Dreamspace session {} is waiting for deferred install of {}.", session.id(), dimension.method_29177());
                PENDING_ENTRY_SESSION_BY_PLAYER.put(player.method_5667(), session.id());
                return new EntryAttempt(EntryStatus.INSTALLING, world.id());
            }
            releaseSession(server, session.id(), "install failed");
            if (!quiet) {
                player.method_43496(class_2561.method_43470("Dreamspace is still unloading. Try slipping again in a moment."));
            }
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }

        // The stored record is read back by id before being marked ACTIVE.
        session = SESSIONS_BY_ID.get(session.id()).withState(DreamspaceSessionState.ACTIVE);
        SESSIONS_BY_ID.put(session.id(), session);
        PENDING_ENTRY_SESSION_BY_PLAYER.remove(player.method_5667());
        // The participant is registered before entering; if entry fails, onParticipantReturned
        // removes them and its sweep can release this fresh session.
        registerParticipant(session, player);
        boolean entered = RealitySlipManager.enterPreparedWorldSession(player, reason, world, dimension, returnTarget, quiet);
        if (!entered) {
            onParticipantReturned(player);
        } else {
            FamiliarityTracker.recordDreamspaceVisit(player, world.id());
        }
        return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, world.id());
    }

    /**
     * Fails without registering when the session's world no longer exists. Otherwise registers
     * first, then enters, and on failure undoes the registration.
     */
    private static boolean joinExistingSession(
            class_3222 player,
            DreamspaceSession session,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            boolean quiet
    ) {
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(player.method_5682(), session.worldId());
        if (world.isEmpty()) {
            return false;
        }
        registerParticipant(session, player);
        boolean entered = RealitySlipManager.enterPreparedWorldSession(player, reason, world.get(), session.dimension(), returnTarget, quiet);
        if (entered) {
            FamiliarityTracker.recordDreamspaceVisit(player, world.get().id());
        } else {
            onParticipantReturned(player);
        }
        return entered;
    }

    /**
     * With a slippage id, only that slippage's session is accepted and only for the same world.
     * Without one, it returns the first session of the world that is not RELEASING and is
     * INSTALLING, occupied or bound to a slippage. HashMap order decides which session wins when
     * several match.
     */
    private static Optional<DreamspaceSession> findJoinableSession(MinecraftServer server, class_2960 worldId, UUID slippageId) {
        if (slippageId != null) {
            Optional<DreamspaceSession> bySlippage = sessionForSlippage(slippageId);
            if (bySlippage.isPresent() && bySlippage.get().worldId().equals(worldId)) {
                return bySlippage;
            }
            return Optional.empty();
        }

        for (DreamspaceSession session : SESSIONS_BY_ID.values()) {
            if (!session.worldId().equals(worldId)) {
                continue;
            }
            if (session.state() == DreamspaceSessionState.RELEASING) {
                continue;
            }
            if (session.state() == DreamspaceSessionState.INSTALLING || !session.participants().isEmpty() || session.slippageId() != null) {
                return Optional.of(session);
            }
        }

        return Optional.empty();
    }

    /**
     * Empty when no pending id exists, the id no longer resolves, or the session belongs to
     * another world.
     */
    private static Optional<DreamspaceSession> pendingSessionForPlayer(UUID playerId, class_2960 worldId) {
        UUID sessionId = PENDING_ENTRY_SESSION_BY_PLAYER.get(playerId);
        DreamspaceSession session = sessionId == null ? null : SESSIONS_BY_ID.get(sessionId);
        if (session == null || !session.worldId().equals(worldId)) {
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /**
     * Uses the same liveness test as findJoinableSession (INSTALLING, occupied or slippage-bound),
     * but does not exclude RELEASING.
     */
    public static boolean hasSessionReference(class_5321<class_1937> dimension) {
        return sessionForDimension(dimension)
                .map(session -> session.state() == DreamspaceSessionState.INSTALLING
                        || !session.participants().isEmpty()
                        || session.slippageId() != null)
                .orElse(false);
    }

    /**
     * Creates the session directly as ACTIVE. It installs only when no world is loaded for the
     * dimension or the loaded one has another id, and the install result is ignored. A generated
     * world uses only a context already bound to the dimension, otherwise null.
     */
    private static DreamspaceSession createSessionForSlippage(MinecraftServer server, SlippageFace face, DreamspaceWorld world) {
        class_5321<class_1937> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIPPAGE, face.id(), DreamspaceSessionState.ACTIVE);
        if (DreamspaceWorldManager.getLoadedWorld(server, dimension).map(w -> !w.id().equals(world.id())).orElse(true)) {
            FamiliarBackroomsGenerator.GenerationContext generatedContext = world.isGenerated()
                    ? FamiliarBackroomsGenerator.contextForDimension(dimension).orElse(null)
                    : null;
            installWorld(server, dimension, world, generatedContext);
        }
        return SESSIONS_BY_ID.get(session.id());
    }

    /**
     * Empty when no stored session is bound to the slippage.
     */
    public static Optional<class_5321<class_1937>> destinationDimensionForSlippage(UUID slippageId) {
        return sessionForSlippage(slippageId).map(DreamspaceSession::dimension);
    }

    /**
     * Every session gets a random id and is stored both by id and by dimension, replacing any
     * earlier dimension mapping. It starts with an empty mutable participant set, which
     * withParticipants later replaces with an immutable copy.
     */
    private static DreamspaceSession createSession(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            class_2960 worldId,
            DreamspaceEntryKind entryKind,
            UUID slippageId,
            DreamspaceSessionState state
    ) {
        DreamspaceSession session = new DreamspaceSession(
                UUID.randomUUID(),
                dimension,
                worldId,
                entryKind,
                slippageId,
                state,
                server.method_30002().method_8510(),
                new HashSet<>()
        );
        SESSIONS_BY_ID.put(session.id(), session);
        SESSION_BY_DIMENSION.put(dimension, session.id());
        Dreamshift.LOGGER.info(
                "Created Dreamspace session {} dimension={} world={} kind={} slippage={} state={}.",
                session.id(),
                dimension.method_29177(),
                worldId,
                entryKind,
                slippageId == null ? "none" : slippageId,
                state
        );
        return session;
    }

    /**
     * Adds the player and sets the state to GRACE if any grace entry exists for the session's
     * slippage, even an expired one not yet swept; otherwise ACTIVE. This also moves an INSTALLING
     * session to ACTIVE. The updated record is stored and the player mapped to it.
     */
    private static DreamspaceSession registerParticipant(DreamspaceSession session, class_3222 player) {
        Set<UUID> participants = new HashSet<>(session.participants());
        participants.add(player.method_5667());
        DreamspaceSession updated = session
                .withParticipants(participants)
                .withState(session.slippageId() != null && GRACES_BY_SLIPPAGE.containsKey(session.slippageId())
                        ? DreamspaceSessionState.GRACE
                        : DreamspaceSessionState.ACTIVE);
        SESSIONS_BY_ID.put(updated.id(), updated);
        PLAYER_SESSION.put(player.method_5667(), updated.id());
        return updated;
    }

    /**
     * Replaces any earlier grace for this face, so the window always runs SLIPPAGE_GRACE_TICKS
     * from the current tick, and records which players were near the portal at that moment.
     */
    private static void startSlippageGrace(MinecraftServer server, class_3218 originLevel, SlippageFace face, DreamspaceSession session) {
        long expiresAt = server.method_30002().method_8510() + SLIPPAGE_GRACE_TICKS;
        Set<UUID> invited = snapshotNearbyPlayers(originLevel, portalCenter(face), SLIPPAGE_INVITE_RADIUS_SQR);
        GRACES_BY_SLIPPAGE.put(face.id(), new SlippageGrace(face.id(), face.dimension(), expiresAt, invited));
        DreamspaceSession graceSession = session.withState(DreamspaceSessionState.GRACE);
        SESSIONS_BY_ID.put(graceSession.id(), graceSession);
        Dreamshift.LOGGER.info(
                "Slippage {} grace started for session {} until tick {} ({} invited).",
                face.id(),
                session.id(),
                expiresAt,
                invited.size()
        );
    }

    /**
     * Does nothing when nobody is online or when any online player is missing from the given
     * record's participants. Otherwise it ends the grace and removes the face at once rather than
     * waiting for expiry.
     */
    private static void closeSlippageIfAllOnlinePlayersEntered(MinecraftServer server, SlippageFace face, DreamspaceSession session) {
        if (server.method_3760().method_14571().isEmpty()) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!session.participants().contains(player.method_5667())) {
                return;
            }
        }

        GRACES_BY_SLIPPAGE.remove(face.id());
        SlippageManager.removeFaceAfterGrace(server, face.dimension(), face.id());
        Dreamshift.LOGGER.info("Closed slippage {} immediately because every online player entered session {}.", face.id(), session.id());
    }

    /**
     * Returns quietly for an unknown id, so a second release of the same id does nothing. It
     * clears the dimension, player and pending mappings that point at this session. Generated
     * worlds also cancel any pending install and release their generator context.
     */
    private static void releaseSession(MinecraftServer server, UUID sessionId, String reason) {
        DreamspaceSession session = SESSIONS_BY_ID.remove(sessionId);
        if (session == null) {
            return;
        }

        SESSION_BY_DIMENSION.remove(session.dimension());
        for (UUID participant : session.participants()) {
            PLAYER_SESSION.remove(participant);
        }
        PENDING_ENTRY_SESSION_BY_PLAYER.values().removeIf(sessionId::equals);

        Optional<DreamspaceWorld> releasedWorld = DreamspaceWorldManager.getWorld(server, session.worldId());
        if (releasedWorld.map(DreamspaceWorld::isGenerated).orElse(false)
                || FamiliarBackroomsGenerator.contextForDimension(session.dimension()).isPresent()) {
            DreamspaceWorldManager.cancelPendingInstall(session.dimension());
            FamiliarBackroomsGenerator.releaseDimension(session.dimension());
        }

        // For a slippage session the grace is dropped and portal compat removal is attempted; a
        // runtime exception from it is logged, not thrown. The runtime reference stays while the
        // slippage portal is still open, and is removed only if one exists.
        if (session.slippageId() != null) {
            GRACES_BY_SLIPPAGE.remove(session.slippageId());
            try {
                PortalCompatManager.get().removeSlippagePortal(server, session.slippageId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat removal threw for vacant session {}.", sessionId, exception);
            }

            if (SlippageManager.hasOpenSlippagePortal(server, session.slippageId())) {
                Dreamshift.LOGGER.debug(
                        "Preserving Dreamspace {} runtime reference because slippage {} is still open.",
                        session.dimension().method_29177(),
                        session.slippageId()
                );
            } else if (DreamspaceRuntimeManager.hasOpenSlippageReference(session.dimension(), session.slippageId())) {
                DreamspaceRuntimeManager.onSlippageRemoved(session.dimension(), session.slippageId());
            }
        }

        Dreamshift.LOGGER.info(
                "Releasing Dreamspace session {} dimension={} world={} reason={}.",
                sessionId,
                session.dimension().method_29177(),
                session.worldId(),
                reason
        );
    }

    /**
     * Success needs both the world manager's install and a level returned by the dimension lookup.
     */
    private static boolean installWorld(MinecraftServer server, class_5321<class_1937> dimension, DreamspaceWorld world) {
        return DreamspaceWorldManager.ensureInstalled(server, world, dimension)
                && server.method_3847(dimension) != null;
    }

    /**
     * Familiar Backrooms worlds need a generation context; without one the result is false and the
     * world manager is not called. Other generation types use the plain install.
     */
    private static boolean installWorld(
            MinecraftServer server,
            class_5321<class_1937> dimension,
            DreamspaceWorld world,
            FamiliarBackroomsGenerator.GenerationContext generatedContext
    ) {
        if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            return generatedContext != null
                    && DreamspaceWorldManager.ensureGeneratedInstalled(server, world, dimension, generatedContext)
                    && server.method_3847(dimension) != null;
        }
        return installWorld(server, dimension, world);
    }

    /**
     * Linear scan over all sessions; with more than one match the first in HashMap order is
     * returned.
     */
    private static Optional<DreamspaceSession> sessionForSlippage(UUID slippageId) {
        return SESSIONS_BY_ID.values().stream()
                .filter(session -> slippageId.equals(session.slippageId()))
                .findFirst();
    }

    /**
     * Uses the same strict comparison as isSlippageInGrace, so a grace ends exactly on its expiry
     * tick.
     */
    private static boolean sessionHasActiveGrace(DreamspaceSession session, long now) {
        if (session.slippageId() == null) {
            return false;
        }
        SlippageGrace grace = GRACES_BY_SLIPPAGE.get(session.slippageId());
        return grace != null && grace.expiresAtTick() > now;
    }

    /**
     * Any INSTALLING session, slippage or not, is kept while its install runs, its dimension
     * lookup returns a level, or a runtime transaction is pending. Otherwise only an ACTIVE
     * slippage session with an open portal is kept; GRACE sessions rely on the grace check
     * instead.
     */
    private static boolean sessionIsWaitingForSlippageEntry(MinecraftServer server, DreamspaceSession session) {
        if (session.state() == DreamspaceSessionState.INSTALLING) {
            return DreamspaceWorldManager.isInstallInProgress(session.dimension())
                    || server.method_3847(session.dimension()) != null
                    || DreamspaceRuntimeManager.hasPendingTransaction(session.dimension());
        }
        if (session.slippageId() == null) {
            return false;
        }
        if (session.state() != DreamspaceSessionState.ACTIVE) {
            return false;
        }
        return SlippageManager.hasOpenSlippagePortal(server, session.slippageId());
    }

    /**
     * A null target falls back to the world manager's packaged selection with a null argument.
     */
    private static Optional<DreamspaceWorld> resolveTargetWorld(class_3222 player, class_2960 targetWorldId) {
        if (targetWorldId != null) {
            return DreamspaceWorldManager.getWorld(player.method_5682(), targetWorldId);
        }
        return DreamspaceWorldManager.selectPackaged(player, null);
    }

    /**
     * Null when the target or default world cannot be found; callers treat that as "no entry".
     */
    private static DreamspaceWorld resolveWorldForSlippage(MinecraftServer server, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return DreamspaceWorldManager.getWorld(server, face.targetWorldId()).orElse(null);
        }
        return DreamspaceWorldManager.getDefaultWorld(server).orElse(null);
    }

    private static SlippageFace findSlippageFace(class_3218 level, UUID slippageId) {
        return SlippageManager.getFace(level, slippageId);
    }

    /**
     * Counts online players in the same dimension whose squared distance to the centre is at most
     * radiusSqr. With 256, a player 10 blocks away (100) is included and one 17 blocks away (289)
     * is not.
     */
    private static Set<UUID> snapshotNearbyPlayers(class_3218 level, class_243 center, double radiusSqr) {
        Set<UUID> invited = new HashSet<>();
        for (class_3222 player : level.method_8503().method_3760().method_14571()) {
            if (!player.method_51469().method_27983().equals(level.method_27983())) {
                continue;
            }
            if (player.method_19538().method_1025(center) <= radiusSqr) {
                invited.add(player.method_5667());
            }
        }
        return invited;
    }

    /**
     * Any other reason, including SLIPPAGE, leaves no null zone.
     */
    private static boolean createsSlipNullZone(SlipReason reason) {
        return reason == SlipReason.RANDOM
                || reason == SlipReason.VOID_FALL
                || reason == SlipReason.COMMAND;
    }

    /**
     * Example: an anchor at (10, 64, -3) gives a box from (8.5, 63.75, -4.5) to (11.5, 66.5,
     * -1.5).
     */
    private static class_238 createSlipNullZoneBounds(RealitySlipManager.ReturnTarget anchor) {
        return new class_238(
                anchor.x() - SLIP_NULL_ZONE_HORIZONTAL_RADIUS,
                anchor.y() - 0.25D,
                anchor.z() - SLIP_NULL_ZONE_HORIZONTAL_RADIUS,
                anchor.x() + SLIP_NULL_ZONE_HORIZONTAL_RADIUS,
                anchor.y() + SLIP_NULL_ZONE_HEIGHT,
                anchor.z() + SLIP_NULL_ZONE_HORIZONTAL_RADIUS
        );
    }

    /**
     * The dimension is matched by id first, then the player's box (method_5829) is tested against
     * the zone bounds with method_994.
     */
    private static boolean isInsideSlipNullZone(class_3222 player, class_2960 dimension, class_238 bounds) {
        if (!player.method_51469().method_27983().method_29177().equals(dimension)) {
            return false;
        }
        return player.method_5829().method_994(bounds);
    }

    /**
     * Starts at the block's x/z centre and shifts half a block along the face direction's
     * components; y stays at the block's base. Example: pos (4, 70, 9) with components 1 and 0
     * gives (5.0, 70, 9.5).
     */
    private static class_243 portalCenter(SlippageFace face) {
        class_2350 direction = face.face();
        return new class_243(
                face.pos().method_10263() + 0.5D + direction.method_10148() * 0.5D,
                face.pos().method_10264(),
                face.pos().method_10260() + 0.5D + direction.method_10165() * 0.5D
        );
    }

    /**
     * Empties every map and set and clears the leader; nothing is released or uninstalled, since
     * the server is stopping.
     */
    private static void clearAll() {
        SESSIONS_BY_ID.clear();
        SESSION_BY_DIMENSION.clear();
        PLAYER_SESSION.clear();
        PENDING_ENTRY_SESSION_BY_PLAYER.clear();
        GRACES_BY_SLIPPAGE.clear();
        FOLLOW_INVITES.clear();
        SLIP_NULL_ZONES.clear();
        GROUPED_SLIP_PLAYERS.clear();
        activeSlipLeader = null;
    }

    public enum DreamspaceEntryKind {
        SLIP,
        SLIPPAGE,
        CHAIN
    }

    /**
     * INSTALLING means the player was left pending on a deferred install and has not entered yet.
     */
    public enum EntryStatus {
        ENTERED,
        INSTALLING,
        FAILED
    }

    /**
     * Result of pollGeneratedSlipPreparation: WAITING while the install runs or the level is not
     * yet available.
     */
    public enum PreparationStatus {
        WAITING,
        READY,
        FAILED
    }

    public record EntryAttempt(EntryStatus status, class_2960 targetWorldId) {
    }

    /**
     * findJoinableSession skips RELEASING sessions; INSTALLING, ACTIVE and GRACE drive the
     * install, join and release checks.
     */
    public enum DreamspaceSessionState {
        RESERVING,
        INSTALLING,
        ACTIVE,
        GRACE,
        RELEASING
    }

    /**
     * Immutable snapshot: the with-methods return new records, so callers must put the result back
     * into SESSIONS_BY_ID or the change is lost.
     */
    public record DreamspaceSession(
            UUID id,
            class_5321<class_1937> dimension,
            class_2960 worldId,
            DreamspaceEntryKind entryKind,
            UUID slippageId,
            DreamspaceSessionState state,
            long createdAtTick,
            Set<UUID> participants
    ) {
        DreamspaceSession withState(DreamspaceSessionState newState) {
            return new DreamspaceSession(id, dimension, worldId, entryKind, slippageId, newState, createdAtTick, participants);
        }

        DreamspaceSession withParticipants(Set<UUID> newParticipants) {
            // Copies into an unmodifiable set, so participants can only change through another
            // withParticipants call.
            return new DreamspaceSession(id, dimension, worldId, entryKind, slippageId, state, createdAtTick, Set.copyOf(newParticipants));
        }

        boolean hasParticipant(UUID playerId) {
            return participants.contains(playerId);
        }
    }

    private record SlippageGrace(
            UUID slippageId,
            class_5321<class_1937> originDimension,
            long expiresAtTick,
            Set<UUID> invitedPlayerIds
    ) {
    }

    /**
     * Points a follower at a leader's session for its next SLIPPAGE slip.
     */
    private record SlipFollowInvite(
            UUID leaderId,
            RealitySlipManager.ReturnTarget anchor,
            class_2960 targetWorldId,
            long expiresAtTick
    ) {
        /**
         * Expired from the expiry tick on, matching the sweep in tickSlipNullZones, which drops
         * invites at expiry <= now.
         */
        boolean isExpired(long now) {
            return now >= expiresAtTick;
        }
    }

    /**
     * playersInside is a mutable set changed in place by tickSlipNullZones and onPlayerQuit even
     * though the record itself is never replaced.
     */
    private record SlipNullZone(
            UUID leaderId,
            RealitySlipManager.ReturnTarget anchor,
            class_238 bounds,
            class_2960 targetWorldId,
            long expiresAtTick,
            Set<UUID> playersInside
    ) {
    }
}
