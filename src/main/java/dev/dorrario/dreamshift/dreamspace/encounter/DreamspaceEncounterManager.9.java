package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEncounterManager {
    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> TIMEZONES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();
    private static final Map<UUID, class_2960> PENDING_UNAUTHORIZED_CHURCH_LECTERN = new HashMap<>();
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<>();
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    /**
     * Per-world session maps keyed by dimension and encounter id, so every player in that
     * dimension shares one session; SESSIONS alone is keyed per player. All are plain HashMaps, so
     * they must only be touched from the server thread.
     */
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    /**
     * One shared session per encounter per dimension; two players in the same dimension running
     * the same encounter id map to the same entry.
     */
    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {}

    private static final class LostHomesPlayerState {
        private int ticksRemaining;
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private boolean introMusicSuppressed;
        private boolean reachedTopFloor;
        private int stillLifeSoundStep;
        private StillLifeEntity stillLife;
        private int balconyTicks;
        private class_243 balconyPullStart;
        private class_243 balconyPullTarget;
        private class_243 balconyReturnPos;
        private float balconyReturnYaw;
        private float balconyReturnPitch;
        /**
         * Boxed so null means "no balcony pull has changed gravity yet";
         * restoreLostHomesPlayerFlags only writes gravity back when this is non-null, then nulls
         * it so a second restore does nothing.
         */
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        /**
         * Negative tooltip durations are clamped to 0, so the opening phase never starts with a
         * negative countdown.
         */
        private LostHomesPlayerState(int openingTooltipTicks) {
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * Removes the entity only if it is still alive, then always drops the reference, so
         * calling this twice is harmless.
         */
        private void discardStillLife() {
            if (stillLife != null && !stillLife.method_31481()) {
                stillLife.method_31472();
            }
            stillLife = null;
        }
    }

    private static final class StillLifeEscapeSession {
        private final class_2960 worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * Long.MIN_VALUE marks that no shared tick has been processed yet, so any real game tick
         * compares as newer.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(class_2960 worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private class_243 start;
        private class_243 yankTarget;
        private class_243 snatchTarget;
        private class_243 safePosition;
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    /**
     * Drops the Y component, e.g. (3, 7, -2) becomes (3, 0, -2), so distances and directions
     * ignore height.
     */
    private static class_243 horizontal(class_243 vector) {
        return new class_243(vector.method_10216(), 0.0, vector.method_10215());
    }

    /**
     * Per-player sessions are only dropped once COMPLETE and their managed entity is gone; a
     * session still in progress stays even if its player left, because clearPlayer removes those.
     */
    private static void tickOrphanedSessions() {
        Iterator<EncounterSession> iterator = SESSIONS.values().iterator();
        while (iterator.hasNext()) {
            EncounterSession session = iterator.next();
            if (session.phase != EncounterPhase.COMPLETE || session.hasActiveManagedEntity()) {
                continue;
            }

            iterator.remove();
        }
    }

    private static void tickOrphanedDystopicSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = DYSTOPIC_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            // The completion check runs first, so a finished session with no entity left is
            // removed without touching its observer.
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }

            // With nobody left in the dimension the observer is discarded before the entry is
            // removed; otherwise it would outlive the only reference to it.
            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
            }
        }
    }

    private static void tickOrphanedTimezonesSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = TIMEZONES_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }

            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
                continue;
            }

            // The target has left the dimension or gone offline. The next player is only picked
            // while the dreamcatcher is alive, and the look-wait phase restarts with hitApplied
            // cleared so the new target can be hit once. With no live dreamcatcher the session
            // goes back to observer idle.
            if (session.currentTargetPlayerId != null
                    && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                session.currentTargetPlayerId = null;
                if (session.dreamcatcher != null && !session.dreamcatcher.method_31481()) {
                    class_3222 next = firstPlayerInDimension(server, entry.getKey().dimension());
                    if (next != null) {
                        session.currentTargetPlayerId = next.method_5667();
                        session.hitApplied = false;
                        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
                    }
                } else {
                    session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
                }
            }
        }
    }

    private static void tickOrphanedUnauthorizedSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = UNAUTHORIZED_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }

            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                // Saved gravity flags are thrown away along with the session; players who are
                // still online get them restored through clearSharedPlayerState instead.
                session.spectatorOriginalNoGravity.clear();
                iterator.remove();
                continue;
            }

            if (session.currentTargetPlayerId != null
                    && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                // The target is handed to another player in the dimension; if there is none, or
                // the dreamcatcher is gone, the session resets to idle.
                class_3222 next = firstPlayerInDimension(server, entry.getKey().dimension());
                session.currentTargetPlayerId = next == null ? null : next.method_5667();
                if (next == null) {
                    session.resetToIdle();
                } else if (session.dreamcatcher != null && !session.dreamcatcher.method_31481()) {
                    session.hitApplied = false;
                    session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
                } else {
                    session.resetToIdle();
                }
            }
        }
    }

    private static void tickOrphanedHitchhikerSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = HITCHHIKER_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }

            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
                continue;
            }

            if (session.currentTargetPlayerId != null
                    && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                class_3222 next = firstPlayerInDimension(server, entry.getKey().dimension());
                session.currentTargetPlayerId = next == null ? null : next.method_5667();
                if (next == null) {
                    session.resetToIdle();
                } else if (session.phase == EncounterPhase.HITCHHIKER_CHASE && session.observer != null && !session.observer.method_31481()) {
                    double distance = session.observer.method_19538().method_1022(next.method_19538());
                    session.hitchhikerDisplayedDistance = Math.max(1, (int)Math.ceil(distance));
                    sendHitchhikerDistanceOverlay(next, session.hitchhikerDisplayedDistance);
                }
            }
        }
    }

    private static void tickOrphanedWhirlGapSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = WHIRL_GAP_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            // Whirl gap and lost homes sessions are kept for as long as any player is in the
            // dimension, whatever their phase.
            if (hasPlayerInDimension(server, entry.getKey().dimension())) {
                continue;
            }

            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    private static void tickOrphanedLostHomesSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = LOST_HOMES_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            if (hasPlayerInDimension(server, entry.getKey().dimension())) {
                continue;
            }

            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    private static void tickOrphanedStillLifeEscapeSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, StillLifeEscapeSession>> iterator = STILL_LIFE_ESCAPE_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry = iterator.next();
            // Dead players and spectators do not count, so the escape resets once only those are
            // left in the dimension.
            if (hasStillLifeEscapeParticipant(server, entry.getKey().dimension())) {
                continue;
            }

            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }

    private static boolean hasStillLifeEscapeParticipant(MinecraftServer server, class_5321<class_1937> dimension) {
        class_3218 level = server.method_3847(dimension);
        // A null level counts as having no participant, so the session is reset and removed.
        return level != null && level.method_18456().stream().anyMatch(player -> player.method_5805() && !player.method_7325());
    }

    private static void resetStillLifeEscape(MinecraftServer server, DystopicEncounterKey key, StillLifeEscapeSession session) {
        // The session is marked COMPLETE before players are released. Players who are offline only
        // have the scripted-drag flag cleared by UUID; their gravity cannot be restored here.
        session.phase = StillLifeEscapePhase.COMPLETE;
        for (Map.Entry<UUID, StillLifeEscapePlayerState> entry : session.players.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player != null) {
                cancelStillLifeEscapeDrag(player, entry.getValue(), false);
                clearTaskGuidance(player);
            } else {
                DreamshiftPhasingState.setServerScriptedDrag(entry.getKey(), false);
            }
        }

        // Player states are cleared even when the level or world lookup below fails, so the
        // still-life pose is only reset when both can be found.
        session.players.clear();
        class_3218 level = server.method_3847(key.dimension());
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, session.worldId);
        if (level == null || world.isEmpty()) {
            return;
        }

        DreamspaceWorld.AuthoredStillLife authored = findAuthoredStillLifeMetadata(world.get(), session.stillLifeId);
        StillLifeEntity stillLife = findAuthoredStillLife(level, session.worldId, session.stillLifeId);
        if (stillLife != null && authored != null) {
            resetAuthoredStillLifePose(stillLife, authored);
        }
    }

    /**
     * Returns the first authored entry whose id matches, or null when there is none.
     */
    private static DreamspaceWorld.AuthoredStillLife findAuthoredStillLifeMetadata(DreamspaceWorld world, String stillLifeId) {
        return world.authoredStillLifes().stream()
                .filter(candidate -> candidate.id().equals(stillLifeId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Turns off the chase and eye reveal, hands control back to the authored encounter, moves the
     * entity back to its authored position, yaw and pitch, sets the head and body yaw to match,
     * and zeroes its velocity.
     */
    private static void resetAuthoredStillLifePose(StillLifeEntity stillLife, DreamspaceWorld.AuthoredStillLife authored) {
        if (authored == null) {
            return;
        }
        stillLife.setScriptedChaseActive(false);
        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
        stillLife.method_5684(false);
        stillLife.setAuthoredEncounterControlled(true);
        stillLife.method_5808(
                authored.position().method_10216(),
                authored.position().method_10214(),
                authored.position().method_10215(),
                authored.yaw(),
                authored.pitch());
        stillLife.method_5847(authored.yaw());
        stillLife.method_5636(authored.yaw());
        stillLife.method_18799(class_243.field_1353);
    }

    private static boolean hasPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_51469().method_27983().equals(dimension)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCurrentTarget(class_3222 player, EncounterSession session) {
        return session.currentTargetPlayerId != null && session.currentTargetPlayerId.equals(player.method_5667());
    }

    /**
     * An offline player counts as not in the dimension.
     */
    private static boolean targetIsInDimension(MinecraftServer server, UUID playerId, class_5321<class_1937> dimension) {
        class_3222 player = server.method_3760().method_14602(playerId);
        return player != null && player.method_51469().method_27983().equals(dimension);
    }

    /**
     * Returns the first online player in the dimension other than the excluded one, or null. Which
     * player comes "first" depends on the server's player list order.
     */
    private static class_3222 firstOtherPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension, UUID excludedPlayerId) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!player.method_5667().equals(excludedPlayerId) && player.method_51469().method_27983().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    private static class_3222 firstPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_51469().method_27983().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Handles per-player cleanup that needs the live entity, such as gravity, velocity and network
     * stop packets. It then falls through to the UUID-only overload, which must stay last because
     * it removes the map entries that those restores read.
     */
    private static void clearPlayer(class_3222 player) {
        InstantLnEncounterFlow.clearPlayer(player);
        clearTaskGuidance(player);
        clearUnscriptedGuidance(player);
        clearArrivalTooltip(player);
        clearSharedPlayerState(player);
        clearStillLifeEscapePlayer(player);
        clearPlayer(player.method_5667());
    }

    /**
     * Clears everything keyed by UUID, so it also works for players who are offline. Per-player
     * sessions have their observer discarded as they are removed; shared sessions only lose this
     * player's entries and target.
     */
    private static void clearPlayer(UUID playerId) {
        DystopianStudioEncounterFlow.clearPlayer(playerId);
        DystopicUpbringEncounterFlow.clearPlayer(playerId);
        UnifiedOblivionEncounterFlow.clearPlayer(playerId);
        InstantLnEncounterFlow.clearPlayer(playerId);
        PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(playerId);
        PENDING_DREAMSPACE_EXIT_DOORS.remove(playerId);
        ACTIVE_TASK_GUIDANCE.remove(playerId);
        UNSCRIPTED_GUIDANCE_REMAINING.remove(playerId);
        ARRIVAL_TOOLTIPS.clear(playerId);
        for (EncounterSession session : WHIRL_GAP_SESSIONS.values()) {
            session.whirlGapTooltipRemaining.remove(playerId);
            session.whirlGapMessagedPlayers.remove(playerId);
            if (playerId.equals(session.whirlGapFocusPlayerId)) {
                session.whirlGapFocusPlayerId = null;
            }
        }
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(playerId);
            if (state != null) {
                state.discardStillLife();
            }
        }
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            session.players.remove(playerId);
            if (playerId.equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                // Clearing the target also zeroes the retarget countdown, so a new target can be
                // picked on the next tick.
                session.retargetTicksRemaining = 0;
            }
        }
        DreamshiftPhasingState.setServerScriptedDrag(playerId, false);
        SESSIONS.entrySet().removeIf(entry -> {
            if (!entry.getKey().playerId().equals(playerId)) {
                return false;
            }

            entry.getValue().discardObserver();
            return true;
        });
    }

    private static void clearSharedPlayerState(class_3222 player) {
        restoreSpectatorIfNeeded(player, TIMEZONES_SESSIONS);
        restoreSpectatorIfNeeded(player, UNAUTHORIZED_SESSIONS);
        restoreSpectatorIfNeeded(player, DYSTOPIC_SESSIONS);
        restoreLostHomesPlayerFlags(player);
    }

    private static void clearLostHomesPlayer(class_3222 player) {
        restoreLostHomesPlayerFlags(player);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(player.method_5667());
            if (state != null) {
                state.discardStillLife();
            }
        }
    }

    private static void restoreLostHomesPlayerFlags(class_3222 player) {
        // A stop packet and drag-flag reset are always sent, even if the player has no lost homes
        // state.
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.get(player.method_5667());
            if (state != null && state.balconyOriginalNoGravity != null) {
                player.method_5875(state.balconyOriginalNoGravity);
                state.balconyOriginalNoGravity = null;
                player.method_18799(class_243.field_1353);
                // Each gravity restore zeroes velocity and marks velocity dirty, so the client
                // picks up the corrected motion rather than keeping momentum from the scripted
                // pull.
                player.method_38785();
                player.field_6037 = true;
            }
        }
    }

    private static void clearStillLifeEscapePlayer(class_3222 player) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            // The state is removed before it is checked, so gravity is restored at most once per
            // session, and only if a snatch was in progress.
            StillLifeEscapePlayerState state = session.players.remove(player.method_5667());
            if (state == null) {
                continue;
            }

            if (state.snatching) {
                player.method_5875(state.originalNoGravity);
                player.method_18799(class_243.field_1353);
                player.method_38785();
                player.field_6037 = true;
            }
            if (player.method_5667().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    /**
     * Restores and removes this player's saved gravity flag in every session of the given map, so
     * it is harmless to call when nothing was saved.
     */
    private static void restoreSpectatorIfNeeded(class_3222 player, Map<DystopicEncounterKey, EncounterSession> sessions) {
        for (EncounterSession session : sessions.values()) {
            Boolean originalNoGravity = session.spectatorOriginalNoGravity.remove(player.method_5667());
            if (originalNoGravity != null) {
                player.method_5875(originalNoGravity);
                player.method_18799(class_243.field_1353);
                player.method_38785();
                player.field_6037 = true;
            }
        }
    }

}
