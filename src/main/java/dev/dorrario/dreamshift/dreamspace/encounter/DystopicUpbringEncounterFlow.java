/*
 * Runs one shared session per dimension and encounter that keeps a scripted observer entity in
 * place and glancing at nearby players, and takes each participant through a rose finale. Standing
 * inside the finale bounds charges for finaleHoldTicks, then a zap is sent and retried until a hit
 * lands, after which the player is sent back through RealitySlipManager. Sessions live in a static
 * map keyed by dimension and encounter id. tick advances a session at most once per game tick
 * however many players call it, running observer spawning, the glance state machine and finales in
 * that order. tickOrphaned, clearPlayer and clear trim that shared state, and dropping a session
 * always discards its observer.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DystopicUpbringEncounterFlow {
    /**
     * Zap ticks between the switch to zapping and the first damage attempt; tickZap counts
     * zapTicks up from zero, so the first hit is tried on the sixth zap tick.
     */
    private static final int ZAP_DAMAGE_DELAY_TICKS = 6;
    /**
     * Gap after a failed hit, measured from the zapTicks value of the failure; e.g. a miss at
     * zapTick 6 schedules the next attempt at 16.
     */
    private static final int ZAP_RETRY_INTERVAL_TICKS = 10;
    private static final int ZAP_VISUAL_DURATION_TICKS = 9;
    /**
     * holdTicks value at which the impact sound plays once; because the zap starts as soon as
     * holdTicks reaches finaleHoldTicks, the sound only plays when finaleHoldTicks is at least 40.
     */
    static final int ROSE_SCI_FI_IMPACT_TICK = 40;
    static final float FROGLIGHT_IMPACT_VOLUME = 0.35f;
    /**
     * Cap on a single zap hit; tickZap also limits it to half of the value from method_6032.
     */
    private static final float MAX_LIGHTNING_DAMAGE = 1f;
    /**
     * Server-wide; entries are created lazily by tick and removed only by tickOrphaned or clear,
     * so a session outlives its players until one of those runs.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private DystopicUpbringEncounterFlow() {
    }

    /**
     * Called per player; encounters without a dystopicUpbring config are ignored, and the session
     * for this dimension and encounter is created on first use.
     */
    public static void tick(class_3222 player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.DystopicUpbringEncounter config = encounter.dystopicUpbring().orElse(null);
        if (config == null) {
            return;
        }
        class_3218 level = player.method_51469();
        SessionKey key = new SessionKey(level.method_27983(), encounter.id());
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        long gameTime = level.method_8510();
        // Several players may drive the same session; advance it only once per game tick.
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;

        // Participants are every player in the level that passes method_5805 and fails
        // method_7325, not just the caller, so one call handles the whole session.
        List<class_3222> participants = level.method_18456().stream()
                .filter(candidate -> candidate.method_5805() && !candidate.method_7325())
                .toList();
        // The observer must exist before the glance step reads it; finales do not depend on it.
        ensureObserver(level, config, session);
        tickGlance(config, session, participants);
        tickFinales(level, config, session, participants);
    }

    /**
     * Drops each session whose dimension is not loaded as a dreamspace world containing the
     * encounter, or has no player in it; removal goes through the iterator so the map can change
     * during the loop.
     */
    public static void tickOrphaned(MinecraftServer server) {
        for (Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (correctWorldLoaded && hasPlayerInDimension(server, key.dimension())) {
                continue;
            }
            // Discarding also clears finales, so no charge-stop packets are sent for those players
            // here.
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Removes the player's finale from every session without a charge-stop broadcast; sessions and
     * observers stay.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.finales.remove(playerId);
        }
    }

    /**
     * Observers are removed before the map is emptied so none is left without a session managing
     * it.
     */
    public static void clear() {
        SESSIONS.values().forEach(Session::discardObserver);
        SESSIONS.clear();
    }

    /**
     * Looks up the session without creating one; with no session or no finale for this player,
     * only the bounds test decides.
     */
    static boolean shouldShowRoseGuidance(class_3222 player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.DystopicUpbringEncounter config = encounter.dystopicUpbring().orElse(null);
        if (config == null) {
            return false;
        }
        Session session = SESSIONS.get(new SessionKey(
                player.method_51469().method_27983(),
                encounter.id()));
        PlayerFinale finale = session == null ? null : session.finales.get(player.method_5667());
        return shouldShowRoseGuidance(
                contains(config.finaleBounds(), player.method_19538()),
                finale != null && finale.zapping,
                finale != null && finale.returnPending);
    }

    static boolean shouldShowRoseGuidance(boolean insideFinaleBounds, boolean zapping, boolean returnPending) {
        return insideFinaleBounds && !zapping && !returnPending;
    }

    private static boolean containsEncounter(DreamspaceWorld world, class_2960 encounterId) {
        return world.encounters().stream().anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    /**
     * Spawns a new observer when the current one is missing or method_31481 reports true, and
     * resets the glance state so the new entity starts facing home.
     */
    private static void ensureObserver(
            class_3218 level,
            DreamspaceEncounter.DystopicUpbringEncounter config,
            Session session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return;
        }
        DreamspaceEncounter.ObserverSpawn spawn = config.observerSpawn();
        // Make sure the spawn chunk is loaded before adding the observer.
        level.method_8500(class_2338.method_49638(spawn.pos()));
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(
                ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        observer.method_5808(spawn.pos().method_10216(), spawn.pos().method_10214(), spawn.pos().method_10215(),
                spawn.yaw(), spawn.pitch());
        setHeadRotation(observer, spawn.yaw(), spawn.yaw(), spawn.pitch());
        observer.method_5875(true);
        observer.method_5803(true);
        observer.method_5684(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO);
        // If method_8649 rejects the entity the field stays null and the next tick tries again.
        session.observer = level.method_8649(observer) ? observer : null;
        session.glancePhase = GlancePhase.IDLE;
        session.glancePhaseTicks = 0;
    }

    private static void tickGlance(
            DreamspaceEncounter.DystopicUpbringEncounter config,
            Session session,
            List<class_3222> participants) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            return;
        }
        // The glance re-arms only once everyone has left the range.
        boolean anyoneInRange = participants.stream()
                .anyMatch(candidate -> isWithinGlanceRange(candidate, observer, config.glanceRange()));
        if (!anyoneInRange) {
            session.glanceArmed = true;
        }

        // Only IDLE can start a glance: it needs the armed flag plus one participant both within
        // range and seeing the observer.
        if (session.glancePhase == GlancePhase.IDLE) {
            DreamspaceEncounter.ObserverSpawn home = config.observerSpawn();
            setHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            if (session.glanceArmed && participants.stream().anyMatch(candidate ->
                    isWithinGlanceRange(candidate, observer, config.glanceRange())
                            && isInPlayerSight(candidate, observer, config.sightDotThreshold()))) {
                // Disarming gives one glance per visit; it re-arms only after a tick with nobody
                // in range.
                session.glanceArmed = false;
                session.glancePhase = GlancePhase.TURNING;
                session.glancePhaseTicks = 0;
            }
        }
        tickGlanceAnimation(config, session, observer);
    }

    /**
     * Body yaw stays at home yaw in every phase; only head yaw and pitch move, and
     * glancePhaseTicks counts ticks finished in the current phase.
     */
    private static void tickGlanceAnimation(
            DreamspaceEncounter.DystopicUpbringEncounter config,
            Session session,
            DreamspaceObserverEntity observer) {
        DreamspaceEncounter.ObserverSpawn home = config.observerSpawn();
        switch (session.glancePhase) {
            case IDLE -> setHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            case TURNING -> {
                // Using glancePhaseTicks + 1 makes the first tick already move; e.g. with
                // glanceTurnTicks 4 linear progress runs 0.25, 0.5, 0.75, 1.0, so the last turn
                // tick lands exactly on the glance angles.
                float progress = easedProgress(session.glancePhaseTicks + 1, config.glanceTurnTicks());
                setHeadRotation(
                        observer,
                        home.yaw(),
                        class_3532.method_17821(progress, home.yaw(), config.glanceYaw()),
                        class_3532.method_16439(progress, home.pitch(), config.glancePitch()));
                // Pre-increment: with glanceTurnTicks 4 the phase switches on the fourth TURNING
                // tick.
                if (++session.glancePhaseTicks >= config.glanceTurnTicks()) {
                    session.glancePhase = GlancePhase.HOLDING;
                    session.glancePhaseTicks = 0;
                }
            }
            case HOLDING -> {
                setHeadRotation(observer, home.yaw(), config.glanceYaw(), config.glancePitch());
                if (++session.glancePhaseTicks >= config.glanceHoldTicks()) {
                    session.glancePhase = GlancePhase.RETURNING;
                    session.glancePhaseTicks = 0;
                }
            }
            case RETURNING -> {
                // Mirror of TURNING, going from the glance angles back to home.
                float progress = easedProgress(session.glancePhaseTicks + 1, config.glanceReturnTicks());
                setHeadRotation(
                        observer,
                        home.yaw(),
                        class_3532.method_17821(progress, config.glanceYaw(), home.yaw()),
                        class_3532.method_16439(progress, config.glancePitch(), home.pitch()));
                if (++session.glancePhaseTicks >= config.glanceReturnTicks()) {
                    session.glancePhase = GlancePhase.IDLE;
                    session.glancePhaseTicks = 0;
                }
            }
        }
    }

    /**
     * First drops finales of players no longer participating and tells clients to stop their
     * charge; then pending returns and zaps are handled before the bounds check, so leaving the
     * bounds does not cancel a zap already under way.
     */
    private static void tickFinales(
            class_3218 level,
            DreamspaceEncounter.DystopicUpbringEncounter config,
            Session session,
            List<class_3222> participants) {
        Set<UUID> participantIds = participants.stream()
                .map(class_1297::method_5667)
                .collect(Collectors.toSet());
        for (Iterator<Map.Entry<UUID, PlayerFinale>> finaleIterator = session.finales.entrySet().iterator();
                finaleIterator.hasNext(); ) {
            Map.Entry<UUID, PlayerFinale> entry = finaleIterator.next();
            if (participantIds.contains(entry.getKey())) {
                continue;
            }
            broadcastChargeStop(level, entry.getKey());
            finaleIterator.remove();
        }
        for (class_3222 participant : participants) {
            UUID playerId = participant.method_5667();
            PlayerFinale finale = session.finales.get(playerId);
            if (finale != null && finale.returnPending) {
                // Retried every tick until returnFromDreamspace reports success; the finale stays
                // pending meanwhile.
                if (RealitySlipManager.returnFromDreamspace(participant)) {
                    session.finales.remove(playerId);
                }
                continue;
            }
            if (finale != null && finale.zapping) {
                tickZap(level, config, session, participant, finale);
                continue;
            }
            // Leaving the bounds before the zap resets the charge, so holdTicks starts over on
            // re-entry.
            if (!contains(config.finaleBounds(), participant.method_19538())) {
                if (finale != null) {
                    broadcastChargeStop(level, participant.method_5667());
                }
                session.finales.remove(playerId);
                continue;
            }
            // First tick inside the bounds: start charge visuals for every player in the level and
            // play the rose sounds once.
            if (finale == null) {
                finale = new PlayerFinale();
                session.finales.put(playerId, finale);
                broadcastChargeStart(level, participant, config);
                playRoseEmissionStart(level, config.rosePos());
            }
            // Counting starts at 1 on the entry tick; e.g. with finaleHoldTicks 60 the zap begins
            // on the 60th tick in a row inside the bounds.
            finale.holdTicks++;
            if (finale.holdTicks == ROSE_SCI_FI_IMPACT_TICK) {
                level.method_8396(null, config.rosePos(), ModSoundEvents.DYSTOPIC_UPBRING_ROSE_SCI_FI_IMPACT.get(),
                        class_3419.field_15256, 1f, 1f);
            }
            if (finale.holdTicks < config.finaleHoldTicks()) {
                continue;
            }
            // Charge visuals stop as the zap begins; the first damage attempt follows
            // ZAP_DAMAGE_DELAY_TICKS later in tickZap.
            broadcastChargeStop(level, participant.method_5667());
            finale.zapping = true;
            finale.zapTicks = 0;
            finale.nextDamageTick = ZAP_DAMAGE_DELAY_TICKS;
            emitFinalZap(level, config, participant);
        }
    }

    private static void tickZap(
            class_3218 level,
            DreamspaceEncounter.DystopicUpbringEncounter config,
            Session session,
            class_3222 participant,
            PlayerFinale finale) {
        finale.zapTicks++;
        if (finale.zapTicks < finale.nextDamageTick) {
            return;
        }
        // Hit is the smaller of MAX_LIGHTNING_DAMAGE and half of method_6032; e.g. 20 gives 1 and
        // 1 gives 0.5, while zero or less skips the damage call and counts as a miss.
        float lightningDamage = Math.min(MAX_LIGHTNING_DAMAGE, participant.method_6032() * 0.5f);
        boolean damaged = lightningDamage > 0f
                && participant.method_5643(participant.method_48923().method_48809(), lightningDamage);
        participant.field_6037 = true;
        // If the hit did not land, zap again after a short delay.
        if (!damaged) {
            emitFinalZap(level, config, participant);
            finale.nextDamageTick = finale.zapTicks + ZAP_RETRY_INTERVAL_TICKS;
            return;
        }
        // Marked pending first so a failed return is retried from tickFinales on later ticks
        // instead of zapping again.
        finale.returnPending = true;
        if (RealitySlipManager.returnFromDreamspace(participant)) {
            session.finales.remove(participant.method_5667());
        }
    }

    /**
     * Plays the froglight impact only when the block at target really changed and either the old
     * or new state is one of the blocks isFroglight checks.
     */
    public static void onCommandBlockTargetChanged(class_3218 level, class_2338 target, class_2680 before) {
        class_2680 after = level.method_8320(target);
        if (before.equals(after) || !(isFroglight(before) || isFroglight(after))) {
            return;
        }
        level.method_8396(null, target, ModSoundEvents.DYSTOPIC_UPBRING_FROGLIGHT_IMPACT.get(),
                class_3419.field_15245, FROGLIGHT_IMPACT_VOLUME, 1f);
    }

    /**
     * All three rose sounds start on the same tick at full volume and pitch.
     */
    private static void playRoseEmissionStart(class_3218 level, class_2338 rosePos) {
        level.method_8396(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_BRIGHT_HIT.get(),
                class_3419.field_15256, 1f, 1f);
        level.method_8396(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_GLEAM.get(),
                class_3419.field_15256, 1f, 1f);
        level.method_8396(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_SCI_FI_50.get(),
                class_3419.field_15256, 1f, 1f);
    }

    /**
     * True when the state belongs to any of the three listed blocks.
     */
    private static boolean isFroglight(class_2680 state) {
        return state.method_27852(class_2246.field_37572)
                || state.method_27852(class_2246.field_37574)
                || state.method_27852(class_2246.field_37573);
    }

    /**
     * Every player in the level, including the charger, receives the charger's id, dimension, rose
     * position and hold length.
     */
    private static void broadcastChargeStart(
            class_3218 level,
            class_3222 chargingPlayer,
            DreamspaceEncounter.DystopicUpbringEncounter config) {
        for (class_3222 watcher : level.method_18456()) {
            DreamshiftNetwork.sendDystopicUpbringChargeStart(
                    watcher, chargingPlayer.method_5667(), level.method_27983(), config.rosePos(),
                    config.finaleHoldTicks());
        }
    }

    private static void broadcastChargeStop(class_3218 level, UUID chargingPlayerId) {
        for (class_3222 watcher : level.method_18456()) {
            DreamshiftNetwork.sendDystopicUpbringChargeStop(watcher, chargingPlayerId);
        }
    }

    /**
     * One random seed is drawn per zap and sent to every watcher, with the beam running from just
     * above the rose block's center to the center of the target's box.
     */
    private static void emitFinalZap(
            class_3218 level,
            DreamspaceEncounter.DystopicUpbringEncounter config,
            class_3222 target) {
        class_243 roseCenter = class_243.method_24953(config.rosePos()).method_1031(0.0, 0.08, 0.0);
        class_243 targetCenter = target.method_5829().method_1005();
        long seed = level.field_9229.method_43055();
        for (class_3222 watcher : level.method_18456()) {
            DreamshiftNetwork.sendDystopicUpbringZap(
                    watcher, level.method_27983(), roseCenter, targetCenter, seed, ZAP_VISUAL_DURATION_TICKS);
        }
        level.method_8396(null, config.rosePos(), class_3417.field_14956, class_3419.field_15256,
                1.25f, 1.6f);
    }

    /**
     * Axis-aligned box test on eye positions, not a sphere: each axis difference must be at most
     * range, so an offset of range on all three axes still counts.
     */
    private static boolean isWithinGlanceRange(class_3222 player, DreamspaceObserverEntity observer, double range) {
        class_243 playerEye = player.method_33571();
        class_243 observerEye = observer.method_33571();
        return Math.abs(playerEye.method_10216() - observerEye.method_10216()) <= range
                && Math.abs(playerEye.method_10214() - observerEye.method_10214()) <= range
                && Math.abs(playerEye.method_10215() - observerEye.method_10215()) <= range;
    }

    /**
     * Counts as seen when the player's eye is nearly at the observer's center (squared distance up
     * to 1.0e-4), or when the look vector's dot product with the normalized direction meets the
     * threshold and method_6057 passes; && binds tighter than ||, so the near case skips both
     * checks.
     */
    private static boolean isInPlayerSight(class_3222 player, DreamspaceObserverEntity observer, double sightDotThreshold) {
        class_243 toObserver = observer.method_5829().method_1005().method_1020(player.method_33571());
        return toObserver.method_1027() <= 1.0e-4
                || player.method_5720().method_1029().method_1026(toObserver.method_1029()) >= sightDotThreshold
                && player.method_6057(observer);
    }

    /**
     * Bounds are inclusive block coordinates; each max is widened by 1.0 so the whole max block
     * counts, e.g. min x 10 and max x 12 accept x from 10.0 up to but not including 13.0.
     */
    private static boolean contains(DreamspaceEncounter.BlockBounds bounds, class_243 pos) {
        return pos.method_10216() >= bounds.min().method_10263() && pos.method_10216() < bounds.max().method_10263() + 1.0
                && pos.method_10214() >= bounds.min().method_10264() && pos.method_10214() < bounds.max().method_10264() + 1.0
                && pos.method_10215() >= bounds.min().method_10260() && pos.method_10215() < bounds.max().method_10260() + 1.0;
    }

    // Smoothstep easing over the clamped linear progress.
    private static float easedProgress(int elapsedTicks, int durationTicks) {
        // Float division, so a durationTicks of 0 gives infinity, clamped to 1; e.g. linear 0.25
        // eases to 0.15625 and 0.5 stays 0.5.
        float linear = class_3532.method_15363((float) elapsedTicks / durationTicks, 0f, 1f);
        return linear * linear * (3f - 2f * linear);
    }

    /**
     * Body yaw goes through both method_36456 and method_5636, head yaw and pitch are set
     * separately.
     */
    private static void setHeadRotation(
            DreamspaceObserverEntity observer,
            float bodyYaw,
            float headYaw,
            float headPitch) {
        observer.method_36456(bodyYaw);
        observer.method_5636(bodyYaw);
        observer.method_5847(headYaw);
        observer.method_36457(headPitch);
    }

    private static boolean hasPlayerInDimension(MinecraftServer server, class_5321<class_1937> dimension) {
        return server.method_3760().method_14571().stream()
                .anyMatch(player -> player.method_51469().method_27983().equals(dimension));
    }

    private enum GlancePhase {
        IDLE,
        TURNING,
        HOLDING,
        RETURNING
    }

    private record SessionKey(class_5321<class_1937> dimension, class_2960 encounterId) {
    }

    /**
     * Mutable state of one encounter in one dimension, shared by every player there.
     */
    private static final class Session {
        private DreamspaceObserverEntity observer;
        private GlancePhase glancePhase = GlancePhase.IDLE;
        private int glancePhaseTicks;
        private boolean glanceArmed = true;
        /**
         * Below any real game time, so the first tick always proceeds.
         */
        private long lastTick = Long.MIN_VALUE;
        private final Map<UUID, PlayerFinale> finales = new HashMap<>();

        private void discardObserver() {
            if (observer != null && !observer.method_31481()) {
                observer.method_31472();
            }
            observer = null;
            finales.clear();
        }
    }

    /**
     * holdTicks counts charge ticks, zapTicks counts ticks since the zap began and nextDamageTick
     * is the zapTicks value of the next hit; zapping and returnPending are never reset, the entry
     * is removed instead.
     */
    private static final class PlayerFinale {
        private int holdTicks;
        private int zapTicks;
        private int nextDamageTick;
        private boolean zapping;
        private boolean returnPending;
    }
}
