/*
 * Runs a server-side encounter in which a party of observer entities moves among roaming, seated
 * and pool spots, a row of counter observers turn their heads toward approaching players, and one
 * counter observer throws a potion at each player who enters the tree bounds. State lives in a
 * static map of sessions keyed by dimension and encounter id. tick advances a session at most once
 * per game time: it spawns and replaces entities, keeps pool anchors occupied, queues new players,
 * then steps the party, the glances and the finale. Seat and pool reservations are indices held in
 * shared sets that releaseActivity frees. tickOrphaned, clearPlayer and clear drop sessions or
 * player entries from outside.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1686;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2510;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7439;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side script for the Dystopian Studio encounter.
 *
 * <p>The party roams, sits only while a seat is reserved and gathers at paired pool anchors;
 * the counter observers glance at approaching players and one of them runs the potion finale.</p>
 */
public final class DystopianStudioEncounterFlow {
    /**
     * Horizontal distance in blocks at or below which a target counts as reached; moveToward and
     * the roam, seat and pool handlers all use it, so changing it shifts every arrival check
     * together.
     */
    private static final double ARRIVAL_DISTANCE = 0.16;
    /**
     * Squared horizontal displacement at or below which a move counts as no progress and adds to
     * stuckTicks; 4.0e-6 squared means 0.002 blocks.
     */
    private static final double MIN_MOVE_DISTANCE_SQR = 4.0e-6;
    /**
     * Ticks a thrown potion may stay active before tickProjectile discards it; the test is
     * strictly greater, so the discard happens on the 101st counted tick.
     */
    private static final int PROJECTILE_TIMEOUT_TICKS = 100;
    /**
     * Number of party agents that ensureMinimumPoolParticipants keeps standing at pool anchors,
     * and the count at or below which a pool participant whose timer ends waits for a replacement.
     */
    private static final int MIN_POOL_PARTICIPANTS = 2;
    /**
     * Colour written under CustomPotionColor on every stack made by createPurplePotion.
     */
    private static final int PURPLE_POTION_COLOR = 0x8A2BE2;
    /**
     * One session per dimension and encounter pair, held in a plain HashMap with no locking; every
     * public method reads or changes it.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private DystopianStudioEncounterFlow() {
    }

    /**
     * Entry point, called with whichever player triggered the encounter. Returns at once when the
     * encounter has no studio configuration. The order matters: entities are spawned or replaced
     * before anything uses them, players are queued before the queue is cleaned so a new entry is
     * checked on the same tick, and the party and glances are stepped before the finale.
     */
    public static void tick(class_3222 triggerPlayer, DreamspaceEncounter encounter) {
        DreamspaceEncounter.DystopianStudioEncounter config = encounter.dystopianStudio().orElse(null);
        if (config == null) {
            return;
        }

        class_3218 level = triggerPlayer.method_51469();
        SessionKey key = new SessionKey(level.method_27983(), encounter.id());
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        long gameTime = level.method_8510();
        // Several players in one dimension can call tick for the same encounter in one game tick;
        // comparing game time lets only the first call do work. lastTick starts at Long.MIN_VALUE,
        // so the first call always passes.
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;

        // Built once and shared by the queueing, glance and finale steps, so all of them see the
        // same set of players for this tick.
        List<class_3222> players = playersInDimension(triggerPlayer.method_5682(), level.method_27983());
        ensureInitialized(level, config, session);
        maintainEntities(level, config, session);
        // Runs after maintainEntities so that recruiting for the pool only considers agents whose
        // observers exist this tick.
        ensureMinimumPoolParticipants(level, config, session);

        queueNewFinales(config, session, players);

        // Passes the trigger player's server and dimension, so a queued player who has moved to
        // another dimension is dropped here.
        removeInvalidQueuedPlayers(triggerPlayer.method_5682(), level.method_27983(), session);
        tickParty(level, config, session);
        tickCounterGlances(config, session, players);
        tickFinale(level, config, session, players);
    }

    /**
     * Keeps a session only when DreamspaceWorldManager reports its dimension's world as loaded,
     * that world still lists the encounter id, and some player is in that dimension. Any other
     * session has its entities discarded and is removed through the iterator, which avoids
     * modifying the map while looping over it.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> sessions = SESSIONS.entrySet().iterator();
        while (sessions.hasNext()) {
            Map.Entry<SessionKey, Session> entry = sessions.next();
            SessionKey key = entry.getKey();
            boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (correctWorldLoaded && hasPlayerInDimension(server, key.dimension())) {
                continue;
            }
            entry.getValue().discardAll();
            sessions.remove();
        }
    }

    /**
     * Removes the player from every session's queue and triggered set, so the same player can
     * trigger the finale again later. If that player was the active target, startReset discards
     * any potion in flight and sends the finale observer home once no one can see it.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.queuedPlayers.remove(playerId);
            session.triggeredPlayers.remove(playerId);
            if (playerId.equals(session.activePlayerId)) {
                session.activePlayerId = null;
                session.startReset();
            }
        }
    }

    /**
     * Discards the entities of every session before emptying the map; the next tick call builds
     * fresh sessions from scratch.
     */
    public static void clear() {
        SESSIONS.values().forEach(Session::discardAll);
        SESSIONS.clear();
    }

