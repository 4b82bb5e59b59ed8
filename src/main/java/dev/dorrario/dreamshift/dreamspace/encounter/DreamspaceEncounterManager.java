package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3916;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinates Dreamspace encounters: ticks every scripted encounter of the player's loaded
 * Dreamspace world and keeps the per-player and per-dimension sessions.
 */
public final class DreamspaceEncounterManager {

    private record PlayerEncounterKey(UUID playerId, class_2960 encounterId) {}

    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {}

    private record PendingDreamspaceExitDoor(class_5321<class_1937> dimension, class_2338 doorPos, class_2248 doorBlock) {}

    /**
     * Shared escape state for one still life in one dimension. lastSharedTick starts at
     * Long.MIN_VALUE, so it matches no real tick number until one is recorded.
     */
    private static final class StillLifeEscapeSession {
        private final class_2960 worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(class_2960 worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }
    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    private static final int PINK_LONE_HOUSE_FALL_GRACE_TICKS = 20;
    private static final double PINK_LONE_HOUSE_FALL_THRESHOLD = 1.0;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_SPEED = 0.35;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_RANGE = 1.8;
    private static final double OFFICES_PULL_STOP_DISTANCE = 1.35;
    /**
     * TRIGGER_DISTANCE_EPSILON is an eighth of a block, 0.125.
     */
    private static final double TRIGGER_DISTANCE_EPSILON = 0.125;
    private static final double LEG_SEGMENT_LENGTH = 14.0;
    private static final double LEG_TIP_GAP = 0.85;
    private static final int OFFICES_LEG_RETRACT_TICKS = 6;
    private static final int OFFICES_ANVIL_DEATH_CHANCE = 1000;
    private static final float OFFICES_ANVIL_DAMAGE_PER_DISTANCE = 10.0f;
    private static final int OFFICES_ANVIL_MAX_DAMAGE = 200;
    /**
     * One sixteenth of a block. The leg is 2 pixels wide at its base, 0.125, and half a pixel at
     * its tip, 0.03125.
     */
    private static final float BLOCK_PIXEL = 0.0625f;
    private static final float LEG_BASE_WIDTH = BLOCK_PIXEL * 2.0f;
    private static final float LEG_TIP_WIDTH = BLOCK_PIXEL * 0.5f;
    private static final double HITCHHIKER_ENDPOINT_THRESHOLD = 0.35;
    private static final int HITCHHIKER_CHASE_MIN_DISTANCE = 1;
    private static final int HITCHHIKER_COUNTDOWN_STEP_TICKS = 20;
    /**
     * 20 * 20 ticks is 20 seconds at the standard 20 ticks per second.
     */
    private static final int HITCHHIKER_MESSAGE_ESCALATION_TICKS = 20 * 20;
    private static final int TIMEZONES_GUIDANCE_FLASH_TICKS = 20;
    /**
     * 20 * 5 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int UNSCRIPTED_GUIDANCE_TICKS = 20 * 5;
    private static final double WHIRL_GAP_ENDPOINT_THRESHOLD = 0.10;
    private static final double LOST_HOMES_STILL_LIFE_MIN_SPAWN_DISTANCE = 16.0;
    private static final List<class_2338> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();
    private static final class_2960 PINK_LONE_HOUSE_ENCOUNTER_ID = new class_2960("dreamshift", "pink_lone_house_observer_reveal");
    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = {
        "Hey.",
        "You headed anywhere?",
        "Could really use a ride.",
        "Been walking for a while.",
        "Road's longer than it looks.",
    };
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
     * Static maps shared by the whole server. They are emptied when the server stops, so no
     * session carries over to the next server start in the same process.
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
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private DreamspaceEncounterManager() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceEncounterManager::tick);
        PlayerEvent.OPEN_MENU.register(DreamspaceEncounterManager::onOpenMenu);
        PlayerEvent.CLOSE_MENU.register(DreamspaceEncounterManager::onCloseMenu);
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof class_3222 serverPlayer) {
                armDreamspaceExitDoor(serverPlayer, pos);
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(DreamspaceEncounterManager::clearPlayer);
        // A dimension change drops every pending lectern and exit-door arm and each flow's
        // per-player state, even when the move is between two Dreamspace dimensions, so a lectern
        // opened or a door clicked in one dimension can never fire in another. Encounter sessions
        // are cleared only when the new level is outside Dreamspace.
        PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> {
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
            // Moving between Dreamspace dimensions keeps this player's encounter sessions; leaving
            // Dreamspace clears them all.
            if (!DreamspaceDimensions.isDreamspaceDimension(newLevel)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamspaceEncounterManager::clear);
    }

    /**
     * Only the menu type checked here arms the lectern; any other menu is ignored, on opening and
     * on closing alike.
     */
    private static void onOpenMenu(class_1657 player, class_1703 menu) {
        if (player instanceof class_3222 serverPlayer && menu instanceof class_3916) {
            armUnauthorizedChurchLectern(serverPlayer);
        }
    }

