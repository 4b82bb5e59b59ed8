package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEncounterManager {
    /**
     * Per-player sessions, keyed by player and encounter id; every other session map is keyed by
     * dimension and encounter id, so one session is shared by everyone in that dimension.
     */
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
    /**
     * Per-player counters and text, all emptied by clear along with the session maps.
     */
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    /**
     * Tears down every encounter on this server: flows first, then each session map's entities
     * before its map is cleared, so no spawned observer, leg or still life outlives its session.
     * Still-life escape sessions are reset one by one through resetStillLifeEscape before their
     * map is cleared, because the reset needs the server, the key and the session together.
     */
    private static void clear(MinecraftServer server) {
        DystopianStudioEncounterFlow.clear();
        DystopicUpbringEncounterFlow.clear();
        UnifiedOblivionEncounterFlow.clear();
        InstantLnEncounterFlow.clear(server);
        SESSIONS.values().forEach(EncounterSession::discardObserver);
        SESSIONS.clear();
        DYSTOPIC_SESSIONS.values().forEach(EncounterSession::discardObserver);
        DYSTOPIC_SESSIONS.clear();
        TIMEZONES_SESSIONS.values().forEach(EncounterSession::discardObserver);
        TIMEZONES_SESSIONS.clear();
        UNAUTHORIZED_SESSIONS.values().forEach(EncounterSession::discardObserver);
        UNAUTHORIZED_SESSIONS.clear();
        HITCHHIKER_SESSIONS.values().forEach(EncounterSession::discardObserver);
        HITCHHIKER_SESSIONS.clear();
        WHIRL_GAP_SESSIONS.values().forEach(EncounterSession::discardObserver);
        WHIRL_GAP_SESSIONS.clear();
        LOST_HOMES_SESSIONS.values().forEach(EncounterSession::discardObserver);
        LOST_HOMES_SESSIONS.clear();
        // Iterating entrySet while resetting assumes resetStillLifeEscape never adds to or removes
        // from STILL_LIFE_ESCAPE_SESSIONS; a change to the map mid-loop would throw
        // ConcurrentModificationException.
        for (Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry : STILL_LIFE_ESCAPE_SESSIONS.entrySet()) {
            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
        }
        STILL_LIFE_ESCAPE_SESSIONS.clear();
        DreamshiftPhasingState.clearServerScriptedDrags();
        PENDING_UNAUTHORIZED_CHURCH_LECTERN.clear();
        PENDING_DREAMSPACE_EXIT_DOORS.clear();
        ACTIVE_TASK_GUIDANCE.clear();
        UNSCRIPTED_GUIDANCE_REMAINING.clear();
        ARRIVAL_TOOLTIPS.clearAll();
    }

    private enum EncounterPhase {
        IDLE,
        QUEUED_REVEAL,
        REVEALED_WAITING_FOR_LOOK,
        ATTACKING,
        STEPPING_FORWARD,
        PINK_LONE_HOUSE_FALL_GRACE,
        PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING,
        TIMEZONES_OBSERVER_IDLE,
        TIMEZONES_OBSERVER_WAITING,
        TIMEZONES_COUNTDOWN_STARTED,
        TIMEZONES_BREAKING_END_RODS,
        TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK,
        TIMEZONES_DREAMCATCHER_ATTACKING,
        TIMEZONES_RETURNING_PLAYER,
        DYSTOPIC_OBSERVER_IDLE,
        DYSTOPIC_HOLDING_REBIRTH,
        DYSTOPIC_POTION_THROWN,
        OFFICES_IDLE,
        OFFICES_PAPER_SPAWNED,
        OFFICES_OBSERVER_WAITING_FOR_LOOK,
        OFFICES_PRE_ATTACK_DELAY,
        OFFICES_LEGS_EXTENDING,
        OFFICES_LEG_RETRACTING,
        HITCHHIKER_ACTIVE,
        HITCHHIKER_COUNTDOWN,
        HITCHHIKER_CHASE,
        UNAUTHORIZED_OBSERVERS_VISIBLE,
        UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
        UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
        UNAUTHORIZED_DREAMCATCHER_ATTACKING,
        UNAUTHORIZED_ALTERNATE_BOUND,
        COMPLETE
    }

    private enum LostHomesPhase {
        OPENING_THOUGHT,
        FINDING_SAFETY,
        SAFETY_FOUND,
        INSPECTING_LIGHT,
        BALCONY_PULL,
        COMPLETE
    }

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    private record PlayerEncounterKey(UUID playerId, class_2960 encounterId) {
    }

    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {
    }

    private record PendingDreamspaceExitDoor(
        class_5321<class_1937> dimension,
        class_2338 doorPos,
        class_2248 doorBlock
    ) {
    }

    private static final class LostHomesPlayerState {
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private int ticksRemaining;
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
         * Boxed so null can mean no original gravity flag has been saved yet, unlike the primitive
         * flag in StillLifeEscapePlayerState.
         */
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        private LostHomesPlayerState(int openingTooltipTicks) {
            // A negative tooltip duration is clamped to zero, so the opening phase never starts
            // with a negative countdown.
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * Removes the still life only if it is not already removed, then drops the reference
         * either way, so repeated calls are harmless.
         */
        private void discardStillLife() {
            if (this.stillLife != null && !this.stillLife.method_31481()) {
                this.stillLife.method_31472();
            }
            this.stillLife = null;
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

    private static final class StillLifeEscapeSession {
        private final class_2960 worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * Long.MIN_VALUE marks that no shared tick has run yet, so the first real world tick
         * always differs from it.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(class_2960 worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    /**
     * Mutable state for one running encounter. The start methods set the phase and clamp their own
     * timers; negative countdowns become zero, and step, leg-grow and leg-retract totals become at
     * least one.
     */
    private static final class EncounterSession {
        private EncounterPhase phase = EncounterPhase.IDLE;
        private DreamspaceObserverEntity initialObserver;
        private boolean initialObserverDespawned;
        private DreamspaceObserverEntity observer;
        private DreamspaceObserverEntity dreamcatcher;
        private final List<DreamspaceObserverEntity> unauthorizedObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> unauthorizedAudienceObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> lostHomesObservers = new ArrayList<>();
        private final Map<UUID, LostHomesPlayerState> lostHomesPlayers = new HashMap<>();
        private boolean lostHomesObserversSpawned;
        private final Map<UUID, Boolean> spectatorOriginalNoGravity = new HashMap<>();
        private UUID currentTargetPlayerId;
        private int revealTicksRemaining;
        private int countdownTicksRemaining;
        private int attackTicksRemaining;
        private int dreamcatcherAttackTicksElapsed;
        private int dreamcatcherHitDelayTicks;
        private int potionThrowTicksRemaining;
        private int preAttackDelayTicksRemaining;
        private int legGrowTicksElapsed;
        /**
         * Totals start at one and are clamped to at least one, so any elapsed/total progress
         * fraction never divides by zero.
         */
        private int legGrowTicksTotal = 1;
        private int legRetractTicksElapsed;
        private int legRetractTicksTotal = 1;
        private final List<List<DreamspaceCeilingLegEntity>> legChains = new ArrayList<>();
        private final List<class_243> legAnchors = new ArrayList<>();
        private boolean hitApplied;
        /**
         * The step and pull vectors start at the zero vector instead of null, so they can be read
         * before any step or pull has been started.
         */
        private class_243 stepStart = class_243.field_1353;
        private class_243 stepTarget = class_243.field_1353;
        private class_243 playerPullStart = class_243.field_1353;
        private class_243 playerPullTarget = class_243.field_1353;
        private int stepTicksElapsed;
        private int stepTicksTotal = 1;
        private int encounterTicksElapsed;
        private int lastMessageTick;
        private int messageIndex;
        private int hitchhikerCountdownStepSent;
        private boolean hitchhikerWalkingToB;
        private int chaseTicksElapsed;
        private int hitchhikerChaseStartDistance;
        /**
         * Integer.MAX_VALUE means no distance has been shown yet, so the first measured distance
         * is always smaller.
         */
        private int hitchhikerDisplayedDistance = Integer.MAX_VALUE;
        private boolean originalPlayerNoGravity;
        private int alternateTicksRemaining;
        private long guidanceFlashUntilTick;
        private final Map<UUID, Integer> whirlGapTooltipRemaining = new HashMap<>();
        private final Set<UUID> whirlGapMessagedPlayers = new HashSet<>();
        private int whirlGapPatrolIndex;
        private int whirlGapPauseTicksRemaining;
        private UUID whirlGapFocusPlayerId;
        /**
         * Long.MIN_VALUE means the patrol has not run yet; resetToIdle restores this value.
         */
        private long lastWhirlGapPatrolTick = Long.MIN_VALUE;

        private void queueReveal(int revealDelayTicks) {
            this.phase = EncounterPhase.QUEUED_REVEAL;
            this.revealTicksRemaining = Math.max(0, revealDelayTicks);
        }

        private void startAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.ATTACKING;
            this.attackTicksRemaining = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        private void startTimezonesCountdown(int countdownTicks) {
            this.phase = EncounterPhase.TIMEZONES_COUNTDOWN_STARTED;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
        }

        private void startPinkLoneHouseFallGrace() {
            this.phase = EncounterPhase.PINK_LONE_HOUSE_FALL_GRACE;
            // Fixed grace of 20 ticks, one second at the standard 20 ticks per second.
            this.countdownTicksRemaining = 20;
        }

        private void startDreamcatcherAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_ATTACKING;
            this.dreamcatcherAttackTicksElapsed = 0;
            this.dreamcatcherHitDelayTicks = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        private void startDystopicPotionDelay(int potionThrowDelayTicks) {
            this.phase = EncounterPhase.DYSTOPIC_HOLDING_REBIRTH;
            this.potionThrowTicksRemaining = Math.max(0, potionThrowDelayTicks);
        }

        private void startOfficesPreAttackDelay(int preAttackDelayTicks) {
            this.phase = EncounterPhase.OFFICES_PRE_ATTACK_DELAY;
            this.preAttackDelayTicksRemaining = Math.max(0, preAttackDelayTicks);
        }

        private void startOfficesLegExtension(int legGrowTicks) {
            this.phase = EncounterPhase.OFFICES_LEGS_EXTENDING;
            this.legGrowTicksElapsed = 0;
            this.legGrowTicksTotal = Math.max(1, legGrowTicks);
        }

        /**
         * The pull start and target are stored as given with no null check, so callers must pass
         * both vectors.
         */
        private void startOfficesLegRetraction(int legRetractTicks, class_243 playerPullStart, class_243 playerPullTarget) {
            this.phase = EncounterPhase.OFFICES_LEG_RETRACTING;
            this.legRetractTicksElapsed = 0;
            this.legRetractTicksTotal = Math.max(1, legRetractTicks);
            this.playerPullStart = playerPullStart;
            this.playerPullTarget = playerPullTarget;
        }

        private void startHitchhikerCountdown(int countdownTicks) {
            this.phase = EncounterPhase.HITCHHIKER_COUNTDOWN;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
            this.hitchhikerCountdownStepSent = 0;
        }

        private void startUnauthorizedObservers() {
            this.phase = EncounterPhase.UNAUTHORIZED_OBSERVERS_VISIBLE;
        }

        private void startUnauthorizedDreamcatcherLookDelay(int lookDelayTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY;
            this.countdownTicksRemaining = Math.max(0, lookDelayTicks);
        }

        private void startUnauthorizedDreamcatcherAttack() {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
            this.hitApplied = false;
        }

        /**
         * Saves the player's gravity flag so it can be restored later, and restarts
         * encounterTicksElapsed for this phase.
         */
        private void startUnauthorizedAlternate(boolean originalPlayerNoGravity, int durationTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_ALTERNATE_BOUND;
            this.originalPlayerNoGravity = originalPlayerNoGravity;
            this.alternateTicksRemaining = Math.max(0, durationTicks);
            this.encounterTicksElapsed = 0;
        }

        /**
         * Reads the observer's current position as the step start, so observer must be set before
         * this is called or it throws NullPointerException.
         */
        private void startStep(int stepTicksTotal, class_243 stepTarget) {
            this.phase = EncounterPhase.STEPPING_FORWARD;
            this.stepStart = this.observer.method_19538();
            this.stepTarget = stepTarget;
            this.stepTicksElapsed = 0;
            this.stepTicksTotal = Math.max(1, stepTicksTotal);
        }

        /**
         * Removes every managed entity through discardObserver, then returns to IDLE and clears
         * per-run targets, timers and whirl-gap and lost-homes bookkeeping. It does not reset
         * messageIndex, the leg totals or the hitchhiker fields, so a later phase start must set
         * those itself. Lost-homes state is already cleared inside discardObserver; clearing it
         * again here is harmless.
         */
        private void resetToIdle() {
            discardObserver();
            this.phase = EncounterPhase.IDLE;
            this.currentTargetPlayerId = null;
            this.hitApplied = false;
            this.countdownTicksRemaining = 0;
            this.attackTicksRemaining = 0;
            this.dreamcatcherAttackTicksElapsed = 0;
            this.encounterTicksElapsed = 0;
            this.guidanceFlashUntilTick = 0L;
            this.whirlGapTooltipRemaining.clear();
            this.whirlGapMessagedPlayers.clear();
            this.whirlGapPatrolIndex = 0;
            this.whirlGapPauseTicksRemaining = 0;
            this.whirlGapFocusPlayerId = null;
            this.lastWhirlGapPatrolTick = Long.MIN_VALUE;
            this.lostHomesObserversSpawned = false;
            this.lostHomesPlayers.values().forEach(LostHomesPlayerState::discardStillLife);
            this.lostHomesPlayers.clear();
            this.spectatorOriginalNoGravity.clear();
        }

        /**
         * Each discard helper skips null entries and already removed entities before calling
         * method_31472, then drops its references, so calling this twice is harmless.
         */
        private void discardObserver() {
            discardInitialObserver();
            discardMainObserver();
            discardDreamcatcher();
            discardLegs();
            discardUnauthorizedObservers();
            discardUnauthorizedAudienceObservers();
            discardLostHomesEntities();
            // The saved spectator gravity flags are dropped without being reapplied; restoring
            // them is left to whatever code runs before this.
            this.spectatorOriginalNoGravity.clear();
        }

        private void discardMainObserver() {
            if (this.observer != null && !this.observer.method_31481()) {
                this.observer.method_31472();
            }
            this.observer = null;
        }

        private void discardDreamcatcher() {
            if (this.dreamcatcher != null && !this.dreamcatcher.method_31481()) {
                this.dreamcatcher.method_31472();
            }
            this.dreamcatcher = null;
        }

        private void discardInitialObserver() {
            if (this.initialObserver != null && !this.initialObserver.method_31481()) {
                this.initialObserver.method_31472();
            }
            this.initialObserver = null;
        }

        private void discardUnauthorizedObservers() {
            for (DreamspaceObserverEntity observer : this.unauthorizedObservers) {
                if (observer != null && !observer.method_31481()) {
                    observer.method_31472();
                }
            }
            this.unauthorizedObservers.clear();
        }

        private void discardUnauthorizedAudienceObservers() {
            for (DreamspaceObserverEntity observer : this.unauthorizedAudienceObservers) {
                if (observer != null && !observer.method_31481()) {
                    observer.method_31472();
                }
            }
            this.unauthorizedAudienceObservers.clear();
        }

        private void discardLostHomesEntities() {
            for (DreamspaceObserverEntity observer : this.lostHomesObservers) {
                if (observer != null && !observer.method_31481()) {
                    observer.method_31472();
                }
            }
            this.lostHomesObservers.clear();
            this.lostHomesObserversSpawned = false;
            this.lostHomesPlayers.values().forEach(LostHomesPlayerState::discardStillLife);
            this.lostHomesPlayers.clear();
        }

        private void discardLegs() {
            for (List<DreamspaceCeilingLegEntity> chain : this.legChains) {
                // A keep count of zero removes every segment in the chain.
                discardSurplusLegSegments(chain, 0);
            }
            this.legChains.clear();
            this.legAnchors.clear();
        }

        /**
         * True while any spawned entity this session tracks is still present; null references and
         * removed entities do not count.
         */
        private boolean hasActiveManagedEntity() {
            return (this.initialObserver != null && !this.initialObserver.method_31481())
                || (this.observer != null && !this.observer.method_31481())
                || (this.dreamcatcher != null && !this.dreamcatcher.method_31481())
                || this.legChains.stream()
                    .flatMap(Collection::stream)
                    .anyMatch((leg) -> leg != null && !leg.method_31481())
                || this.unauthorizedObservers.stream()
                    .anyMatch((observer) -> observer != null && !observer.method_31481())
                || this.unauthorizedAudienceObservers.stream()
                    .anyMatch((observer) -> observer != null && !observer.method_31481())
                || this.lostHomesObservers.stream()
                    .anyMatch((observer) -> observer != null && !observer.method_31481())
                || this.lostHomesPlayers.values().stream()
                    .anyMatch((state) -> state.stillLife != null && !state.stillLife.method_31481());
        }
    }
}