    private static boolean containsEncounter(DreamspaceWorld world, class_2960 encounterId) {
        return world.encounters().stream().anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    /**
     * Runs once per session, until discardAll clears the flag. counterSpawns must not be empty,
     * because get(0) is read before any spawning. counterObservers and counterGlances grow
     * together with one entry per counter spawn, so index i in either list matches index i of
     * counterSpawns. An observer whose spawn fails is stored as null, and maintainEntities fills
     * it in on a later tick.
     */
    private static void ensureInitialized(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session) {
        if (session.initialized) {
            return;
        }

        // Calls method_8500 at the block in the centre of the party bounds and at the first
        // counter spawn's block before any entity is created there.
        level.method_8500(centerOf(config.partyBounds()));
        level.method_8500(class_2338.method_49638(config.counterSpawns().get(0).pos()));
        // Seats are discovered once and their list positions serve as reservation ids in
        // reservedSeats, so the list must stay unchanged for the life of the session.
        session.seats.addAll(discoverSeats(level, config.partyBounds()));

        // Agents are added even when respawnPartyAgent finds no spawn point; the agent then keeps
        // a null observer, and maintainEntities tries again on each tick.
        for (int index = 0; index < config.partyCount(); index++) {
            PartyAgent agent = new PartyAgent();
            session.party.add(agent);
            respawnPartyAgent(level, config, session, agent);
        }

        for (DreamspaceEncounter.ObserverSpawn spawn : config.counterSpawns()) {
            session.counterObservers.add(spawnObserver(level, spawn,
                    DreamspaceObserverEntity.Appearance.DREAMCATCHER));
            session.counterGlances.add(new CounterGlanceState());
        }

        session.initialized = true;
    }

    /**
     * Respawns any party agent whose observer is null or flagged by method_31481. Its reservations
     * are released first, so the seat or pool index it held becomes free for others. Counter
     * observers are replaced in place by index and their glance state is reset. When the finale
     * observer is replaced, the potion in flight is discarded and the finale restarts: IDLE when
     * no player is active, otherwise WAITING_TO_RELOCATE, so the new observer walks through the
     * reveal step again.
     */
    private static void maintainEntities(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session) {
        for (PartyAgent agent : session.party) {
            if (agent.observer != null && !agent.observer.method_31481()) {
                continue;
            }
            releaseActivity(session, agent);
            respawnPartyAgent(level, config, session, agent);
        }

        // Relies on counterObservers holding at least one entry per counter spawn, which
        // ensureInitialized guarantees; set replaces the entry and does not append.
        for (int index = 0; index < config.counterSpawns().size(); index++) {
            DreamspaceObserverEntity observer = session.counterObservers.get(index);
            if (observer == null || observer.method_31481()) {
                DreamspaceEncounter.ObserverSpawn spawn = config.counterSpawns().get(index);
                session.counterObservers.set(index,
                        spawnObserver(level, spawn, DreamspaceObserverEntity.Appearance.DREAMCATCHER));
                session.counterGlances.get(index).reset();
                if (index == config.finaleObserverIndex()) {
                    session.discardProjectile();
                    session.finaleState = session.activePlayerId == null
                            ? FinaleState.IDLE
                            : FinaleState.WAITING_TO_RELOCATE;
                }
            }
        }
    }

    /**
     * For each counter observer standing at its spawn, starts a head turn when a player first
     * comes within the glance radius, then runs the turn animation toward a fixed configured
     * point. The finale observer does not glance while a player is active or queued, or while its
     * state is anything other than IDLE.
     */
    private static void tickCounterGlances(DreamspaceEncounter.DystopianStudioEncounter config,
            Session session, List<class_3222> players) {
        for (int index = 0; index < config.counterSpawns().size(); index++) {
            DreamspaceObserverEntity observer = session.counterObservers.get(index);
            if (observer == null || observer.method_31481()) {
                continue;
            }

            DreamspaceEncounter.ObserverSpawn home = config.counterSpawns().get(index);
            CounterGlanceState glance = session.counterGlances.get(index);
            // At the counter means within 0.5 blocks of home in full 3D distance (0.25 squared).
            boolean atCounter = observer.method_19538().method_1025(home.pos()) <= 0.25;
            boolean finaleBusy = index == config.finaleObserverIndex()
                    && (session.activePlayerId != null || !session.queuedPlayers.isEmpty()
                    || session.finaleState != FinaleState.IDLE);
            // An observer away from its counter or busy with the finale drops any glance in
            // progress. If it still stands at the counter, its head is snapped back to the home
            // yaw and pitch so that no half-finished turn is left on screen.
            if (!atCounter || finaleBusy) {
                glance.reset();
                if (atCounter) {
                    setCounterHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
                }
                continue;
            }

            // Only players passing the method_5805 and method_7325 checks count. The configured
            // radius goes through method_33723 before it is compared with method_5858.
            boolean playerNearby = players.stream()
                    .filter(player -> player.method_5805() && !player.method_7325())
                    .anyMatch(player -> player.method_5858(observer)
                            <= class_3532.method_33723(config.counterGlanceRadius()));
            // Triggers on the change from no player nearby to a player nearby, so someone who
            // stays in range starts just one glance. A new approach is ignored unless the phase is
            // IDLE, but playerNearby is still updated, so a player must leave and return to
            // trigger again after the animation ends.
            boolean playerApproached = playerNearby && !glance.playerNearby;
            glance.playerNearby = playerNearby;
            if (glance.phase == CounterGlancePhase.IDLE && playerApproached) {
                glance.phase = CounterGlancePhase.TURNING;
                glance.phaseTicks = 0;
            }

            // The look target is the configured point raised by the observer's method_23320 minus
            // its method_23318. The angles are measured from the observer's method_33571 position
            // to that point.
            class_243 standingTarget = config.counterGlanceTarget();
            class_243 lookTarget = standingTarget.method_1031(0.0,
                    observer.method_23320() - observer.method_23318(),
                    0.0);
            class_243 delta = lookTarget.method_1020(observer.method_33571());
            // Yaw is atan2(-dx, dz) in degrees. For example, a delta of (0, 0, 1) gives 0 and a
            // delta of (1, 0, 0) gives -90. Pitch is the negated angle of dy against the
            // method_37267 value of the delta.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.method_10216(), delta.method_10215()));
            float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), delta.method_37267()));
            tickCounterGlanceAnimation(config, glance, observer, home, targetYaw, targetPitch);
        }
    }

    /**
     * Advances one glance phase by one tick. The body yaw always stays at home yaw and only the
     * head yaw and pitch move. TURNING eases from home to the target over counterGlanceTurnTicks,
     * HOLDING keeps the target for counterGlanceHoldTicks, RETURNING eases back, and the phase
     * then goes back to IDLE. Each phase change sets phaseTicks back to 0.
     */
    private static void tickCounterGlanceAnimation(DreamspaceEncounter.DystopianStudioEncounter config,
            CounterGlanceState glance, DreamspaceObserverEntity observer,
            DreamspaceEncounter.ObserverSpawn home, float targetYaw, float targetPitch) {
        switch (glance.phase) {
            case IDLE -> setCounterHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            case TURNING -> {
                // Uses phaseTicks + 1, so the first tick already moves and the final tick lands
                // exactly on progress 1. With 4 turn ticks, the linear values 0.25, 0.5, 0.75 and
                // 1 ease to 0.15625, 0.5, 0.84375 and 1.
                float progress = easedProgress(glance.phaseTicks + 1, config.counterGlanceTurnTicks());
                setCounterHeadRotation(observer,
                        home.yaw(),
                        class_3532.method_17821(progress, home.yaw(), targetYaw),
                        class_3532.method_16439(progress, home.pitch(), targetPitch));
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceTurnTicks()) {
                    glance.phase = CounterGlancePhase.HOLDING;
                    glance.phaseTicks = 0;
                }
            }
            case HOLDING -> {
                setCounterHeadRotation(observer, home.yaw(), targetYaw, targetPitch);
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceHoldTicks()) {
                    glance.phase = CounterGlancePhase.RETURNING;
                    glance.phaseTicks = 0;
                }
            }
            case RETURNING -> {
                // Uses the same easing as the turn but starts from the current target angles, so a
                // target that moved during HOLDING makes the return start from the new angles.
                float progress = easedProgress(glance.phaseTicks + 1, config.counterGlanceReturnTicks());
                setCounterHeadRotation(observer,
                        home.yaw(),
                        class_3532.method_17821(progress, targetYaw, home.yaw()),
                        class_3532.method_16439(progress, targetPitch, home.pitch()));
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceReturnTicks()) {
                    glance.phase = CounterGlancePhase.IDLE;
                    glance.phaseTicks = 0;
                }
            }
        }
    }

    /**
     * Clamps elapsed over duration to 0 to 1, then applies the smoothstep curve 3t² − 2t³, which
     * starts and ends slowly. With a duration of 0, a positive elapsed count divides to infinity
     * in float and clamps to 1, so the phase finishes on its first tick.
     */
    private static float easedProgress(int elapsedTicks, int durationTicks) {
        float linear = class_3532.method_15363((float) elapsedTicks / durationTicks, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    /**
     * Body yaw goes to method_36456 and method_5636, the head yaw to method_5847 and the pitch to
     * method_36457. This lets the head turn on its own while the body stays fixed toward home.
     */
    private static void setCounterHeadRotation(DreamspaceObserverEntity observer, float bodyYaw,
            float headYaw, float headPitch) {
        observer.method_36456(bodyYaw);
        observer.method_5636(bodyYaw);
        observer.method_5847(headYaw);
        observer.method_36457(headPitch);
    }

    /**
     * Places an agent at a free roam point inside the party bounds with a random yaw from 0 to 360
     * and then chooses its first activity. The search passes a null observer, so no collision box
     * is tested and every live agent counts as a possible blocker. If no point or spawn succeeds,
     * the agent keeps its old fields and maintainEntities retries on the next tick.
     */
    private static void respawnPartyAgent(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent agent) {
        class_243 spawn = findRoamTarget(level, config, null, session);
        if (spawn == null) {
            Dreamshift.LOGGER.warn("Could not find a safe Dystopian Studio party spawn inside {}",
                    config.partyBounds());
            return;
        }

        DreamspaceEncounter.ObserverSpawn authoredSpawn = new DreamspaceEncounter.ObserverSpawn(
                spawn,
                level.field_9229.method_43057() * 360.0F,
                0.0F);
        agent.observer = spawnObserver(level, authoredSpawn,
                DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO);
        if (agent.observer == null) {
            return;
        }
        // Fields are reset only after the new observer exists, because chooseNextActivity below
        // uses agent.observer without a null check.
        agent.activity = null;
        agent.previousActivity = null;
        agent.target = spawn;
        agent.activityTicksRemaining = 0;
        agent.stuckTicks = 0;
        agent.atAnchor = false;
        chooseNextActivity(level, config, session, agent);
    }

    /**
     * Scans every block in the party bounds and turns each block of the two matched types into a
     * seat. The seat position is the block centre raised by half a block. The approach position is
     * one block along lookDirection, at the seat block's own y, and the seated yaw comes from
     * lookDirection's method_10144. Iteration order fixes the seat indices.
     */
    private static List<SeatAnchor> discoverSeats(class_3218 level, DreamspaceEncounter.BlockBounds bounds) {
        List<SeatAnchor> seats = new ArrayList<>();
        for (class_2338 cursor : class_2338.method_10097(bounds.min(), bounds.max())) {
            // Stores the result of method_10062 on the cursor, and uses that result for the block
            // read and the approach offsets.
            class_2338 pos = cursor.method_10062();
            class_2680 state = level.method_8320(pos);
            if (!state.method_27852(class_2246.field_9994) && !state.method_27852(class_2246.field_10039)) {
                continue;
            }

            class_2350 lookDirection = state.method_11654(class_2510.field_11571).method_10153();
            class_243 seatedPos = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5);
            class_2338 approachBlock = pos.method_10093(lookDirection);
            class_243 approachPos = new class_243(approachBlock.method_10263() + 0.5,
                    pos.method_10264(),
                    approachBlock.method_10260() + 0.5);
            seats.add(new SeatAnchor(seatedPos, approachPos, lookDirection.method_10144()));
        }
        return seats;
    }

    /**
     * Pulls every live agent back inside the party bounds before its activity runs, so the
     * handlers below always start from a position within the bounds. An agent without an activity
     * picks one this tick and only moves on the next.
     */
    private static void tickParty(class_3218 level, DreamspaceEncounter.DystopianStudioEncounter config,
            Session session) {
        for (PartyAgent agent : session.party) {
            DreamspaceObserverEntity observer = agent.observer;
            if (observer == null || observer.method_31481()) {
                continue;
            }

            keepInsidePartyBounds(observer, config.partyBounds());
            if (agent.activity == null) {
                chooseNextActivity(level, config, session, agent);
                continue;
            }
            switch (agent.activity) {
                case ROAM -> tickRoaming(level, config, session, agent);
                case SIT -> tickSitting(level, config, session, agent);
                case POOL -> tickPoolInteraction(level, config, session, agent);
            }
        }
    }

    /**
     * Post-decrement: with 3 ticks remaining the agent moves on three ticks and chooses a new
     * activity on the fourth. A new target is picked when there is none or the old one was
     * reached. An agent that has made no progress for config.stuckTicks ticks also gets a fresh
     * target.
     */
    private static void tickRoaming(class_3218 level, DreamspaceEncounter.DystopianStudioEncounter config,
            Session session, PartyAgent agent) {
        if (agent.activityTicksRemaining-- <= 0) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        if (agent.target == null
                || horizontalDistance(agent.observer.method_19538(), agent.target) <= ARRIVAL_DISTANCE) {
            agent.target = findRoamTarget(level, config, agent.observer, session);
            agent.stuckTicks = 0;
        }
        if (agent.target != null) {
            boolean arrived = moveToward(agent, agent.target, config.walkSpeed(), config.partyBounds());
            if (!arrived && agent.stuckTicks >= config.stuckTicks()) {
                agent.target = findRoamTarget(level, config, agent.observer, session);
                agent.stuckTicks = 0;
            }
        }
    }

    /**
     * Walks to the seat's approach point and then snaps onto the seat with the sitting pose and
     * zero velocity. The sit timer only counts down after the agent is seated, so walking time
     * does not shorten the sit. An agent stuck on the way gives up and chooses again, which frees
     * the seat. An invalid seat index also leads to a new choice.
     */
    private static void tickSitting(class_3218 level, DreamspaceEncounter.DystopianStudioEncounter config,
            Session session, PartyAgent agent) {
        if (agent.reservedSeat < 0 || agent.reservedSeat >= session.seats.size()) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        SeatAnchor seat = session.seats.get(agent.reservedSeat);
        if (!agent.atAnchor) {
            if (horizontalDistance(agent.observer.method_19538(), seat.approachPos()) > ARRIVAL_DISTANCE) {
                moveToward(agent, seat.approachPos(), config.walkSpeed(), config.partyBounds());
                if (agent.stuckTicks >= config.stuckTicks()) {
                    chooseNextActivity(level, config, session, agent);
                }
                return;
            }
            setObserverPosition(agent.observer, seat.seatedPos(), seat.yaw(), 0.0F);
            agent.observer.setSittingPose(true);
            agent.observer.method_18799(class_243.field_1353);
            agent.atAnchor = true;
        }

        if (agent.activityTicksRemaining-- <= 0) {
            agent.observer.setSittingPose(false);
            // The agent is moved back to the approach point before the next activity, so it never
            // walks off from inside the seat block.
            setObserverPosition(agent.observer, seat.approachPos(), seat.yaw(), 0.0F);
            chooseNextActivity(level, config, session, agent);
        }
    }

    /**
     * Same approach-then-snap flow as sitting, but with the configured pool anchor's position, yaw
     * and pitch and without a pose change. When the timer ends, the agent leaves only if more than
     * the minimum are at anchors or every anchor is already reserved.
     */
    private static void tickPoolInteraction(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent agent) {
        if (agent.reservedPool < 0 || agent.reservedPool >= config.poolAnchors().size()) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        DreamspaceEncounter.ObserverSpawn anchor = config.poolAnchors().get(agent.reservedPool);
        if (!agent.atAnchor) {
            if (horizontalDistance(agent.observer.method_19538(), anchor.pos()) > ARRIVAL_DISTANCE) {
                moveToward(agent, anchor.pos(), config.walkSpeed(), config.partyBounds());
                if (agent.stuckTicks >= config.stuckTicks()) {
                    chooseNextActivity(level, config, session, agent);
                }
                return;
            }
            setObserverPosition(agent.observer, anchor.pos(), anchor.yaw(), anchor.pitch());
            agent.observer.method_18799(class_243.field_1353);
            agent.atAnchor = true;
        }

        if (agent.activityTicksRemaining-- <= 0) {
            // A participant whose pool timer ends does not leave while at most the minimum number
            // are at anchors and a free anchor remains for a replacement. It waits with its timer
            // at 0 and asks for a replacement, then leaves on a later tick once the count is above
            // the minimum.
            if (countPoolParticipantsAtAnchor(config, session) <= MIN_POOL_PARTICIPANTS
                    && session.reservedPools.size() < config.poolAnchors().size()) {
                agent.activityTicksRemaining = 0;
                requestPoolReplacement(level, config, session, agent);
                return;
            }
            chooseNextActivity(level, config, session, agent);
        }
    }

    /**
     * Releases the current reservations before selecting, so the agent's own seat or pool counts
     * as free and the previous activity can only be avoided through previousActivity.
     * agent.observer must not be null, because it is used without a check. SIT or POOL falls back
     * to roaming when nothing can be reserved.
     */
    private static void chooseNextActivity(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent agent) {
        PartyActivity oldActivity = agent.activity;
        releaseActivity(session, agent);
        agent.previousActivity = oldActivity;
        PartyActivity selected = selectActivity(level.field_9229, session, config, agent.previousActivity);
        agent.activity = selected;
        agent.atAnchor = false;
        agent.stuckTicks = 0;
        agent.observer.setSittingPose(false);
        agent.observer.method_18799(class_243.field_1353);

        switch (selected) {
            case ROAM -> {
                agent.activityTicksRemaining = randomDuration(level.field_9229, config.roamMinTicks(),
                        config.roamMaxTicks());
                agent.target = findRoamTarget(level, config, agent.observer, session);
            }
            case SIT -> {
                agent.reservedSeat = reserveSeat(level, session, config, agent.observer);
                if (agent.reservedSeat < 0) {
                    startRoamingFallback(level, config, session, agent);
                    return;
                }
                SeatAnchor seat = session.seats.get(agent.reservedSeat);
                agent.target = seat.approachPos();
                agent.activityTicksRemaining = randomDuration(level.field_9229, config.sitMinTicks(),
                        config.sitMaxTicks());
            }
            case POOL -> {
                if (!assignPoolActivity(level, config, session, agent)) {
                    startRoamingFallback(level, config, session, agent);
                }
            }
        }
    }

    /**
     * Reserves a pool anchor and sets a random pool duration. On failure it returns false with
     * activity already set to POOL and reservedPool at -1. Every caller then calls
     * startRoamingFallback, which replaces the activity. Until that happens, isUsablePoolAgent
     * rejects the agent.
     */
    private static boolean assignPoolActivity(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent agent) {
        agent.activity = PartyActivity.POOL;
        agent.atAnchor = false;
        agent.stuckTicks = 0;
        agent.observer.setSittingPose(false);
        agent.observer.method_18799(class_243.field_1353);
        agent.reservedPool = reservePool(level, session, config, agent.observer);
        if (agent.reservedPool < 0) {
            return false;
        }
        agent.target = config.poolAnchors().get(agent.reservedPool).pos();
        agent.activityTicksRemaining = randomDuration(level.field_9229, config.poolMinTicks(),
                config.poolMaxTicks());
        return true;
    }

    /**
     * Keeps min(2, anchor count, party size) agents at pool anchors; with 1 anchor and 5 agents,
     * for example, only 1 is required. Each loop pass first snaps an agent already walking to its
     * anchor, otherwise it recruits a roaming or sitting agent, reserves an anchor and snaps it.
     * Every pass raises the count by one or returns, so the loop ends. Snapping teleports, so the
     * anchors are filled on the same tick the shortage appears.
     */
    private static void ensureMinimumPoolParticipants(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session) {
        int required = Math.min(MIN_POOL_PARTICIPANTS, Math.min(config.poolAnchors().size(), session.party.size()));
        while (countPoolParticipantsAtAnchor(config, session) < required) {
            PartyAgent assigned = findPoolTraveler(config, session);
            if (assigned == null) {
                assigned = findPoolReplacement(level.field_9229, session, null);
                if (assigned == null) {
                    return;
                }
                assigned.previousActivity = releaseForPoolReassignment(session, assigned);
                if (!assignPoolActivity(level, config, session, assigned)) {
                    startRoamingFallback(level, config, session, assigned);
                    return;
                }
            }
            snapToPoolAnchor(config, assigned);
        }
    }

    /**
     * Called each tick by a participant whose timer has ended but which must wait. Does nothing
     * while some agent is already walking to an anchor. Otherwise it recruits a roaming or sitting
     * agent other than the retiring one. The recruit walks there, and the retiring agent leaves
     * once the count at anchors rises above the minimum.
     */
    private static void requestPoolReplacement(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent retiringAgent) {
        if (findPoolTraveler(config, session) != null) {
            return;
        }
        PartyAgent replacement = findPoolReplacement(level.field_9229, session, retiringAgent);
        if (replacement == null) {
            return;
        }
        replacement.previousActivity = releaseForPoolReassignment(session, replacement);
        if (!assignPoolActivity(level, config, session, replacement)) {
            startRoamingFallback(level, config, session, replacement);
        }
    }

    /**
     * Returns the first agent in party order that holds a valid pool reservation but has not
     * reached its anchor yet.
     */
    private static PartyAgent findPoolTraveler(DreamspaceEncounter.DystopianStudioEncounter config,
            Session session) {
        return session.party.stream()
                .filter(agent -> agent.activity == PartyActivity.POOL && !agent.atAnchor)
                .filter(agent -> isUsablePoolAgent(config, agent))
                .findFirst()
                .orElse(null);
    }

    /**
     * Picks a live agent from a random starting index, wrapping around the party. A full pass
     * looks for a roaming agent before any sitting agent is considered. With 4 agents and a start
     * of 2, the order is 2, 3, 0, 1 for ROAM and then the same for SIT. Agents at the pool are
     * never chosen, and an empty party returns null.
     */
    private static PartyAgent findPoolReplacement(class_5819 random, Session session,
            PartyAgent excluded) {
        if (session.party.isEmpty()) {
            return null;
        }
        int start = random.method_43048(session.party.size());
        for (PartyActivity preferred : new PartyActivity[]{PartyActivity.ROAM, PartyActivity.SIT}) {
            for (int offset = 0; offset < session.party.size(); offset++) {
                PartyAgent candidate = session.party.get((start + offset) % session.party.size());
                if (candidate != excluded
                        && candidate.activity == preferred
                        && candidate.observer != null
                        && !candidate.observer.method_31481()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static int countPoolParticipantsAtAnchor(DreamspaceEncounter.DystopianStudioEncounter config,
            Session session) {
        return (int) session.party.stream()
                .filter(agent -> agent.activity == PartyActivity.POOL && agent.atAnchor)
                .filter(agent -> isUsablePoolAgent(config, agent))
                .count();
    }

    /**
     * The index check also guards every later poolAnchors().get on this agent's reservation.
     */
    private static boolean isUsablePoolAgent(DreamspaceEncounter.DystopianStudioEncounter config,
            PartyAgent agent) {
        return agent.observer != null
                && !agent.observer.method_31481()
                && agent.reservedPool >= 0
                && agent.reservedPool < config.poolAnchors().size();
    }

    /**
     * Teleports the agent onto its reserved anchor and marks it there. reservedPool must be a
     * valid anchor index.
     */
    private static void snapToPoolAnchor(DreamspaceEncounter.DystopianStudioEncounter config, PartyAgent agent) {
        DreamspaceEncounter.ObserverSpawn anchor = config.poolAnchors().get(agent.reservedPool);
        setObserverPosition(agent.observer, anchor.pos(), anchor.yaw(), anchor.pitch());
        agent.observer.method_18799(class_243.field_1353);
        agent.target = anchor.pos();
        agent.stuckTicks = 0;
        agent.atAnchor = true;
    }

    /**
     * A seated agent is first moved to its seat's approach point, so it is not left inside the
     * seat block once released. Returns the activity it had before the release.
     */
    private static PartyActivity releaseForPoolReassignment(Session session, PartyAgent agent) {
        PartyActivity oldActivity = agent.activity;
        if (oldActivity == PartyActivity.SIT && agent.atAnchor
                && agent.reservedSeat >= 0 && agent.reservedSeat < session.seats.size()) {
            SeatAnchor seat = session.seats.get(agent.reservedSeat);
            setObserverPosition(agent.observer, seat.approachPos(), seat.yaw(), 0.0F);
        }
        releaseActivity(session, agent);
        return oldActivity;
    }

    /**
     * Releases any seat or pool reservation and switches to roaming with a fresh random duration
     * and target.
     */
    private static void startRoamingFallback(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session, PartyAgent agent) {
        releaseActivity(session, agent);
        agent.activity = PartyActivity.ROAM;
        agent.activityTicksRemaining = randomDuration(level.field_9229, config.roamMinTicks(),
                config.roamMaxTicks());
        agent.target = findRoamTarget(level, config, agent.observer, session);
    }

    /**
     * A roll from 0 to 99 picks ROAM for 0–49, SIT for 50–74 and POOL for 75–99. A roll is skipped
     * when it repeats the previous activity or when every seat or pool anchor is reserved. After
     * eight skipped rolls it uses a fixed order: ROAM unless the previous activity was ROAM, then
     * SIT or POOL if any is free, and otherwise ROAM again. With a null previous value, only
     * capacity can cause a skip.
     */
    private static PartyActivity selectActivity(class_5819 random, Session session,
            DreamspaceEncounter.DystopianStudioEncounter config, PartyActivity previous) {
        for (int attempt = 0; attempt < 8; attempt++) {
            int roll = random.method_43048(100);
            PartyActivity candidate = roll < 50
                    ? PartyActivity.ROAM
                    : roll < 75 ? PartyActivity.SIT : PartyActivity.POOL;
            if (candidate == previous) {
                continue;
            }
            if (candidate == PartyActivity.SIT && session.reservedSeats.size() >= session.seats.size()) {
                continue;
            }
            if (candidate == PartyActivity.POOL && session.reservedPools.size() >= config.poolAnchors().size()) {
                continue;
            }
            return candidate;
        }
        if (previous != PartyActivity.ROAM) {
            return PartyActivity.ROAM;
        }
        if (session.reservedSeats.size() < session.seats.size()) {
            return PartyActivity.SIT;
        }
        if (session.reservedPools.size() < config.poolAnchors().size()) {
            return PartyActivity.POOL;
        }
        return PartyActivity.ROAM;
    }

    /**
     * Tries each seat once, from a random start and wrapping. With 5 seats and a start of 3, the
     * order is 3, 4, 0, 1, 2. A seat is skipped when it is already reserved or when its approach
     * point is not a safe standing spot for this observer. Returns -1 when there are no seats or
     * none is free.
     */
    private static int reserveSeat(class_3218 level, Session session,
            DreamspaceEncounter.DystopianStudioEncounter config, DreamspaceObserverEntity observer) {
        if (session.seats.isEmpty()) {
            return -1;
        }
        int start = level.field_9229.method_43048(session.seats.size());
        for (int offset = 0; offset < session.seats.size(); offset++) {
            int index = (start + offset) % session.seats.size();
            SeatAnchor seat = session.seats.get(index);
            if (session.reservedSeats.contains(index)
                    || !isSafeStandingPosition(level, observer, seat.approachPos(), config.partyBounds())) {
                continue;
            }
            session.reservedSeats.add(index);
            return index;
        }
        return -1;
    }

    /**
     * First tries the partner of each anchor another agent already holds, in party order, so
     * participants gather in pairs; an agent holding anchor 2, for example, makes anchor 3 the
     * first choice. Only when no partner is free does it scan all anchors from a random start. The
     * caller's own reservation was released earlier, so its old anchor plays no part in the
     * pairing.
     */
    private static int reservePool(class_3218 level, Session session,
            DreamspaceEncounter.DystopianStudioEncounter config, DreamspaceObserverEntity observer) {
        if (config.poolAnchors().isEmpty()) {
            return -1;
        }

        for (PartyAgent participant : session.party) {
            int pairedIndex = pairedPoolIndex(participant.reservedPool, config.poolAnchors().size());
            if (pairedIndex >= 0
                    && tryReservePool(level, session, config, observer, pairedIndex)) {
                return pairedIndex;
            }
        }

        int start = level.field_9229.method_43048(config.poolAnchors().size());
        for (int offset = 0; offset < config.poolAnchors().size(); offset++) {
            int index = (start + offset) % config.poolAnchors().size();
            if (tryReservePool(level, session, config, observer, index)) {
                return index;
            }
        }
        return -1;
    }

    // Pool anchors pair up as (0, 1), (2, 3), ...; an unpaired last anchor has no partner.
    private static int pairedPoolIndex(int index, int poolCount) {
        if (index < 0 || index >= poolCount) {
            return -1;
        }
        // Index 3 pairs with 2 through index - 1. With 5 anchors, index 4 gives 5, which is out of
        // range and returns -1.
        int paired = index % 2 == 0 ? index + 1 : index - 1;
        return paired < poolCount ? paired : -1;
    }

    /**
     * Reserves the index only when it is free and its anchor position is a safe standing spot for
     * the observer; the set is changed only on success.
     */
    private static boolean tryReservePool(class_3218 level, Session session,
            DreamspaceEncounter.DystopianStudioEncounter config, DreamspaceObserverEntity observer,
            int index) {
        class_243 pos = config.poolAnchors().get(index).pos();
        if (session.reservedPools.contains(index)
                || !isSafeStandingPosition(level, observer, pos, config.partyBounds())) {
            return false;
        }
        session.reservedPools.add(index);
        return true;
    }

    /**
     * Returns any seat and pool indices to the shared sets and marks the agent as holding none, so
     * calling it twice has no extra effect. The sitting pose is cleared only on a live observer.
     */
    private static void releaseActivity(Session session, PartyAgent agent) {
        if (agent.reservedSeat >= 0) {
            session.reservedSeats.remove(agent.reservedSeat);
        }
        if (agent.reservedPool >= 0) {
            session.reservedPools.remove(agent.reservedPool);
        }
        agent.reservedSeat = -1;
        agent.reservedPool = -1;
        agent.atAnchor = false;
        if (agent.observer != null && !agent.observer.method_31481()) {
            agent.observer.setSittingPose(false);
        }
    }

    /**
     * Tries up to 64 random columns inside the bounds. In each column it tests heights from one
     * above the bounds' floor upward and returns the first safe spot that is at least 1 block
     * horizontally from every other live agent and from every seat and pool anchor position. Spots
     * near those anchors are rejected so that roaming agents do not stand on them. Returns null
     * when all 64 columns fail.
     */
    private static class_243 findRoamTarget(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            DreamspaceObserverEntity observer, Session session) {
        DreamspaceEncounter.BlockBounds bounds = config.partyBounds();
        DreamspaceObserverEntity collisionProbe = observer;
        for (int attempt = 0; attempt < 64; attempt++) {
            int x = class_3532.method_15395(level.field_9229, bounds.min().method_10263(), bounds.max().method_10263());
            int z = class_3532.method_15395(level.field_9229, bounds.min().method_10260(), bounds.max().method_10260());
            for (int y = bounds.min().method_10264() + 1; y <= bounds.max().method_10264(); y++) {
                class_243 candidate = new class_243(x + 0.5, y, z + 0.5);
                if (!isSafeStandingPosition(level, collisionProbe, candidate, bounds)) {
                    continue;
                }
                boolean occupied = session.party.stream()
                        .map(agent -> agent.observer)
                        .filter(entity -> entity != null && entity != observer && !entity.method_31481())
                        .anyMatch(entity -> horizontalDistance(entity.method_19538(), candidate) < 1.0);
                boolean activityAnchor = session.seats.stream().anyMatch(seat ->
                        horizontalDistance(seat.approachPos(), candidate) < 1.0
                                || horizontalDistance(seat.seatedPos(), candidate) < 1.0)
                        || config.poolAnchors().stream().anyMatch(anchor ->
                        horizontalDistance(anchor.pos(), candidate) < 1.0);
                if (!occupied && !activityAnchor) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isSafeStandingPosition(class_3218 level, DreamspaceObserverEntity observer,
            class_243 pos, DreamspaceEncounter.BlockBounds bounds) {
        // A 0.3 margin keeps a body of that half-width inside the bounds. For x, a position from
        // minX + 0.3 to maxX + 0.7 keeps the body between minX and maxX + 1. The same 1.8 height
        // rule applies to y: with a top bound of 66, y = 65 fits (66.8 ≤ 67) but y = 66 does not.
        if (pos.method_10216() < bounds.min().method_10263() + 0.3
                || pos.method_10216() > bounds.max().method_10263() + 0.7
                || pos.method_10214() < bounds.min().method_10264()
                || pos.method_10214() + 1.8 > bounds.max().method_10264() + 1.0
                || pos.method_10215() < bounds.min().method_10260() + 0.3
                || pos.method_10215() > bounds.max().method_10260() + 0.7) {
            return false;
        }

        class_2338 feet = class_2338.method_49638(pos);
        // The block 0.01 below the position must pass method_26206 on its class_2350.field_11036
        // face, and the feet block and the block above it must each give a method_26220 shape for
        // which method_1110 holds.
        class_2338 support = class_2338.method_49637(pos.method_10216(), pos.method_10214() - 0.01,
                pos.method_10215());
        if (!level.method_8320(support).method_26206(level, support, class_2350.field_11036)) {
            return false;
        }
        if (!level.method_8320(feet).method_26220(level, feet).method_1110()) {
            return false;
        }
        class_2338 head = feet.method_10084();
        if (!level.method_8320(head).method_26220(level, head).method_1110()) {
            return false;
        }
        if (observer == null) {
            return true;
        }
        // Moves the observer's current box by the offset to the candidate and asks method_8587
        // about the box there. This test is skipped when no observer is supplied.
        class_238 targetBox = observer.method_5829().method_997(pos.method_1020(observer.method_19538()));
        return level.method_8587(observer, targetBox);
    }

    /**
     * Takes one horizontal step toward the target, never longer than the remaining distance. With
     * speed 0.2 at distance 0.3, for example, it steps 0.2 and reports arrival because 0.1 ≤ 0.16.
     * The move runs through method_5784, so blocks can shorten it, and the real displacement
     * decides stuck counting. Returns true only when the agent is within arrival distance after
     * the step.
     */
    private static boolean moveToward(PartyAgent agent, class_243 target, double speed,
            DreamspaceEncounter.BlockBounds bounds) {
        DreamspaceObserverEntity observer = agent.observer;
        class_243 delta = new class_243(target.method_10216() - observer.method_23317(), 0.0,
                target.method_10215() - observer.method_23321());
        double distance = delta.method_1033();
        if (distance <= ARRIVAL_DISTANCE) {
            observer.method_18799(class_243.field_1353);
            agent.stuckTicks = 0;
            return true;
        }

        // A zero horizontal delta cannot reach here, because a distance of 0 already returned as
        // arrived.
        class_243 step = delta.method_1029().method_1021(Math.min(speed, distance));
        class_243 before = observer.method_19538();
        observer.method_18799(step);
        observer.method_5784(class_1313.field_6308, step);
        float yaw = (float) Math.toDegrees(Math.atan2(-step.method_10216(), step.method_10215()));
        setObserverRotation(observer, yaw, 0.0F);
        keepInsidePartyBounds(observer, bounds);
        double movedSqr = horizontalDistanceSqr(before, observer.method_19538());
        if (movedSqr <= MIN_MOVE_DISTANCE_SQR) {
            agent.stuckTicks++;
            return false;
        }
        agent.stuckTicks = 0;
        return horizontalDistance(observer.method_19538(), target) <= ARRIVAL_DISTANCE;
    }

    /**
     * Clamps x and z with the same 0.3/0.7 margins used by isSafeStandingPosition, and y so that y
     * plus method_17682 stays at or below the top of the bounds. The position is only reset when a
     * coordinate actually changed.
     */
    private static void keepInsidePartyBounds(DreamspaceObserverEntity observer,
            DreamspaceEncounter.BlockBounds bounds) {
        double x = class_3532.method_15350(observer.method_23317(), bounds.min().method_10263() + 0.3,
                bounds.max().method_10263() + 0.7);
        double y = class_3532.method_15350(observer.method_23318(), bounds.min().method_10264(),
                bounds.max().method_10264() + 1.0 - observer.method_17682());
        double z = class_3532.method_15350(observer.method_23321(), bounds.min().method_10260() + 0.3,
                bounds.max().method_10260() + 0.7);
        if (x != observer.method_23317() || y != observer.method_23318() || z != observer.method_23321()) {
            observer.method_5814(x, y, z);
        }
    }

    /**
     * A player passing the method_5805 and method_7325 checks whose position lies inside the tree
     * bounds is queued once and sent the presence message. triggeredPlayers blocks a second queue
     * entry until clearPlayer, an invalid check or a failed poll removes the player.
     */
    private static void queueNewFinales(DreamspaceEncounter.DystopianStudioEncounter config,
            Session session, List<class_3222> players) {
        for (class_3222 player : players) {
            UUID playerId = player.method_5667();
            if (player.method_5805()
                    && !player.method_7325()
                    && !session.triggeredPlayers.contains(playerId)
                    && contains(config.treeBounds(), player.method_19538())) {
                session.triggeredPlayers.add(playerId);
                session.queuedPlayers.addLast(playerId);
                player.field_13987.method_14364(new class_7439(
                        class_2561.method_43470(config.presenceMessage()), true));
            }
        }
    }

    /**
     * Queued players who went offline, failed the player checks or left the dimension are dropped
     * and untriggered, so they can trigger again later. An invalid active player resets the
     * finale.
     */
    private static void removeInvalidQueuedPlayers(MinecraftServer server,
            class_5321<class_1937> dimension, Session session) {
        Iterator<UUID> queuedIterator = session.queuedPlayers.iterator();
        while (queuedIterator.hasNext()) {
            UUID playerId = queuedIterator.next();
            if (!isValidFinalePlayer(server, dimension, playerId)) {
                queuedIterator.remove();
                session.triggeredPlayers.remove(playerId);
            }
        }

        if (session.activePlayerId != null
                && !isValidFinalePlayer(server, dimension, session.activePlayerId)) {
            session.triggeredPlayers.remove(session.activePlayerId);
            session.activePlayerId = null;
            session.startReset();
        }
    }

    /**
     * Drives the finale for one target at a time. Nothing happens while the finale observer is
     * missing. A reset in progress finishes before the next player is polled from the queue.
     * Polling sets WAITING_TO_RELOCATE, and the observer moves to the reveal spot unseen, waits
     * DORMANT until the target looks at it, winds up, throws and tracks the potion, and retries
     * after failures.
     */
    private static void tickFinale(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session,
            List<class_3222> players) {
        DreamspaceObserverEntity observer = finaleObserver(config, session);
        if (observer == null || observer.method_31481()) {
            return;
        }
        if (session.finaleState == FinaleState.RESETTING) {
            tickReset(config, session, players, observer);
            return;
        }
        if (session.activePlayerId == null) {
            session.activePlayerId = pollNextValidPlayer(level.method_8503(), level.method_27983(), session);
            if (session.activePlayerId == null) {
                session.finaleState = FinaleState.IDLE;
                return;
            }
            session.finaleState = FinaleState.WAITING_TO_RELOCATE;
        }

        // The active player is looked up again each tick, because a player who disconnected
        // between ticks would otherwise leave a stale target.
        class_3222 target = level.method_8503().method_3760().method_14602(session.activePlayerId);
        if (target == null) {
            session.activePlayerId = null;
            session.startReset();
            return;
        }

        switch (session.finaleState) {
            case IDLE -> session.finaleState = FinaleState.WAITING_TO_RELOCATE;
            case WAITING_TO_RELOCATE -> {
                DreamspaceEncounter.ObserverSpawn home =
                        config.counterSpawns().get(config.finaleObserverIndex());
                // Teleports to the reveal spot only when no eligible player can see the observer,
                // its current position or the reveal position, so the move is never seen.
                if (canRelocateUnseen(level, players, observer, home.pos(), config.revealPos(),
                        config.sightDotThreshold())) {
                    setObserverPosition(observer, config.revealPos(), config.revealYaw(), config.revealPitch());
                    observer.method_5673(class_1304.field_6173, class_1799.field_8037);
                    observer.method_18799(class_243.field_1353);
                    session.finaleState = FinaleState.DORMANT;
                }
            }
            case DORMANT -> {
                observer.method_18799(class_243.field_1353);
                // The windup starts only once the target itself looks at the observer; other
                // players seeing it have no effect.
                if (!isInPlayerSight(target, observer, config.sightDotThreshold())) {
                    return;
                }
                facePosition(observer, target.method_33571());
                observer.method_5673(class_1304.field_6173, createPurplePotion());
                session.countdownTicks = config.windupTicks();
                session.finaleState = FinaleState.WINDUP;
            }
            case WINDUP -> {
                observer.method_18799(class_243.field_1353);
                // Decrement then test: windupTicks of 3 throws on the third WINDUP tick, and 0
                // throws on the first.
                if (session.countdownTicks > 0) {
                    session.countdownTicks--;
                }
                if (session.countdownTicks > 0) {
                    return;
                }
                throwPotion(level, config, session, observer, target);
            }
            case PROJECTILE -> tickProjectile(level, config, session, observer, target);
            case RETRY -> {
                observer.method_18799(class_243.field_1353);
                if (session.countdownTicks > 0) {
                    session.countdownTicks--;
                }
                if (session.countdownTicks > 0) {
                    return;
                }
                throwPotion(level, config, session, observer, target);
            }
        }
    }

    /**
     * Faces the target, plays the method_23667 action with the potion in hand, and launches a
     * class_1686 aimed 1.1 below the target's method_23320 height. The aim is lifted by 0.2 times
     * the horizontal distance, so at 10 blocks dy grows by 2. The last two launch arguments are
     * 0.75 and 0.0. If method_8649 refuses the entity, a retry is scheduled after retryTicks;
     * otherwise the hand is emptied and the projectile is tracked.
     */
    private static void throwPotion(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session,
            DreamspaceObserverEntity observer, class_3222 target) {
        facePosition(observer, target.method_33571());
        class_1799 potionStack = createPurplePotion();
        observer.method_5673(class_1304.field_6173, potionStack);
        observer.method_23667(class_1268.field_5808, true);

        class_1686 potion = new class_1686(level, observer);
        potion.method_16940(potionStack);
        double dx = target.method_23317() - potion.method_23317();
        double dz = target.method_23321() - potion.method_23321();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double dy = target.method_23320() - 1.1 - potion.method_23318();
        potion.method_7485(dx, dy + horizontalDistance * 0.2, dz, 0.75F, 0.0F);
        if (!level.method_8649(potion)) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }
        observer.method_5673(class_1304.field_6173, class_1799.field_8037);
        session.projectile = potion;
        session.projectileTicks = 0;
        session.finaleState = FinaleState.PROJECTILE;
    }

    /**
     * Waits until the tracked potion is flagged by method_31481, or discards it after the timeout.
     * A potion that landed counts as a hit only when the target's box meets a box 4 wide and 2
     * high around the impact and lies within 4 blocks of it (16 squared). The effect must then
     * actually be present on the target. Any failure schedules a retry after retryTicks.
     */
    private static void tickProjectile(class_3218 level,
            DreamspaceEncounter.DystopianStudioEncounter config, Session session,
            DreamspaceObserverEntity observer, class_3222 target) {
        class_1686 projectile = session.projectile;
        if (projectile == null) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        session.projectileTicks++;
        boolean timedOut = !projectile.method_31481() && session.projectileTicks > PROJECTILE_TIMEOUT_TICKS;
        if (!projectile.method_31481() && !timedOut) {
            return;
        }

        // The impact position is read before the projectile reference is dropped, because it is
        // still needed for the splash test below.
        class_243 impactPos = projectile.method_19538();
        if (timedOut) {
            projectile.method_31472();
        }
        session.projectile = null;
        if (timedOut) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        boolean targetInSplash = target.method_5829()
                .method_994(new class_238(impactPos, impactPos).method_1009(4.0, 2.0, 4.0))
                && impactPos.method_1025(target.method_19538()) < 16.0;
        if (!targetInSplash) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        target.method_37222(new class_1293(class_1294.field_5916, config.nauseaTicks(), 0), observer);
        if (!target.method_6059(class_1294.field_5916)) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        // The state is set to finished before returnFromDreamspace is called. If that call returns
        // false, the player is restored as active and a retry is scheduled.
        UUID completedPlayer = target.method_5667();
        session.activePlayerId = null;
        session.finaleState = FinaleState.RESETTING;
        if (!RealitySlipManager.returnFromDreamspace(target)) {
            session.activePlayerId = completedPlayer;
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
        }
    }

    /**
     * Waits until neither the observer, its current spot nor its home counter spot is in any
     * eligible player's sight, then teleports it home with an empty hand. The state then goes to
     * IDLE, so the next queued player can be polled.
     */
    private static void tickReset(DreamspaceEncounter.DystopianStudioEncounter config,
            Session session, List<class_3222> players, DreamspaceObserverEntity observer) {
        DreamspaceEncounter.ObserverSpawn home = config.counterSpawns().get(config.finaleObserverIndex());
        if (!canRelocateUnseen((class_3218) observer.method_37908(), players, observer, observer.method_19538(),
                home.pos(), config.sightDotThreshold())) {
            return;
        }
        setObserverPosition(observer, home.pos(), home.yaw(), home.pitch());
        observer.method_5673(class_1304.field_6173, class_1799.field_8037);
        observer.method_18799(class_243.field_1353);
        session.finaleState = FinaleState.IDLE;
    }

    /**
     * Returns false as soon as one player passing the method_5805 and method_7325 checks can see
     * the observer itself or a point 0.9 above either position. An empty player list always allows
     * the move.
     */
    private static boolean canRelocateUnseen(class_3218 level, List<class_3222> players,
            DreamspaceObserverEntity observer, class_243 currentPos, class_243 destination,
            double sightDotThreshold) {
        for (class_3222 player : players) {
            if (player.method_5805() && !player.method_7325()
                    && (isInPlayerSight(player, observer, sightDotThreshold)
                    || isPositionInPlayerSight(level, player, currentPos.method_1031(0.0, 0.9, 0.0),
                    sightDotThreshold)
                    || isPositionInPlayerSight(level, player, destination.method_1031(0.0, 0.9, 0.0),
                    sightDotThreshold))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts as seen when the player's eye is within 0.01 squared of the box centre, or when the
     * centre lies inside the view cone and method_6057 also holds for the observer. The expression
     * reads as a || (b && c). A threshold of 0.5 accepts directions within 60 degrees of the
     * player's view.
     */
    private static boolean isInPlayerSight(class_3222 player, DreamspaceObserverEntity observer,
            double sightDotThreshold) {
        class_243 toObserver = observer.method_5829().method_1005().method_1020(player.method_33571());
        return toObserver.method_1027() <= 1.0e-4
                || player.method_5720().method_1029().method_1026(toObserver.method_1029()) >= sightDotThreshold
                && player.method_6057(observer);
    }

    /**
     * Applies the same view cone to a fixed point, then casts a class_3959 ray from the eye to it.
     * The point counts as visible when the hit type is field_1333 or the hit lies within 0.5
     * blocks of the point (0.25 squared), so a hit on the surface at the point itself still
     * counts.
     */
    private static boolean isPositionInPlayerSight(class_3218 level, class_3222 player,
            class_243 target, double sightDotThreshold) {
        class_243 eye = player.method_33571();
        class_243 delta = target.method_1020(eye);
        if (delta.method_1027() <= 1.0e-4) {
            return true;
        }
        if (player.method_5720().method_1029().method_1026(delta.method_1029()) < sightDotThreshold) {
            return false;
        }

        class_3959 context = new class_3959(eye, target, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player);
        class_239 hit = level.method_17742(context);
        return hit.method_17783() == class_239.class_240.field_1333
                || hit.method_17784().method_1025(target) <= 0.25;
    }

    /**
     * Returns null for an index outside the observer list; an entry inside the range can still be
     * null after a failed spawn.
     */
    private static DreamspaceObserverEntity finaleObserver(
            DreamspaceEncounter.DystopianStudioEncounter config, Session session) {
        if (config.finaleObserverIndex() < 0 || config.finaleObserverIndex() >= session.counterObservers.size()) {
            return null;
        }
        return session.counterObservers.get(config.finaleObserverIndex());
    }

    /**
     * Takes players in queue order and skips anyone no longer valid, untriggering them so they can
     * queue again later. Returns null once the queue is empty.
     */
    private static UUID pollNextValidPlayer(MinecraftServer server, class_5321<class_1937> dimension,
            Session session) {
        while (!session.queuedPlayers.isEmpty()) {
            UUID playerId = session.queuedPlayers.removeFirst();
            if (isValidFinalePlayer(server, dimension, playerId)) {
                return playerId;
            }
            session.triggeredPlayers.remove(playerId);
        }
        return null;
    }

    /**
     * Valid means still listed on the server, passing the method_5805 and method_7325 checks, and
     * still in the session's dimension.
     */
    private static boolean isValidFinalePlayer(MinecraftServer server, class_5321<class_1937> dimension,
            UUID playerId) {
        class_3222 player = server.method_3760().method_14602(playerId);
        return player != null && player.method_5805() && !player.method_7325()
                && player.method_51469().method_27983().equals(dimension);
    }

    /**
     * Positions the new entity, sets the method_5875, method_5803 and method_5684 flags and the
     * appearance, then adds it with method_8649. Returns null when that call refuses it; every
     * caller treats null as a spawn to retry later.
     */
    private static DreamspaceObserverEntity spawnObserver(class_3218 level,
            DreamspaceEncounter.ObserverSpawn spawn,
            DreamspaceObserverEntity.Appearance appearance) {
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        setObserverPosition(observer, spawn.pos(), spawn.yaw(), spawn.pitch());
        observer.method_5875(true);
        observer.method_5803(true);
        observer.method_5684(true);
        observer.setAppearance(appearance);
        return level.method_8649(observer) ? observer : null;
    }

    /**
     * Moves with method_5808 and then writes every yaw field as well, so the body and head end up
     * facing the same way.
     */
    private static void setObserverPosition(DreamspaceObserverEntity observer, class_243 pos, float yaw, float pitch) {
        observer.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, pitch);
        setObserverRotation(observer, yaw, pitch);
    }

    private static void setObserverRotation(DreamspaceObserverEntity observer, float yaw, float pitch) {
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
        observer.method_36457(pitch);
    }

    /**
     * Uses the same yaw and pitch formulas as the counter glance target, measured from the
     * observer's method_33571 position.
     */
    private static void facePosition(DreamspaceObserverEntity observer, class_243 target) {
        class_243 delta = target.method_1020(observer.method_33571());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.method_10216(), delta.method_10215()));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), delta.method_37267()));
        setObserverRotation(observer, yaw, pitch);
    }

    /**
     * Builds a new stack on every call, so the stack held during the windup and the stack given to
     * the projectile are separate objects.
     */
    private static class_1799 createPurplePotion() {
        class_1799 stack = new class_1799(class_1802.field_8436);
        stack.method_7948().method_10569("CustomPotionColor", PURPLE_POTION_COLOR);
        return stack;
    }

    /**
     * Raising the random draw from method_43058 to the power 0.65 pushes results toward the
     * maximum. With minimum 100 and maximum 200, a draw of 0.25 gives 0.406 and returns 141. A
     * maximum not above the minimum returns the minimum.
     */
    private static int randomDuration(class_5819 random, int minimum, int maximum) {
        if (maximum <= minimum) {
            return minimum;
        }
        double longBiasedProgress = Math.pow(random.method_43058(), 0.65);
        return minimum + (int) Math.round((maximum - minimum) * longBiasedProgress);
    }

    /**
     * Treats the bounds as whole blocks, with the maximum block included. With max x = 10, x =
     * 10.99 is inside and 11.0 is outside.
     */
    private static boolean contains(DreamspaceEncounter.BlockBounds bounds, class_243 pos) {
        return pos.method_10216() >= bounds.min().method_10263()
                && pos.method_10216() < bounds.max().method_10263() + 1.0
                && pos.method_10214() >= bounds.min().method_10264()
                && pos.method_10214() < bounds.max().method_10264() + 1.0
                && pos.method_10215() >= bounds.min().method_10260()
                && pos.method_10215() < bounds.max().method_10260() + 1.0;
    }

    /**
     * Integer division truncates toward zero, so min x = -3 and max x = 0 give -1.
     */
    private static class_2338 centerOf(DreamspaceEncounter.BlockBounds bounds) {
        return new class_2338(
                (bounds.min().method_10263() + bounds.max().method_10263()) / 2,
                (bounds.min().method_10264() + bounds.max().method_10264()) / 2,
                (bounds.min().method_10260() + bounds.max().method_10260()) / 2);
    }

    /**
     * Ignores height; all arrival and spacing checks in the party logic are horizontal.
     */
    private static double horizontalDistance(class_243 first, class_243 second) {
        return Math.sqrt(horizontalDistanceSqr(first, second));
    }

    private static double horizontalDistanceSqr(class_243 first, class_243 second) {
        double dx = first.method_10216() - second.method_10216();
        double dz = first.method_10215() - second.method_10215();
        return dx * dx + dz * dz;
    }

    private static List<class_3222> playersInDimension(MinecraftServer server,
            class_5321<class_1937> dimension) {
        return server.method_3760().method_14571().stream()
                .filter(player -> player.method_51469().method_27983().equals(dimension))
                .toList();
    }

    private static boolean hasPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        return server.method_3760().method_14571().stream()
                .anyMatch(player -> player.method_51469().method_27983().equals(dimension));
    }

    /**
     * Two sessions are the same only when both the dimension key and the encounter id are equal.
     */
    private record SessionKey(class_5321<class_1937> dimension, class_2960 encounterId) {
    }

    /**
     * Per-encounter state. seats and reservedSeats share indices, and so do the pool anchors and
     * reservedPools. counterObservers and counterGlances line up with counterSpawns.
     * triggeredPlayers keeps each queued or active player from queueing twice.
     */
    private static final class Session {
        private final List<PartyAgent> party = new ArrayList<>();
        private final List<SeatAnchor> seats = new ArrayList<>();
        private final Set<Integer> reservedSeats = new HashSet<>();
        private final Set<Integer> reservedPools = new HashSet<>();
        private final List<DreamspaceObserverEntity> counterObservers = new ArrayList<>();
        private final List<CounterGlanceState> counterGlances = new ArrayList<>();
        private final ArrayDeque<UUID> queuedPlayers = new ArrayDeque<>();
        private final Set<UUID> triggeredPlayers = new HashSet<>();

        private boolean initialized;
        /**
         * Sentinel that no real game time equals, so the first tick call always proceeds.
         */
        private long lastTick = Long.MIN_VALUE;
        private UUID activePlayerId;
        /**
         * Returns to IDLE through tickReset, through the empty-queue branch of tickFinale, or when
         * maintainEntities replaces the finale observer with no active player.
         */
        private FinaleState finaleState = FinaleState.IDLE;
        /**
         * Shared by WINDUP and RETRY; each state sets it before it is entered.
         */
        private int countdownTicks;
        private class_1686 projectile;
        private int projectileTicks;

        /**
         * Discards any potion in flight and hands the observer to tickReset, which moves it home
         * once unseen.
         */
        private void startReset() {
            discardProjectile();
            finaleState = FinaleState.RESETTING;
        }

        /**
         * Discards the projectile with method_31472 only if it is not already flagged, then clears
         * the reference and its tick count.
         */
        private void discardProjectile() {
            if (projectile != null && !projectile.method_31481()) {
                projectile.method_31472();
            }
            projectile = null;
            projectileTicks = 0;
        }

        /**
         * Removes every entity the session owns and empties its lists, sets and queue. With
         * initialized false, ensureInitialized would rebuild the session on the next tick.
         */
        private void discardAll() {
            discardProjectile();
            for (PartyAgent agent : party) {
                if (agent.observer != null && !agent.observer.method_31481()) {
                    agent.observer.method_31472();
                }
            }
            for (DreamspaceObserverEntity observer : counterObservers) {
                if (observer != null && !observer.method_31481()) {
                    observer.method_31472();
                }
            }
            party.clear();
            counterObservers.clear();
            counterGlances.clear();
            seats.clear();
            reservedSeats.clear();
            reservedPools.clear();
            queuedPlayers.clear();
            triggeredPlayers.clear();
            activePlayerId = null;
            initialized = false;
        }
    }

    /**
     * reservedSeat and reservedPool are -1 when the agent holds nothing. atAnchor is true only
     * after the agent was snapped onto its seat or pool anchor.
     */
    private static final class PartyAgent {
        private DreamspaceObserverEntity observer;
        private PartyActivity activity;
        private PartyActivity previousActivity;
        private class_243 target;
        /**
         * Counts down only while roaming or once the agent is at its anchor.
         */
        private int activityTicksRemaining;
        private int stuckTicks;
        private int reservedSeat = -1;
        private int reservedPool = -1;
        private boolean atAnchor;
    }

    /**
     * playerNearby stores the result from the previous tick, so that a glance starts only on the
     * change from absent to present.
     */
    private static final class CounterGlanceState {
        private CounterGlancePhase phase = CounterGlancePhase.IDLE;
        private int phaseTicks;
        private boolean playerNearby;

        private void reset() {
            phase = CounterGlancePhase.IDLE;
            phaseTicks = 0;
            playerNearby = false;
        }
    }

    /**
     * yaw is the facing used both for sitting and for standing at the approach point.
     */
    private record SeatAnchor(class_243 seatedPos, class_243 approachPos, float yaw) {
    }

    private enum PartyActivity {
        ROAM,
        SIT,
        POOL
    }

    private enum CounterGlancePhase {
        IDLE,
        TURNING,
        HOLDING,
        RETURNING
    }

    /**
     * Usual order: IDLE, WAITING_TO_RELOCATE, DORMANT, WINDUP, PROJECTILE, then RESETTING. RETRY
     * loops back to a fresh throw after a failed spawn, a miss, a timeout or a failed return.
     */
    private enum FinaleState {
        IDLE,
        WAITING_TO_RELOCATE,
        DORMANT,
        WINDUP,
        PROJECTILE,
        RETRY,
        RESETTING
    }
}
