/*
 * Runs the scripted encounters of Dreamspace worlds on the server from one post-tick handler
 * registered in init. Each tick it walks the online players, finds each one's loaded
 * DreamspaceWorld, and hands every encounter of that world to a tick method for its kind or to a
 * separate flow class. Observer-stalker and offices sessions are keyed by player. Timezones,
 * dystopic ruins, church, hitchhiker, whirl gap, lost homes and still-life escape sessions are
 * keyed by dimension and shared, so a stored target player id decides who drives them. After the
 * player loop, sweeps drop finished sessions and discard spawned entities once a dimension has no
 * players, while action-bar text goes through showTaskGuidance, clearTaskGuidance and
 * sendActionBar.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredStillLifeManager;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3916;
import net.minecraft.class_5321;
import net.minecraft.class_7439;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinates Dreamspace encounters: ticks every scripted encounter of the player's loaded
 * Dreamspace world and keeps the per-player and per-dimension sessions.
 *
 * Drives scripted dreamspace encounters one tick at a time: each tick method reads and advances an
 * EncounterSession, and every branch that cannot continue sets the phase to COMPLETE instead of
 * throwing.
 */
public final class DreamspaceEncounterManager {

    /**
     * Key of SESSIONS, giving each player a private session per encounter id. Observer-stalker and
     * offices encounters both store their sessions under this key in the same map. That is why
     * clearPlayer(UUID) can remove every session of a player, and discard its entities, just by
     * matching playerId.
     */
    private record PlayerEncounterKey(UUID playerId, class_2960 encounterId) {}

    /**
     * Key of every shared session map: dimension plus encounter id, so all players standing in one
     * dimension tick the very same session object. The orphan sweeps read the dimension part to
     * decide when nobody is left to drive a session, and then discard its entities and drop it.
     */
    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {}

    /**
     * A door a player right-clicked: the dimension it was clicked in, the position of its lower
     * half and the block kind. tickPendingDreamspaceExitDoors uses all three on the next server
     * tick to confirm that this same lower half is now open before the exit runs.
     */
    private record PendingDreamspaceExitDoor(class_5321<class_1937> dimension, class_2338 doorPos, class_2248 doorBlock) {}

    /**
     * Shared state of one still-life escape encounter in one dimension. worldId and stillLifeId
     * locate the authored entity through DreamspaceAuthoredStillLifeManager, players holds
     * per-player ladder drag state, targetPlayerId with retargetTicksRemaining chooses whom the
     * chase follows, and lastSharedTick lets the shared step run once per game tick however many
     * players tick it.
     */
    private static final class StillLifeEscapeSession {
        private final class_2960 worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * Starts below any real game time, so the first player ticked in the first tick of a new
         * session always runs the shared step.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        /**
         * Set on the first shared step that finds the authored entity; that step also forces
         * DORMANT and resets the entity to its authored pose from the world metadata.
         */
        private boolean initialized;

        private StillLifeEscapeSession(class_2960 worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

	/**
	 * Per-player script of the lost homes encounter, advanced by tickLostHomesEncounter.
	 * OPENING_THOUGHT and FINDING_SAFETY also keep the still-life chaser from being spawned, and
	 * tickLostHomesComplete handles COMPLETE by showing the finished task line while
	 * ticksRemaining lasts, then clearing it.
	 */
	private enum LostHomesPhase {
		OPENING_THOUGHT,
		FINDING_SAFETY,
		SAFETY_FOUND,
		INSPECTING_LIGHT,
		BALCONY_PULL,
		COMPLETE
	}

    /**
     * Per-player progress through the lost homes script. ticksRemaining serves as the timer of
     * whichever phase is active, and the balcony fields keep what the drag needs to restore the
     * player if returning them from Dreamspace fails.
     */
    private static final class LostHomesPlayerState {
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private int ticksRemaining;
        /**
         * Guards the one call that suppresses scripted music when the opening thought begins, so
         * later ticks of that phase do not send it again.
         */
        private boolean introMusicSuppressed;
        /**
         * Latches true the first tick the player's block position is inside topFloorBounds. From
         * then on the chaser is discarded and never spawned again for this player, and the
         * observer group is spawned for the session.
         */
        private boolean reachedTopFloor;
        /**
         * 0 before shelter is found, 1 after the first still-life sound, 2 after the second, so
         * each of the two sounds plays only once per player.
         */
        private int stillLifeSoundStep;
        private StillLifeEntity stillLife;
        private int balconyTicks;
        private class_243 balconyPullStart;
        private class_243 balconyPullTarget;
        private class_243 balconyReturnPos;
        private float balconyReturnYaw;
        private float balconyReturnPitch;
        /**
         * Boxed so that null can mean no balcony drag currently holds the player's method_5875
         * flag. stopLostHomesBalconyDrag and restoreLostHomesPlayerFlags restore it only when it
         * is non-null, then set it back to null so a second restore does nothing.
         */
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        /**
         * Negative opening durations are clamped to 0, which makes the opening thought pass to
         * FINDING_SAFETY on the very first tick of the player.
         */
        private LostHomesPlayerState(int openingTooltipTicks) {
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * Discards the chaser entity when it is still live and forgets the reference either way,
         * so the next call of tickLostHomesStillLife spawns a fresh one if the phase still allows
         * it.
         */
        private void discardStillLife() {
            if (this.stillLife != null && !this.stillLife.method_31481()) {
                this.stillLife.method_31472();
            }
            this.stillLife = null;
        }
    }

    /**
     * Shared chase progression: DORMANT until a candidate enters rumbleRadius, RUMBLING while one
     * stays in that range, CHASING once a candidate within transformationRadius, and in sight when
     * requireLineOfSight is set, triggers it. COMPLETE is only set by resetStillLifeEscape.
     */
    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE,
    }

    /**
     * Per-player escape state: lastY detects upward ladder movement between ticks, while the
     * snatch fields hold the drag path and the safe spot to restore if returning the player from
     * Dreamspace fails.
     */
    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private class_243 start;
        private class_243 yankTarget;
        private class_243 snatchTarget;
        private class_243 safePosition;
        /**
         * Captured when the drag starts and put back by stopStillLifeEscapeDrag or
         * clearStillLifeEscapePlayer, so the drag's forced method_5875(true) does not outlive it.
         */
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    /**
     * One enum shared by every EncounterSession kind. Each dispatcher treats IDLE as the start of
     * its own sequence, runs its own phases, and sets any phase belonging to another kind to
     * COMPLETE, so a session can never run another kind's handler.
     */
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

    /**
     * Mutable state used by every EncounterPhase-based encounter kind, each kind touching only a
     * subset of the fields. The start helpers set a phase together with its timer so a timed phase
     * never begins with a stale counter, and the discard helpers remove owned entities and also
     * null or clear the references to them.
     */
    private static final class EncounterSession {
        private EncounterPhase phase = EncounterPhase.IDLE;
        private DreamspaceObserverEntity initialObserver;
        /**
         * Latches once the optional initial observer has been removed by distance or failed to
         * spawn, so tickInitialObserver does not spawn it again for this session.
         */
        private boolean initialObserverDespawned;
        private DreamspaceObserverEntity observer;
        private DreamspaceObserverEntity dreamcatcher;
        private final List<DreamspaceObserverEntity> unauthorizedObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> unauthorizedAudienceObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> lostHomesObservers = new ArrayList<>();
        private final Map<UUID, LostHomesPlayerState> lostHomesPlayers = new HashMap<>();
        private boolean lostHomesObserversSpawned;
        /**
         * Players pinned as audience during the church alternate scene, mapped to their previous
         * method_5875 flag so it can be put back when the scene ends or when they are cleared.
         */
        private final Map<UUID, Boolean> spectatorOriginalNoGravity = new HashMap<>();
        /**
         * Player whose ticks drive a dimension-keyed session; other players in the dimension only
         * get guidance from it. Null means no target has been chosen yet or the target was
         * released.
         */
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
         * Starts at 1 so the progress division in tickOfficesLegsExtending cannot divide by zero,
         * and the start helper also clamps the configured value to at least 1.
         */
        private int legGrowTicksTotal = 1;
        private int legRetractTicksElapsed;
        /**
         * Same guard as legGrowTicksTotal, for the retraction progress division in
         * tickOfficesLegRetracting.
         */
        private int legRetractTicksTotal = 1;
        private final List<List<DreamspaceCeilingLegEntity>> legChains = new ArrayList<>();
        private final List<class_243> legAnchors = new ArrayList<>();
        private boolean hitApplied;
        private class_243 stepStart = class_243.field_1353;
        private class_243 stepTarget = class_243.field_1353;
        private class_243 playerPullStart = class_243.field_1353;
        private class_243 playerPullTarget = class_243.field_1353;
        private int stepTicksElapsed;
        /**
         * Same guard again, for the step progress division in stepObserver.
         */
        private int stepTicksTotal = 1;
        private int encounterTicksElapsed;
        /**
         * encounterTicksElapsed value at which the last hitchhiker chat line was sent; the next
         * line waits until messageIntervalTicks have passed since it.
         */
        private int lastMessageTick;
        private int messageIndex;
        private int hitchhikerCountdownStepSent;
        private boolean hitchhikerWalkingToB;
        private int chaseTicksElapsed;
        /**
         * Ceiling of the configured chaseStartDistance, which is the number the on-screen distance
         * starts counting down from and the base of the time floor.
         */
        private int hitchhikerChaseStartDistance;
        /**
         * Last distance shown on the action bar during a chase. It starts at Integer.MAX_VALUE so
         * the first min() in tickHitchhikerChase accepts any value, and from then on it can only
         * go down within one chase.
         */
        private int hitchhikerDisplayedDistance = Integer.MAX_VALUE;
        private boolean originalPlayerNoGravity;
        private int alternateTicksRemaining;
        /**
         * Game time until which timezones guidance shows the flash line instead of the phase task.
         */
        private long guidanceFlashUntilTick;
        /**
         * Per-player tooltip countdown: a positive value shows the line and counts down, 0 clears
         * the line once, and -1 marks it as done so the action bar is left alone afterwards.
         */
        private final Map<UUID, Integer> whirlGapTooltipRemaining = new HashMap<>();
        private final Set<UUID> whirlGapMessagedPlayers = new HashSet<>();
        private int whirlGapPatrolIndex;
        private int whirlGapPauseTicksRemaining;
        private UUID whirlGapFocusPlayerId;
        /**
         * Game time of the last neighbour patrol step. It starts at Long.MIN_VALUE so the first
         * tick of a new session always patrols.
         */
        private long lastWhirlGapPatrolTick = Long.MIN_VALUE;

        /**
         * Negative delays clamp to 0, and tickQueuedReveal then reveals the observer on its next
         * tick.
         */
        private void queueReveal(int revealDelayTicks) {
            this.phase = EncounterPhase.QUEUED_REVEAL;
            this.revealTicksRemaining = Math.max(0, revealDelayTicks);
        }

        /**
         * Enters the observer attack with hitApplied cleared, so tickAttacking applies exactly one
         * hit after the clamped delay.
         */
        private void startAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.ATTACKING;
            this.attackTicksRemaining = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        /**
         * Clamped like the other timers; a countdown of 0 runs the transition on the next tick.
         */
        private void startTimezonesCountdown(int countdownTicks) {
            this.phase = EncounterPhase.TIMEZONES_COUNTDOWN_STARTED;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
        }

        /**
         * Uses the fixed 20-tick grace instead of an encounter value. countdownTicksRemaining is
         * shared with other countdown phases, so it is set here rather than left from an earlier
         * phase.
         */
        private void startPinkLoneHouseFallGrace() {
            this.phase = EncounterPhase.PINK_LONE_HOUSE_FALL_GRACE;
            this.countdownTicksRemaining = PINK_LONE_HOUSE_FALL_GRACE_TICKS;
        }

        /**
         * Counts elapsed ticks up against a clamped hit delay instead of counting down, and clears
         * hitApplied so the single timezones hit can land.
         */
        private void startDreamcatcherAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_ATTACKING;
            this.dreamcatcherAttackTicksElapsed = 0;
            this.dreamcatcherHitDelayTicks = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        /**
         * Starts the wait between taking the item and throwing the potion; a delay of 0 throws on
         * the next tick.
         */
        private void startDystopicPotionDelay(int potionThrowDelayTicks) {
            this.phase = EncounterPhase.DYSTOPIC_HOLDING_REBIRTH;
            this.potionThrowTicksRemaining = Math.max(0, potionThrowDelayTicks);
        }

        private void startOfficesPreAttackDelay(int preAttackDelayTicks) {
            this.phase = EncounterPhase.OFFICES_PRE_ATTACK_DELAY;
            this.preAttackDelayTicksRemaining = Math.max(0, preAttackDelayTicks);
        }

        /**
         * Clamping the total to 1 keeps legGrowTicksElapsed / legGrowTicksTotal defined; with 0
         * configured ticks the legs reach full length on the first extension tick.
         */
        private void startOfficesLegExtension(int legGrowTicks) {
            this.phase = EncounterPhase.OFFICES_LEGS_EXTENDING;
            this.legGrowTicksElapsed = 0;
            this.legGrowTicksTotal = Math.max(1, legGrowTicks);
        }

        /**
         * Stores the pull path; tickOfficesLegRetracting moves the player's feet from
         * playerPullStart to playerPullTarget over the clamped number of ticks.
         */
        private void startOfficesLegRetraction(int legRetractTicks, class_243 playerPullStart, class_243 playerPullTarget) {
            this.phase = EncounterPhase.OFFICES_LEG_RETRACTING;
            this.legRetractTicksElapsed = 0;
            this.legRetractTicksTotal = Math.max(1, legRetractTicks);
            this.playerPullStart = playerPullStart;
            this.playerPullTarget = playerPullTarget;
        }

        /**
         * hitchhikerCountdownStepSent goes back to 0 so the numbered countdown lines are sent
         * again from the top.
         */
        private void startHitchhikerCountdown(int countdownTicks) {
            this.phase = EncounterPhase.HITCHHIKER_COUNTDOWN;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
            this.hitchhikerCountdownStepSent = 0;
        }

        /**
         * No timer: this phase waits in tickUnauthorizedObserversVisible until no church observer
         * is in sight outside the hold region.
         */
        private void startUnauthorizedObservers() {
            this.phase = EncounterPhase.UNAUTHORIZED_OBSERVERS_VISIBLE;
        }

        /**
         * Reuses countdownTicksRemaining for the pause between the player seeing the dreamcatcher
         * and its charge.
         */
        private void startUnauthorizedDreamcatcherLookDelay(int lookDelayTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY;
            this.countdownTicksRemaining = Math.max(0, lookDelayTicks);
        }

        /**
         * Clears hitApplied so the charge can land its single hit.
         */
        private void startUnauthorizedDreamcatcherAttack() {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
            this.hitApplied = false;
        }

        /**
         * Takes the player's gravity flag captured before bindUnauthorizedPlayer forces
         * method_5875(true), and zeroes encounterTicksElapsed because the audience look cycle in
         * unauthorizedAudienceLookTarget counts from it.
         */
        private void startUnauthorizedAlternate(boolean originalPlayerNoGravity, int durationTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_ALTERNATE_BOUND;
            this.originalPlayerNoGravity = originalPlayerNoGravity;
            this.alternateTicksRemaining = Math.max(0, durationTicks);
            this.encounterTicksElapsed = 0;
        }

        /**
         * Reads the observer's current position as the step start, so observer must be non-null
         * when this runs; tickAttacking only calls it after checking that.
         */
        private void startStep(int stepTicksTotal, class_243 stepTarget) {
            this.phase = EncounterPhase.STEPPING_FORWARD;
            this.stepStart = this.observer.method_19538();
            this.stepTarget = stepTarget;
            this.stepTicksElapsed = 0;
            this.stepTicksTotal = Math.max(1, stepTicksTotal);
        }

        /**
         * Full reset used by the church and hitchhiker sweeps when a session's target cannot be
         * replaced. It discards every owned entity and empties the per-player whirl gap and lost
         * homes maps so the next tick starts from IDLE; counters not listed here are overwritten
         * by the start helpers when their phases begin again.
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
         * Discards every entity the session owns, not only the observer: initial observer, main
         * observer, dreamcatcher, leg segments, both church observer lists and the lost homes
         * entities, and it forgets the spectator records.
         */
        private void discardObserver() {
            discardInitialObserver();
            discardMainObserver();
            discardDreamcatcher();
            discardLegs();
            discardUnauthorizedObservers();
            discardUnauthorizedAudienceObservers();
            discardLostHomesEntities();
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

        /**
         * Passing 0 as keepCount empties each chain, discarding every segment entity, before the
         * chain and anchor lists themselves are cleared.
         */
        private void discardLegs() {
            for (List<DreamspaceCeilingLegEntity> chain : this.legChains) {
                discardSurplusLegSegments(chain, 0);
            }
            this.legChains.clear();
            this.legAnchors.clear();
        }

        /**
         * The orphan sweeps keep a COMPLETE session while this returns true, so entities still in
         * the world keep their session alive until something discards them.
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
    /**
     * Ticks between the observer's swing and its hit in the observer-stalker attack.
     */
    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    /**
     * Pink lone house tuning: a 20-tick grace after the step, a fall of more than 1 block below
     * the trigger height that ends the encounter, and a dreamcatcher that moves up to 0.35 blocks
     * per tick and hits within 1.8 blocks.
     */
    private static final int PINK_LONE_HOUSE_FALL_GRACE_TICKS = 20;
    private static final double PINK_LONE_HOUSE_FALL_THRESHOLD = 1.0;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_SPEED = 0.35;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_RANGE = 1.8;
    /**
     * The offices pull ends early once the player's box centre is within 1.35 blocks of the
     * observer's box centre.
     */
    private static final double OFFICES_PULL_STOP_DISTANCE = 1.35;
    /**
     * Added to configured look radii so a player standing exactly on the edge of the radius still
     * counts as close enough.
     */
    private static final double TRIGGER_DISTANCE_EPSILON = 0.125;
    /**
     * Leg chains are split into entities of at most 14 blocks each, and the tip stops 0.85 blocks
     * short of the player's eye position.
     */
    private static final double LEG_SEGMENT_LENGTH = 14.0;
    private static final double LEG_TIP_GAP = 0.85;
    /**
     * Fixed length of the pull in ticks, independent of any encounter setting.
     */
    private static final int OFFICES_LEG_RETRACT_TICKS = 6;
    /**
     * One in 1000 leg extensions ends with an anvil instead of a pull; the next two constants are
     * passed as the two method_6965 arguments of that falling anvil.
     */
    private static final int OFFICES_ANVIL_DEATH_CHANCE = 1000;
    private static final float OFFICES_ANVIL_DAMAGE_PER_DISTANCE = 10.0f;
    private static final int OFFICES_ANVIL_MAX_DAMAGE = 200;
    /**
     * One sixteenth of a block, so legs taper from 0.125 wide at the base to 0.03125 at the tip.
     */
    private static final float BLOCK_PIXEL = 0.0625f;
    private static final float LEG_BASE_WIDTH = BLOCK_PIXEL * 2.0f;
    private static final float LEG_TIP_WIDTH = BLOCK_PIXEL * 0.5f;
    /**
     * Horizontal distance at which the patrolling hitchhiker counts as arrived at an endpoint and
     * turns around.
     */
    private static final double HITCHHIKER_ENDPOINT_THRESHOLD = 0.35;
    /**
     * The chase ends when the shown distance reaches 1 block.
     */
    private static final int HITCHHIKER_CHASE_MIN_DISTANCE = 1;
    /**
     * Countdown numbers go out every 20 ticks, and the chat escalation is measured against a
     * 400-tick window.
     */
    private static final int HITCHHIKER_COUNTDOWN_STEP_TICKS = 20;
    private static final int HITCHHIKER_MESSAGE_ESCALATION_TICKS = 20 * 20;
    /**
     * The timezones flash line lasts 20 ticks after the end rods break.
     */
    private static final int TIMEZONES_GUIDANCE_FLASH_TICKS = 20;
    /**
     * Worlds without encounters show the wake-up hint for 100 ticks.
     */
    private static final int UNSCRIPTED_GUIDANCE_TICKS = 20 * 5;
    /**
     * Arrival distance for the whirl gap neighbour, measured in 3D unlike the hitchhiker's
     * horizontal test.
     */
    private static final double WHIRL_GAP_ENDPOINT_THRESHOLD = 0.10;
    /**
     * Minimum horizontal distance between the player and the lost homes chaser at the moment it
     * spawns.
     */
    private static final double LOST_HOMES_STILL_LIFE_MIN_SPAWN_DISTANCE = 16.0;
    /**
     * Built once at class load and scanned in order by findDreamspaceDoorTracePosition, nearest
     * offset first.
     */
    private static final List<class_2338> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();
    /**
     * The one observer-stalker encounter that gets extra guidance, a fall grace and a dreamcatcher
     * follow-up after its step.
     */
    private static final class_2960 PINK_LONE_HOUSE_ENCOUNTER_ID = new class_2960("dreamshift", "pink_lone_house_observer_reveal");
    /**
     * Picked by messageIndex modulo the array length; early in the escalation window only these
     * lines are used.
     */
    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = {
        "Hey.",
        "You headed anywhere?",
        "Could really use a ride.",
        "Been walking for a while.",
        "Road's longer than it looks.",
    };
    /**
     * Mixed in with friendly lines from 35% of the 400-tick window and used alone from 70%.
     */
    private static final String[] HITCHHIKER_ESCALATION_MESSAGES = {
        "You saw me.",
        "You can stop.",
        "Why aren't you stopping?",
        "I've been waiting.",
        "Pick me up.",
        "Stop ignoring me.",
        "I said stop.",
    };

    /**
     * Per-player sessions for observer-stalker and offices encounters, filled with computeIfAbsent
     * on each tick.
     */
    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    /**
     * Shared sessions per dimension and encounter kind; each map has its own orphan sweep with its
     * own rules for completion and retargeting.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> TIMEZONES_SESSIONS = new HashMap<>();
	private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();
    /**
     * Still-life escape sessions use their own session type, since their state is mostly per
     * player and their entity is authored in the world rather than spawned here.
     */
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();
    /**
     * Players who opened a class_3916 menu in a world with a church encounter, mapped to that
     * encounter's id; closing the menu consumes the entry and may start the encounter.
     */
    private static final Map<UUID, class_2960> PENDING_UNAUTHORIZED_CHURCH_LECTERN = new HashMap<>();
    /**
     * Exit doors armed by a right-click and checked on the next server tick.
     */
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<UUID, PendingDreamspaceExitDoor>();
    /**
     * Per-player remaining ticks of the wake-up hint; -1 marks the hint as already cleared so
     * nothing more is sent.
     */
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<UUID, Integer>();
    /**
     * Last task line shown to each player. It lets an expiring arrival tooltip restore the line
     * and tells clearTaskGuidance whether an empty line must be sent.
     */
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<UUID, String>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private DreamspaceEncounterManager() {
    }

    /**
     * Registers every hook; it must run once at startup before any server tick, since the session
     * maps are filled only through these handlers. The dimension-change handler clears per-player
     * flows, guidance and pending state each time, but runs the full clearPlayer only when the new
     * level is not a Dreamspace dimension.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceEncounterManager::tick);
        PlayerEvent.OPEN_MENU.register(DreamspaceEncounterManager::onOpenMenu);
        PlayerEvent.CLOSE_MENU.register(DreamspaceEncounterManager::onCloseMenu);
        // Right-clicks only arm a door here, and the event always passes; the exit itself happens
        // on the next tick once the door is found open.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof class_3222 serverPlayer) {
                armDreamspaceExitDoor(serverPlayer, pos);
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(DreamspaceEncounterManager::clearPlayer);
        PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> {
            // Pending lectern and door state is tied to the level it was armed in, so it is
            // dropped on any dimension change, including one between two Dreamspace dimensions.
            PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(player.method_5667());
            PENDING_DREAMSPACE_EXIT_DOORS.remove(player.method_5667());
            DystopianStudioEncounterFlow.clearPlayer(player.method_5667());
            DystopicUpbringEncounterFlow.clearPlayer(player.method_5667());
            UnifiedOblivionEncounterFlow.clearPlayer(player.method_5667());
            InstantLnEncounterFlow.clearPlayer(player);
            clearTaskGuidance(player);
            clearUnscriptedGuidance(player);
            clearArrivalTooltip(player);
            clearLostHomesPlayer(player);
            clearStillLifeEscapePlayer(player);
            // Moving between Dreamspace dimensions keeps the per-player SESSIONS entries here;
            // tick clears a player's state each tick the player is outside every Dreamspace
            // dimension.
            if (!DreamspaceDimensions.isDreamspaceDimension(newLevel)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamspaceEncounterManager::clear);
    }

    /**
     * Only class_3916 menus arm the church lectern; other menus leave pending lectern state alone.
     */
    private static void onOpenMenu(class_1657 player, class_1703 menu) {
        if (player instanceof class_3222 serverPlayer && menu instanceof class_3916) {
            armUnauthorizedChurchLectern(serverPlayer);
        }
    }

    /**
     * Mirrors onOpenMenu: only closing a class_3916 menu is passed on to the church handler.
     */
    private static void onCloseMenu(class_1657 player, class_1703 menu) {
        if (player instanceof class_3222 serverPlayer && menu instanceof class_3916) {
            onUnauthorizedChurchBookClosed(serverPlayer);
        }
    }

    /**
     * Records the first church encounter of the player's loaded world that has its config present,
     * replacing any earlier pending id. Nothing happens outside Dreamspace or without a loaded
     * world.
     */
    public static void armUnauthorizedChurchLectern(class_3222 serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.method_51469().method_27983())) {
            return;
        }
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(serverPlayer);
        if (loadedWorld.isEmpty()) {
            return;
        }
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (encounter.isUnauthorizedChurchScripted() && encounter.unauthorizedChurch().isPresent()) {
                PENDING_UNAUTHORIZED_CHURCH_LECTERN.put(serverPlayer.method_5667(), encounter.id());
                return;
            }
        }
    }

