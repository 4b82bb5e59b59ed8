/*
 * Moves a player who tries to wake from the Journey's Station dreamspace, by a fatal fall or void
 * damage, into the Angelic Station dreamspace and runs a timed scripted encounter there with a
 * spawned observer. Per-player state lives in the static SESSIONS map, and init must run once to
 * register the return policy and the tick, quit, dimension-change and server-stopping hooks. The
 * transfer waits until Angelic Station is installed and loaded, and each server tick retries it
 * while a wake is pending. Once the player is in Angelic Station, each tick advances the session
 * through arrival tooltip, approach, dialogue with clickable choices checked by
 * handleDialogueChoice, a warning and an attack. The attack's hit returns the player from the
 * dreamspace and removes the session.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7439;
import net.minecraft.server.MinecraftServer;

public final class JourneyAngelicStationFlow {
    public static final class_2960 JOURNEYS_STATION_ID = Dreamshift.id("journeys_station");
    public static final class_2960 ANGELIC_STATION_ID = Dreamshift.id("angelic_station");

    /**
     * Ticks the arrival action-bar text is repeated. At the standard 20 server ticks per second
     * this is 5 seconds.
     */
    private static final int TOOLTIP_TICKS = 100;
    /**
     * The deadline starts when the situation begins, so it also runs through the tooltip and
     * approach phases. 2000 ticks is 100 seconds. With the warning at 800 remaining, the wake
     * prompt appears after 1200 ticks unless the crash was learned earlier.
     */
    private static final int DEADLINE_TICKS = 20 * 100;
    private static final int WARNING_REMAINING_TICKS = 20 * 40;
    /**
     * beginAttack sets this count and tickAttacking swings on the call that sees 4. It then counts
     * down 4, 3, 2, 1, 0 and hits on the fifth call.
     */
    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    private static final double APPROACH_RADIUS = 8.0;
    /**
     * Squared so it can be compared to squared distances without a square root: 8 * 8 = 64.
     */
    private static final double APPROACH_RADIUS_SQR = APPROACH_RADIUS * APPROACH_RADIUS;
    /**
     * Roam targets lie between 2 and this many blocks from OBSERVER_SPAWN. ROAM_SPEED is the
     * horizontal step per tick, and ROAM_ARRIVAL_THRESHOLD is how close counts as reached.
     */
    private static final double ROAM_RADIUS = 10.0;
    private static final double ROAM_SPEED = 0.12;
    private static final double ROAM_ARRIVAL_THRESHOLD = 0.45;
    /**
     * Subtracted from the observer's vertical velocity each tick while it is airborne. The fall
     * speed is capped at 0.5 per tick wherever it is applied.
     */
    private static final double OBSERVER_GRAVITY = 0.08;
    /**
     * The player arrives this far above Angelic Station's own arrival position. For example, an
     * arrival at y 64 becomes y 72.
     */
    private static final double JOURNEY_ARRIVAL_Y_OFFSET = 8.0;
    private static final float ATTACK_DAMAGE = 1.0f;
    /**
     * A fixed position inside the Angelic Station level. It is both where the observer spawns and
     * the centre its roam targets circle.
     */
    private static final class_243 OBSERVER_SPAWN = new class_243(16.5, -52.0, 20.5);
    private static final float OBSERVER_YAW = 225.0f;
    /**
     * The hit replaces the player's velocity with a purely upward push; horizontal velocity
     * becomes zero.
     */
    private static final class_243 ATTACK_KNOCKBACK = new class_243(0.0, 0.35, 0.0);
    /**
     * One session per player id. Entries are removed on quit, on a change to any dimension other
     * than the two stations, in finishReturn, when the server stops, and by tick's sweep of
     * players no longer online.
     */
    private static final Map<UUID, SituationSession> SESSIONS = new HashMap<>();

    private JourneyAngelicStationFlow() {
    }

    /**
     * Entering Journey's Station starts preloading Angelic Station early. Entering Angelic Station
     * keeps the session, and entering any other dimension drops it with its observer.
     */
    public static void init() {
        DreamspaceReturnPolicyRegistry.register(JOURNEYS_STATION_ID, new JourneyStationReturnPolicy());
        TickEvent.SERVER_POST.register(JourneyAngelicStationFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(JourneyAngelicStationFlow::clearPlayer);
        PlayerEvent.CHANGE_DIMENSION.register((player, from, to) -> {
            if (isJourneysStation(to)) {
                preloadAngelicStation(player.method_5682());
            } else if (!isAngelicStation(to)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> clear());
    }

    /**
     * Becomes false as soon as finishReturn runs, because it clears fromJourney before removing
     * the session.
     */
    public static boolean isFromJourney(class_3222 player) {
        SituationSession session = SESSIONS.get(player.method_5667());
        return session != null && session.fromJourney;
    }

    /**
     * True only while the scripted visit is live and the player is actually standing in Angelic
     * Station.
     */
    public static boolean shouldSuppressUnscriptedGuidance(class_3222 player) {
        return isFromJourney(player)
                && isAngelicStation(player.method_51469().method_27983());
    }

    /**
     * Returns false only when the player is not in Journey's Station, or when
     * completePendingWakeTransfer gives up. True means the player was moved or the move was
     * queued, and the return policy then reports the wake attempt as handled.
     */
    public static boolean transferToAngelicStation(class_3222 player) {
        if (!isJourneysStation(player.method_51469().method_27983())) {
            return false;
        }

        // Reuses an existing session, so a repeated wake attempt only resets the flags and the
        // phase.
        SituationSession session = SESSIONS.computeIfAbsent(player.method_5667(), ignored -> new SituationSession());
        session.fromJourney = true;
        session.phase = Phase.PENDING_ARRIVAL;
        session.pendingWake = true;

        preloadAngelicStation(player.method_5682());
        // Leaves pendingWake set, so the first pass of tick retries the move each tick until the
        // station is ready.
        if (!isAngelicReady(player.method_5682())) {
            Dreamshift.LOGGER.debug("Journey's Station fake-wake for {} waiting for Angelic Station preload.", player.method_7334().getName());
            return true;
        }
        return completePendingWakeTransfer(player, session);
    }

    /**
     * Returns 1 when a choice was applied and 0 otherwise. A choice is rejected unless the player
     * is in Angelic Station on a scripted visit, in DIALOGUE or WARNING, and the id is among the
     * ids of the most recent choice line.
     */
    public static int handleDialogueChoice(class_3222 player, String choiceId) {
        if (!shouldSuppressUnscriptedGuidance(player)) {
            return 0;
        }
        SituationSession session = SESSIONS.get(player.method_5667());
        if (session == null || !session.fromJourney) {
            return 0;
        }
        if (session.phase != Phase.DIALOGUE && session.phase != Phase.WARNING) {
            return 0;
        }
        // offerChoices replaces this set each time, so clicking a button from an older line does
        // nothing. For example, "where_am_i" is rejected after the wake prompt has replaced the
        // topic menu.
        if (!session.offeredChoices.contains(choiceId)) {
            return 0;
        }

        Choice choice = Choice.byId(choiceId);
        if (choice == null) {
            return 0;
        }
        applyChoice(player, session, choice);
        return 1;
    }

    /**
     * Runs three passes per server tick. The first retries queued transfers for players still in
     * Journey's Station. The second advances sessions for players in Angelic Station. The third
     * drops sessions of players no longer online.
     */
    private static void tick(MinecraftServer server) {
        boolean anyInJourney = false;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (isJourneysStation(player.method_51469().method_27983())) {
                anyInJourney = true;
                SituationSession pendingSession = SESSIONS.get(player.method_5667());
                if (pendingSession != null
                        && pendingSession.fromJourney
                        && pendingSession.pendingWake
                        && pendingSession.phase == Phase.PENDING_ARRIVAL) {
                    preloadAngelicStation(server);
                    if (isAngelicReady(server)) {
                        completePendingWakeTransfer(player, pendingSession);
                    }
                }
            }
        }
        // Keeps requesting the install while anyone is in Journey's Station, even with no pending
        // wake. A wake attempt can then often transfer at once.
        if (anyInJourney) {
            preloadAngelicStation(server);
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            SituationSession session = SESSIONS.get(player.method_5667());
            if (session == null || !session.fromJourney) {
                continue;
            }
            // A player outside Angelic Station keeps the session only while the transfer is
            // pending or abandoned. Leaving mid-encounter discards the observer and the session.
            if (!isAngelicStation(player.method_51469().method_27983())) {
                if (session.phase != Phase.PENDING_ARRIVAL && session.phase != Phase.INACTIVE) {
                    clearPlayer(player);
                }
                continue;
            }
            // pendingWake still set means the transfer has not happened yet. INACTIVE marks a
            // transfer that failed outright.
            if (session.pendingWake || session.phase == Phase.INACTIVE) {
                continue;
            }
            // The first tick that sees the player in Angelic Station resets the session and spawns
            // the observer. tickSituation then runs in the same tick.
            if (session.phase == Phase.PENDING_ARRIVAL) {
                beginAngelicSituation(player, session);
            }

            tickSituation(player, session);
        }

        // Uses the iterator's remove so entries can be dropped while walking the map.
        Iterator<Map.Entry<UUID, SituationSession>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SituationSession> entry = iterator.next();
            if (server.method_3760().method_14602(entry.getKey()) == null) {
                entry.getValue().discardObserver();
                iterator.remove();
            }
        }
    }

    /**
     * Returns false only when the player has left Journey's Station, or the dive failed while
     * Angelic Station is neither ready nor installing. In that second case the session is marked
     * INACTIVE. Every other outcome returns true and leaves the phase at PENDING_ARRIVAL.
     */
    private static boolean completePendingWakeTransfer(class_3222 player, SituationSession session) {
        if (!isJourneysStation(player.method_51469().method_27983())) {
            return false;
        }
        if (!isAngelicReady(player.method_5682())) {
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        Optional<DreamspaceWorld> angelicWorld = DreamspaceWorldManager.getWorld(player.method_5682(), ANGELIC_STATION_ID);
        if (angelicWorld.isEmpty()) {
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        // Raises the station's arrival position by JOURNEY_ARRIVAL_Y_OFFSET before the immediate
        // dive.
        class_243 journeyArrival = angelicWorld.get().arrivalPos().method_1031(0.0, JOURNEY_ARRIVAL_Y_OFFSET, 0.0);
        boolean transferred = DreamspaceChainManager.diveIntoWorldImmediate(
                player,
                SlipReason.STRUCTURE_TRIGGER,
                ANGELIC_STATION_ID,
                journeyArrival
        );
        // A failed dive is retried only while Angelic Station is ready or its install is still
        // running. Otherwise retrying could not succeed, so the visit is abandoned.
        if (!transferred) {
            if (!isAngelicReady(player.method_5682())
                    && !DreamspaceWorldManager.isInstallInProgress(DreamspaceRegistry.dimensionKeyFor(ANGELIC_STATION_ID))) {
                session.fromJourney = false;
                session.pendingWake = false;
                session.phase = Phase.INACTIVE;
                return false;
            }
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        // The phase stays PENDING_ARRIVAL with pendingWake cleared. The second pass of tick begins
        // the situation once the player is seen in Angelic Station.
        session.pendingWake = false;
        session.phase = Phase.PENDING_ARRIVAL;
        Dreamshift.LOGGER.info("Journey's Station fake-wake for {} transferred into Angelic Station.", player.method_7334().getName());
        return true;
    }

    /**
     * Does nothing for a null server, an unknown Angelic Station world, a station that is already
     * ready or an install already running. It installs only when the dimension is ready for
     * replacement or already exists as a level.
     */
    private static void preloadAngelicStation(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, ANGELIC_STATION_ID);
        if (world.isEmpty()) {
            return;
        }
        class_5321<class_1937> dimension = world.get().dimensionKey();
        if (isAngelicReady(server) || DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return;
        }
        if (!DreamspaceWorldManager.isReadyForReplacement(server, dimension) && server.method_3847(dimension) == null) {
            return;
        }
        DreamspaceWorldManager.ensureInstalled(server, world.get());
    }

    /**
     * Ready means four things at once: the world is known, no install is running, a level exists
     * for its dimension, and the world loaded into that dimension is Angelic Station itself.
     */
    private static boolean isAngelicReady(MinecraftServer server) {
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, ANGELIC_STATION_ID);
        if (world.isEmpty()) {
            return false;
        }
        class_5321<class_1937> dimension = world.get().dimensionKey();
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return false;
        }
        class_3218 level = server.method_3847(dimension);
        if (level == null) {
            return false;
        }
        return DreamspaceWorldManager.getLoadedWorld(server, dimension)
                .map(loaded -> ANGELIC_STATION_ID.equals(loaded.id()))
                .orElse(false);
    }

    /**
     * Resets every per-visit field because a session can be reused across visits. The deadline
     * counts from here, not from the first dialogue line.
     */
    private static void beginAngelicSituation(class_3222 player, SituationSession session) {
        session.phase = Phase.ARRIVAL_TOOLTIP;
        session.pendingWake = false;
        session.tooltipTicksRemaining = TOOLTIP_TICKS;
        session.deadlineTicksRemaining = DEADLINE_TICKS;
        session.answered.clear();
        session.offeredChoices.clear();
        session.learnedCrash = false;
        session.wakePromptShown = false;
        session.askedForMoreTime = false;
        session.hitApplied = false;
        session.attackTicksRemaining = 0;
        ensureObserver(player.method_51469(), session);
        showActionBar(player, "This feels safe...");
    }

    /**
     * ensureObserver runs first, so a removed observer is respawned each tick. tickAttacking
     * therefore sees a missing observer only when spawning failed.
     */
    private static void tickSituation(class_3222 player, SituationSession session) {
        ensureObserver(player.method_51469(), session);
        tickObserverMotion(player, session);
        switch (session.phase) {
            case ARRIVAL_TOOLTIP -> tickArrivalTooltip(player, session);
            case WAITING_APPROACH -> tickWaitingApproach(player, session);
            case DIALOGUE, WARNING -> tickDialoguePhases(player, session);
            case ATTACKING -> tickAttacking(player, session);
            default -> {
            }
        }
    }

    /**
     * Moves the observer in one of three ways. During an attack it stays in place facing the
     * player. With the player within 8 blocks it stops horizontally and faces them. Otherwise it
     * walks toward a random roam target near its spawn.
     */
    private static void tickObserverMotion(class_3222 player, SituationSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            return;
        }

        observer.method_5875(false);
        if (session.phase == Phase.ATTACKING) {
            facePlayer(observer, player);
            applyObserverGravity(observer);
            return;
        }

        if (player.method_5858(observer) <= APPROACH_RADIUS_SQR) {
            session.roamTarget = null;
            observer.method_18799(new class_243(0.0, observer.method_18798().field_1351, 0.0));
            applyObserverGravity(observer);
            facePlayer(observer, player);
            return;
        }

        // 0.2025 is the squared arrival threshold
        if (session.roamTarget == null || observer.method_5707(session.roamTarget) <= 0.2025) {
            session.roamTarget = pickRoamTarget(observer);
        }

        class_243 toTarget = session.roamTarget.method_1020(observer.method_19538());
        class_243 horizontal = new class_243(toTarget.method_10216(), 0.0, toTarget.method_10215());
        double distance = horizontal.method_1033();
        // The target sits at spawn height, so the 3D check above can miss while the observer
        // stands at another height. This horizontal check clears the target in that case.
        if (distance <= ROAM_ARRIVAL_THRESHOLD) {
            session.roamTarget = null;
            observer.method_18799(new class_243(0.0, observer.method_18798().field_1351, 0.0));
            applyObserverGravity(observer);
            return;
        }

        // distance is over 0.45 here, so the step is always ROAM_SPEED, 0.12, along the horizontal
        // direction to the target.
        class_243 step = horizontal.method_1029().method_1021(Math.min(ROAM_SPEED, distance));
        double yMotion = observer.method_24828() ? 0.0 : observer.method_18798().field_1351 - OBSERVER_GRAVITY;
        yMotion = Math.max(yMotion, -0.5);
        class_243 motion = new class_243(step.method_10216(), yMotion, step.method_10215());
        observer.method_18799(motion);
        observer.method_5784(class_1313.field_6308, motion);
        // The yaw follows from atan2 of minus x and z. A step along +z gives 0 degrees, and a step
        // along -x gives 90.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.method_10216(), step.method_10215()));
        observer.method_36456(travelYaw);
        observer.method_5847(travelYaw);
        observer.method_5636(travelYaw);
        observer.method_36457(0.0f);
    }

    /**
     * On the ground all velocity is zeroed. In the air the observer falls with gravity added and
     * the fall speed capped at 0.5 per tick, moving only vertically.
     */
    private static void applyObserverGravity(DreamspaceObserverEntity observer) {
        if (observer.method_24828()) {
            observer.method_18799(class_243.field_1353);
            return;
        }
        double yMotion = Math.max(observer.method_18798().field_1351 - OBSERVER_GRAVITY, -0.5);
        class_243 motion = new class_243(0.0, yMotion, 0.0);
        observer.method_18799(motion);
        observer.method_5784(class_1313.field_6308, motion);
    }

    /**
     * Picks a uniform random angle and a distance from 2 up to 10 around the spawn, at spawn
     * height. Random values 0.25 and 0.5 give angle π/2 and distance 6, so the target is (16.5,
     * -52.0, 26.5).
     */
    private static class_243 pickRoamTarget(DreamspaceObserverEntity observer) {
        double angle = observer.method_6051().method_43058() * Math.PI * 2.0;
        double distance = 2.0 + observer.method_6051().method_43058() * (ROAM_RADIUS - 2.0);
        return new class_243(
                OBSERVER_SPAWN.method_10216() + Math.cos(angle) * distance,
                OBSERVER_SPAWN.method_10214(),
                OBSERVER_SPAWN.method_10215() + Math.sin(angle) * distance
        );
    }

    /**
     * Resends the text every tick to keep it on screen. After 100 ticks it clears the text and
     * waits for the player to come close.
     */
    private static void tickArrivalTooltip(class_3222 player, SituationSession session) {
        showActionBar(player, "This feels safe...");
        session.tooltipTicksRemaining -= 1;
        if (session.tooltipTicksRemaining <= 0) {
            clearActionBar(player);
            session.phase = Phase.WAITING_APPROACH;
        }
        tickDeadline(player, session);
    }

    /**
     * openOpeningDialogue switches the phase to DIALOGUE, so the opening lines are sent only once.
     */
    private static void tickWaitingApproach(class_3222 player, SituationSession session) {
        if (session.observer != null && player.method_5858(session.observer) <= APPROACH_RADIUS_SQR) {
            openOpeningDialogue(player, session);
        }
        tickDeadline(player, session);
    }

    /**
     * The deadline runs first because it may start the attack. In that case no wake prompt is sent
     * on the same tick.
     */
    private static void tickDialoguePhases(class_3222 player, SituationSession session) {
        tickDeadline(player, session);
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }

        // Learning about the crash brings the wake prompt forward, before the 800-tick warning
        // window.
        if (!session.wakePromptShown && (session.learnedCrash || session.deadlineTicksRemaining <= WARNING_REMAINING_TICKS)) {
            showWakePrompt(player, session);
        }
    }

    /**
     * The count stops at 0. The switch to WARNING applies only in DIALOGUE, but the attack at 0
     * applies in every phase this is called from. For example, a player who never comes within 8
     * blocks is attacked after 2000 ticks.
     */
    private static void tickDeadline(class_3222 player, SituationSession session) {
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }
        if (session.deadlineTicksRemaining > 0) {
            session.deadlineTicksRemaining -= 1;
        }

        if (session.deadlineTicksRemaining <= WARNING_REMAINING_TICKS && session.phase == Phase.DIALOGUE && !session.wakePromptShown) {
            session.phase = Phase.WARNING;
            showWakePrompt(player, session);
        }
        if (session.deadlineTicksRemaining <= 0) {
            player.method_43496(observerLine("I'm sorry."));
            beginAttack(session);
        }
    }

    /**
     * After beginAttack, the swing happens on the call that sees 4 and the hit on the call that
     * sees 0. The hit then ends the visit through finishReturn. With no observer to hit, the visit
     * ends at once.
     */
    private static void tickAttacking(class_3222 player, SituationSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            finishReturn(player, session);
            return;
        }

        facePlayer(observer, player);
        if (session.hitApplied) {
            return;
        }
        if (session.attackTicksRemaining == ATTACK_HIT_DELAY_TICKS) {
            observer.method_23667(class_1268.field_5808, true);
        }
        if (session.attackTicksRemaining <= 0) {
            // The damage is attributed to the observer.
            player.method_5643(player.method_48923().method_48812(observer), ATTACK_DAMAGE);
            player.method_18799(ATTACK_KNOCKBACK);
            player.field_6037 = true;
            session.hitApplied = true;
            finishReturn(player, session);
            return;
        }
        session.attackTicksRemaining -= 1;
    }

    /**
     * Offers the three root topics: where, what happened and who.
     */
    private static void openOpeningDialogue(class_3222 player, SituationSession session) {
        session.phase = Phase.DIALOGUE;
        player.method_43496(observerLine("You're awake enough to hear me. That's good."));
        offerChoices(player, session, Choice.WHERE_AM_I, Choice.WHAT_HAPPENED, Choice.WHO_ARE_YOU);
    }

    /**
     * Sets the flag first so the prompt is shown at most once per visit. The wake choices replace
     * whatever menu was last offered.
     */
    private static void showWakePrompt(class_3222 player, SituationSession session) {
        session.wakePromptShown = true;
        if (session.phase == Phase.DIALOGUE) {
            session.phase = Phase.WARNING;
        }
        player.method_43496(observerLine("This place is settling around you. You need to wake up now."));
        offerChoices(player, session, Choice.WAKE_ME_UP, Choice.NEED_MORE_TIME, Choice.DONT_BELIEVE);
    }

    /**
     * Clearing the offered set first stops a choice from being clicked twice from the same line.
     * Topic answers are recorded in answered, which the menu builders use to hide them.
     */
    private static void applyChoice(class_3222 player, SituationSession session, Choice choice) {
        session.offeredChoices.clear();
        switch (choice) {
            case WHERE_AM_I -> {
                session.answered.add(Choice.WHERE_AM_I);
                player.method_43496(observerLine("Somewhere your mind thought would feel safe. The roses are yours. The wreck is not."));
                offerFollowUps(player, session, Choice.IS_THIS_REAL, Choice.OTHER_STATION);
            }
            case IS_THIS_REAL -> {
                session.answered.add(Choice.IS_THIS_REAL);
                player.method_43496(observerLine("Real enough to keep you here. Not real enough to survive you waking."));
                refreshTopicMenu(player, session);
            }
            case OTHER_STATION -> {
                session.answered.add(Choice.OTHER_STATION);
                player.method_43496(observerLine("Journey's Station. You thought the fall would take you back. It only carried you deeper."));
                refreshTopicMenu(player, session);
            }
            case WHAT_HAPPENED -> {
                session.answered.add(Choice.WHAT_HAPPENED);
                player.method_43496(observerLine("Your train never reached the next platform."));
                offerFollowUps(player, session, Choice.IT_CRASHED, Choice.AM_I_DEAD);
            }
            case IT_CRASHED -> {
                session.answered.add(Choice.IT_CRASHED);
                session.learnedCrash = true;
                player.method_43496(observerLine("Yes. Metal folded, glass broke, and your mind made stations around the sound."));
                refreshTopicMenu(player, session);
            }
            case AM_I_DEAD -> {
                session.answered.add(Choice.AM_I_DEAD);
                player.method_43496(observerLine("No. That is why there is still time."));
                refreshTopicMenu(player, session);
            }
            case WHO_ARE_YOU -> {
                session.answered.add(Choice.WHO_ARE_YOU);
                player.method_43496(observerLine("Someone who noticed you were still here."));
                offerFollowUps(player, session, Choice.WHY_HELP);
            }
            case WHY_HELP -> {
                session.answered.add(Choice.WHY_HELP);
                player.method_43496(observerLine("Because no one should become part of a place built to disappear."));
                refreshTopicMenu(player, session);
            }
            case WAKE_ME_UP -> {
                player.method_43496(observerLine("This will hurt less than staying."));
                beginAttack(session);
            }
            case NEED_MORE_TIME -> {
                session.askedForMoreTime = true;
                player.method_43496(observerLine("A little. Not much."));
                refreshTopicMenu(player, session);
            }
            case DONT_BELIEVE -> {
                player.method_43496(observerLine("You don't have to. Your body does."));
                refreshTopicMenu(player, session);
            }
        }

        // Learning about the crash triggers the wake prompt right after the answer. For example,
        // choosing IT_CRASHED prints the refreshed topic menu and then the wake prompt, and only
        // the wake prompt's three ids stay accepted.
        if (session.phase != Phase.ATTACKING
                && session.phase != Phase.COMPLETE
                && session.learnedCrash
                && !session.wakePromptShown) {
            showWakePrompt(player, session);
        }
    }

    /**
     * Builds a menu from three topic chains. Each shows its root until that root is answered, then
     * its unanswered follow-ups. WAKE_ME_UP is added once the crash is known or the prompt was
     * shown. NEED_MORE_TIME and DONT_BELIEVE are added after the prompt until more time is asked
     * for.
     */
    private static void refreshTopicMenu(class_3222 player, SituationSession session) {
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }

        // An EnumSet iterates in declaration order, so buttons always appear in the order Choice
        // lists them.
        EnumSet<Choice> available = EnumSet.noneOf(Choice.class);
        if (!session.answered.contains(Choice.WHERE_AM_I)) {
            available.add(Choice.WHERE_AM_I);
        } else {
            if (!session.answered.contains(Choice.IS_THIS_REAL)) {
                available.add(Choice.IS_THIS_REAL);
            }
            if (!session.answered.contains(Choice.OTHER_STATION)) {
                available.add(Choice.OTHER_STATION);
            }
        }

        if (!session.answered.contains(Choice.WHAT_HAPPENED)) {
            available.add(Choice.WHAT_HAPPENED);
        } else {
            if (!session.answered.contains(Choice.IT_CRASHED)) {
                available.add(Choice.IT_CRASHED);
            }
            if (!session.answered.contains(Choice.AM_I_DEAD)) {
                available.add(Choice.AM_I_DEAD);
            }
        }

        if (!session.answered.contains(Choice.WHO_ARE_YOU)) {
            available.add(Choice.WHO_ARE_YOU);
        } else if (!session.answered.contains(Choice.WHY_HELP)) {
            available.add(Choice.WHY_HELP);
        }

        if (session.learnedCrash || session.wakePromptShown) {
            available.add(Choice.WAKE_ME_UP);
        }
        if (session.wakePromptShown && !session.askedForMoreTime) {
            available.add(Choice.NEED_MORE_TIME);
            available.add(Choice.DONT_BELIEVE);
        }

        // Only reachable when every topic is answered and neither the crash nor the prompt has
        // come up, so the player is never left without a button.
        if (available.isEmpty()) {
            available.add(Choice.WAKE_ME_UP);
        }

        offerChoices(player, session, available.toArray(Choice[]::new));
    }

    /**
     * Offers only the unanswered follow-ups, plus WAKE_ME_UP once the crash is known or the prompt
     * was shown. If nothing is left, it falls back to the full topic menu.
     */
    private static void offerFollowUps(class_3222 player, SituationSession session, Choice... choices) {
        EnumSet<Choice> available = EnumSet.noneOf(Choice.class);
        for (Choice choice : choices) {
            if (!session.answered.contains(choice)) {
                available.add(choice);
            }
        }
        if (session.learnedCrash || session.wakePromptShown) {
            available.add(Choice.WAKE_ME_UP);
        }
        if (available.isEmpty()) {
            refreshTopicMenu(player, session);
            return;
        }
        offerChoices(player, session, available.toArray(Choice[]::new));
    }

    /**
     * Replaces the accepted ids with exactly the ids shown in this one chat line, with buttons
     * separated by spaces.
     */
    private static void offerChoices(class_3222 player, SituationSession session, Choice... choices) {
        session.offeredChoices.clear();
        class_5250 line = class_2561.method_43470("Respond: ").method_27692(class_124.field_1080);
        boolean first = true;
        for (Choice choice : choices) {
            if (!first) {
                line.method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1063));
            }
            first = false;
            session.offeredChoices.add(choice.id);
            line.method_10852(clickableChoice(choice));
        }
        player.method_43496(line);
    }

    private static class_5250 clickableChoice(Choice choice) {
        // Clicking a button runs this command, which ends with the choice id that
        // handleDialogueChoice checks against offeredChoices. The hover text repeats the label.
        String command = "/dreamshift dialogue angelic " + choice.id;
        return class_2561.method_43470("[" + choice.label + "]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_30938(true)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Ask: " + choice.label))));
    }

    private static class_2561 observerLine(String text) {
        return class_2561.method_43470(text).method_27696(class_2583.field_24360.method_10977(class_124.field_1068));
    }

    /**
     * Clearing the offered ids and leaving DIALOGUE and WARNING makes any later click return 0.
     */
    private static void beginAttack(SituationSession session) {
        session.phase = Phase.ATTACKING;
        session.attackTicksRemaining = ATTACK_HIT_DELAY_TICKS;
        session.hitApplied = false;
        session.offeredChoices.clear();
    }

    /**
     * The flag is cleared and the observer discarded before the return. The session is removed
     * last, so nothing from this visit survives it.
     */
    private static void finishReturn(class_3222 player, SituationSession session) {
        session.phase = Phase.COMPLETE;
        session.fromJourney = false;
        session.offeredChoices.clear();
        clearActionBar(player);
        session.discardObserver();
        RealitySlipManager.returnFromDreamspace(player);
        SESSIONS.remove(player.method_5667());
    }

    /**
     * Spawns a new observer at the fixed spawn, facing OBSERVER_YAW, only when there is none or
     * the old one was removed. It is stored only if the level accepts the spawn, so a failed spawn
     * is retried on the next tick.
     */
    private static void ensureObserver(class_3218 level, SituationSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return;
        }

        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        observer.method_5808(OBSERVER_SPAWN.method_10216(), OBSERVER_SPAWN.method_10214(), OBSERVER_SPAWN.method_10215(), OBSERVER_YAW, 0.0f);
        observer.method_5847(OBSERVER_YAW);
        observer.method_5636(OBSERVER_YAW);
        observer.method_5875(false);
        observer.method_5803(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.ANGELIC_STATION);
        if (level.method_8649(observer)) {
            session.observer = observer;
            session.roamTarget = null;
        }
    }

    /**
     * Yaw and pitch come from the vector from the observer's method_33571 position to the
     * player's. A player above the observer gives a negative pitch.
     */
    private static void facePlayer(DreamspaceObserverEntity observer, class_3222 player) {
        if (observer == null || observer.method_31481()) {
            return;
        }
        class_243 delta = player.method_33571().method_1020(observer.method_33571());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
        float pitch = (float) Math.toDegrees(-Math.atan2(delta.field_1351, Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350)));
        observer.method_36456(yaw);
        observer.method_36457(pitch);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
    }

    /**
     * Sent straight to this player's connection, so other players never see it.
     */
    private static void showActionBar(class_3222 player, String text) {
        player.field_13987.method_14364(new class_7439(class_2561.method_43470(text), true));
    }

    private static void clearActionBar(class_3222 player) {
        showActionBar(player, "");
    }

    /**
     * False for any dimension that maps to no dreamspace id.
     */
    private static boolean isJourneysStation(class_5321<class_1937> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension)
                .map(JOURNEYS_STATION_ID::equals)
                .orElse(false);
    }

    private static boolean isAngelicStation(class_5321<class_1937> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension)
                .map(ANGELIC_STATION_ID::equals)
                .orElse(false);
    }

    /**
     * Works whether or not a session exists, and always resets the action bar.
     */
    private static void clearPlayer(class_3222 player) {
        SituationSession session = SESSIONS.remove(player.method_5667());
        if (session != null) {
            session.discardObserver();
        }
        clearActionBar(player);
    }

    /**
     * Only called on server stop: every observer is discarded before the map is emptied.
     */
    private static void clear() {
        SESSIONS.values().forEach(SituationSession::discardObserver);
        SESSIONS.clear();
    }

    /**
     * Marks Journey's Station returns as scripted. A fatal fall or void damage becomes a wake
     * attempt that is HANDLED when the transfer is done or queued, and RETURN_TO_ORIGIN otherwise.
     */
    private static final class JourneyStationReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onFatalFall(class_3222 player) {
            return handleWakeAttempt(player);
        }

        @Override
        public ScriptedAction onVoidDamage(class_3222 player) {
            return handleWakeAttempt(player);
        }

        private ScriptedAction handleWakeAttempt(class_3222 player) {
            if (!isJourneysStation(player.method_51469().method_27983())) {
                return ScriptedAction.RETURN_TO_ORIGIN;
            }
            if (transferToAngelicStation(player)) {
                return ScriptedAction.HANDLED;
            }
            return ScriptedAction.RETURN_TO_ORIGIN;
        }
    }

    /**
     * Listed in the order a visit passes through them. INACTIVE also marks a transfer that was
     * abandoned.
     */
    private enum Phase {
        INACTIVE,
        PENDING_ARRIVAL,
        ARRIVAL_TOOLTIP,
        WAITING_APPROACH,
        DIALOGUE,
        WARNING,
        ATTACKING,
        COMPLETE
    }

    /**
     * The id is carried in the click command and matched against offeredChoices. The label is the
     * button text.
     */
    private enum Choice {
        WHERE_AM_I("where_am_i", "Where am I?"),
        IS_THIS_REAL("is_this_real", "Is this real?"),
        OTHER_STATION("other_station", "I was at another station."),
        WHAT_HAPPENED("what_happened", "What happened?"),
        IT_CRASHED("it_crashed", "It crashed?"),
        AM_I_DEAD("am_i_dead", "Am I dead?"),
        WHO_ARE_YOU("who_are_you", "Who are you?"),
        WHY_HELP("why_help", "Why help me?"),
        WAKE_ME_UP("wake_me_up", "Wake me up."),
        NEED_MORE_TIME("need_more_time", "I need more time."),
        DONT_BELIEVE("dont_believe", "I don't believe you.");

        private final String id;
        private final String label;

        Choice(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * A linear scan that returns null for an unknown id.
         */
        private static Choice byId(String id) {
            for (Choice choice : values()) {
                if (choice.id.equals(id)) {
                    return choice;
                }
            }
            return null;
        }
    }

    private static final class SituationSession {
        private boolean fromJourney;
        /**
         * Set while the move into Angelic Station has been requested but not yet done.
         */
        private boolean pendingWake;
        private Phase phase = Phase.INACTIVE;
        private int tooltipTicksRemaining;
        private int deadlineTicksRemaining;
        private int attackTicksRemaining;
        private boolean hitApplied;
        private boolean learnedCrash;
        private boolean wakePromptShown;
        private boolean askedForMoreTime;
        private final Set<Choice> answered = EnumSet.noneOf(Choice.class);
        /**
         * Holds the ids of the latest choice line only. It is emptied whenever a choice is applied
         * or an attack starts.
         */
        private final Set<String> offeredChoices = new HashSet<>();
        private DreamspaceObserverEntity observer;
        /**
         * Horizontal goal of the observer's roaming. It is null while the observer stands near the
         * player or has just arrived.
         */
        private class_243 roamTarget;

        /**
         * Removes the observer unless it is already removed, and forgets it and its roam target.
         */
        private void discardObserver() {
            if (observer != null && !observer.method_31481()) {
                observer.method_31472();
            }
            observer = null;
            roamTarget = null;
        }
    }
}
