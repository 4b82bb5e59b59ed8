/*
 * Runs a scripted encounter for each dimension and encounter id pair: every player tick passes
 * through tick, which first updates that player's region tooltips and then, at most once per game
 * tick, advances one shared Session. The session moves through WAITING_FOR_NOTE, RISING, CHASING
 * and COMPLETE. Sessions live in a static map, are created lazily by tick, and are dropped by
 * tickOrphaned, clear or nothing else; clearPlayer only ends one. guidanceFor reads the same
 * session to pick a tooltip string, so it returns empty until tick has created it. The session
 * owns the observer entity and discards it whenever the sequence ends or the session is removed.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class UnifiedOblivionEncounterFlow {
    /**
     * One Session per dimension and encounter id pair; an entry persists across ticks until
     * tickOrphaned or clear removes it, so a COMPLETE encounter does not restart while its entry
     * remains.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private UnifiedOblivionEncounterFlow() {}

    /**
     * Encounters without unified-oblivion config return before any session is made. Tooltips
     * update before the once-per-tick guard, so each player's own countdown runs whenever that
     * player ticks, even after another player has already advanced the shared phase this tick.
     */
    public static void tick(class_3222 player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.UnifiedOblivionEncounter config = encounter.unifiedOblivion().orElse(null);
        if (config == null) {
            return;
        }
        class_3218 level = player.method_51469();
        SessionKey key = new SessionKey(level.method_27983(), encounter.id());
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        tickRegionTooltips(player, config, session);

        // The shared encounter state advances only once per game tick, however many players tick it.
        long gameTime = level.method_8510();
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;

        // COMPLETE falls into the empty default branch, so a finished session just sits idle until
        // it is removed.
        switch (session.phase) {
            case WAITING_FOR_NOTE -> findNoteHolderAndSummon(level, config, session);
            case RISING -> tickRising(level, config, session);
            case CHASING -> tickChase(level, config, session);
            default -> {
            }
        }
    }

    /**
     * The target gets the summon tooltip while RISING and its countdown is positive, and the chase
     * tooltip for all of CHASING. Anyone else, including the target after the summon countdown
     * runs out, falls back to their own region tooltip.
     */
    public static Optional<String> guidanceFor(class_3222 player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.UnifiedOblivionEncounter config = encounter.unifiedOblivion().orElse(null);
        if (config == null) {
            return Optional.empty();
        }
        Session session = SESSIONS.get(new SessionKey(player.method_51469().method_27983(), encounter.id()));
        if (session == null) {
            return Optional.empty();
        }
        if (player.method_5667().equals(session.targetPlayerId)) {
            if (session.phase == Phase.RISING && session.summonTooltipTicksRemaining > 0) {
                return Optional.of(config.summonTooltip());
            }
            if (session.phase == Phase.CHASING) {
                return Optional.of(config.chaseTooltip());
            }
        }
        PlayerState state = session.players.get(player.method_5667());
        return state != null && state.tooltipTicksRemaining > 0 ? Optional.of(state.tooltipText) : Optional.empty();
    }

    /**
     * A session survives only while its encounter is still listed in a loaded dreamspace world and
     * at least one player is anywhere in that dimension. Removal goes through the iterator so the
     * map can shrink during the loop.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean encounterStillLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (encounterStillLoaded && hasPlayerInDimension(server, key.dimension())) {
                continue;
            }
            // The observer is discarded before the entry is dropped, so no spawned observer is
            // left without a session to own it.
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Removes the player's tooltip state everywhere. If they were the chase target, the session
     * ends as COMPLETE instead of returning to WAITING_FOR_NOTE, so no new summon happens until
     * the session itself is removed.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.players.remove(playerId);
            if (!playerId.equals(session.targetPlayerId)) {
                continue;
            }
            session.targetPlayerId = null;
            session.phase = Phase.COMPLETE;
            session.discardObserver();
        }
    }

    public static void clear() {
        SESSIONS.values().forEach(Session::discardObserver);
        SESSIONS.clear();
    }

    /** Moves at most {@code speed} from current toward target, snapping onto it when close enough. */
    static class_243 stepToward(class_243 current, class_243 target, double speed) {
        class_243 delta = target.method_1020(current);
        double distance = delta.method_1033();
        if (distance <= speed || distance <= 1.0E-6) {
            return target;
        }
        return current.method_1019(delta.method_1021(speed / distance));
    }

    /**
     * Min and max are inclusive block coordinates, so each upper edge is max + 1 exclusive. For
     * example, min x 10 and max x 12 accept x from 10.0 up to but not including 13.0. If min
     * exceeds max on any axis, nothing matches.
     */
    static boolean contains(DreamspaceEncounter.BlockBounds bounds, class_243 position) {
        return position.method_10216() >= bounds.min().method_10263()
                && position.method_10216() < bounds.max().method_10263() + 1.0
                && position.method_10214() >= bounds.min().method_10264()
                && position.method_10214() < bounds.max().method_10264() + 1.0
                && position.method_10215() >= bounds.min().method_10260()
                && position.method_10215() < bounds.max().method_10260() + 1.0;
    }

    /**
     * While a tooltip is still counting down, no new region is checked, so a region entered
     * meanwhile is picked up only once the current one expires. The first unseen region in config
     * order that holds the player wins. Its id is recorded, so each region shows at most once per
     * player per session. A duration of zero or less records the region but never makes
     * guidanceFor show its text.
     */
    private static void tickRegionTooltips(
            class_3222 player,
            DreamspaceEncounter.UnifiedOblivionEncounter config,
            Session session
    ) {
        PlayerState state = session.players.computeIfAbsent(player.method_5667(), ignored -> new PlayerState());
        if (state.tooltipTicksRemaining > 0) {
            state.tooltipTicksRemaining--;
            return;
        }
        state.tooltipText = "";
        for (DreamspaceEncounter.RegionTooltip tooltip : config.regionTooltips()) {
            if (state.seenRegions.contains(tooltip.id()) || !contains(tooltip.bounds(), player.method_19538())) {
                continue;
            }
            state.seenRegions.add(tooltip.id());
            state.tooltipText = tooltip.text();
            state.tooltipTicksRemaining = tooltip.durationTicks();
            return;
        }
    }

    /**
     * The first player in the level's list wins if several qualify. A player qualifies by passing
     * the same two status checks as targetPlayer, standing within notePickupRadius of the point
     * derived from noteChestPos, and holding a matching note. Squared distances are compared, so
     * radius 4 allows a squared distance of up to 16.
     */
    private static void findNoteHolderAndSummon(
            class_3218 level,
            DreamspaceEncounter.UnifiedOblivionEncounter config,
            Session session
    ) {
        class_3222 noteHolder = level.method_18456().stream()
                .filter(player -> player.method_5805() && !player.method_7325())
                .filter(player -> player.method_19538().method_1025(class_243.method_24953(config.noteChestPos()))
                        <= config.notePickupRadius() * config.notePickupRadius())
                .filter(player -> hasNamedNote(player, config.noteItemName()))
                .findFirst()
                .orElse(null);
        if (noteHolder == null) {
            return;
        }

        level.method_8500(class_2338.method_49638(config.observerSpawnPos()));
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        class_243 spawn = config.observerSpawnPos();
        observer.method_5808(spawn.method_10216(), spawn.method_10214(), spawn.method_10215(), 0.0f, 0.0f);
        observer.method_5847(0.0f);
        observer.method_5636(0.0f);
        observer.method_5875(true);
        observer.method_5803(true);
        observer.method_5684(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.WHITE);
        observer.field_5960 = true;
        // If the level refuses the entity, the session goes straight to COMPLETE, and no retry
        // happens for this session.
        if (!level.method_8649(observer)) {
            session.phase = Phase.COMPLETE;
            return;
        }
        session.observer = observer;
        session.targetPlayerId = noteHolder.method_5667();
        session.summonTooltipTicksRemaining = config.summonTooltipTicks();
        session.phase = Phase.RISING;
        // Facing is set at spawn so the observer is oriented before its first RISING tick.
        faceTarget(observer, noteHolder.method_33571());
    }

    /**
     * The observer climbs straight up, its position set directly each tick and clamped by Math.min
     * to observerRiseY. Example: start y 60, speed 0.5, rise height 62 reaches 62 on the fourth
     * tick and then switches to CHASING. A start above the rise height is pulled down to it in one
     * tick. Contact is checked before the phase switch, so a catch during the rise ends it at
     * once.
     */
    private static void tickRising(
            class_3218 level,
            DreamspaceEncounter.UnifiedOblivionEncounter config,
            Session session
    ) {
        class_3222 target = targetPlayer(level, session);
        DreamspaceObserverEntity observer = session.observer;
        // The target counts as lost when it is offline, in another level or fails the status
        // checks, and that ends the session for good.
        if (target == null || observer == null || observer.method_31481()) {
            session.phase = Phase.COMPLETE;
            session.discardObserver();
            return;
        }
        if (session.summonTooltipTicksRemaining > 0) {
            session.summonTooltipTicksRemaining--;
        }
        double nextY = Math.min(config.observerRiseY(), observer.method_23318() + config.observerRiseSpeed());
        observer.method_5814(observer.method_23317(), nextY, observer.method_23321());
        observer.method_18799(class_243.field_1353);
        faceTarget(observer, target.method_33571());

        if (hasCaught(observer, target, config.observerContactRange())) {
            catchTarget(target, session);
            return;
        }
        if (nextY >= config.observerRiseY()) {
            session.phase = Phase.CHASING;
        }
    }

    private static void tickChase(
            class_3218 level,
            DreamspaceEncounter.UnifiedOblivionEncounter config,
            Session session
    ) {
        class_3222 target = targetPlayer(level, session);
        DreamspaceObserverEntity observer = session.observer;
        if (target == null || observer == null || observer.method_31481()) {
            session.phase = Phase.COMPLETE;
            session.discardObserver();
            return;
        }
        // The observer aims 0.35 above the target's position, moving at most observerChaseSpeed
        // per tick via stepToward.
        class_243 chaseTarget = target.method_19538().method_1031(0.0, 0.35, 0.0);
        class_243 next = stepToward(
                observer.method_19538(),
                chaseTarget,
                config.observerChaseSpeed()
        );
        observer.method_5814(next.method_10216(), next.method_10214(), next.method_10215());
        observer.method_18799(class_243.field_1353);
        faceTarget(observer, target.method_33571());
        if (hasCaught(observer, target, config.observerContactRange())) {
            catchTarget(target, session);
        }
    }

    /**
     * If returnFromDreamspace reports failure, the phase and observer are kept, so the catch is
     * tried again on every later tick while contact lasts. The motion and state changes on the
     * target are reapplied on each attempt.
     */
    private static void catchTarget(class_3222 target, Session session) {
        target.method_18799(class_243.field_1353);
        target.method_38785();
        target.field_6037 = true;
        if (!RealitySlipManager.returnFromDreamspace(target)) {
            return;
        }
        session.phase = Phase.COMPLETE;
        session.targetPlayerId = null;
        session.discardObserver();
    }

    /**
     * Squared distances are compared, so a contact range of 1.5 catches at a squared distance of
     * up to 2.25.
     */
    private static boolean hasCaught(
            DreamspaceObserverEntity observer,
            class_3222 player,
            double contactRange
    ) {
        return observer.method_19538().method_1025(player.method_19538())
                <= contactRange * contactRange;
    }

    /**
     * The target is looked up by UUID across the whole server's player list, then accepted only if
     * it is in this exact level instance (compared by reference) and passes the two status checks.
     */
    private static class_3222 targetPlayer(class_3218 level, Session session) {
        if (session.targetPlayerId == null) {
            return null;
        }
        class_3222 target = level.method_8503()
                .method_3760()
                .method_14602(session.targetPlayerId);
        return target != null
                && target.method_51469() == level
                && target.method_5805()
                && !target.method_7325()
                ? target
                : null;
    }

    private static boolean hasNamedNote(class_3222 player, String noteName) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (isNamedNote(player.method_31548().method_5438(slot), noteName)) {
                return true;
            }
        }
        return false;
    }

    static boolean isNamedNote(class_1799 stack, String noteName) {
        return matchesNoteIdentity(
                stack.method_31574(class_1802.field_8407),
                stack.method_7938(),
                stack.method_7964().getString(),
                noteName
        );
    }

    /**
     * Kept apart from the item stack so the rule can be checked with plain values. All three
     * conditions must hold, and the name must match exactly, case included.
     */
    static boolean matchesNoteIdentity(
            boolean paper,
            boolean customName,
            String actualName,
            String expectedName
    ) {
        return paper && customName && actualName.equals(expectedName);
    }

    /**
     * The origin is the observer's position lifted by half its method_17682 value. Yaw is
     * atan2(-dx, dz) in degrees, so a target along +z gives 0 and one along +x gives -90. Pitch is
     * negative when the target is above; dy 1 at horizontal distance 1 gives -45. The same yaw
     * goes to all three rotation setters so they agree.
     */
    private static void faceTarget(DreamspaceObserverEntity observer, class_243 target) {
        class_243 origin = observer.method_19538()
                .method_1031(0.0, observer.method_17682() * 0.5, 0.0);
        class_243 delta = target.method_1020(origin);
        double horizontalDistance = Math.sqrt(
                delta.method_10216() * delta.method_10216()
                        + delta.method_10215() * delta.method_10215()
        );
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.method_10216(), delta.method_10215()));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), horizontalDistance));
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
        observer.method_36457(pitch);
    }

    private static boolean containsEncounter(DreamspaceWorld world, class_2960 encounterId) {
        return world.encounters().stream()
                .anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    private static boolean hasPlayerInDimension(
            MinecraftServer server,
            class_5321<class_1937> dimension
    ) {
        return server.method_3760().method_14571().stream()
                .anyMatch(player -> player.method_51469().method_27983().equals(dimension));
    }

    /**
     * WAITING_FOR_NOTE becomes RISING on a successful summon, and RISING becomes CHASING at the
     * rise height. Any phase can become COMPLETE through a catch, a lost target, a failed spawn or
     * clearPlayer.
     */
    private enum Phase {
        WAITING_FOR_NOTE,
        RISING,
        CHASING,
        COMPLETE
    }

    /**
     * Record equality makes the same encounter id in two dimensions yield separate sessions.
     */
    private record SessionKey(
            class_5321<class_1937> dimension,
            class_2960 encounterId
    ) {
    }

    /**
     * Per-player tooltip progress within one session; seenRegions only grows, so a region never
     * repeats while the session exists.
     */
    private static final class PlayerState {
        private final Set<String> seenRegions = new HashSet<>();
        private String tooltipText = "";
        private int tooltipTicksRemaining;
    }

    private static final class Session {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private Phase phase = Phase.WAITING_FOR_NOTE;
        private UUID targetPlayerId;
        private DreamspaceObserverEntity observer;
        private int summonTooltipTicksRemaining;
        /**
         * Starts at Long.MIN_VALUE so the first tick never matches it and always advances the
         * phase.
         */
        private long lastTick = Long.MIN_VALUE;

        /**
         * The reference is nulled even when the entity is already removed, so later phase ticks
         * see no observer and end the session.
         */
        private void discardObserver() {
            if (observer != null && !observer.method_31481()) {
                observer.method_31472();
            }
            observer = null;
        }
    }
}