    private static void onCloseMenu(class_1657 player, class_1703 menu) {
        if (player instanceof class_3222 serverPlayer && menu instanceof class_3916) {
            onUnauthorizedChurchBookClosed(serverPlayer);
        }
    }

    /**
     * Remembers the first unauthorized-church encounter of the player's loaded world as pending.
     * Nothing starts until the book is closed; if no encounter qualifies, no entry is recorded.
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
     * Outside Dreamspace the pending entry is dropped so it cannot fire later. The entry is
     * removed before the world lookup, so one close uses it up even when the world is gone or the
     * encounter id no longer matches.
     */
    public static void onUnauthorizedChurchBookClosed(class_3222 serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.method_51469().method_27983())) {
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
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (!encounter.id().equals(pendingEncounterId)) {
                continue;
            }
            // Observers start only from IDLE or COMPLETE. Closing the book again while the
            // sequence runs changes neither the target nor the phase, and a finished sequence can
            // be started again.
            if (encounter.isUnauthorizedChurchScripted() && !encounter.unauthorizedChurch().isEmpty()) {
                // The session is keyed by dimension, not player, so every player in the same
                // dimension shares it, and the last player to start it becomes its target.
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
     * Runs once per server tick, after the server's own tick. Exit doors are ticked before any
     * player, then each player in Dreamspace drives the encounters of the world loaded for them,
     * and the orphaned-session passes run last, after every live player has had a chance to claim
     * or advance a session this tick.
     */
    private static void tick(MinecraftServer server) {
        tickPendingDreamspaceExitDoors(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            // A player outside Dreamspace has all guidance, tooltips and sessions cleared on every
            // tick, so state left by a teleport that bypassed the dimension-change event is still
            // removed within one tick.
            if (!DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
                clearTaskGuidance(player);
                clearUnscriptedGuidance(player);
                clearArrivalTooltip(player);
                clearPlayer(player.method_5667());
                continue;
            }

            Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
            // With no loaded world the player's state is left untouched rather than cleared, so a
            // world that is still loading does not reset progress.
            if (loadedWorld.isEmpty()) {
                continue;
            }

            DreamspaceWorld world = loadedWorld.get();
            if (world.arrivalTooltip().isEmpty()) {
                clearArrivalTooltip(player);
            }
            // A world without encounters shows either its arrival tooltip or the generic
            // unscripted guidance, never both. Task guidance is cleared because no encounter can
            // own it.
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
            // Any encounter at all suppresses the unscripted guidance, even if no branch below
            // matches it.
            clearUnscriptedGuidance(player);

            // The branches are exclusive and tested in this order, so an encounter that reports
            // more than one kind is ticked only as the first kind that matches. An encounter
            // matching none of them is skipped.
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
            tickArrivalTooltip(player, world);
        }

        // The orphaned passes run after every player has ticked, so a session whose player left or
        // changed world this tick can still be wound down even though no player reached it.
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
     * Observer sessions are kept per player and encounter, unlike the other kinds, which are
     * shared per dimension. Pink lone house guidance is refreshed after every phase step,
     * including a step that ends the session.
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
        updatePinkLoneHouseGuidance(player, encounter, session);
    }

    /**
     * Keyed by dimension and encounter, so all players in one dimension share one timezones
     * sequence. An encounter with no timezones data is skipped without creating a session.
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
            // IDLE and TIMEZONES_OBSERVER_IDLE share a handler, so a new session and a reset one
            // behave the same way. Any player may start the sequence from these phases.
            case IDLE, TIMEZONES_OBSERVER_IDLE -> tickTimezonesObserverIdle(player, timezones.get(), session);
            case TIMEZONES_OBSERVER_WAITING -> tickTimezonesObserverWaiting(player, timezones.get(), session);
            case TIMEZONES_COUNTDOWN_STARTED -> tickTimezonesCountdown(player, timezones.get(), session);
            case TIMEZONES_BREAKING_END_RODS -> runTimezonesTransition(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK -> tickTimezonesDreamcatcherWaiting(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_ATTACKING -> tickTimezonesDreamcatcherAttacking(player, timezones.get(), session);
            // A timezones session found in another encounter kind's phase is ended. COMPLETE and
            // TIMEZONES_RETURNING_PLAYER fall to the default and are left unchanged here.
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
        // Guidance is refreshed after the phase step, so it reflects any change made this tick.
        updateTimezonesGuidance(player, session);
    }
}
