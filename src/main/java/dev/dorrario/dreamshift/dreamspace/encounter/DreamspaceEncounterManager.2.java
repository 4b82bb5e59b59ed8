package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEncounterManager {
    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = {
            "Hey.",
            "You headed anywhere?",
            "Could really use a ride.",
            "Been walking for a while.",
            "Road's longer than it looks."
    };
    private static final String[] HITCHHIKER_ESCALATION_MESSAGES = {
            "You saw me.",
            "You can stop.",
            "Why aren't you stopping?",
            "I've been waiting.",
            "Pick me up.",
            "Stop ignoring me.",
            "I said stop."
    };
    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();

    private record PlayerEncounterKey(UUID playerId, class_2960 encounterId) {
    }
    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {
    }

    private static void tickDystopicRuinsEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.DystopicRuinsEncounter> dystopicRuins = encounter.dystopicRuins();
        if (dystopicRuins.isEmpty()) {
            return;
        }
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        // Dystopic sessions are keyed by dimension, so all players there share one session and
        // phase.
        EncounterSession session = DYSTOPIC_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        switch (session.phase) {
            case IDLE, DYSTOPIC_OBSERVER_IDLE -> tickDystopicObserverIdle(player, dystopicRuins.get(), session);
            case DYSTOPIC_HOLDING_REBIRTH -> tickDystopicHoldingRebirth(player, dystopicRuins.get(), session);
            // A phase that belongs to another encounter means the session is in a state this
            // encounter cannot handle, so it is ended.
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
        // Guidance is updated after the phase step, so it sees the phase chosen on this tick,
        // including completion.
        updateDystopicRuinsGuidance(player, session);
    }

    private static void tickOfficesUndergroundEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.OfficesUndergroundEncounter> officesUnderground = encounter.officesUnderground();
        if (officesUnderground.isEmpty()) {
            return;
        }
        PlayerEncounterKey key = new PlayerEncounterKey(player.method_5667(), encounter.id());
        // Offices sessions are keyed per player, so each player runs their own copy of the
        // encounter.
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

    private static void tickRoute66HitchhikerEncounter(class_3222 player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.Route66HitchhikerEncounter> hitchhikerEncounter = encounter.route66Hitchhiker();
        if (hitchhikerEncounter.isEmpty()) {
            return;
        }
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        EncounterSession session = HITCHHIKER_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        // One hitchhiker session is shared by every player in a dimension; the first player ticked
        // becomes the target, and other players skip the tick until the target changes.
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

    private static void tickHitchhikerActive(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        // The IDLE phase is moved to HITCHHIKER_ACTIVE on the first tick so later ticks go through
        // the same case.
        session.phase = EncounterPhase.HITCHHIKER_ACTIVE;
        DreamspaceObserverEntity hitchhiker = ensureHitchhiker(player.method_51469(), hitchhikerEncounter, session);
        if (hitchhiker == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        tickHitchhikerPatrol(hitchhiker, hitchhikerEncounter, session);
        // The hitchhiker is held to the height of point A after each move, so the road is treated
        // as flat at that height.
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().method_10214());
        session.encounterTicksElapsed++;
        // The first message waits a full interval (e.g. interval 60 sends at ticks 60, 120,
        // 180...), and lastMessageTick starting at 0 makes the two checks agree on that first
        // send.
        if (session.encounterTicksElapsed >= hitchhikerEncounter.messageIntervalTicks()
                && session.encounterTicksElapsed - session.lastMessageTick >= hitchhikerEncounter.messageIntervalTicks()) {
            sendHitchhikerChatMessage(player, session);
            session.lastMessageTick = session.encounterTicksElapsed;
        }
        if (session.encounterTicksElapsed < hitchhikerEncounter.escalationTicks()) {
            return;
        }
        // Once escalation time passes, the patrolling hitchhiker is removed before the countdown
        // starts; beginHitchhikerChase brings one back for the chase.
        session.discardMainObserver();
        player.method_43496(class_2561.method_43470("Fine."));
        session.startHitchhikerCountdown(hitchhikerEncounter.countdownTicks());
    }

    private static void tickHitchhikerCountdown(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }
        int elapsed = hitchhikerEncounter.countdownTicks() - session.countdownTicksRemaining;
        // Countdown steps are whole seconds of 20 ticks; step 1 to 5 prints 5 down to 1, each at
        // most once, because hitchhikerCountdownStepSent only grows.
        int stepIndex = elapsed / 20;
        // Steps past 5 print nothing, so a countdownTicks longer than 100 leaves a silent gap
        // before the chase, and one shorter than 100 skips the last numbers.
        if (stepIndex > session.hitchhikerCountdownStepSent && stepIndex >= 1 && stepIndex <= 5) {
            session.hitchhikerCountdownStepSent = stepIndex;
            player.method_43496(class_2561.method_43470(String.valueOf(6 - stepIndex)));
        }
        if (session.countdownTicksRemaining > 0) {
            return;
        }
        beginHitchhikerChase(player, hitchhikerEncounter, session);
    }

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
        // The time floor drops by one block every 8 chase ticks from the start distance, so a
        // chase starting at 40 cannot show more than 30 after 80 ticks, even if the player outruns
        // the hitchhiker.
        int timeFloor = Math.max(1, session.hitchhikerChaseStartDistance - session.chaseTicksElapsed / 8);
        int nextDisplay = Math.min(actualDisplay, timeFloor);
        // Clamping to the last shown value keeps the overlay from ever counting back up, so an
        // overlay is sent only when the number falls.
        nextDisplay = Math.min(nextDisplay, session.hitchhikerDisplayedDistance);
        if (nextDisplay != session.hitchhikerDisplayedDistance) {
            session.hitchhikerDisplayedDistance = nextDisplay;
            sendHitchhikerDistanceOverlay(player, nextDisplay);
        }
        // Capture is driven by the shown number, not the real distance, so the time floor alone
        // ends the chase once it reaches 1.
        if (session.hitchhikerDisplayedDistance <= 1) {
            // The level is read before the player leaves Dreamspace, because the search for the
            // next target must use the dimension the chase took place in.
            class_3218 originalLevel = player.method_51469();
            // The hitchhiker is discarded before the transfer so it does not stay behind in the
            // old dimension.
            session.discardMainObserver();
            if (!tryHitchhikerCaptureReroute(player, hitchhikerEncounter)) {
                RealitySlipManager.returnFromDreamspace(player);
            }
            continueHitchhikerForRemainingPlayers(player, originalLevel, hitchhikerEncounter, session);
        }
    }

    private static boolean tryHitchhikerCaptureReroute(
            class_3222 player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter) {
        Optional<class_2960> targetWorld = hitchhikerEncounter.captureRerouteWorld();
        // A missing world or a chance of 0 or less never reroutes; otherwise the draw in [0, 1)
        // reroutes when it falls below the chance, so a chance of 1 or more always tries.
        if (targetWorld.isEmpty() || hitchhikerEncounter.captureRerouteChance() <= 0.0D
                || player.method_6051().method_43058() >= hitchhikerEncounter.captureRerouteChance()) {
            return false;
        }
        // When the glitched dive cannot start, this returns false and the caller wakes the player
        // instead, so a caught player always leaves the encounter one way or the other.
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

    private static void continueHitchhikerForRemainingPlayers(
            class_3222 caughtPlayer,
            class_3218 originalLevel,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        MinecraftServer server = caughtPlayer.method_5682();
        // With no server or no other player left in the dimension, the session is marked complete
        // and keeps no target.
        class_3222 nextPlayer = server == null
                ? null
                : firstOtherPlayerInDimension(server, originalLevel.method_27983(), caughtPlayer.method_5667());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.currentTargetPlayerId = nextPlayer.method_5667();
        // The chase restarts at once against the next player, without the patrol or countdown
        // phases.
        beginHitchhikerChase(nextPlayer, hitchhikerEncounter, session);
    }

    private static DreamspaceObserverEntity ensureHitchhiker(
            class_3218 level,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session) {
        // A removed observer is replaced, so the hitchhiker respawns at point A and starts walking
        // toward B again.
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnHitchhiker(level, hitchhikerEncounter.pointA(), hitchhikerEncounter.pointAYaw(), hitchhikerEncounter.pointAPitch());
        session.hitchhikerWalkingToB = true;
        return session.observer;
    }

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
        // Returns null when the level refuses the spawn; the caller then marks the encounter
        // complete.
        return level.method_8649(hitchhiker) ? hitchhiker : null;
    }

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
        // Within 0.35 blocks of the endpoint the hitchhiker turns around, faces the endpoint yaw
        // and stops for this tick.
        if (distance <= 0.35D) {
            session.hitchhikerWalkingToB = !session.hitchhikerWalkingToB;
            hitchhiker.method_36456(endpointYaw);
            hitchhiker.method_5847(endpointYaw);
            hitchhiker.method_5636(endpointYaw);
            hitchhiker.method_18799(class_243.field_1353);
            return;
        }
        // The step is capped at the remaining distance so the walk never overshoots the endpoint.
        class_243 step = horizontalDelta.method_1029().method_1021(Math.min(hitchhikerEncounter.walkSpeed(), distance));
        // Vertical velocity is kept so only horizontal motion is replaced.
        hitchhiker.method_18799(new class_243(step.method_10216(), hitchhiker.method_18798().method_10214(), step.method_10215()));
        hitchhiker.method_5784(class_1313.field_6308, step);
        // Yaw from atan2(-x, z) gives 0 when moving toward +z and 90 toward -x, matching the
        // facing used for the endpoints.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
        hitchhiker.method_36456(travelYaw);
        hitchhiker.method_5847(travelYaw);
        hitchhiker.method_5636(travelYaw);
    }

    private static void sendHitchhikerChatMessage(class_3222 player, EncounterSession session) {
        // Progress reaches 1 at 400 ticks: below 140 ticks only friendly lines, from 140 to 279
        // friendly and escalating lines alternate by message index, then only escalating lines.
        float progress = class_3532.method_15363(session.encounterTicksElapsed / 400.0F, 0.0F, 1.0F);
        String message;
        if (progress < 0.35F) {
            // The index is shared between both lists and taken modulo each length, so each list
            // cycles on its own as the index grows.
            message = HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length];
        } else if (progress < 0.7F) {
            message = session.messageIndex % 2 == 0
                    ? HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length]
                    : HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
        } else {
            message = HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
        }
        session.messageIndex++;
        player.method_43496(class_2561.method_43470(message));
    }
}