    /**
     * Consumes the pending lectern entry, so a second close without a new open does nothing. The
     * session only starts from IDLE or COMPLETE, which keeps a running sequence from being
     * restarted and retargeted by another reader of the book.
     */
    public static void onUnauthorizedChurchBookClosed(class_3222 serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.method_51469().method_27983())) {
            // Outside Dreamspace the pending entry is dropped without starting anything.
            PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.method_5667());
            return;
        }
        class_2960 pendingEncounterId = PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.method_5667());
        if (pendingEncounterId == null) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(serverPlayer);
        if (loadedWorld.isEmpty()) {
            return;
        }
        // The stored id must still match an encounter of the current world; if none matches, the
        // loop ends and nothing starts.
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (!encounter.id().equals(pendingEncounterId)) {
                continue;
            }
            if (encounter.isUnauthorizedChurchScripted() && !encounter.unauthorizedChurch().isEmpty()) {
                DystopicEncounterKey key = new DystopicEncounterKey(serverPlayer.method_51469().method_27983(), encounter.id());
                EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
                if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
                    session.currentTargetPlayerId = serverPlayer.method_5667();
                    session.startUnauthorizedObservers();
                }
            }
            return;
        }
    }

    /**
     * Order matters: pending doors are resolved before players tick, and the orphan sweeps run
     * after every player has ticked, so they judge sessions by the state reached this tick.
     */
    private static void tick(MinecraftServer server) {
        tickPendingDreamspaceExitDoors(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players outside Dreamspace have guidance, tooltip and per-player state cleared on
            // every tick they stay outside.
            if (!DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
                clearTaskGuidance(player);
                clearUnscriptedGuidance(player);
                clearArrivalTooltip(player);
                clearPlayer(player.method_5667());
                continue;
            }

            Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
            if (loadedWorld.isEmpty()) {
                continue;
            }

            DreamspaceWorld world = loadedWorld.get();
            // A world without an arrival tooltip drops any tooltip left over from a previous
            // world.
            if (world.arrivalTooltip().isEmpty()) {
                clearArrivalTooltip(player);
            }
            // Worlds with no encounters show either the arrival tooltip or the generic wake-up
            // hint, with any task line cleared first; the JourneyAngelicStationFlow check can also
            // hide the hint.
            if (world.encounters().isEmpty()) {
                clearTaskGuidance(player);
                if (DreamspaceArrivalTooltipTracker.suppressesGenericGuidance(world.arrivalTooltip())) {
                    clearUnscriptedGuidance(player);
                    tickArrivalTooltip(player, world);
                    continue;
                }
                if (JourneyAngelicStationFlow.shouldSuppressUnscriptedGuidance(player)) {
                    clearUnscriptedGuidance(player);
                    continue;
                }
                tickUnscriptedGuidance(player);
                continue;
            }
            // Any world with encounters hides the wake-up hint, since encounters write their own
            // guidance.
            clearUnscriptedGuidance(player);

            // An encounter runs under the first kind in this chain that matches, so an encounter
            // flagged as several kinds only uses the earliest.
            for (DreamspaceEncounter encounter : world.encounters()) {
                if (encounter.isObserverStalker()) {
                    tickObserverEncounter(player, encounter);
                } else if (encounter.isTimezonesScripted()) {
                    tickTimezonesEncounter(player, encounter);
                } else if (encounter.isDystopicRuinsScripted()) {
                    tickDystopicRuinsEncounter(player, encounter);
                } else if (encounter.isOfficesUndergroundScripted()) {
                    tickOfficesUndergroundEncounter(player, encounter);
                } else if (encounter.isRoute66HitchhikerScripted()) {
                    tickRoute66HitchhikerEncounter(player, encounter);
                } else if (encounter.isUnauthorizedChurchScripted()) {
                    tickUnauthorizedChurchEncounter(player, encounter);
                } else if (encounter.isWhirlGapScripted()) {
                    tickWhirlGapEncounter(player, encounter);
                } else if (encounter.isLostHomesScripted()) {
                    tickLostHomesEncounter(player, encounter);
                } else if (encounter.isDystopianStudioScripted()) {
                    DystopianStudioEncounterFlow.tick(player, encounter);
                } else if (encounter.isDystopicUpbringScripted()) {
                    DystopicUpbringEncounterFlow.tick(player, encounter);
                    updateDystopicUpbringGuidance(player, encounter);
                } else if (encounter.isUnifiedOblivionScripted()) {
                    UnifiedOblivionEncounterFlow.tick(player, encounter);
                    updateUnifiedOblivionGuidance(player, encounter);
                } else if (encounter.isStillLifeEscape()) {
                    tickStillLifeEscapeEncounter(player, loadedWorld.get(), encounter);
                } else if (encounter.isInstantLnScripted()) {
                    InstantLnEncounterFlow.tick(player, encounter);
                }
            }
            // Runs after the encounters, so an active arrival tooltip overwrites the task guidance
            // they sent this tick.
            tickArrivalTooltip(player, world);
        }

        // Sweeps run once per server tick after all players, for each shared map and then for each
        // flow class.
        tickOrphanedSessions();
        tickOrphanedDystopicSessions(server);
        tickOrphanedTimezonesSessions(server);
        tickOrphanedUnauthorizedSessions(server);
        tickOrphanedHitchhikerSessions(server);
        tickOrphanedWhirlGapSessions(server);
        tickOrphanedLostHomesSessions(server);
        tickOrphanedStillLifeEscapeSessions(server);
        DystopianStudioEncounterFlow.tickOrphaned(server);
        DystopicUpbringEncounterFlow.tickOrphaned(server);
        UnifiedOblivionEncounterFlow.tickOrphaned(server);
        InstantLnEncounterFlow.tickOrphaned(server);
    }

    /**
     * Per-player observer-stalker encounter: the session lives in SESSIONS under the player's id,
     * so each player sees their own observer and attack.
     */
    private static void tickObserverEncounter(class_3222 player, DreamspaceEncounter encounter) {
        PlayerEncounterKey key = new PlayerEncounterKey(player.method_5667(), encounter.id());
        EncounterSession session = SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

        switch (session.phase) {
            case IDLE -> tickIdle(player, encounter, session);
            case QUEUED_REVEAL -> tickQueuedReveal(player, encounter, session);
            case REVEALED_WAITING_FOR_LOOK -> tickRevealedWaitingForLook(player, encounter, session);
            case ATTACKING -> tickAttacking(player, encounter, session);
            case STEPPING_FORWARD -> stepObserver(player, encounter, session);
            case PINK_LONE_HOUSE_FALL_GRACE -> tickPinkLoneHouseFallGrace(player, encounter, session);
            case PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING -> tickPinkLoneHouseDreamcatcher(player, encounter, session);
            // Phases of other encounter kinds never belong to an observer session; end it.
            case TIMEZONES_OBSERVER_IDLE,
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
                 UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
        // Runs after the phase step so guidance matches the phase reached this tick; it returns at
        // once for every encounter other than the pink lone house.
        updatePinkLoneHouseGuidance(player, encounter, session);
    }

    /**
     * Shared per dimension: any player can start it by clocking in, after which the target player
     * alone advances it.
     */
    private static void tickTimezonesEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.TimezonesEncounter> timezones = encounter.timezones();
        if (timezones.isEmpty()) {
            return;
        }

        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        EncounterSession session = TIMEZONES_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

        // Once the sequence has started, only the targeted player drives it; others just see guidance.
        if (session.phase != EncounterPhase.IDLE
            && session.phase != EncounterPhase.TIMEZONES_OBSERVER_IDLE
            && !isCurrentTarget(player, session)) {
            updateTimezonesGuidance(player, session);
            return;
        }

        switch (session.phase) {
            // IDLE and TIMEZONES_OBSERVER_IDLE share the idle handler, which keeps the observer
            // spawned and waits for a player carrying the clock-in paper.
            case IDLE, TIMEZONES_OBSERVER_IDLE -> tickTimezonesObserverIdle(player, timezones.get(), session);
            case TIMEZONES_OBSERVER_WAITING -> tickTimezonesObserverWaiting(player, timezones.get(), session);
            case TIMEZONES_COUNTDOWN_STARTED -> tickTimezonesCountdown(player, timezones.get(), session);
            // runTimezonesTransition moves the phase on to the dreamcatcher or to COMPLETE, so
            // this case only handles a session found still in the breaking phase.
            case TIMEZONES_BREAKING_END_RODS -> runTimezonesTransition(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK -> tickTimezonesDreamcatcherWaiting(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_ATTACKING -> tickTimezonesDreamcatcherAttacking(player, timezones.get(), session);
            case QUEUED_REVEAL,
                 REVEALED_WAITING_FOR_LOOK,
                 ATTACKING,
                 STEPPING_FORWARD,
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
                 UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
        updateTimezonesGuidance(player, session);
    }

    /**
     * Shared per dimension but with no target check, so every player in the dimension runs the
     * idle handler, and an item dropped by anyone near the observer starts the exchange. After the
     * potion is thrown the session stays in DYSTOPIC_POTION_THROWN and only guidance changes.
     */
    private static void tickDystopicRuinsEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.DystopicRuinsEncounter> dystopicRuins = encounter.dystopicRuins();
        if (dystopicRuins.isEmpty()) {
            return;
        }
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        EncounterSession session = DYSTOPIC_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        switch (session.phase) {
            case IDLE, DYSTOPIC_OBSERVER_IDLE -> tickDystopicObserverIdle(player, dystopicRuins.get(), session);
            case DYSTOPIC_HOLDING_REBIRTH -> tickDystopicHoldingRebirth(player, dystopicRuins.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
                    TIMEZONES_OBSERVER_IDLE,
                    TIMEZONES_OBSERVER_WAITING,
                    TIMEZONES_COUNTDOWN_STARTED,
                    TIMEZONES_BREAKING_END_RODS,
                    TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK,
                    TIMEZONES_DREAMCATCHER_ATTACKING,
                    TIMEZONES_RETURNING_PLAYER,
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
                    UNAUTHORIZED_ALTERNATE_BOUND ->
                    session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
        updateDystopicRuinsGuidance(player, session);
    }

    /**
     * Stored in SESSIONS under the player's id, so each player has a separate paper, observer and
     * leg sequence.
     */
    private static void tickOfficesUndergroundEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.OfficesUndergroundEncounter> officesUnderground = encounter.officesUnderground();
        if (officesUnderground.isEmpty()) {
            return;
        }
        PlayerEncounterKey key = new PlayerEncounterKey(player.method_5667(), encounter.id());
        EncounterSession session = SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        switch (session.phase) {
            case IDLE, OFFICES_IDLE -> tickOfficesIdle(player, officesUnderground.get(), session);
            case OFFICES_PAPER_SPAWNED -> tickOfficesPaperSpawned(player, officesUnderground.get(), session);
            case OFFICES_OBSERVER_WAITING_FOR_LOOK -> tickOfficesObserverWaiting(player, officesUnderground.get(), session);
            case OFFICES_PRE_ATTACK_DELAY -> tickOfficesPreAttackDelay(player, officesUnderground.get(), session);
            case OFFICES_LEGS_EXTENDING -> tickOfficesLegsExtending(player, officesUnderground.get(), session);
            case OFFICES_LEG_RETRACTING -> tickOfficesLegRetracting(player, officesUnderground.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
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
                    HITCHHIKER_ACTIVE,
                    HITCHHIKER_COUNTDOWN,
                    HITCHHIKER_CHASE,
                    UNAUTHORIZED_OBSERVERS_VISIBLE,
                    UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
                    UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND ->
                    session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
    }

    /**
     * The first player to tick claims the session; other players are skipped until the target is
     * handed on by the chase or the orphan sweep.
     */
    private static void tickRoute66HitchhikerEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.Route66HitchhikerEncounter> hitchhikerEncounter = encounter.route66Hitchhiker();
        if (hitchhikerEncounter.isEmpty()) {
            return;
        }
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        EncounterSession session = HITCHHIKER_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        if (session.currentTargetPlayerId == null) {
            session.currentTargetPlayerId = player.method_5667();
        } else if (!isCurrentTarget(player, session)) {
            return;
        }

        switch (session.phase) {
            case IDLE, HITCHHIKER_ACTIVE -> tickHitchhikerActive(player, hitchhikerEncounter.get(), session);
            case HITCHHIKER_COUNTDOWN -> tickHitchhikerCountdown(player, hitchhikerEncounter.get(), session);
            case HITCHHIKER_CHASE -> tickHitchhikerChase(player, hitchhikerEncounter.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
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
                    UNAUTHORIZED_OBSERVERS_VISIBLE,
                    UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
                    UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND ->
                    session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
    }

    /**
     * Walks the hitchhiker between its two points, sends a chat line every messageIntervalTicks,
     * and after escalationTicks removes it and starts the countdown. Example: interval 100 and
     * escalation 600 send lines at ticks 100, 200, 300, 400 and 500, and on tick 600 the countdown
     * begins.
     */
    private static void tickHitchhikerActive(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        // Forces the phase in case the session arrived here as IDLE, so the dispatcher routes
        // later ticks straight back to this handler.
        session.phase = EncounterPhase.HITCHHIKER_ACTIVE;
        DreamspaceObserverEntity hitchhiker = ensureHitchhiker(player.method_51469(), hitchhikerEncounter, session);
        if (hitchhiker == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        tickHitchhikerPatrol(hitchhiker, hitchhikerEncounter, session);
        // Pins the hitchhiker to pointA's height after the move, so slopes or collisions cannot
        // lift it off the road level.
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().method_10214());
        session.encounterTicksElapsed++;
        if (session.encounterTicksElapsed >= hitchhikerEncounter.messageIntervalTicks()
                && session.encounterTicksElapsed - session.lastMessageTick >= hitchhikerEncounter.messageIntervalTicks()) {
            sendHitchhikerChatMessage(player, session);
            session.lastMessageTick = session.encounterTicksElapsed;
        }
        if (session.encounterTicksElapsed < hitchhikerEncounter.escalationTicks()) {
            return;
        }
        // The walking hitchhiker is removed before the countdown, and a new one is spawned behind
        // the player when the chase begins.
        session.discardMainObserver();
        player.method_43496(class_2561.method_43470("Fine."));
        session.startHitchhikerCountdown(hitchhikerEncounter.countdownTicks());
    }

    /**
     * Sends the numbers 5 down to 1, one per 20 ticks, then starts the chase when the counter runs
     * out. Example: countdownTicks 120 sends 5 at elapsed 20 up to 1 at elapsed 100 and chases at
     * 120; with countdownTicks 60 only 5, 4 and 3 are sent before the chase starts.
     */
    private static void tickHitchhikerCountdown(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }
        // Elapsed ticks are derived from the remaining counter, so the step index follows the same
        // clamped countdown.
        int elapsed = hitchhikerEncounter.countdownTicks() - session.countdownTicksRemaining;
        int stepIndex = elapsed / HITCHHIKER_COUNTDOWN_STEP_TICKS;
        if (stepIndex > session.hitchhikerCountdownStepSent && stepIndex >= 1 && stepIndex <= 5) {
            session.hitchhikerCountdownStepSent = stepIndex;
            player.method_43496(class_2561.method_43470(String.valueOf(6 - stepIndex)));
        }
        if (session.countdownTicksRemaining > 0) {
            return;
        }
        beginHitchhikerChase(player, hitchhikerEncounter, session);
    }

    /**
     * Moves the hitchhiker toward the player and shows a distance that only counts down; once it
     * reaches 1 the player is caught, then either rerouted or returned, and the chase passes to
     * another player.
     */
    private static void tickHitchhikerChase(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        DreamspaceObserverEntity hitchhiker = session.observer;
        if (hitchhiker == null || hitchhiker.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        session.chaseTicksElapsed++;
        moveHitchhikerTowardPlayer(hitchhiker, player, hitchhikerEncounter.chaseSpeed());
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().method_10214());
        double distance = hitchhiker.method_19538().method_1022(player.method_19538());
        // The shown distance only counts down, capped by both the real distance and the elapsed chase time.
        int actualDisplay = Math.max(1, (int) Math.ceil(distance));
        int timeFloor = Math.max(1, session.hitchhikerChaseStartDistance - session.chaseTicksElapsed / 8);
        int nextDisplay = Math.min(actualDisplay, timeFloor);
        nextDisplay = Math.min(nextDisplay, session.hitchhikerDisplayedDistance);
        if (nextDisplay != session.hitchhikerDisplayedDistance) {
            session.hitchhikerDisplayedDistance = nextDisplay;
            sendHitchhikerDistanceOverlay(player, nextDisplay);
        }
        // The time floor reaches 1 after (start - 1) * 8 ticks, 152 ticks for a start of 20, so
        // the catch happens by then even if the player keeps ahead.
        if (session.hitchhikerDisplayedDistance <= HITCHHIKER_CHASE_MIN_DISTANCE) {
            // The level is captured before the player may be moved out, because the hand-off looks
            // for other players in the dimension the chase happened in.
            class_3218 originalLevel = player.method_51469();
            session.discardMainObserver();
            if (!tryHitchhikerCaptureReroute(player, hitchhikerEncounter)) {
                RealitySlipManager.returnFromDreamspace(player);
            }
            continueHitchhikerForRemainingPlayers(player, originalLevel, hitchhikerEncounter, session);
        }
    }

    /**
     * Rolls against captureRerouteChance: with 0.25 the reroute happens when the random double is
     * below 0.25. No target world, or a chance of 0 or less, skips the roll. A transfer that
     * cannot start is logged and reported as false so the caller returns the player instead.
     */
    private static boolean tryHitchhikerCaptureReroute(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter) {
        Optional<class_2960> targetWorld = hitchhikerEncounter.captureRerouteWorld();
        if (targetWorld.isEmpty() || hitchhikerEncounter.captureRerouteChance() <= 0.0D
                || player.method_6051().method_43058() >= hitchhikerEncounter.captureRerouteChance()) {
            return false;
        }
        if (DreamspaceChainManager.diveIntoWorldGlitched(
                player,
                SlipReason.STRUCTURE_TRIGGER,
                targetWorld.get())) {
            Dreamshift.LOGGER.info("Route 66 capture rerouted {} into {}.", player.method_7334().getName(), targetWorld.get());
            return true;
        }
        Dreamshift.LOGGER.warn(
                "Route 66 capture selected reroute {} for {}, but the transfer could not start; waking the player instead.",
                targetWorld.get(),
                player.method_7334().getName());
        return false;
    }

    /**
     * Picks the first other online player in the chase's dimension, in server list order, and
     * starts a fresh chase behind them; with nobody left the target is cleared and the session
     * completes.
     */
    private static void continueHitchhikerForRemainingPlayers(
            class_3222 caughtPlayer,
            class_3218 originalLevel,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        MinecraftServer server = caughtPlayer.method_5682();
        class_3222 nextPlayer = server == null
                ? null
                : firstOtherPlayerInDimension(server, originalLevel.method_27983(), caughtPlayer.method_5667());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.currentTargetPlayerId = nextPlayer.method_5667();
        beginHitchhikerChase(nextPlayer, hitchhikerEncounter, session);
    }

    /**
     * Respawns at pointA whenever the stored hitchhiker is missing or gone, which also restarts
     * the walk toward pointB; the result is null if spawning fails.
     */
    private static DreamspaceObserverEntity ensureHitchhiker(
            class_3218 level,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnHitchhiker(level, hitchhikerEncounter.pointA(), hitchhikerEncounter.pointAYaw(), hitchhikerEncounter.pointAPitch());
        session.hitchhikerWalkingToB = true;
        return session.observer;
    }

    /**
     * Same setup as spawnScriptedEntity but with the fixed hitchhiker appearance and name; returns
     * null when method_8649 rejects the entity.
     */
    private static DreamspaceObserverEntity spawnHitchhiker(class_3218 level, class_243 pos, float yaw, float pitch) {
        DreamspaceObserverEntity hitchhiker = new DreamspaceObserverEntity(
                ModEntityTypes.DREAMSPACE_OBSERVER.get(),
                level);
        hitchhiker.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, pitch);
        hitchhiker.method_5847(yaw);
        hitchhiker.method_5636(yaw);
        hitchhiker.method_36457(pitch);
        hitchhiker.method_5875(true);
        hitchhiker.method_5803(true);
        hitchhiker.setAppearance(DreamspaceObserverEntity.Appearance.HITCHHIKER);
        hitchhiker.method_5665(class_2561.method_43470("Hitchhiker"));
        return level.method_8649(hitchhiker) ? hitchhiker : null;
    }

    /**
     * Moves at most walkSpeed per tick horizontally toward the current endpoint. On arrival it
     * flips direction and takes that endpoint's yaw for the tick it stands there. Example:
     * walkSpeed 0.1 with 5 blocks to go takes 50 ticks of travel.
     */
    private static void tickHitchhikerPatrol(
            DreamspaceObserverEntity hitchhiker,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        class_243 target = session.hitchhikerWalkingToB ? hitchhikerEncounter.pointB() : hitchhikerEncounter.pointA();
        float endpointYaw = session.hitchhikerWalkingToB ? hitchhikerEncounter.pointBYaw() : hitchhikerEncounter.pointAYaw();
        class_243 position = hitchhiker.method_19538();
        class_243 toTarget = target.method_1020(position);
        class_243 horizontalDelta = horizontal(toTarget);
        double distance = horizontalDelta.method_1033();
        if (distance <= HITCHHIKER_ENDPOINT_THRESHOLD) {
            session.hitchhikerWalkingToB = !session.hitchhikerWalkingToB;
            hitchhiker.method_36456(endpointYaw);
            hitchhiker.method_5847(endpointYaw);
            hitchhiker.method_5636(endpointYaw);
            hitchhiker.method_18799(class_243.field_1353);
            return;
        }
        // The step length is capped by the remaining distance so the hitchhiker does not walk past
        // the endpoint.
        class_243 step = horizontalDelta.method_1029().method_1021(Math.min(hitchhikerEncounter.walkSpeed(), distance));
        hitchhiker.method_18799(new class_243(step.method_10216(), hitchhiker.method_18798().method_10214(), step.method_10215()));
        hitchhiker.method_5784(class_1313.field_6308, step);
        // Yaw from atan2(-x, z) in degrees: a step toward +z gives 0 and a step toward -x gives
        // 90.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
        hitchhiker.method_36456(travelYaw);
        hitchhiker.method_5847(travelYaw);
        hitchhiker.method_5636(travelYaw);
    }

    private static void sendHitchhikerChatMessage(class_3222 player, EncounterSession session) {
        float progress = class_3532.method_15363(session.encounterTicksElapsed / (float) HITCHHIKER_MESSAGE_ESCALATION_TICKS, 0.0F, 1.0F);
        String message;
        if (progress < 0.35F) {
            message = HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length];
        } else if (progress < 0.7F) {
            message = session.messageIndex % 2 == 0
                    ? HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length]
                    : HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
        } else {
            message = HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
        }
        // The index advances after every line, whichever array it came from, so both arrays step
        // through together.
        session.messageIndex++;
        player.method_43496(class_2561.method_43470(message));
    }

	/**
	 * Spawns a new hitchhiker chaseStartDistance behind the player's horizontal look direction and
	 * resets the chase counters and the shown distance.
	 */
	private static void beginHitchhikerChase(
		class_3222 player,
		DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
		EncounterSession session
	) {
		class_3218 level = player.method_51469();
		class_243 look = horizontal(player.method_5720());
		// A near-vertical look has almost no horizontal part, so +z is used instead to keep the
		// normalization defined.
		if (look.method_1027() <= 0.0001) {
			look = new class_243(0.0, 0.0, 1.0);
		}

		// Spawn the hitchhiker behind the player, at the road's height.
		class_243 behind = look.method_1029().method_1021(-hitchhikerEncounter.chaseStartDistance());
		class_243 spawnPos = player.method_19538().method_1019(behind);
		spawnPos = new class_243(spawnPos.method_10216(), hitchhikerEncounter.pointA().method_10214(), spawnPos.method_10215());
		// Turns the spawned hitchhiker toward the player's position at spawn time.
		float yaw = (float) Math.toDegrees(Math.atan2(player.method_23317() - spawnPos.field_1352, player.method_23321() - spawnPos.field_1350));

		session.observer = spawnHitchhiker(level, spawnPos, yaw, 0.0F);
		if (session.observer == null) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.phase = EncounterPhase.HITCHHIKER_CHASE;
		session.chaseTicksElapsed = 0;
		// The display starts from the ceiling of the configured distance, so 7.5 shows as 8.
		session.hitchhikerChaseStartDistance = (int) Math.ceil(hitchhikerEncounter.chaseStartDistance());
		session.hitchhikerDisplayedDistance = session.hitchhikerChaseStartDistance;
		sendHitchhikerDistanceOverlay(player, session.hitchhikerDisplayedDistance);
	}

	/**
	 * Closes the horizontal gap to the player without touching the height, which
	 * snapHitchhikerToRoad fixes afterwards.
	 */
	private static void moveHitchhikerTowardPlayer(
		DreamspaceObserverEntity hitchhiker,
		class_3222 player,
		double chaseSpeed
	) {
		class_243 delta = player.method_19538().method_1020(hitchhiker.method_19538());
		class_243 horizontalDelta = horizontal(delta);
		double distance = horizontalDelta.method_1033();
		if (distance <= 0.001) {
			hitchhiker.method_18799(class_243.field_1353);
			return;
		}

		// Always a little faster than the player, but stop just short of them.
		double playerSpeed = horizontal(player.method_18798()).method_1033();
		double speed = Math.max(chaseSpeed, playerSpeed + 0.06);
		// Example: chaseSpeed 0.2 with the player moving 0.25 per tick gives speed 0.31; at a
		// distance of 1.0 the step is min(0.31, 0.25) = 0.25, and at 0.75 or closer the hitchhiker
		// stays still.
		double stepDistance = Math.min(speed, Math.max(0.0, distance - 0.75));
		if (stepDistance <= 0.0) {
			hitchhiker.method_18799(class_243.field_1353);
			return;
		}
		class_243 step = horizontalDelta.method_1029().method_1021(stepDistance);
		hitchhiker.method_18799(new class_243(step.method_10216(), hitchhiker.method_18798().method_10214(), step.method_10215()));
		hitchhiker.method_5784(class_1313.field_6308, step);
		float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
		hitchhiker.method_36456(yaw);
		hitchhiker.method_5847(yaw);
		hitchhiker.method_5636(yaw);
	}

	/**
	 * Uses the singular for exactly 1 block.
	 */
	private static void sendHitchhikerDistanceOverlay(class_3222 player, int distance) {
		String text = distance == 1 ? "1 block away" : distance + " blocks away";
		sendActionBar(player, text);
	}

	/**
	 * Shared per dimension: every player in it gets the tooltip and a one-time greeting, while the
	 * neighbour's patrol advances only once per game tick.
	 */
	private static void tickWhirlGapEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.WhirlGapEncounter> whirlGapOpt = encounter.whirlGap();
		if (whirlGapOpt.isEmpty()) {
			clearTaskGuidance(player);
			return;
		}
		DreamspaceEncounter.WhirlGapEncounter whirlGap = whirlGapOpt.get();
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		EncounterSession session = WHIRL_GAP_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

		DreamspaceObserverEntity neighbor = ensureWhirlGapNeighbor(player.method_51469(), whirlGap, session);
		if (neighbor == null) {
			clearTaskGuidance(player);
			return;
		}

		tickWhirlGapGuidance(player, whirlGap, session);
		noticeWhirlGapPlayer(player, neighbor, whirlGap, session);

		// The neighbor patrols once per game tick, however many players are present.
		long gameTime = player.method_51469().method_8510();
		// Any further players ticking in the same game tick stop here after their own tooltip and
		// greeting.
		if (session.lastWhirlGapPatrolTick == gameTime) return;
		session.lastWhirlGapPatrolTick = gameTime;
		tickWhirlGapNeighborPatrol(player.method_5682(), player.method_51469().method_27983(), neighbor, whirlGap, session);
	}

	/**
	 * Spawns at the first patrol point facing the second and then heads for index 1; a respawn
	 * after removal starts over from the first point.
	 */
	private static DreamspaceObserverEntity ensureWhirlGapNeighbor(
		class_3218 level,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		if (session.observer != null && !session.observer.method_31481()) return session.observer;
		List<class_243> patrolPoints = whirlGap.patrolPoints();
		// patrolPoints must hold at least two entries here, or get(1) throws.
		class_243 spawnPos = patrolPoints.get(0);
		class_243 nextPos = patrolPoints.get(1);
		float yaw = yawToward(spawnPos, nextPos);
		session.observer = spawnScriptedEntity(
			level,
			spawnPos,
			yaw,
			0.0F,
			DreamspaceObserverEntity.Appearance.WHIRL_GAP,
			"Neighbor"
		);
		session.whirlGapPatrolIndex = 1;
		return session.observer;
	}

	/**
	 * Example tooltipTicks 60: the line shows for 60 ticks, is cleared once on the 61st, and -1
	 * then leaves the action bar alone. A negative configured value shows nothing at all.
	 */
	private static void tickWhirlGapGuidance(
		class_3222 player,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		int ticksRemaining = session.whirlGapTooltipRemaining.computeIfAbsent(player.method_5667(), ignored -> whirlGap.tooltipTicks());
		if (ticksRemaining > 0) {
			showTaskGuidance(player, "Is that water at the bottom?");
			session.whirlGapTooltipRemaining.put(player.method_5667(), ticksRemaining - 1);
		} else if (ticksRemaining == 0) {
			clearTaskGuidance(player);
			session.whirlGapTooltipRemaining.put(player.method_5667(), -1);
		}
	}

	/**
	 * Greets each player once, on the first tick they come within messageRadius in 3D of the
	 * neighbour. The pause is only lengthened, never shortened, if another greeting is running,
	 * and the neighbour turns to the most recently greeted player.
	 */
	private static void noticeWhirlGapPlayer(
		class_3222 player,
		DreamspaceObserverEntity neighbor,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		if (session.whirlGapMessagedPlayers.contains(player.method_5667())) return;
		double messageRadiusSqr = whirlGap.messageRadius() * whirlGap.messageRadius();
		if (player.method_19538().method_1025(neighbor.method_19538()) > messageRadiusSqr) return;

		session.whirlGapMessagedPlayers.add(player.method_5667());
		session.whirlGapFocusPlayerId = player.method_5667();
		session.whirlGapPauseTicksRemaining = Math.max(session.whirlGapPauseTicksRemaining, whirlGap.noticePauseTicks());
		neighbor.method_18799(class_243.field_1353);
		facePlayer(neighbor, player);
		player.method_43496(class_2561.method_43470("We don’t ever get visitors here."));
	}

	/**
	 * While paused, the neighbour stands still facing the focused player if that player is still
	 * in this dimension, and the focus is dropped when the pause reaches 0. Otherwise it walks in
	 * 3D toward the current point at up to walkSpeed per tick.
	 */
	private static void tickWhirlGapNeighborPatrol(
		MinecraftServer server,
		class_5321<class_1937> dimension,
		DreamspaceObserverEntity neighbor,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		if (session.whirlGapPauseTicksRemaining > 0) {
			session.whirlGapPauseTicksRemaining--;
			neighbor.method_18799(class_243.field_1353);
			if (session.whirlGapFocusPlayerId != null) {
				class_3222 focus = server.method_3760().method_14602(session.whirlGapFocusPlayerId);
				if (focus != null && focus.method_51469().method_27983().equals(dimension)) {
					facePlayer(neighbor, focus);
				}
			}
			if (session.whirlGapPauseTicksRemaining == 0) {
				session.whirlGapFocusPlayerId = null;
			}
			return;
		}

		List<class_243> patrolPoints = whirlGap.patrolPoints();
		// floorMod keeps the index inside the list even if the patrol list size changed since the
		// index was stored.
		int pointIndex = Math.floorMod(session.whirlGapPatrolIndex, patrolPoints.size());
		class_243 target = patrolPoints.get(pointIndex);
		class_243 delta = target.method_1020(neighbor.method_19538());
		double distance = delta.method_1033();
		// Reaching a point spends that tick standing still; movement toward the next point starts
		// on the next patrol tick.
		if (distance <= WHIRL_GAP_ENDPOINT_THRESHOLD) {
			session.whirlGapPatrolIndex = (pointIndex + 1) % patrolPoints.size();
			neighbor.method_18799(class_243.field_1353);
			return;
		}

		class_243 step = delta.method_1029().method_1021(Math.min(whirlGap.walkSpeed(), distance));
		neighbor.method_18799(step);
		neighbor.method_5784(class_1313.field_6308, step);
		float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
		neighbor.method_36456(yaw);
		neighbor.method_5847(yaw);
		neighbor.method_5636(yaw);
	}

	/**
	 * The session is shared per dimension, but its per-player state map gives each player a
	 * separate script, chaser and balcony drag; the observer group is the one shared part.
	 */
	private static void tickLostHomesEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.LostHomesEncounter> lostHomesOpt = encounter.lostHomes();
		if (lostHomesOpt.isEmpty()) {
			clearTaskGuidance(player);
			return;
		}
		DreamspaceEncounter.LostHomesEncounter lostHomes = lostHomesOpt.get();
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		EncounterSession session = LOST_HOMES_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
		LostHomesPlayerState state = session.lostHomesPlayers.computeIfAbsent(
			player.method_5667(),
			ignored -> new LostHomesPlayerState(lostHomes.openingTooltipTicks())
		);

		// Reaching the top floor is checked before the phase step, so the chaser is gone before
		// tickLostHomesStillLife could move it this tick.
		if (!state.reachedTopFloor && isInsideBounds(player.method_24515(), lostHomes.topFloorBounds())) {
			state.reachedTopFloor = true;
			state.discardStillLife();
			ensureLostHomesObservers(player.method_51469(), lostHomes, session);
		}
		// Runs for every ticking player, so with several players the frozen observers are
		// refreshed once per player per tick.
		tickLostHomesObservers(player.method_51469(), session);

		switch (state.phase) {
			case OPENING_THOUGHT -> tickLostHomesOpeningThought(player, lostHomes, state);
			case FINDING_SAFETY -> tickLostHomesFindSafety(player, lostHomes, state);
			case SAFETY_FOUND -> tickLostHomesSafetyFound(player, lostHomes, state);
			case INSPECTING_LIGHT -> tickLostHomesInspectLight(player, lostHomes, state);
			case BALCONY_PULL -> tickLostHomesBalconyPull(player, lostHomes, state);
			case COMPLETE -> tickLostHomesComplete(player, state);
		}

		// The chaser only exists from SAFETY_FOUND onward and until the player reaches the top
		// floor.
		if (state.phase != LostHomesPhase.OPENING_THOUGHT && state.phase != LostHomesPhase.FINDING_SAFETY && !state.reachedTopFloor) {
			tickLostHomesStillLife(player, lostHomes, state);
		}
	}

	/**
	 * Example openingTooltipTicks 60: the thought shows for 60 ticks, then the phase becomes
	 * FINDING_SAFETY and the suspense track starts in the same tick.
	 */
	private static void tickLostHomesOpeningThought(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		if (!state.introMusicSuppressed) {
			DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
			state.introMusicSuppressed = true;
		}
		if (state.ticksRemaining > 0) {
			showTaskGuidance(player, "What’s that light coming from.");
			state.ticksRemaining--;
			return;
		}
		state.phase = LostHomesPhase.FINDING_SAFETY;
		showTaskGuidance(player, "0/1 Find safety.");
		DreamspaceMusicManager.playScriptedTrack(player, lostHomes.suspenseSound());
	}

	/**
	 * Waits until isLostHomesSheltered holds, then switches phase, plays the first still-life
	 * sound at position index 0 and marks step 1.
	 */
	private static void tickLostHomesFindSafety(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Find safety.");
		if (!isLostHomesSheltered(player, lostHomes)) return;

		state.phase = LostHomesPhase.SAFETY_FOUND;
		state.ticksRemaining = lostHomes.safetyCompletionTicks();
		showTaskGuidance(player, "1/1 Find safety.");
		DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
		playLostHomesStillLifeSound(player.method_51469(), lostHomes, 0);
		state.stillLifeSoundStep = 1;
	}

	/**
	 * Example safetyCompletionTicks 40: the second sound plays on the 11th tick of this phase,
	 * when ticksRemaining has fallen to 30. With fewer than 10 ticks the threshold is 0, so the
	 * second sound plays on the same tick the phase advances.
	 */
	private static void tickLostHomesSafetyFound(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "1/1 Find safety.");
		// Second still-life sound follows the first after ten ticks.
		if (state.stillLifeSoundStep == 1
			&& state.ticksRemaining <= Math.max(0, lostHomes.safetyCompletionTicks() - 10)) {
			playLostHomesStillLifeSound(player.method_51469(), lostHomes, 1);
			state.stillLifeSoundStep = 2;
		}
		if (state.ticksRemaining > 0) {
			state.ticksRemaining--;
			return;
		}
		state.phase = LostHomesPhase.INSPECTING_LIGHT;
		showTaskGuidance(player, "0/1 Inspect light source");
	}

	/**
	 * Counts consecutive ticks inside balconyBounds and resets when the player leaves them. After
	 * balconyGraceTicks, a yaw outside the safe range starts the drag. Example: with a grace of 20
	 * the drag can start from the 21st tick on the balcony.
	 */
	private static void tickLostHomesInspectLight(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Inspect light source");
		boolean insideBalcony = isInsideBounds(player.method_24515(), lostHomes.balconyBounds());
		if (!insideBalcony) {
			state.balconyTicks = 0;
			return;
		}

		state.balconyTicks++;
		if (state.balconyTicks <= lostHomes.balconyGraceTicks()) return;

		// Looking away from the safe direction on the balcony starts the drag.
		float yaw = class_3532.method_15393(player.method_36454());
		if (yaw >= lostHomes.balconySafeYawMin() && yaw <= lostHomes.balconySafeYawMax()) return;

		state.phase = LostHomesPhase.BALCONY_PULL;
		// Start, target, return position, rotation and gravity flag are captured together so a
		// failed return can put the player back exactly.
		state.balconyPullStart = player.method_19538();
		state.balconyPullTarget = state.balconyPullStart.method_1019(lostHomes.balconyPullOffset());
		state.balconyReturnPos = player.method_19538();
		state.balconyReturnYaw = player.method_36454();
		state.balconyReturnPitch = player.method_36455();
		state.balconyOriginalNoGravity = player.method_5740();
		state.balconyPullTicksElapsed = 0;

		// The drag flag and the start packet go out before the player's own gravity and motion are
		// changed.
		DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), true);
		DreamshiftNetwork.sendLostHomesDragStart(
			player,
			state.balconyPullStart,
			state.balconyPullTarget,
			lostHomes.balconyPullTicks()
		);
		player.method_5875(true);
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
	}

	/**
	 * Holds the player still for balconyPullTicks, then ends the drag and tries to return them. If
	 * the return fails, the player goes back to the balcony spot and INSPECTING_LIGHT with the
	 * grace counter reset.
	 */
	private static void tickLostHomesBalconyPull(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Inspect light source");
		state.balconyPullTicksElapsed++;
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
		if (state.balconyPullTicksElapsed < lostHomes.balconyPullTicks()) return;

		stopLostHomesBalconyDrag(player, state);
		if (!returnLostHomesPlayerToOrigin(player, "balcony drag")) {
			state.phase = LostHomesPhase.INSPECTING_LIGHT;
			state.balconyTicks = 0;
			restoreLostHomesBalconyPosition(player, state);
		}
	}

	/**
	 * Shows the finished task line while ticksRemaining lasts, then keeps clearing the line each
	 * tick.
	 */
	private static void tickLostHomesComplete(class_3222 player, LostHomesPlayerState state) {
		if (state.ticksRemaining > 0) {
			showTaskGuidance(player, "1/1 Inspect light source");
			state.ticksRemaining--;
		} else {
			clearTaskGuidance(player);
		}
	}

	// Sheltered means inside the apartment with every exterior door present and closed.
	private static boolean isLostHomesSheltered(class_3222 player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
		// Doors need a class_2323 block that has the field_10945 property, and a true value of it
		// fails the test; an empty door list means being inside the bounds is enough.
		if (!isInsideBounds(player.method_24515(), lostHomes.apartmentBounds())) return false;
		for (class_2338 doorPos : lostHomes.exteriorDoorPositions()) {
			class_2680 state = player.method_51469().method_8320(doorPos);
			if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2323.field_10945)) return false;
			if (state.method_11654(class_2323.field_10945)) return false;
		}
		return true;
	}

	/**
	 * Inclusive on all six faces; min must hold the lower corner, since the bounds are not
	 * reordered here.
	 */
	private static boolean isInsideBounds(class_2338 pos, DreamspaceEncounter.BlockBounds bounds) {
		return pos.method_10263() >= bounds.min().method_10263()
			&& pos.method_10263() <= bounds.max().method_10263()
			&& pos.method_10264() >= bounds.min().method_10264()
			&& pos.method_10264() <= bounds.max().method_10264()
			&& pos.method_10260() >= bounds.min().method_10260()
			&& pos.method_10260() <= bounds.max().method_10260();
	}

	/**
	 * Runs once per session: the flag is set before spawning, so failed spawns are not retried,
	 * and only a warning is logged when none spawned.
	 */
	private static void ensureLostHomesObservers(
		class_3218 level,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		EncounterSession session
	) {
		if (session.lostHomesObserversSpawned) return;
		session.lostHomesObserversSpawned = true;
		for (DreamspaceEncounter.ObserverSpawn spawn : lostHomes.observerSpawns()) {
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.LOST_HOMES,
				null
			);
			if (observer != null) session.lostHomesObservers.add(observer);
		}
		if (session.lostHomesObservers.isEmpty()) {
			Dreamshift.LOGGER.warn("Lost Homes observer group could not be spawned in {}.", level.method_27983().method_29177());
		}
	}

	/**
	 * Drops entries that are null or gone, then keeps each remaining observer motionless with
	 * method_5875(true) while it turns to the nearest player's eye position.
	 */
	private static void tickLostHomesObservers(class_3218 level, EncounterSession session) {
		if (!session.lostHomesObserversSpawned) return;
		Iterator<DreamspaceObserverEntity> iterator = session.lostHomesObservers.iterator();
		while (iterator.hasNext()) {
			DreamspaceObserverEntity observer = iterator.next();
			if (observer == null || observer.method_31481()) {
				iterator.remove();
				continue;
			}
			// Observers stay frozen in place, watching the nearest player.
			class_3222 target = nearestPlayer(level, observer.method_19538());
			if (target != null) {
				facePosition(observer, target.method_33571());
			}
			observer.method_18799(class_243.field_1353);
			observer.method_5875(true);
			observer.field_6037 = true;
		}
	}

	/**
	 * Linear scan over the level's players by squared distance; on a tie the earlier player wins,
	 * and an empty level gives null.
	 */
	private static class_3222 nearestPlayer(class_3218 level, class_243 pos) {
		class_3222 nearest = null;
		double nearestDistanceSqr = Double.MAX_VALUE;
		for (class_3222 player : level.method_18456()) {
			double distanceSqr = player.method_19538().method_1025(pos);
			if (distanceSqr < nearestDistanceSqr) {
				nearest = player;
				nearestDistanceSqr = distanceSqr;
			}
		}
		return nearest;
	}

    /**
     * soundIndex wraps over the configured positions, and pitch rises 0.08 per index: 0.78 for
     * index 0 and 0.86 for index 1.
     */
    private static void playLostHomesStillLifeSound(class_3218 level, DreamspaceEncounter.LostHomesEncounter lostHomes,
                                                    int soundIndex) {
        class_243 pos = lostHomes.stillLifeSoundPositions().get(Math.floorMod(soundIndex, lostHomes.stillLifeSoundPositions().size()));
        level.method_43128(null, pos.method_10216(), pos.method_10214(), pos.method_10215(),
                ModSoundEvents.STILL_LIFE_AMBIENT.get(), class_3419.field_15251, 0.9f, 0.78f + soundIndex * 0.08f);
    }

    /**
     * Respawns the chaser whenever it is missing, then either returns the player on contact or
     * moves the chaser horizontally toward them at up to stillLifeChaseSpeed per tick.
     */
    private static void tickLostHomesStillLife(class_3222 player, DreamspaceEncounter.LostHomesEncounter lostHomes,
                                               LostHomesPlayerState state) {
        if (state.stillLife == null || state.stillLife.method_31481()) {
            state.stillLife = spawnLostHomesStillLife(player.method_51469(), resolveLostHomesStillLifeSpawnPos(player, lostHomes));
            if (state.stillLife == null) {
                return;
            }
        }

        StillLifeEntity stillLife = state.stillLife;
        double contactRangeSqr = lostHomes.stillLifeContactRange() * lostHomes.stillLifeContactRange();
        // Contact is tested with squared 3D distance, while the chase step ignores height.
        if (stillLife.method_19538().method_1025(player.method_19538()) <= contactRangeSqr) {
            // The chaser is discarded before the return so no entity is left behind once the
            // player leaves the dimension.
            state.discardStillLife();
            returnLostHomesPlayerToOrigin(player, "Still Life contact");
            return;
        }

        class_243 delta = horizontal(player.method_19538().method_1020(stillLife.method_19538()));
        double distance = delta.method_1033();
        if (distance <= 0.001D) {
            return;
        }
        class_243 step = delta.method_1029().method_1021(Math.min(lostHomes.stillLifeChaseSpeed(), distance));
        stillLife.method_18799(new class_243(step.method_10216(), stillLife.method_18798().method_10214(), step.method_10215()));
        stillLife.method_5784(class_1313.field_6308, step);
        float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
        stillLife.method_36456(yaw);
        stillLife.method_5847(yaw);
        stillLife.method_5636(yaw);
    }

    // Keeps the Still Life at least 16 blocks away horizontally from the player when it spawns.
    private static class_243 resolveLostHomesStillLifeSpawnPos(class_3222 player,
                                                               DreamspaceEncounter.LostHomesEncounter lostHomes) {
        class_243 configuredPos = lostHomes.stillLifeSpawnPos();
        class_243 horizontalOffset = horizontal(configuredPos.method_1020(player.method_19538()));
        double distance = horizontalOffset.method_1033();
        if (distance >= LOST_HOMES_STILL_LIFE_MIN_SPAWN_DISTANCE) {
            return configuredPos;
        }
        // Pushes the spawn point out along the direction from player to configured point. If the
        // player stands on that point, it uses the reverse of their look, and then -x if they look
        // straight up or down. Example: a configured point 6 blocks east gives a spawn 16 blocks
        // east at the configured height.
        class_243 direction = distance > 0.001D
                ? horizontalOffset.method_1029()
                : horizontal(player.method_5720()).method_1021(-1.0D);
        if (direction.method_1027() <= 0.001D) {
            direction = new class_243(-1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.method_1029();
        }
        class_243 adjusted = player.method_19538().method_1019(direction.method_1021(LOST_HOMES_STILL_LIFE_MIN_SPAWN_DISTANCE));
        return new class_243(adjusted.method_10216(), configuredPos.method_10214(), adjusted.method_10215());
    }

    /**
     * Builds the chaser with a fixed bundled skin, a fixed facing of 90 and scripted flags;
     * returns null if the type cannot create it or the level rejects it.
     */
    private static StillLifeEntity spawnLostHomesStillLife(class_3218 level, class_243 pos) {
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        if (stillLife == null) {
            return null;
        }
        stillLife.configureBundledSkin("Forgoted",
                Dreamshift.id("textures/entity/forgoted.png"),
                StillLifeEntity.SkinModel.CLASSIC,
                112944618509503L);
        stillLife.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), 90.0f, 0.0f);
        stillLife.method_5847(90.0f);
        stillLife.method_5636(90.0f);
        stillLife.setFixedInitialFacing(true);
        stillLife.setScriptedEncounterEntity(true);
        stillLife.method_5684(true);
        return level.method_8649(stillLife) ? stillLife : null;
    }

    /**
     * Stops the player's motion before asking RealitySlipManager to return them. The boolean tells
     * callers whether to fall back, and the reason text only feeds the warning.
     */
    private static boolean returnLostHomesPlayerToOrigin(class_3222 player, String reason) {
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn("Lost Homes failed to return {} after {}; stored origin may be missing.",
                    player.method_7334().getName(), reason);
        }
        return returned;
    }

    /**
     * Sends the stop packet, clears the server drag flag, puts the saved gravity flag back if one
     * is held, and stops motion.
     */
    private static void stopLostHomesBalconyDrag(class_3222 player, LostHomesPlayerState state) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        if (state.balconyOriginalNoGravity != null) {
            player.method_5875(state.balconyOriginalNoGravity);
            state.balconyOriginalNoGravity = null;
        }
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    /**
     * Teleports with method_14251 to the position and rotation saved when the drag began; without
     * a saved position only the motion is stopped.
     */
    private static void restoreLostHomesBalconyPosition(class_3222 player, LostHomesPlayerState state) {
        if (state.balconyReturnPos != null) {
            player.method_14251(player.method_51469(), state.balconyReturnPos.method_10216(), state.balconyReturnPos.method_10214(),
                    state.balconyReturnPos.method_10215(), state.balconyReturnYaw, state.balconyReturnPitch);
        }
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }


    /**
     * Per-player part of the still-life escape: shows the task line during CHASING, starts a
     * ladder drag when a player climbs in the escape bounds, and advances a running drag.
     */
    private static void tickStillLifeEscapeEncounter(class_3222 player, DreamspaceWorld world,
                                                     DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.StillLifeEscapeEncounter> configured = encounter.stillLifeEscape();
        if (configured.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DreamspaceEncounter.StillLifeEscapeEncounter script = configured.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        StillLifeEscapeSession session = STILL_LIFE_ESCAPE_SESSIONS.computeIfAbsent(key,
                ignored -> new StillLifeEscapeSession(world.id(), script.stillLifeId()));

        // The shared Still Life state advances once per game tick, whichever player ticks first.
        long gameTime = player.method_51469().method_8510();
        if (session.lastSharedTick != gameTime) {
            session.lastSharedTick = gameTime;
            tickStillLifeEscapeShared(player.method_51469(), world, script, session);
        }

        // Outside CHASING no per-player state is created and no task line is shown.
        if (session.phase != StillLifeEscapePhase.CHASING) {
            clearTaskGuidance(player);
            return;
        }

        showTaskGuidance(player, script.taskText());
        StillLifeEscapePlayerState state = session.players.computeIfAbsent(player.method_5667(),
                ignored -> new StillLifeEscapePlayerState(player.method_23318()));
        // Dead or method_7325 players drop out: a running drag is cancelled without moving them
        // back, and their state is removed, so they start fresh if they return.
        if (!player.method_5805() || player.method_7325()) {
            cancelStillLifeEscapeDrag(player, state, false);
            session.players.remove(player.method_5667());
            clearTaskGuidance(player);
            return;
        }

        if (state.snatching) {
            tickStillLifeEscapeDrag(player, script, session, state);
            return;
        }

        // The climb test compares against last tick's height, which is why lastY is only updated
        // after the check.
        if (isAscendingEscapeLadder(player, script.escapeLadderBounds(), state.lastY)) {
            startStillLifeEscapeDrag(player, script, session, state);
        }
        state.lastY = player.method_23318();
    }

    /**
     * Shared step of the escape, run once per game tick. It re-applies the script settings to the
     * authored entity, moves it through DORMANT, RUMBLING and CHASING, follows a target, and
     * returns any candidate it touches.
     */
    private static void tickStillLifeEscapeShared(class_3218 level, DreamspaceWorld world,
                                                  DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                  StillLifeEscapeSession session) {
        StillLifeEntity stillLife = findAuthoredStillLife(level, world.id(), script.stillLifeId());
        if (stillLife == null) {
            return;
        }

        // These setters run on every shared tick, so script values take effect on the entity
        // without restarting the session.
        stillLife.setAuthoredEncounterControlled(true);
        stillLife.setEmissiveEyesTexture(script.eyesTexture());
        stillLife.setEscapeRumbleSound(script.rumbleSound());
        stillLife.setEscapeRumbleRadius(script.rumbleRadius());
        if (!session.initialized) {
            session.initialized = true;
            session.phase = StillLifeEscapePhase.DORMANT;
            resetAuthoredStillLifePose(stillLife, findAuthoredStillLifeMetadata(world, script.stillLifeId()));
        }

        List<class_3222> candidates = level.method_18456().stream()
                .filter(class_1309::method_5805)
                .filter(candidate -> !candidate.method_7325())
                .toList();

        // The rumble depends only on distance; when no candidate is in range the session drops
        // back to DORMANT with the eyes off.
        if (session.phase == StillLifeEscapePhase.DORMANT || session.phase == StillLifeEscapePhase.RUMBLING) {
            boolean inRumbleRange = candidates.stream().anyMatch(candidate ->
                    candidate.method_19538().method_1025(stillLife.method_19538())
                            <= script.rumbleRadius() * script.rumbleRadius());
            if (!inRumbleRange) {
                session.phase = StillLifeEscapePhase.DORMANT;
                stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
                return;
            }

            session.phase = StillLifeEscapePhase.RUMBLING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.RUMBLING);
            // The first candidate in level order within transformationRadius, and visible through
            // method_6057 when requireLineOfSight is set, starts the chase for everyone.
            class_3222 revealingPlayer = candidates.stream()
                    .filter(candidate -> candidate.method_19538().method_1025(stillLife.method_19538())
                            <= script.transformationRadius() * script.transformationRadius())
                    .filter(candidate -> !script.requireLineOfSight() || stillLife.method_6057(candidate))
                    .findFirst()
                    .orElse(null);
            if (revealingPlayer == null) {
                return;
            }

            session.phase = StillLifeEscapePhase.CHASING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
            stillLife.setScriptedChaseActive(true);
            stillLife.method_5684(true);
            class_7923.field_41172.method_17966(script.transformationSound())
                    .ifPresent(sound -> level.method_43128(null, stillLife.method_23317(), stillLife.method_23318(),
                            stillLife.method_23321(), sound, class_3419.field_15251, 1.0f, 1.0f));
            for (class_3222 participant : candidates) {
                showTaskGuidance(participant, script.taskText());
            }
        }

        if (session.phase != StillLifeEscapePhase.CHASING) {
            return;
        }

        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
        stillLife.setScriptedChaseActive(true);
        stillLife.method_5684(true);

        // The counter is compared before it drops, so with 0 the retarget runs and the counter
        // becomes 20, giving a nearest-target refresh every 21 ticks unless the target becomes
        // invalid sooner.
        if (session.retargetTicksRemaining-- <= 0 || !isValidStillLifeEscapeTarget(level, session)) {
            class_3222 nearest = nearestStillLifeEscapeTarget(level, stillLife.method_19538(), session);
            session.targetPlayerId = nearest == null ? null : nearest.method_5667();
            session.retargetTicksRemaining = 20;
        }

        class_3222 target = session.targetPlayerId == null
                ? null
                : level.method_8503().method_3760().method_14602(session.targetPlayerId);
        if (target != null) {
            class_243 delta = horizontal(target.method_19538().method_1020(stillLife.method_19538()));
            double distance = delta.method_1033();
            if (distance > 0.001D) {
                class_243 step = delta.method_1029().method_1021(Math.min(script.chaseSpeed(), distance));
                stillLife.method_18799(new class_243(step.method_10216(), stillLife.method_18798().method_10214(), step.method_10215()));
                stillLife.method_5784(class_1313.field_6308, step);
                float yaw = (float) Math.toDegrees(Math.atan2(-step.method_10216(), step.method_10215()));
                stillLife.method_36456(yaw);
                stillLife.method_5847(yaw);
                stillLife.method_5636(yaw);
            }
        }

        // Contact returns any candidate within contactRange except players in the middle of a
        // snatch; a candidate whose return fails stays in the chase.
        double contactRangeSqr = script.contactRange() * script.contactRange();
        for (class_3222 candidate : List.copyOf(candidates)) {
            StillLifeEscapePlayerState state = session.players.get(candidate.method_5667());
            if ((state != null && state.snatching)
                    || candidate.method_19538().method_1025(stillLife.method_19538()) > contactRangeSqr
                    || !returnStillLifeEscapePlayer(candidate, "Watcher contact")) {
                continue;
            }
            clearTaskGuidance(candidate);
            session.players.remove(candidate.method_5667());
            if (candidate.method_5667().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    /**
     * Looks the entity up by the id DreamspaceAuthoredStillLifeManager derives from the world and
     * still-life ids; anything else at that id gives null.
     */
    private static StillLifeEntity findAuthoredStillLife(class_3218 level, class_2960 worldId,
                                                         String stillLifeId) {
        class_1297 entity = level.method_14190(DreamspaceAuthoredStillLifeManager.entityId(worldId, stillLifeId));
        return entity instanceof StillLifeEntity stillLife ? stillLife : null;
    }

    /**
     * A target stays valid while online, in this level, alive, not method_7325 and not being
     * snatched.
     */
    private static boolean isValidStillLifeEscapeTarget(class_3218 level, StillLifeEscapeSession session) {
        if (session.targetPlayerId == null) {
            return false;
        }
        class_3222 target = level.method_8503().method_3760().method_14602(session.targetPlayerId);
        StillLifeEscapePlayerState state = session.players.get(session.targetPlayerId);
        return target != null
                && target.method_51469() == level
                && target.method_5805()
                && !target.method_7325()
                && (state == null || !state.snatching);
    }

    /**
     * Nearest live, non-method_7325 player in the level who is not being snatched, by squared
     * distance.
     */
    private static class_3222 nearestStillLifeEscapeTarget(class_3218 level, class_243 position,
                                                            StillLifeEscapeSession session) {
        return level.method_18456().stream()
                .filter(class_1309::method_5805)
                .filter(candidate -> !candidate.method_7325())
                .filter(candidate -> {
                    StillLifeEscapePlayerState state = session.players.get(candidate.method_5667());
                    return state == null || !state.snatching;
                })
                .min(Comparator.comparingDouble(candidate -> candidate.method_19538().method_1025(position)))
                .orElse(null);
    }

    /**
     * Checks the feet block, then the blocks above, below and on the four sides, for a
     * class_2246.field_9983 block inside the bounds. It then requires method_6101 and either
     * upward velocity above 0.01 or a height gain above 0.01 since the previous tick.
     */
    private static boolean isAscendingEscapeLadder(class_3222 player, DreamspaceEncounter.BlockBounds bounds,
                                                   double previousY) {
        class_2338 feet = player.method_24515();
        class_2338 ladderPos = null;
        for (class_2338 candidate : List.of(feet, feet.method_10084(), feet.method_10074(), feet.method_10095(),
                feet.method_10072(), feet.method_10078(), feet.method_10067())) {
            if (isInsideBounds(candidate, bounds) && player.method_51469().method_8320(candidate).method_27852(class_2246.field_9983)) {
                ladderPos = candidate;
                break;
            }
        }
        if (ladderPos == null || !player.method_6101()) {
            return false;
        }
        return player.method_18798().method_10214() > 0.01D || player.method_23318() > previousY + 0.01D;
    }

    /**
     * Saves the drag path and the starting spot, then tells the client about the snatch; -1 is
     * sent as the entity id when the authored entity cannot be found.
     */
    private static void startStillLifeEscapeDrag(class_3222 player, DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                 StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.snatching = true;
        state.ticksElapsed = 0;
        state.start = player.method_19538();
        state.yankTarget = state.start.method_1019(script.initialYankVector());
        state.snatchTarget = state.start.method_1019(script.snatchVector());
        state.safePosition = player.method_19538();
        state.originalNoGravity = player.method_5740();
        StillLifeEntity stillLife = findAuthoredStillLife(player.method_51469(), session.worldId, session.stillLifeId);

        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), true);
        DreamshiftNetwork.sendBonzeLadderSnatchStart(player, state.start, state.yankTarget, script.gripTicks(),
                script.yankTicks(), state.snatchTarget, script.snatchTicks(),
                stillLife == null ? -1 : stillLife.method_5628(), script.contactRange());
        player.method_5875(true);
        applyStillLifeEscapeDragPosition(player, state.start);
    }

    /**
     * Example: gripTicks 10, yankTicks 10, snatchTicks 20. Ticks 1 to 10 ease from start toward
     * yankTarget, and ticks 11 to 30 go from yankTarget to snatchTarget; at tick 20, p = 0.5 gives
     * 0.175 + 0.1625 = 0.3375 of that leg. The drag finishes at tick 30.
     */
    private static void tickStillLifeEscapeDrag(class_3222 player, DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.ticksElapsed++;
        class_243 position;
        if (state.ticksElapsed <= script.gripTicks()) {
            double progress = class_3532.method_15350((double) state.ticksElapsed / script.yankTicks(), 0.0D, 1.0D);
            position = state.start.method_35590(state.yankTarget, smoothStep(progress));
        } else {
            double progress = class_3532.method_15350((double) (state.ticksElapsed - script.gripTicks()) / script.snatchTicks(), 0.0D, 1.0D);
            // Starts moving right away, then speeds up toward the snatch target.
            double accelerated = 0.35D * progress + 0.65D * progress * progress;
            position = state.yankTarget.method_35590(state.snatchTarget, accelerated);
        }

        StillLifeEntity stillLife = findAuthoredStillLife(player.method_51469(), session.worldId, session.stillLifeId);
        if (stillLife != null) {
            // A non-NaN result is used as the fraction along the move from the current position at
            // which the player is placed before the drag finishes.
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                    player.method_19538(),
                    position,
                    stillLife.method_19538(),
                    script.contactRange());
            if (!Double.isNaN(contactProgress)) {
                applyStillLifeEscapeDragPosition(player, player.method_19538().method_35590(position, contactProgress));
                finishStillLifeEscapeDrag(player, state, "Watcher drag contact");
                return;
            }
        }

        applyStillLifeEscapeDragPosition(player, position);
        if (state.ticksElapsed < script.gripTicks() + script.snatchTicks()) {
            return;
        }

        finishStillLifeEscapeDrag(player, state, "Watcher ladder snatch");
    }

    /**
     * If the return fails, the player goes back to the drag start with snatching cleared, so a
     * later climb can start a new snatch.
     */
    private static void finishStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state,
            String reason) {
        stopStillLifeEscapeDrag(player, state);
        if (!DreamspaceEncounterManager.returnStillLifeEscapePlayer(player, reason)) {
            DreamspaceEncounterManager.restoreStillLifeEscapePosition(player, state);
            state.snatching = false;
            state.lastY = player.method_23318();
        }
    }

    /**
     * Places the player with method_5814 and cancels motion, so the server position follows the
     * scripted path each tick.
     */
    private static void applyStillLifeEscapeDragPosition(class_3222 player, class_243 position) {
        player.method_5814(position.method_10216(), position.method_10214(), position.method_10215());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    /**
     * Sends the stop packet, clears the server drag flag and puts the saved gravity flag back.
     */
    private static void stopStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        player.method_5875(state.originalNoGravity);
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    /**
     * Does nothing unless a drag is running; the position is only put back when asked and the
     * player is alive.
     */
    private static void cancelStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state,
            boolean restorePosition) {
        if (!state.snatching) {
            return;
        }
        stopStillLifeEscapeDrag(player, state);
        if (restorePosition && player.method_5805()) {
            DreamspaceEncounterManager.restoreStillLifeEscapePosition(player, state);
        }
        state.snatching = false;
    }

    /**
     * Teleports to the saved spot while keeping the player's current rotation; with no saved spot
     * nothing happens.
     */
    private static void restoreStillLifeEscapePosition(class_3222 player, StillLifeEscapePlayerState state) {
        if (state.safePosition == null) {
            return;
        }
        player.method_14251(player.method_51469(), state.safePosition.method_10216(),
                state.safePosition.method_10214(), state.safePosition.method_10215(), player.method_36454(),
                player.method_36455());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    /**
     * Same sequence as returnLostHomesPlayerToOrigin, with its own warning text.
     */
    private static boolean returnStillLifeEscapePlayer(class_3222 player, String reason) {
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn(
                    "Still Life escape failed to return {} after {}; stored origin may be missing.",
                    player.method_7334().getName(), reason);
        }
        return returned;
    }

    /**
     * Only the pink lone house shows step text: the first task before the reveal, the second while
     * the observer waits to be seen, and any other phase clears the line.
     */
    private static void updatePinkLoneHouseGuidance(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        if (!PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            return;
        }
        switch (session.phase) {
            case IDLE:
            case QUEUED_REVEAL: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Carefully examine backyard");
                break;
            }
            case REVEALED_WAITING_FOR_LOOK: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Slowly turn around");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    /**
     * The flash line wins until guidanceFlashUntilTick. After that only the idle, waiting and
     * countdown phases have text, and any later phase clears the line.
     */
    private static void updateTimezonesGuidance(class_3222 player, EncounterSession session) {
        if (player.method_51469().method_8510() < session.guidanceFlashUntilTick) {
            DreamspaceEncounterManager.showTaskGuidance(player, "did you see that?");
            return;
        }
        switch (session.phase) {
            case IDLE: 
            case TIMEZONES_OBSERVER_IDLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Collect your Employee Card");
                break;
            }
            case TIMEZONES_OBSERVER_WAITING: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Check in at the front desk");
                break;
            }
            case TIMEZONES_COUNTDOWN_STARTED: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Check in at the front desk");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    /**
     * IDLE asks the player to start and UNAUTHORIZED_OBSERVERS_VISIBLE asks them to gather the
     * audience; every later phase clears the line.
     */
    private static void updateUnauthorizedChurchGuidance(class_3222 player, EncounterSession session) {
        switch (session.phase) {
            case IDLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Begin your sermon");
                break;
            }
            case UNAUTHORIZED_OBSERVERS_VISIBLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Gather your audience");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    /**
     * In the idle phases, a player holding the rebirth item is asked to complete the exchange,
     * other players see nothing while someone in the level holds it, and otherwise see the wait
     * line. After the throw, the sip line shows only while the player carries the potion.
     */
    private static void updateDystopicRuinsGuidance(class_3222 player, EncounterSession session) {
        if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.DYSTOPIC_OBSERVER_IDLE) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.method_31548())) {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/1 Complete the exchange");
            } else if (DreamspaceEncounterManager.anyPlayerHasIndustrialRebirth(player.method_51469())) {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            } else {
                DreamspaceEncounterManager.showTaskGuidance(player, "Come back later");
            }
            return;
        }
        if (session.phase == EncounterPhase.DYSTOPIC_POTION_THROWN && DreamspaceEncounterManager.hasStaleLightPotion(player)) {
            DreamspaceEncounterManager.showTaskGuidance(player, "0/1 Take a sip");
            return;
        }
        DreamspaceEncounterManager.clearTaskGuidance(player);
    }

    /**
     * Guidance comes from the flow class; this only turns its answer into a shown or cleared line.
     */
    private static void updateDystopicUpbringGuidance(class_3222 player, DreamspaceEncounter encounter) {
        if (DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter)) {
            DreamspaceEncounterManager.showTaskGuidance(player, "Stay with the rose.");
        } else {
            DreamspaceEncounterManager.clearTaskGuidance(player);
        }
    }

    /**
     * Shows whatever line the flow class returns and clears the line when it returns none.
     */
    private static void updateUnifiedOblivionGuidance(class_3222 player, DreamspaceEncounter encounter) {
        Optional<String> guidance = UnifiedOblivionEncounterFlow.guidanceFor(player, encounter);
        if (guidance.isPresent()) {
            DreamspaceEncounterManager.showTaskGuidance(player, guidance.get());
        } else {
            DreamspaceEncounterManager.clearTaskGuidance(player);
        }
    }

    /**
     * Scans the players of this level only, not the whole server.
     */
    private static boolean anyPlayerHasIndustrialRebirth(class_3218 level) {
        for (class_3222 player : level.method_18456()) {
            if (!DreamspaceSpecialItems.hasIndustrialRebirth(player.method_31548())) continue;
            return true;
        }
        return false;
    }

    /**
     * Checks every slot index of the inventory container.
     */
    private static boolean hasStaleLightPotion(class_3222 player) {
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            if (!DreamspaceSpecialItems.isStaleLightPotion(player.method_31548().method_5438(slot))) continue;
            return true;
        }
        return false;
    }

    /**
     * Players without an entry start at 100 ticks. The hint shows for 100 ticks, is cleared on the
     * 101st, and -1 then stops further sends.
     */
    private static void tickUnscriptedGuidance(class_3222 player) {
        int ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.getOrDefault(player.method_5667(), UNSCRIPTED_GUIDANCE_TICKS);
        if (ticksRemaining > 0) {
            DreamspaceEncounterManager.sendActionBar(player, "Take fall damage to wake up");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.method_5667(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            DreamspaceEncounterManager.sendActionBar(player, "");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.method_5667(), -1);
        }
    }

    /**
     * Sends an empty line only while the hint was still counting or at 0, because -1 means it was
     * already cleared.
     */
    private static void clearUnscriptedGuidance(class_3222 player) {
        Integer ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.remove(player.method_5667());
        if (ticksRemaining != null && ticksRemaining >= 0) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    /**
     * When the tooltip expires, the last task line is put back instead of leaving the action bar
     * empty.
     */
    private static void tickArrivalTooltip(class_3222 player, DreamspaceWorld world) {
        Optional<String> tooltip = world.arrivalTooltip();
        if (tooltip.isEmpty()) {
            return;
        }
        DreamspaceArrivalTooltipTracker.TickResult result = ARRIVAL_TOOLTIPS.tick(player.method_5667(), world.id(),
                tooltip.get(), world.arrivalTooltipTicks());
        if (result.text().isPresent()) {
            DreamspaceEncounterManager.sendActionBar(player, result.text().get());
        } else if (result.justExpired()) {
            DreamspaceEncounterManager.sendActionBar(player, ACTIVE_TASK_GUIDANCE.getOrDefault(player.method_5667(), ""));
        }
    }

    /**
     * Sends an empty line only when the tracker actually had a tooltip for this player.
     */
    private static void clearArrivalTooltip(class_3222 player) {
        if (ARRIVAL_TOOLTIPS.clear(player.method_5667())) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    /**
     * Sends the line on every call, even when unchanged, so the action bar keeps showing it while
     * a phase lasts.
     */
    private static void showTaskGuidance(class_3222 player, String text) {
        ACTIVE_TASK_GUIDANCE.put(player.method_5667(), text);
        DreamspaceEncounterManager.sendActionBar(player, text);
    }

    /**
     * Sends an empty line only when a task line was recorded, so repeated clears send nothing
     * extra.
     */
    private static void clearTaskGuidance(class_3222 player) {
        if (ACTIVE_TASK_GUIDANCE.remove(player.method_5667()) != null) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    /**
     * Every action-bar line goes through here, with outer parentheses stripped by
     * DreamspaceTooltipText and the true flag of class_7439.
     */
    private static void sendActionBar(class_3222 player, String text) {
        player.field_13987.method_14364(new class_7439(
                class_2561.method_43470(DreamspaceTooltipText.unwrapOuterParentheses(text)), true));
    }

    // Offsets within a 5x5 square, nearest to the centre first.
    private static List<class_2338> createWhirlGapTraceOffsets() {
        ArrayList<class_2338> offsets = new ArrayList<class_2338>();
        for (int z = -2; z <= 2; ++z) {
            for (int x = -2; x <= 2; ++x) {
                offsets.add(new class_2338(x, 0, z));
            }
        }
        // Sort key is x² + z², then z, then x. Example: (0,0) first, then (0,-1), (-1,0), (1,0),
        // (0,1).
        offsets.sort(Comparator.comparingInt((class_2338 offset) -> offset.method_10263() * offset.method_10263() + offset.method_10260() * offset.method_10260()).thenComparingInt(class_2382::method_10260)
                .thenComparingInt(class_2382::method_10263));
        return List.copyOf(offsets);
    }

    /**
     * Arms an exit only for a closed two-half door whose lower half matches the clicked block: a
     * class_2246.field_37566 door in the world whose id equals MOSAIC_METERS_ID, or a
     * class_2246.field_22103 door at a whirl gap encounter's doorPos.
     */
    private static void armDreamspaceExitDoor(class_3222 player, class_2338 clickedPos) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
            return;
        }
        class_2680 clickedState = player.method_51469().method_8320(clickedPos);
        if (!clickedState.method_27852(class_2246.field_22103) && !clickedState.method_27852(class_2246.field_37566)) {
            return;
        }
        // If the clicked half has the field_12609 value, the block below is taken as the lower
        // half.
        class_2338 lowerPos = clickedState.method_11654(class_2323.field_10946) == class_2756.field_12609 ? clickedPos.method_10074() : clickedPos;
        class_2680 lowerState = player.method_51469().method_8320(lowerPos);
        // The lower half must be the same block, have the field_12607 value and not be open, so
        // only a door that is closed at click time is armed.
        if (lowerState.method_26204() != clickedState.method_26204() || lowerState.method_11654(class_2323.field_10946) != class_2756.field_12607 || lowerState.method_11654(class_2323.field_10945)) {
            return;
        }
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty()) {
            return;
        }
        if (lowerState.method_27852(class_2246.field_37566) && FloatingBarnHouseExtensionFlow.MOSAIC_METERS_ID.equals(loadedWorld.get().id())) {
            PENDING_DREAMSPACE_EXIT_DOORS.put(player.method_5667(), new PendingDreamspaceExitDoor(player.method_51469().method_27983(), lowerPos, class_2246.field_37566));
            return;
        }
        if (!lowerState.method_27852(class_2246.field_22103)) {
            return;
        }
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (!encounter.isWhirlGapScripted() || encounter.whirlGap().isEmpty() || !encounter.whirlGap().get().doorPos().equals(lowerPos)) continue;
            PENDING_DREAMSPACE_EXIT_DOORS.put(player.method_5667(), new PendingDreamspaceExitDoor(player.method_51469().method_27983(), lowerPos, class_2246.field_22103));
            return;
        }
    }

    /**
     * Each entry is checked at most once while its player is present. It is dropped if the player
     * left its dimension or Dreamspace, or if the door no longer matches or is still closed;
     * otherwise it is consumed and the exit runs. So the door has to be open by the next server
     * tick after the click.
     */
    private static void tickPendingDreamspaceExitDoors(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingDreamspaceExitDoor>> iterator = PENDING_DREAMSPACE_EXIT_DOORS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDreamspaceExitDoor> entry = iterator.next();
            PendingDreamspaceExitDoor pending = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null || !player.method_51469().method_27983().equals(pending.dimension()) || !DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
                iterator.remove();
                continue;
            }
            class_2680 lowerState = player.method_51469().method_8320(pending.doorPos());
            if (!lowerState.method_27852(pending.doorBlock()) || lowerState.method_11654(class_2323.field_10946) != class_2756.field_12607 || !lowerState.method_11654(class_2323.field_10945)) {
                iterator.remove();
                continue;
            }
            iterator.remove();
            DreamspaceEncounterManager.completeDreamspaceDoorExit(player, pending, lowerState);
        }
    }

    /**
     * Records the door's offset from the player's block before returning them, then places an open
     * copy of the door at the same offset from where they land. Example: a door 2 blocks north
     * gives a trace 2 blocks north of the arrival block, or the nearest free spot in the 5x5
     * search.
     */
    private static void completeDreamspaceDoorExit(class_3222 player, PendingDreamspaceExitDoor pending, class_2680 lowerState) {
        class_2680 upperState = player.method_51469().method_8320(pending.doorPos().method_10084());
        if (!upperState.method_27852(pending.doorBlock()) || upperState.method_11654(class_2323.field_10946) != class_2756.field_12609) {
            Dreamshift.LOGGER.warn("Dreamspace exit door {} is missing its upper half; leaving {} in Dreamspace.", pending.doorPos(), player.method_7334().getName());
            return;
        }
        class_2338 dreamPlayerPos = player.method_24515();
        class_2338 relativeDoorPos = new class_2338(pending.doorPos().method_10263() - dreamPlayerPos.method_10263(), pending.doorPos().method_10264() - dreamPlayerPos.method_10264(), pending.doorPos().method_10260() - dreamPlayerPos.method_10260());
        if (!RealitySlipManager.returnFromDreamspace(player)) {
            Dreamshift.LOGGER.warn("Dreamspace door exit failed for {}; no reality trace was placed.", player.method_7334().getName());
            return;
        }
        class_3218 returnLevel = player.method_51469();
        class_2338 exactTracePos = player.method_24515().method_10081(relativeDoorPos);
        Optional<class_2338> tracePos = DreamspaceEncounterManager.findDreamspaceDoorTracePosition(returnLevel, exactTracePos);
        if (tracePos.isEmpty()) {
            Dreamshift.LOGGER.info("Dreamspace door returned {} but found no safe reality-trace position near {}.", player.method_7334().getName(), exactTracePos);
            return;
        }
        if (!DreamspaceEncounterManager.placeDreamspaceDoorTrace(returnLevel, tracePos.get(), lowerState, upperState)) {
            Dreamshift.LOGGER.warn("Dreamspace door returned {} but failed to place the reality-trace door at {}.", player.method_7334().getName(), tracePos.get());
        }
    }

    /**
     * A candidate needs no block entity in either half, replaceable states in both, and a block
     * below whose method_26206 holds toward field_11036; the first passing offset wins.
     */
    private static Optional<class_2338> findDreamspaceDoorTracePosition(class_3218 level, class_2338 exactPos) {
        for (class_2338 offset : WHIRL_GAP_TRACE_OFFSETS) {
            class_2338 upperPos;
            class_2338 lowerPos = exactPos.method_10081(offset);
            if (level.method_8321(lowerPos) != null || level.method_8321(upperPos = lowerPos.method_10084()) != null || !DreamspaceEncounterManager.isReplaceableForDreamspaceDoorTrace(level.method_8320(lowerPos)) || !DreamspaceEncounterManager.isReplaceableForDreamspaceDoorTrace(level.method_8320(upperPos))) continue;
            class_2338 supportPos = lowerPos.method_10074();
            if (!level.method_8320(supportPos).method_26206(level, supportPos, class_2350.field_11036)) continue;
            return Optional.of(lowerPos.method_10062());
        }
        return Optional.empty();
    }

    /**
     * Either method_26215 or method_45474 on the state is enough.
     */
    private static boolean isReplaceableForDreamspaceDoorTrace(class_2680 state) {
        return state.method_26215() || state.method_45474();
    }

    /**
     * Copies the dream door with field_10945 true and field_10940 false. If the upper half cannot
     * be placed, both positions are set back to their old states and false is returned.
     */
    private static boolean placeDreamspaceDoorTrace(class_3218 level, class_2338 lowerPos, class_2680 dreamLowerState, class_2680 dreamUpperState) {
        class_2338 upperPos = lowerPos.method_10084();
        class_2680 oldLowerState = level.method_8320(lowerPos);
        class_2680 oldUpperState = level.method_8320(upperPos);
        class_2680 traceLowerState = dreamLowerState.method_11657(class_2323.field_10945, true).method_11657(class_2323.field_10940, false);
        class_2680 traceUpperState = dreamUpperState.method_11657(class_2323.field_10945, true).method_11657(class_2323.field_10940, false);
        if (!level.method_8652(lowerPos, traceLowerState, 3)) {
            return false;
        }
        if (!level.method_8652(upperPos, traceUpperState, 3)) {
            level.method_8652(lowerPos, oldLowerState, 3);
            level.method_8652(upperPos, oldUpperState, 3);
            return false;
        }
        // 12 particles above the lower half mark the placed trace door.
        level.method_14199(class_2398.field_11232, lowerPos.method_10263() + 0.5, lowerPos.method_10264() + 1.0, lowerPos.method_10260() + 0.5, 12, 0.35, 0.75, 0.35, 0.0);
        return true;
    }

    /**
     * The 0.01 tolerance skips the repositioning when the height is already on the road.
     */
    private static void snapHitchhikerToRoad(DreamspaceObserverEntity hitchhiker, double roadY) {
        class_243 position = hitchhiker.method_19538();
        if (Math.abs(position.field_1351 - roadY) > 0.01) {
            hitchhiker.method_5814(position.field_1352, roadY, position.field_1350);
        }
    }

	/**
	 * IDLE and COMPLETE only show guidance, since the sequence is started from
	 * onUnauthorizedChurchBookClosed, and only the target player advances it.
	 */
	private static void tickUnauthorizedChurchEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.UnauthorizedChurchEncounter> unauthorizedChurch = encounter.unauthorizedChurch();
		if (unauthorizedChurch.isEmpty()) {
			return;
		}
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
		if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
			updateUnauthorizedChurchGuidance(player, session);
			return;
		}
		if (!isCurrentTarget(player, session)) {
			updateUnauthorizedChurchGuidance(player, session);
			return;
		}

		switch (session.phase) {
			case UNAUTHORIZED_OBSERVERS_VISIBLE -> tickUnauthorizedObserversVisible(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK -> tickUnauthorizedDreamcatcherWaiting(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY -> tickUnauthorizedDreamcatcherLookDelay(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_ATTACKING -> tickUnauthorizedDreamcatcherAttacking(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_ALTERNATE_BOUND -> tickUnauthorizedAlternateBound(player, unauthorizedChurch.get(), session);
			case QUEUED_REVEAL, REVEALED_WAITING_FOR_LOOK, ATTACKING, STEPPING_FORWARD,
				TIMEZONES_OBSERVER_IDLE, TIMEZONES_OBSERVER_WAITING, TIMEZONES_COUNTDOWN_STARTED,
				TIMEZONES_BREAKING_END_RODS,
				TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK, TIMEZONES_DREAMCATCHER_ATTACKING,
				TIMEZONES_RETURNING_PLAYER,
				DYSTOPIC_OBSERVER_IDLE, DYSTOPIC_HOLDING_REBIRTH, DYSTOPIC_POTION_THROWN,
				OFFICES_IDLE, OFFICES_PAPER_SPAWNED, OFFICES_OBSERVER_WAITING_FOR_LOOK,
				OFFICES_PRE_ATTACK_DELAY, OFFICES_LEGS_EXTENDING, OFFICES_LEG_RETRACTING,
				HITCHHIKER_ACTIVE, HITCHHIKER_COUNTDOWN, HITCHHIKER_CHASE -> session.phase = EncounterPhase.COMPLETE;
			default -> {
			}
		}
		updateUnauthorizedChurchGuidance(player, session);
	}

	/**
	 * Keeps the church observers spawned. Nothing changes while the player stands inside the hold
	 * region or any observer is in sight; once none is seen outside the region, the observers
	 * vanish and the dreamcatcher appears.
	 */
	private static void tickUnauthorizedObserversVisible(class_3222 player,
														 DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
														 EncounterSession session) {
		if (!ensureUnauthorizedObservers(player.method_51469(), unauthorizedChurch, session)) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		if (isInsideUnauthorizedObserverHoldRegion(player, unauthorizedChurch)) {
			return;
		}

		if (anyUnauthorizedObserverInSight(player, unauthorizedChurch, session)) {
			return;
		}

		session.discardUnauthorizedObservers();
		DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(player.method_51469(),
			unauthorizedChurch.dreamcatcherPos(),
			unauthorizedChurch.dreamcatcherYaw(),
			unauthorizedChurch.dreamcatcherPitch(),
			DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
			"Dreamcatcher");
		if (dreamcatcher == null) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.dreamcatcher = dreamcatcher;
		session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK;
	}

	/**
	 * Inclusive box test on the player's exact position, unlike isInsideBounds which uses block
	 * positions.
	 */
	private static boolean isInsideUnauthorizedObserverHoldRegion(class_3222 player,
																  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch) {
		class_243 min = unauthorizedChurch.observerHoldRegionMin();
		class_243 max = unauthorizedChurch.observerHoldRegionMax();
		class_243 pos = player.method_19538();
		return pos.method_10216() >= min.method_10216()
			&& pos.method_10216() <= max.method_10216()
			&& pos.method_10214() >= min.method_10214()
			&& pos.method_10214() <= max.method_10214()
			&& pos.method_10215() >= min.method_10215()
			&& pos.method_10215() <= max.method_10215();
	}

	/**
	 * Waits until the dreamcatcher is in sight, then turns it to the player and starts the look
	 * delay.
	 */
	private static void tickUnauthorizedDreamcatcherWaiting(class_3222 player,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}
		if (!isInPlayerSight(player, dreamcatcher, unauthorizedChurch.dreamcatcherSightDotThreshold())) {
			return;
		}
		facePlayer(dreamcatcher, player);
		session.startUnauthorizedDreamcatcherLookDelay(unauthorizedChurch.dreamcatcherLookDelayTicks());
	}

	/**
	 * Keeps the dreamcatcher facing the player through the delay; a delay of 10 starts the charge
	 * on the 10th tick.
	 */
	private static void tickUnauthorizedDreamcatcherLookDelay(class_3222 player,
															  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															  EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		facePlayer(dreamcatcher, player);

		if (session.countdownTicksRemaining > 0) {
			session.countdownTicksRemaining--;
		}
		if (session.countdownTicksRemaining > 0) {
			return;
		}

		session.startUnauthorizedDreamcatcherAttack();
	}

	/**
	 * No hit delay here: the hit lands on the first tick the dreamcatcher is within
	 * dreamcatcherAttackRange after moving.
	 */
	private static void tickUnauthorizedDreamcatcherAttacking(class_3222 player,
															  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															  EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		if (session.hitApplied) {
			return;
		}

		facePlayer(dreamcatcher, player);
		moveDreamcatcherTowardPlayer(dreamcatcher, player, unauthorizedChurch.dreamcatcherChargeSpeed());
		if (!isWithinAttackRange(dreamcatcher, player, unauthorizedChurch.dreamcatcherAttackRange())) {
			return;
		}

		dreamcatcher.method_23667(class_1268.field_5808, true);
		performUnauthorizedDreamcatcherHit(player, dreamcatcher, unauthorizedChurch, session);
	}

	/**
	 * Spawns missing observers by list position, so dead entries still count toward the size and
	 * are not replaced. A failed spawn returns false, which ends the encounter.
	 */
	private static boolean ensureUnauthorizedObservers(class_3218 level,
													   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													   EncounterSession session) {
		while (session.unauthorizedObservers.size() < unauthorizedChurch.observerSpawns().size()) {
			DreamspaceEncounter.ObserverSpawn spawn =
				unauthorizedChurch.observerSpawns().get(session.unauthorizedObservers.size());
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.WHITE,
				null
			);
			if (observer == null) {
				return false;
			}
			session.unauthorizedObservers.add(observer);
		}
		return true;
	}

	/**
	 * Skips observers that are null or gone and tests the rest with the church sight threshold.
	 */
	private static boolean anyUnauthorizedObserverInSight(class_3222 player,
														  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
														  EncounterSession session) {
		for (DreamspaceObserverEntity observer : session.unauthorizedObservers) {
			if (observer == null || observer.method_31481()) {
				continue;
			}
			if (isInPlayerSight(player, observer, unauthorizedChurch.observerSightDotThreshold())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example returnChance 0.3: a roll below 0.3 returns the player and hands the dreamcatcher to
	 * the next player, otherwise the alternate scene starts. The phase set before returning is
	 * overwritten by continueUnauthorizedForRemainingPlayers.
	 */
	private static void performUnauthorizedDreamcatcherHit(class_3222 player,
															DreamspaceObserverEntity dreamcatcher,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		if (unauthorizedChurch.dreamcatcherDamage() > 0.0F) {
			player.method_5643(player.method_48923().method_48812(dreamcatcher), unauthorizedChurch.dreamcatcherDamage());
		}
		player.field_6037 = true;
		session.hitApplied = true;

		if (player.method_6051().method_43058() < unauthorizedChurch.returnChance()) {
			session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
			class_3218 originalLevel = player.method_51469();
			RealitySlipManager.returnFromDreamspace(player);
			continueUnauthorizedForRemainingPlayers(player, originalLevel, unauthorizedChurch, session);
			return;
		}

		beginUnauthorizedAlternate(player, dreamcatcher, unauthorizedChurch, session);
	}

	/**
	 * Order matters: spectators are recorded before any binding, and the gravity flag is captured
	 * in startUnauthorizedAlternate before bindUnauthorizedPlayer forces it on.
	 */
	private static void beginUnauthorizedAlternate(class_3222 player,
												   DreamspaceObserverEntity dreamcatcher,
												   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
												   EncounterSession session) {
		session.discardUnauthorizedObservers();
		captureUnauthorizedSpectators(player, unauthorizedChurch, session);
		session.startUnauthorizedAlternate(player.method_5740(), unauthorizedChurch.alternateDurationTicks());
		bindUnauthorizedPlayer(player, unauthorizedChurch, unauthorizedChurch.alternatePlayerYaw(), unauthorizedChurch.alternatePlayerPitch());
		dreamcatcher.method_5808(
			unauthorizedChurch.alternateDreamcatcherPos().method_10216(),
			unauthorizedChurch.alternateDreamcatcherPos().method_10214(),
			unauthorizedChurch.alternateDreamcatcherPos().method_10215(),
			unauthorizedChurch.alternateDreamcatcherYaw(),
			unauthorizedChurch.alternateDreamcatcherPitch()
		);
		dreamcatcher.method_5847(unauthorizedChurch.alternateDreamcatcherYaw());
		dreamcatcher.method_5636(unauthorizedChurch.alternateDreamcatcherYaw());
		dreamcatcher.method_36457(unauthorizedChurch.alternateDreamcatcherPitch());
		dreamcatcher.method_18799(class_243.field_1353);
		facePlayer(dreamcatcher, player);
		ensureUnauthorizedAudienceObservers(player.method_51469(), unauthorizedChurch, session);
		bindUnauthorizedSpectators(player, unauthorizedChurch, session);
	}

	/**
	 * Each tick re-pins the player to the alternate spot, keeping their own look, and re-pins
	 * spectators. When alternateTicksRemaining reaches 0 it releases everyone, returns spectators
	 * still in Dreamspace, and then returns the player.
	 */
	private static void tickUnauthorizedAlternateBound(class_3222 player,
													   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													   EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			restoreUnauthorizedPlayerMovement(player, session);
			session.discardUnauthorizedAudienceObservers();
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		bindUnauthorizedPlayer(player, unauthorizedChurch, player.method_36454(), player.method_36455());
		bindUnauthorizedSpectators(player, unauthorizedChurch, session);
		facePlayer(dreamcatcher, player);
		ensureUnauthorizedAudienceObservers(player.method_51469(), unauthorizedChurch, session);
		animateUnauthorizedAudience(player, dreamcatcher, unauthorizedChurch, session);

		if (session.alternateTicksRemaining > 0) {
			session.alternateTicksRemaining--;
		}
		if (session.alternateTicksRemaining > 0) {
			return;
		}

		restoreUnauthorizedPlayerMovement(player, session);
		restoreAndReturnUnauthorizedSpectators(player, session);
		session.discardUnauthorizedAudienceObservers();
		session.discardDreamcatcher();
		session.currentTargetPlayerId = null;
		session.phase = EncounterPhase.COMPLETE;
		RealitySlipManager.returnFromDreamspace(player);
	}

	/**
	 * The next player gets a fresh dreamcatcher that starts charging at once, without the look
	 * phase the first player had.
	 */
	private static void continueUnauthorizedForRemainingPlayers(class_3222 caughtPlayer,
																class_3218 originalLevel,
																DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
																EncounterSession session) {
		class_3222 nextPlayer = firstOtherPlayerInDimension(
			caughtPlayer.method_5682(),
			originalLevel.method_27983(),
			caughtPlayer.method_5667()
		);
		if (nextPlayer == null) {
			session.currentTargetPlayerId = null;
			session.discardDreamcatcher();
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.discardDreamcatcher();
		DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
			originalLevel,
			unauthorizedChurch.dreamcatcherPos(),
			unauthorizedChurch.dreamcatcherYaw(),
			unauthorizedChurch.dreamcatcherPitch(),
			DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
			"Dreamcatcher"
		);
		if (dreamcatcher == null) {
			session.currentTargetPlayerId = null;
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.dreamcatcher = dreamcatcher;
		session.currentTargetPlayerId = nextPlayer.method_5667();
		session.hitApplied = false;
		session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
	}

	/**
	 * Teleports with method_14251 and forces method_5875(true) with no motion, so the player
	 * cannot leave the spot between ticks.
	 */
	private static void bindUnauthorizedPlayer(class_3222 player,
											   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
											   float yaw,
											   float pitch) {
		player.method_14251(
			player.method_51469(),
			unauthorizedChurch.alternatePlayerPos().method_10216(),
			unauthorizedChurch.alternatePlayerPos().method_10214(),
			unauthorizedChurch.alternatePlayerPos().method_10215(),
			yaw,
			pitch
		);
		player.method_5875(true);
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
	}

	/**
	 * Puts back the gravity flag saved when the alternate scene started.
	 */
	private static void restoreUnauthorizedPlayerMovement(class_3222 player, EncounterSession session) {
		player.method_5875(session.originalPlayerNoGravity);
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
	}

	/**
	 * Records every other player in the same level at the start of the alternate; players arriving
	 * later are not captured.
	 */
	private static void captureUnauthorizedSpectators(class_3222 trappedPlayer,
													  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													  EncounterSession session) {
		session.spectatorOriginalNoGravity.clear();
		for (class_3222 spectator : trappedPlayer.method_51469().method_18456()) {
			if (spectator.method_5667().equals(trappedPlayer.method_5667())) {
				continue;
			}
			session.spectatorOriginalNoGravity.put(spectator.method_5667(), spectator.method_5740());
		}
		bindUnauthorizedSpectators(trappedPlayer, unauthorizedChurch, session);
	}

	/**
	 * Spectators who went offline or changed dimension are dropped from the map here. The seat
	 * index counts only spectators still present, so seats fill from the first audience spawn.
	 */
	private static void bindUnauthorizedSpectators(class_3222 trappedPlayer,
												   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
												   EncounterSession session) {
		int index = 0;
		for (UUID spectatorId : List.copyOf(session.spectatorOriginalNoGravity.keySet())) {
			class_3222 spectator = trappedPlayer.method_5682().method_3760().method_14602(spectatorId);
			if (spectator == null || !spectator.method_51469().method_27983().equals(trappedPlayer.method_51469().method_27983())) {
				session.spectatorOriginalNoGravity.remove(spectatorId);
				continue;
			}
			class_243 pos = unauthorizedSpectatorPos(unauthorizedChurch, index);
			float yaw = yawToward(pos, trappedPlayer.method_19538());
			spectator.method_14251(spectator.method_51469(), pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, 0.0F);
			spectator.method_5875(true);
			spectator.method_18799(class_243.field_1353);
			spectator.method_38785();
			spectator.field_6037 = true;
			index++;
		}
	}

	/**
	 * Seats cycle through the audience spawns by index; with none configured every spectator is
	 * placed at the alternate dreamcatcher position.
	 */
	private static class_243 unauthorizedSpectatorPos(DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch, int index) {
		if (!unauthorizedChurch.audienceObserverSpawns().isEmpty()) {
			DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.audienceObserverSpawns()
				.get(Math.floorMod(index, unauthorizedChurch.audienceObserverSpawns().size()));
			return spawn.pos();
		}
		return unauthorizedChurch.alternateDreamcatcherPos();
	}

	/**
	 * Restores each recorded spectator still online and returns those still in Dreamspace, then
	 * empties the records.
	 */
	private static void restoreAndReturnUnauthorizedSpectators(class_3222 trappedPlayer, EncounterSession session) {
		for (Map.Entry<UUID, Boolean> entry : List.copyOf(session.spectatorOriginalNoGravity.entrySet())) {
			class_3222 spectator = trappedPlayer.method_5682().method_3760().method_14602(entry.getKey());
			if (spectator == null) {
				continue;
			}
			spectator.method_5875(entry.getValue());
			spectator.method_18799(class_243.field_1353);
			spectator.method_38785();
			spectator.field_6037 = true;
			if (RealitySlipManager.isInDreamspace(spectator)) {
				RealitySlipManager.returnFromDreamspace(spectator);
			}
		}
		session.spectatorOriginalNoGravity.clear();
	}

	/**
	 * Stops at the first failed spawn and tries again from the same index on the next tick.
	 */
	private static void ensureUnauthorizedAudienceObservers(class_3218 level,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		while (session.unauthorizedAudienceObservers.size() < unauthorizedChurch.audienceObserverSpawns().size()) {
			DreamspaceEncounter.ObserverSpawn spawn =
				unauthorizedChurch.audienceObserverSpawns().get(session.unauthorizedAudienceObservers.size());
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.WHITE,
				null
			);
			if (observer == null) {
				return;
			}
			observer.setSittingPose(true);
			session.unauthorizedAudienceObservers.add(observer);
		}
	}

	/**
	 * Advances the shared tick count that drives the audience look cycle, then turns each live
	 * observer to its current target.
	 */
	private static void animateUnauthorizedAudience(class_3222 player,
													DreamspaceObserverEntity dreamcatcher,
													DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													EncounterSession session) {
		session.encounterTicksElapsed++;
		for (int index = 0; index < session.unauthorizedAudienceObservers.size(); index++) {
			DreamspaceObserverEntity observer = session.unauthorizedAudienceObservers.get(index);
			if (observer == null || observer.method_31481()) {
				continue;
			}
			class_243 target = unauthorizedAudienceLookTarget(player, dreamcatcher, unauthorizedChurch, session, index);
			facePosition(observer, target);
		}
	}

    // Audience observers periodically look at the player, the dreamcatcher, or a neighbour in their row.
    private static class_243 unauthorizedAudienceLookTarget(
            class_3222 player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session,
            int observerIndex) {
        // step changes every 45 ticks, staggered by 11 ticks per observer. step 0 or any multiple
        // of 7 looks at the player, other multiples of 5 at the dreamcatcher. The rest pair within
        // rows of 16: index 2 looks at 3, index 3 at 2, and the last of an odd row at its row
        // start.
        int step = Math.floorDiv(session.encounterTicksElapsed + observerIndex * 11, 45);
        if (step % 7 == 0) {
            return player.method_33571();
        }
        if (step % 5 == 0) {
            return dreamcatcher.method_33571();
        }

        int rowStart = observerIndex < 16 ? 0 : 16;
        int rowEnd = Math.min(rowStart + 16, unauthorizedChurch.audienceObserverSpawns().size());
        int offset = (observerIndex - rowStart) % 2 == 0 ? 1 : -1;
        int partnerIndex = class_3532.method_15340(observerIndex + offset, rowStart, rowEnd - 1);
        if (partnerIndex == observerIndex && rowEnd - rowStart > 1) {
            partnerIndex = rowStart;
        }

        // Looks at a point 1.2 above the partner's spawn position rather than at the partner
        // entity.
        return unauthorizedChurch.audienceObserverSpawns().get(partnerIndex).pos().method_1031(0.0, 1.2, 0.0);
    }

    /**
     * Yaw is atan2(z, x) minus 90 degrees; a target straight toward +z gives 0. Pitch is clamped
     * to ±45, so a target 10 up at distance 1 gives -45.
     */
    private static void facePosition(DreamspaceObserverEntity observer, class_243 target) {
        class_243 delta = target.method_1020(observer.method_19538());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0);
        double horizontalDistance = Math.sqrt(delta.method_10216() * delta.method_10216()
                + delta.method_10215() * delta.method_10215());
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), horizontalDistance));
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
        observer.method_36457(class_3532.method_15363(pitch, -45.0F, 45.0F));
    }

    /**
     * Same yaw formula as facePosition, for two points.
     */
    private static float yawToward(class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        return (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0);
    }

    /**
     * The initial observer is tended first; the reveal is queued once the player is inside
     * triggerRadius and facing the required direction.
     */
    private static void tickIdle(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        tickInitialObserver(player, encounter, session);
        if (!hasReachedTrigger(player, encounter)) {
            return;
        }

        session.discardInitialObserver();
        session.queueReveal(encounter.revealDelayTicks());
    }

    /**
     * Counts the clamped delay down and reveals on the tick it reaches 0.
     */
    private static void tickQueuedReveal(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        if (session.revealTicksRemaining > 0) {
            session.revealTicksRemaining--;
        }
        if (session.revealTicksRemaining > 0) {
            return;
        }

        revealObserver(player.method_51469(), encounter, session);
    }

    /**
     * Faces the player every tick until they look at it, then starts the 4-tick attack with a
     * swing.
     */
    private static void tickRevealedWaitingForLook(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (!isInPlayerSight(player, observer, encounter.sightDotThreshold())) {
            return;
        }

        session.startAttack(ATTACK_HIT_DELAY_TICKS);
        observer.method_23667(class_1268.field_5808, true);
    }

    /**
     * The step target is the player's position read before the hit, or stepToPos when that
     * position is not finite; the observer then steps there.
     */
    private static void tickAttacking(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (session.attackTicksRemaining > 0) {
            session.attackTicksRemaining--;
        }
        if (session.attackTicksRemaining > 0) {
            return;
        }
        if (session.hitApplied) {
            return;
        }

        class_243 stepTarget = resolveStepTarget(player, encounter);
        performScriptedAttack(player, observer, encounter);
        session.hitApplied = true;
        session.startStep(encounter.stepTicks(), stepTarget);
    }

    /**
     * Spawns the optional initial observer and removes it for good once the player comes within
     * despawnRadius; a failed spawn also counts as despawned.
     */
    private static void tickInitialObserver(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        if (session.initialObserverDespawned || encounter.initialObserver().isEmpty()) {
            return;
        }

        DreamspaceEncounter.InitialObserver initial = encounter.initialObserver().get();
        if (session.initialObserver == null || session.initialObserver.method_31481()) {
            session.initialObserver = spawnObserver(player.method_51469(), initial.pos(), initial.yaw(), initial.pitch());
            if (session.initialObserver == null) {
                session.initialObserverDespawned = true;
                return;
            }
        }

        double maxDistanceSqr = initial.despawnRadius() * initial.despawnRadius();
        if (player.method_19538().method_1025(initial.pos()) <= maxDistanceSqr) {
            session.discardInitialObserver();
            session.initialObserverDespawned = true;
        }
    }

    /**
     * Both vectors are flattened and normalized, so pitch is ignored. Example: minDot 0.7 accepts
     * looks within about 45 degrees of the required direction.
     */
    private static boolean hasReachedTrigger(class_3222 player, DreamspaceEncounter encounter) {
        double maxDistanceSqr = encounter.triggerRadius() * encounter.triggerRadius();
        if (player.method_19538().method_1025(encounter.triggerPos()) > maxDistanceSqr) {
            return false;
        }

        class_243 look = horizontal(player.method_5720());
        class_243 required = horizontal(encounter.facingRequirement().direction());
        return look.method_1027() > 0.0
                && required.method_1027() > 0.0
                && look.method_1029().method_1026(required.method_1029()) >= encounter.facingRequirement().minDot();
    }

    /**
     * A failed spawn completes the encounter instead of retrying.
     */
    private static void revealObserver(class_3218 level, DreamspaceEncounter encounter, EncounterSession session) {
        class_243 revealPos = encounter.revealPos();
        DreamspaceObserverEntity observer = spawnObserver(level, revealPos, encounter.revealYaw(), 0.0F);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.observer = observer;
        session.phase = EncounterPhase.REVEALED_WAITING_FOR_LOOK;
    }

    /**
     * Plain white observer with no name.
     */
    private static DreamspaceObserverEntity spawnObserver(class_3218 level, class_243 pos, float yaw, float pitch) {
        return spawnScriptedEntity(level, pos, yaw, pitch, DreamspaceObserverEntity.Appearance.WHITE, null);
    }

    /**
     * Applies the same position, rotation, method_5875 and method_5803 setup to every scripted
     * observer. Returns null when method_8649 rejects the entity, and callers treat null as a
     * failed step.
     */
    private static DreamspaceObserverEntity spawnScriptedEntity(
            class_3218 level,
            class_243 pos,
            float yaw,
            float pitch,
            DreamspaceObserverEntity.Appearance appearance,
            String customName) {
        DreamspaceObserverEntity scriptedEntity = new DreamspaceObserverEntity((class_1299) ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        scriptedEntity.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, pitch);
        scriptedEntity.method_5847(yaw);
        scriptedEntity.method_5636(yaw);
        scriptedEntity.method_36457(pitch);
        scriptedEntity.method_5875(true);
        scriptedEntity.method_5803(true);
        scriptedEntity.setAppearance(appearance);
        if (customName != null) {
            scriptedEntity.method_5665(class_2561.method_43470(customName));
        }

        return level.method_8649(scriptedEntity) ? scriptedEntity : null;
    }

    /**
     * Compares the direction to the observer's box centre from the eye position. Example:
     * threshold 0.9 means within about 26 degrees of the look, plus a method_6057 check; an
     * observer at the eye position counts as seen.
     */
    private static boolean isInPlayerSight(class_3222 player, DreamspaceObserverEntity observer, double sightDotThreshold) {
        class_243 toObserver = observer.method_5829().method_1005().method_1020(player.method_33571());
        if (toObserver.method_1027() <= 0.0001) {
            return true;
        }

        return player.method_5720().method_1029().method_1026(toObserver.method_1029()) >= sightDotThreshold
                && player.method_6057(observer);
    }

    /**
     * The configured knockback replaces the player's velocity rather than adding to it.
     */
    private static void performScriptedAttack(
            class_3222 player,
            DreamspaceObserverEntity observer,
            DreamspaceEncounter encounter) {
        if (encounter.damage() > 0.0F) {
            player.method_5643(player.method_48923().method_48812(observer), encounter.damage());
        }

        player.method_18799(encounter.knockback());
        player.field_6037 = true;
    }

    /**
     * Only non-finite coordinates fall back to the configured stepToPos.
     */
    private static class_243 resolveStepTarget(class_3222 player, DreamspaceEncounter encounter) {
        class_243 playerPosition = player.method_19538();
        if (!Double.isFinite(playerPosition.method_10216())
                || !Double.isFinite(playerPosition.method_10214())
                || !Double.isFinite(playerPosition.method_10215())) {
            return encounter.stepToPos();
        }

        return playerPosition;
    }

    /**
     * Any player can claim the session by carrying the clock-in paper; that player becomes the
     * target and their music stops.
     */
    private static void tickTimezonesObserverIdle(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        if (ensureTimezonesObserver(player.method_51469(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
        if (!hasClockInPaper(player, timezones.clockInItemName())) {
            return;
        }

        session.currentTargetPlayerId = player.method_5667();
        DreamspaceMusicManager.stopDreamspaceMusic(player);
        playClockInSound(player, timezones);
        session.phase = EncounterPhase.TIMEZONES_OBSERVER_WAITING;
    }

    /**
     * Needs both distance within observerLookRadius plus the epsilon and the sight test before the
     * countdown starts.
     */
    private static void tickTimezonesObserverWaiting(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity observer = ensureTimezonesObserver(player.method_51469(), timezones, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        double maxDistance = timezones.observerLookRadius() + TRIGGER_DISTANCE_EPSILON;
        double maxDistanceSqr = maxDistance * maxDistance;
        if (player.method_19538().method_1025(observer.method_19538()) > maxDistanceSqr) {
            return;
        }
        if (!isInPlayerSight(player, observer, timezones.observerSightDotThreshold())) {
            return;
        }

        session.startTimezonesCountdown(timezones.countdownTicks());
    }

    /**
     * When the counter ends, the transition runs in the same tick.
     */
    private static void tickTimezonesCountdown(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        if (ensureTimezonesObserver(player.method_51469(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }
        if (session.countdownTicksRemaining > 0) {
            return;
        }

        session.phase = EncounterPhase.TIMEZONES_BREAKING_END_RODS;
        runTimezonesTransition(player, timezones, session);
    }

    /**
     * Breaks the rods, removes the observer and spawns the dreamcatcher. The flash window is
     * stored as game time, so every player in the dimension sees it.
     */
    private static void runTimezonesTransition(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        class_3218 level = player.method_51469();
        breakEndRods(level, timezones.endRodBounds());
        playTimezonesShatterSound(player, timezones);
        session.discardMainObserver();
        session.guidanceFlashUntilTick = level.method_8510() + TIMEZONES_GUIDANCE_FLASH_TICKS;

        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    /**
     * Waits until the dreamcatcher is seen, then swings and starts the timed charge.
     */
    private static void tickTimezonesDreamcatcherWaiting(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (!isInPlayerSight(player, dreamcatcher, timezones.dreamcatcherSightDotThreshold())) {
            return;
        }

        facePlayer(dreamcatcher, player);
        dreamcatcher.method_23667(class_1268.field_5808, true);
        session.startDreamcatcherAttack(timezones.dreamcatcherHitDelayTicks());
    }

    /**
     * Example hit delay 5: the dreamcatcher charges for 5 ticks, then hits on the first tick it is
     * within range; the counter keeps rising while out of range.
     */
    private static void tickTimezonesDreamcatcherAttacking(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        if (session.hitApplied) {
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, timezones.dreamcatcherChargeSpeed());
        if (session.dreamcatcherAttackTicksElapsed < session.dreamcatcherHitDelayTicks) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }
        if (!isWithinAttackRange(dreamcatcher, player, timezones.dreamcatcherAttackRange())) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        session.hitApplied = true;
        session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
        class_3218 originalLevel = player.method_51469();
        performDreamcatcherHit(player, dreamcatcher, timezones);
        continueTimezonesForRemainingPlayers(player, originalLevel, timezones, session);
    }

    /**
     * With no one left, every session entity is discarded and the session completes; otherwise a
     * new dreamcatcher is spawned for the next player, who must look at it first.
     */
    private static void continueTimezonesForRemainingPlayers(
            class_3222 caughtPlayer,
            class_3218 level,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        class_3222 nextPlayer = firstOtherPlayerInDimension(
                caughtPlayer.method_5682(),
                level.method_27983(),
                caughtPlayer.method_5667());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.discardDreamcatcher();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.currentTargetPlayerId = nextPlayer.method_5667();
        session.hitApplied = false;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    /**
     * Takes one rebirth item from the nearest dropped stack within dropPickupRadius of the
     * observer and puts it in the observer's field_6173 slot.
     */
    private static void tickDystopicObserverIdle(class_3222 player, DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins, EncounterSession session) {
        DreamspaceObserverEntity observer = ensureDystopicObserver(player.method_51469(), dystopicRuins, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.DYSTOPIC_OBSERVER_IDLE;
        class_1542 droppedRebirth = findDroppedIndustrialRebirth(
                player.method_51469(),
                observer.method_19538(),
                dystopicRuins.dropPickupRadius());
        if (droppedRebirth == null) {
            return;
        }

        observer.method_5673(class_1304.field_6173, consumeOneIndustrialRebirth(droppedRebirth));
        observer.method_23667(class_1268.field_5808, true);
        session.startDystopicPotionDelay(dystopicRuins.potionThrowDelayTicks());
    }

    /**
     * Counts the delay down, then swings again and drops the potion at the landing position.
     */
    private static void tickDystopicHoldingRebirth(class_3222 player, DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins, EncounterSession session) {
        if (session.observer == null || session.observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.potionThrowTicksRemaining > 0) {
            session.potionThrowTicksRemaining--;
        }
        if (session.potionThrowTicksRemaining > 0) {
            return;
        }

        session.observer.method_23667(class_1268.field_5808, true);
        spawnStaleLightPotion(player.method_51469(), dystopicRuins.potionLandingPos());
        session.phase = EncounterPhase.DYSTOPIC_POTION_THROWN;
    }

    /**
     * Respawns the observer whenever it is missing or gone; may return null.
     */
    private static DreamspaceObserverEntity ensureDystopicObserver(
            class_3218 level,
            DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins,
            EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }

        session.observer = spawnScriptedEntity(
                level,
                dystopicRuins.observerPos(),
                dystopicRuins.observerYaw(),
                dystopicRuins.observerPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dystopic Observer");
        return session.observer;
    }

    /**
     * The search box reaches radius blocks from the centre on each axis, and the nearest live
     * matching item wins.
     */
    private static class_1542 findDroppedIndustrialRebirth(class_3218 level, class_243 center, double radius) {
        class_238 searchBox = new class_238(center, center).method_1014(radius);
        class_1542 closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (class_1542 itemEntity : level.method_18467(class_1542.class, searchBox)) {
            if (!itemEntity.method_5805() || !DreamspaceSpecialItems.isIndustrialRebirth(itemEntity.method_6983())) {
                continue;
            }

            double distanceSqr = itemEntity.method_19538().method_1025(center);
            if (distanceSqr < closestDistanceSqr) {
                closest = itemEntity;
                closestDistanceSqr = distanceSqr;
            }
        }

        return closest;
    }

    /**
     * Splits one item off the dropped stack. A stack of 3 leaves 2 on the ground and returns a
     * copy of size 1, while a single item removes the ground entity.
     */
    private static class_1799 consumeOneIndustrialRebirth(class_1542 itemEntity) {
        class_1799 droppedStack = itemEntity.method_6983();
        class_1799 heldStack = droppedStack.method_7972();
        heldStack.method_7939(1);
        droppedStack.method_7934(1);

        if (droppedStack.method_7960()) {
            itemEntity.method_31472();
        } else {
            itemEntity.method_6979(droppedStack);
        }

        return heldStack;
    }

    /**
     * The potion appears at the landing position with no motion.
     */
    private static void spawnStaleLightPotion(class_3218 level, class_243 landingPos) {
        class_1542 potion = new class_1542(
                level,
                landingPos.method_10216(),
                landingPos.method_10214(),
                landingPos.method_10215(),
                DreamspaceSpecialItems.staleLightPotion());
        potion.method_18799(class_243.field_1353);
        level.method_8649(potion);
    }

    /**
     * Spawns the named paper on the first tick the player has a class_1707 menu open.
     */
    private static void tickOfficesIdle(class_3222 player, DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground, EncounterSession session) {
        session.phase = EncounterPhase.OFFICES_IDLE;
        if (!(player.field_7512 instanceof class_1707)) {
            return;
        }

        spawnNamedPaper(player.method_51469(), officesUnderground.paperPos(), officesUnderground.paperName());
        session.phase = EncounterPhase.OFFICES_PAPER_SPAWNED;
    }

    /**
     * Waits until the paper is in the player's inventory before spawning the observer.
     */
    private static void tickOfficesPaperSpawned(class_3222 player, DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground, EncounterSession session) {
        if (!hasNamedPaper(player, officesUnderground.paperName())) {
            return;
        }

        DreamspaceObserverEntity observer = ensureOfficesObserver(player.method_51469(), officesUnderground, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.OFFICES_OBSERVER_WAITING_FOR_LOOK;
    }

    /**
     * Same radius and sight test as the timezones observer.
     */
    private static void tickOfficesObserverWaiting(class_3222 player,
                                                   DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                   EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        double maxDistance = officesUnderground.observerLookRadius() + TRIGGER_DISTANCE_EPSILON;
        if (player.method_19538().method_1025(observer.method_19538()) > maxDistance * maxDistance) {
            return;
        }
        if (!isInPlayerSight(player, observer, officesUnderground.observerSightDotThreshold())) {
            return;
        }

        session.startOfficesPreAttackDelay(officesUnderground.preAttackDelayTicks());
    }

    /**
     * When the delay ends, legs are spawned and start growing in the same tick.
     */
    private static void tickOfficesPreAttackDelay(class_3222 player,
                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                  EncounterSession session) {
        if (session.observer == null || session.observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.preAttackDelayTicksRemaining > 0) {
            session.preAttackDelayTicksRemaining--;
        }
        if (session.preAttackDelayTicksRemaining > 0) {
            return;
        }

        spawnOfficesLegs(player, officesUnderground, session);
        session.startOfficesLegExtension(officesUnderground.legGrowTicks());
    }

    /**
     * Example legGrowTicks 10: tick 1 gives progress 0.1, eased to 1 - 0.9³ ≈ 0.271, so the legs
     * cover most of their length early; at tick 10 the retraction starts.
     */
    private static void tickOfficesLegsExtending(class_3222 player,
                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                 EncounterSession session) {
        if (session.legChains.isEmpty()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legGrowTicksElapsed++;
        float progress = Math.min(1.0F, (float) session.legGrowTicksElapsed / session.legGrowTicksTotal);
        float easedProgress = easeOutCubic(progress);
        class_243 target = player.method_33571();
        updateOfficesLegChains(player.method_51469(), session, target, easedProgress);

        if (progress < 1.0F) {
            return;
        }

        startOfficesLegRetraction(player, officesUnderground, session);
    }

    /**
     * Example with the fixed 6 ticks: tick 3 gives progress 0.5 and smoothStep 0.5, so the player
     * is halfway along the pull. It ends on the last tick or once the player is within 1.35 blocks
     * of the observer.
     */
    private static void tickOfficesLegRetracting(class_3222 player,
                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                 EncounterSession session) {
        if (session.observer == null
                || session.observer.method_31481()
                || session.legChains.isEmpty()) {
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legRetractTicksElapsed++;
        float progress = Math.min(1.0F, (float) session.legRetractTicksElapsed / session.legRetractTicksTotal);
        double easedProgress = smoothStep(progress);
        class_243 nextFeetPos = session.playerPullStart.method_35590(session.playerPullTarget, easedProgress);
        player.method_14251(player.method_51469(), nextFeetPos.method_10216(), nextFeetPos.method_10214(), nextFeetPos.method_10215(), player.method_36454(), player.method_36455());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;

        class_243 target = player.method_33571();
        updateOfficesLegChains(player.method_51469(), session, target, 1.0F);

        if (progress < 1.0F && player.method_5829().method_1005().method_1022(session.observer.method_5829().method_1005()) > OFFICES_PULL_STOP_DISTANCE) {
            return;
        }

        performOfficesLegReturn(player, officesUnderground);
        session.discardObserver();
        session.phase = EncounterPhase.COMPLETE;
    }

    /**
     * Respawns the observer whenever it is missing or gone.
     */
    private static DreamspaceObserverEntity ensureOfficesObserver(class_3218 level,
                                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                                  EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnOfficesObserver(level, officesUnderground);
        return session.observer;
    }

    /**
     * Uses the ceiling pose only when the spawn succeeded.
     */
    private static DreamspaceObserverEntity spawnOfficesObserver(class_3218 level,
                                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground) {
        DreamspaceObserverEntity observer = spawnScriptedEntity(
                level,
                officesUnderground.observerPos(),
                officesUnderground.observerYaw(),
                officesUnderground.observerPitch(),
                DreamspaceObserverEntity.Appearance.BLACK,
                null);
        if (observer != null) {
            observer.setCeilingPose(true);
        }
        return observer;
    }

    /**
     * Drops a class_1802.field_8407 stack named paperName with no motion; hasNamedPaper later
     * matches it by that exact name.
     */
    private static void spawnNamedPaper(class_3218 level, class_243 pos, String paperName) {
        class_1799 paper = new class_1799(class_1802.field_8407);
        paper.method_7977(class_2561.method_43470(paperName).method_27694(style -> style.method_10978(false)));
        class_1542 itemEntity = new class_1542(level, pos.method_10216(), pos.method_10214(), pos.method_10215(), paper);
        itemEntity.method_18799(class_243.field_1353);
        level.method_8649(itemEntity);
    }

    /**
     * Replaces any old legs with one empty chain per leg around the observer's box centre, then
     * builds them at zero length.
     */
    private static void spawnOfficesLegs(class_3222 player,
                                         DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                         EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            return;
        }
        class_3218 level = player.method_51469();
        class_243 anchor = observer.method_5829().method_1005();
        class_243 target = player.method_33571();
        int legCount = officesUnderground.legCount();
        session.discardLegs();
        for (int index = 0; index < legCount; index++) {
            session.legChains.add(new ArrayList<>());
            session.legAnchors.add(anchor.method_1019(legAnchorOffset(index, legCount)));
        }
        updateOfficesLegChains(level, session, target, 0.0F);
    }

    /**
     * Example 4 legs: offsets (0.35,0,0), (0,0,0.35), (-0.35,0,0) and (0,0,-0.35).
     */
    private static class_243 legAnchorOffset(int index, int legCount) {
        if (legCount <= 1) {
            return class_243.field_1353;
        }
        double angle = (Math.PI * 2.0D * index) / legCount;
        double radius = 0.35D;
        return new class_243(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    /**
     * Example: a path of 10 blocks gives a maximum of 9.15, and progress 0.5 makes the leg 4.575
     * long.
     */
    private static void updateOfficesLegChains(class_3218 level, EncounterSession session, class_243 target, float progress) {
        for (int index = 0; index < session.legChains.size(); index++) {
            class_243 startAnchor = session.legAnchors.get(index);
            double fullPathLength = target.method_1022(startAnchor);
            double maxLength = Math.max(0.0D, fullPathLength - LEG_TIP_GAP);
            double activeLength = progress * maxLength;
            updateLegChain(
                    session.legChains.get(index),
                    level,
                    startAnchor,
                    target,
                    activeLength,
                    LEG_BASE_WIDTH,
                    LEG_TIP_WIDTH);
        }
    }

    /**
     * Example activeLength 30: three segments of 0 to 14, 14 to 28 and 28 to 30, with widths taken
     * from each end's fraction of the full path. Existing entities are reused and extras
     * discarded.
     */
    private static void updateLegChain(List<DreamspaceCeilingLegEntity> chain,
                                       class_3218 level,
                                       class_243 startAnchor,
                                       class_243 target,
                                       double activeLength,
                                       float baseWidth,
                                       float tipWidth) {
        class_243 toTarget = target.method_1020(startAnchor);
        double fullPathLength = toTarget.method_1033();
        if (fullPathLength <= 0.0001D || activeLength <= 0.01D) {
            discardSurplusLegSegments(chain, 0);
            return;
        }

        class_243 direction = toTarget.method_1021(1.0D / fullPathLength);
        activeLength = Math.min(activeLength, fullPathLength);
        // The leg is split into segments of at most 14 blocks each.
        int segmentCount = (int) Math.ceil(activeLength / LEG_SEGMENT_LENGTH);
        int placedIndex = 0;
        for (int index = 0; index < segmentCount; index++) {
            double segmentStartDist = index * LEG_SEGMENT_LENGTH;
            double segmentEndDist = Math.min((index + 1) * LEG_SEGMENT_LENGTH, activeLength);
            double segmentLength = segmentEndDist - segmentStartDist;
            if (segmentLength <= 0.01D) {
                continue;
            }

            class_243 segmentOrigin = startAnchor.method_1019(direction.method_1021(segmentStartDist));
            class_243 segmentEndOffset = direction.method_1021(segmentLength);
            float startFraction = (float) (segmentStartDist / fullPathLength);
            float endFraction = (float) (segmentEndDist / fullPathLength);
            float startWidth = class_3532.method_16439(startFraction, baseWidth, tipWidth);
            float endWidth = class_3532.method_16439(endFraction, baseWidth, tipWidth);

            DreamspaceCeilingLegEntity segment;
            if (placedIndex < chain.size()) {
                segment = chain.get(placedIndex);
            } else {
                segment = new DreamspaceCeilingLegEntity(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), level);
                chain.add(segment);
                level.method_8649(segment);
            }

            segment.method_5808(segmentOrigin.field_1352, segmentOrigin.field_1351, segmentOrigin.field_1350, 0.0F, 0.0F);
            segment.setEndOffset(segmentEndOffset);
            segment.setStartWidth(startWidth);
            segment.setEndWidth(endWidth);
            placedIndex++;
        }

        discardSurplusLegSegments(chain, placedIndex);
    }

    /**
     * Removes from the end of the chain and discards each removed segment still live.
     */
    private static void discardSurplusLegSegments(List<DreamspaceCeilingLegEntity> chain, int keepCount) {
        while (chain.size() > keepCount) {
            DreamspaceCeilingLegEntity segment = chain.remove(chain.size() - 1);
            if (segment != null && !segment.method_31481()) {
                segment.method_31472();
            }
        }
    }

    private static void startOfficesLegRetraction(class_3222 player,
                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                  EncounterSession session) {
        // Rare outcome: an anvil drops in place of the observer and the encounter ends.
        if (session.observer != null && player.method_6051().method_43048(OFFICES_ANVIL_DEATH_CHANCE) == 0) {
            dropOfficesAnvil(player.method_51469(), session.observer.method_19538());
            player.field_6037 = true;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The hit comes before the pull, and its damage source is the observer.
        if (officesUnderground.damage() > 0.0F && session.observer != null) {
            player.method_5643(player.method_48923().method_48812(session.observer), officesUnderground.damage());
        }

        // The pull target sits the player's height plus 0.1 below the observer's box centre, so
        // the head ends just under that centre.
        class_243 observerCenter = session.observer.method_5829().method_1005();
        class_243 pullTarget = observerCenter.method_1023(0.0D, player.method_17682() + 0.1D, 0.0D);
        session.startOfficesLegRetraction(OFFICES_LEG_RETRACT_TICKS, player.method_19538(), pullTarget);
    }

    /**
     * 1 - (1 - p)³ after clamping; 0.5 gives 0.875.
     */
    private static float easeOutCubic(float progress) {
        float remaining = 1.0F - class_3532.method_15363(progress, 0.0F, 1.0F);
        return 1.0F - (remaining * remaining * remaining);
    }

    /**
     * 3p² - 2p³ after clamping; 0.25 gives 0.15625.
     */
    private static double smoothStep(double progress) {
        progress = class_3532.method_15350(progress, 0.0D, 1.0D);
        return progress * progress * (3.0D - 2.0D * progress);
    }

    /**
     * Drops a copy of the paper where the player left, but only when the return succeeded and
     * someone is still in that dimension.
     */
    private static void performOfficesLegReturn(class_3222 player,
                                                DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground) {
        class_3218 originalLevel = player.method_51469();
        class_5321<class_1937> originalDimension = originalLevel.method_27983();
        class_243 paperDropPos = player.method_19538();
        player.field_6037 = true;
        if (RealitySlipManager.returnFromDreamspace(player)
                && hasPlayerInDimension(player.method_5682(), originalDimension)) {
            spawnNamedPaper(originalLevel, paperDropPos, officesUnderground.paperName());
        }
    }

    /**
     * Spawns a falling anvil at the observer's block and places it at the exact drop position.
     */
    private static void dropOfficesAnvil(class_3218 level, class_243 dropPos) {
        class_2338 anvilPos = class_2338.method_49638(dropPos);
        class_1540 anvil = class_1540.method_40005(level, anvilPos, class_2246.field_10535.method_9564());
        anvil.method_5808(dropPos.method_10216(), dropPos.method_10214(), dropPos.method_10215(), 0.0F, 0.0F);
        anvil.method_6965(OFFICES_ANVIL_DAMAGE_PER_DISTANCE, OFFICES_ANVIL_MAX_DAMAGE);
        anvil.method_49181();
    }

    /**
     * Searches field_7547 and then field_7544 of the inventory.
     */
    private static boolean hasNamedPaper(class_3222 player, String paperName) {
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the exact item, a custom name and an exact string match.
     */
    private static boolean isNamedPaper(class_1799 stack, String paperName) {
        return stack.method_31574(class_1802.field_8407)
                && stack.method_7938()
                && stack.method_7964().getString().equals(paperName);
    }

    /**
     * Respawns the timezones observer whenever it is missing or gone.
     */
    private static DreamspaceObserverEntity ensureTimezonesObserver(class_3218 level,
                                                                    DreamspaceEncounter.TimezonesEncounter timezones,
                                                                    EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnScriptedEntity(
                level,
                timezones.observerPos(),
                timezones.observerYaw(),
                timezones.observerPitch(),
                DreamspaceObserverEntity.Appearance.TIMEZONES_OBSERVER,
                "TIMEZONES Observer");
        return session.observer;
    }

    /**
     * Same search as hasNamedPaper with the clock-in name.
     */
    private static boolean hasClockInPaper(class_3222 player, String clockInItemName) {
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isNamedPaper.
     */
    private static boolean isClockInPaper(class_1799 stack, String clockInItemName) {
        return stack.method_31574(class_1802.field_8407)
                && stack.method_7938()
                && stack.method_7964().getString().equals(clockInItemName);
    }

    /**
     * The sound is looked up by id and skipped if the registry has none.
     */
    private static void playClockInSound(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones) {
        class_7923.field_41172.method_17966(timezones.clockInSound()).ifPresent(sound ->
                player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15256, 1.0F, 1.0F));
    }

    /**
     * Same lookup as playClockInSound with the break sound id.
     */
    private static void playTimezonesShatterSound(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones) {
        class_7923.field_41172.method_17966(timezones.endRodBreakSound()).ifPresent(sound ->
                player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15256, 1.0F, 1.0F));
    }

    /**
     * Visits every position of the inclusive box, copying it with method_10062, and calls
     * method_22352 with false on each class_2246.field_10455 block.
     */
    private static void breakEndRods(class_3218 level, DreamspaceEncounter.BlockBounds bounds) {
        for (class_2338 pos : class_2338.method_10097(bounds.min(), bounds.max())) {
            class_2338 immutablePos = pos.method_10062();
            if (level.method_8320(immutablePos).method_27852(class_2246.field_10455)) {
                level.method_22352(immutablePos, false);
            }
        }
    }

    /**
     * Stops 0.9 blocks short horizontally; at speed 0.4 and 1.1 blocks away it moves 0.2.
     */
    private static void moveDreamcatcherTowardPlayer(DreamspaceObserverEntity dreamcatcher,
                                                     class_3222 player,
                                                     double speed) {
        class_243 delta = player.method_19538().method_1020(dreamcatcher.method_19538());
        class_243 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.method_1033();
        if (distance <= 0.001D) {
            dreamcatcher.method_18799(class_243.field_1353);
            return;
        }

        double stepDistance = Math.min(speed, Math.max(0.0D, distance - 0.9D));
        if (stepDistance <= 0.0D) {
            dreamcatcher.method_18799(class_243.field_1353);
            return;
        }

        class_243 movement = horizontalDelta.method_1029().method_1021(stepDistance);
        dreamcatcher.method_18799(movement);
        dreamcatcher.method_5784(class_1313.field_6308, movement);
    }

    /**
     * Squared 3D distance against the squared range.
     */
    private static boolean isWithinAttackRange(DreamspaceObserverEntity dreamcatcher, class_3222 player, double attackRange) {
        return dreamcatcher.method_19538().method_1025(player.method_19538()) <= attackRange * attackRange;
    }

    /**
     * Damage is capped to leave at least 1 health: with 6 health and 10 damage it deals 5, with 1
     * health none. The player is then returned.
     */
    private static void performDreamcatcherHit(class_3222 player,
                                               DreamspaceObserverEntity dreamcatcher,
                                               DreamspaceEncounter.TimezonesEncounter timezones) {
        float nonLethalDamage = Math.min(timezones.dreamcatcherDamage(), Math.max(0.0F, player.method_6032() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.method_5643(player.method_48923().method_48812(dreamcatcher), nonLethalDamage);
        }
        player.field_6037 = true;
        RealitySlipManager.returnFromDreamspace(player);
    }

    /**
     * Example stepTicks 10: tick 5 gives progress 0.5, eased to 0.5. The pink lone house then gets
     * a fall grace; other encounters complete.
     */
    private static void stepObserver(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.stepTicksElapsed++;
        double progress = Math.min(1.0D, (double) session.stepTicksElapsed / session.stepTicksTotal);
        double easedProgress = progress * progress * (3.0D - 2.0D * progress);
        class_243 nextPos = session.stepStart.method_35590(session.stepTarget, easedProgress);
        // The observer is moved by the delta to the eased point with method_5784 rather than
        // teleported.
        class_243 delta = nextPos.method_1020(observer.method_19538());
        observer.method_18799(delta);
        observer.method_5784(class_1313.field_6308, delta);

        if (progress >= 1.0D) {
            observer.method_18799(class_243.field_1353);
            observer.method_5875(true);
            if (PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
                session.startPinkLoneHouseFallGrace();
            } else {
                session.phase = EncounterPhase.COMPLETE;
            }
        }
    }

    /**
     * Falling more than a block below the trigger height ends the encounter quietly; otherwise a
     * dreamcatcher replaces the observer.
     */
    private static void tickPinkLoneHouseFallGrace(class_3222 player,
                                                   DreamspaceEncounter encounter,
                                                   EncounterSession session) {
        if (player.method_23318() < encounter.triggerPos().method_10214() - PINK_LONE_HOUSE_FALL_THRESHOLD) {
            session.discardMainObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
            return;
        }

        class_243 fallbackPos = session.observer == null || session.observer.method_31481()
                ? encounter.stepToPos()
                : session.observer.method_19538();
        session.discardMainObserver();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                player.method_51469(),
                fallbackPos,
                encounter.revealYaw(),
                0.0F,
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        dreamcatcher.method_23667(class_1268.field_5808, true);
        session.phase = EncounterPhase.PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING;
    }

    /**
     * Charges at 0.35 and hits within 1.8 with non-lethal damage, then returns the player.
     */
    private static void tickPinkLoneHouseDreamcatcher(class_3222 player,
                                                      DreamspaceEncounter encounter,
                                                      EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, PINK_LONE_HOUSE_DREAMCATCHER_SPEED);

        if (!isWithinAttackRange(dreamcatcher, player, PINK_LONE_HOUSE_DREAMCATCHER_RANGE)) {
            return;
        }

        float nonLethalDamage = Math.min(encounter.damage(), Math.max(0.0F, player.method_6032() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.method_5643(player.method_48923().method_48812(dreamcatcher), nonLethalDamage);
        }
        player.field_6037 = true;
        session.hitApplied = true;
        session.phase = EncounterPhase.COMPLETE;
        RealitySlipManager.returnFromDreamspace(player);
    }

    /**
     * Sets yaw only; pitch is left unchanged.
     */
    private static void facePlayer(DreamspaceObserverEntity observer, class_3222 player) {
        class_243 delta = player.method_19538().method_1020(observer.method_19538());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0D);
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
    }

    /**
     * Drops the vertical part of a vector.
     */
    private static class_243 horizontal(class_243 vector) {
        return new class_243(vector.method_10216(), 0.0, vector.method_10215());
    }

    /**
     * Per-player sessions are dropped only when COMPLETE with no live entity; a later tick
     * recreates one from IDLE.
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

    /**
     * A dimension with no players discards everything, even mid-sequence.
     */
    private static void tickOrphanedDystopicSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = DYSTOPIC_SESSIONS.entrySet().iterator();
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
            }
        }
    }

    /**
     * If the target left, a live dreamcatcher goes to the first player remaining, who must look at
     * it; without one the session returns to TIMEZONES_OBSERVER_IDLE.
     */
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

    /**
     * If the target left, a live dreamcatcher goes straight to the first remaining player;
     * otherwise the session resets to IDLE.
     */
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
                session.spectatorOriginalNoGravity.clear();
                iterator.remove();
                continue;
            }

            if (session.currentTargetPlayerId != null
                    && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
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

    /**
     * A new chase target gets a distance recomputed from the real distance, which may be larger
     * than before.
     */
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

    /**
     * No completion check: these sessions live while any player is in the dimension.
     */
    private static void tickOrphanedWhirlGapSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = WHIRL_GAP_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            if (hasPlayerInDimension(server, entry.getKey().dimension())) {
                continue;
            }

            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Same rule as the whirl gap sweep.
     */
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

    /**
     * Resets a session once its dimension has no live, non-method_7325 player.
     */
    private static void tickOrphanedStillLifeEscapeSessions(MinecraftServer server) {
        Iterator<Map.Entry<DystopicEncounterKey, StillLifeEscapeSession>> iterator = STILL_LIFE_ESCAPE_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry = iterator.next();
            if (hasStillLifeEscapeParticipant(server, entry.getKey().dimension())) {
                continue;
            }

            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Dead or method_7325 players do not count as participants.
     */
    private static boolean hasStillLifeEscapeParticipant(MinecraftServer server, class_5321<class_1937> dimension) {
        class_3218 level = server.method_3847(dimension);
        return level != null && level.method_18456().stream().anyMatch(player -> player.method_5805() && !player.method_7325());
    }

    /**
     * Cancels drags without moving players, clears guidance, and resets the authored entity;
     * offline players only lose their drag flag.
     */
    private static void resetStillLifeEscape(MinecraftServer server, DystopicEncounterKey key, StillLifeEscapeSession session) {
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
     * First authored entry with a matching id, or null.
     */
    private static DreamspaceWorld.AuthoredStillLife findAuthoredStillLifeMetadata(DreamspaceWorld world, String stillLifeId) {
        return world.authoredStillLifes().stream()
                .filter(candidate -> candidate.id().equals(stillLifeId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Stops the chase, turns the eyes off and puts the entity back at its authored pose.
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

    /**
     * Scans the server's whole player list.
     */
    private static boolean hasPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_51469().method_27983().equals(dimension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when no target is set.
     */
    private static boolean isCurrentTarget(class_3222 player, EncounterSession session) {
        return session.currentTargetPlayerId != null && session.currentTargetPlayerId.equals(player.method_5667());
    }

    /**
     * False for offline players.
     */
    private static boolean targetIsInDimension(MinecraftServer server, UUID playerId, class_5321<class_1937> dimension) {
        class_3222 player = server.method_3760().method_14602(playerId);
        return player != null && player.method_51469().method_27983().equals(dimension);
    }

    /**
     * Order follows the server's player list.
     */
    private static class_3222 firstOtherPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension, UUID excludedPlayerId) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!player.method_5667().equals(excludedPlayerId) && player.method_51469().method_27983().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * First player in the dimension, in server list order.
     */
    private static class_3222 firstPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_51469().method_27983().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Restores shared flags first, since the id-based cleanup removes the state those restores
     * read.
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
     * Shared sessions keep running but forget this player's per-player data; SESSIONS entries of
     * the player are discarded with their entities.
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

    /**
     * Releases the player from the church alternate and spectator roles and restores lost homes
     * flags.
     */
    private static void clearSharedPlayerState(class_3222 player) {
        for (EncounterSession session : UNAUTHORIZED_SESSIONS.values()) {
            if (session.phase == EncounterPhase.UNAUTHORIZED_ALTERNATE_BOUND && isCurrentTarget(player, session)) {
                restoreUnauthorizedPlayerMovement(player, session);
            }
        }
        restoreSpectatorIfNeeded(player, TIMEZONES_SESSIONS);
        restoreSpectatorIfNeeded(player, UNAUTHORIZED_SESSIONS);
        restoreSpectatorIfNeeded(player, DYSTOPIC_SESSIONS);
        restoreLostHomesPlayerFlags(player);
    }

    /**
     * Restores flags, then drops the player's lost homes state and chaser.
     */
    private static void clearLostHomesPlayer(class_3222 player) {
        restoreLostHomesPlayerFlags(player);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(player.method_5667());
            if (state != null) {
                state.discardStillLife();
            }
        }
    }

    /**
     * Sends the drag stop and clears the drag flag even when no drag was running.
     */
    private static void restoreLostHomesPlayerFlags(class_3222 player) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.get(player.method_5667());
            if (state != null && state.balconyOriginalNoGravity != null) {
                player.method_5875(state.balconyOriginalNoGravity);
                state.balconyOriginalNoGravity = null;
                player.method_18799(class_243.field_1353);
                player.method_38785();
                player.field_6037 = true;
            }
        }
    }

    /**
     * Stops any snatch, restores gravity if snatching, and frees the chase target.
     */
    private static void clearStillLifeEscapePlayer(class_3222 player) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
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
     * Only sessions that recorded this player change anything.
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

    /**
     * Server stop: discards all entities, resets still-life escape sessions to their authored
     * poses, and empties every map.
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
}
