/*
 * Keeps Dreamspace visitors from dying or staying stranded, and sends them home when a trigger
 * fires. Architectury events and a per-tick sweep feed each trigger through
 * DreamspaceReturnPolicyRegistry.resolve. The policy's ScriptedAction then decides whether
 * RealitySlipManager returns the player. Two static maps shared by the handlers hold per-player
 * deadlines, both measured on the clock read through method_30002().method_8510(). Persistent
 * DreamspaceReturnAnchors are written on entering a Dreamspace and cleared on leaving. On join
 * they are used to rescue players who come back outside any Dreamspace while an anchor remains.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.slip.RealitySlipManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/** Owns deterministic return and player-protection rules for Dreamspace participants. */
public final class DreamspaceReturnFailsafeManager {
    /**
     * Length of the post-return protection window, and the floor applied to field_6008 in
     * protectAfterReturn.
     */
    private static final int RETURN_DAMAGE_GRACE_TICKS = 20;

    /**
     * Absolute tick at which the random timer forces a return, keyed by player id; held only in
     * memory, so quitting or a server stop discards it and a fresh duration is drawn later.
     */
    private static final Map<UUID, Long> UNSCRIPTED_RETURN_DEADLINES = new HashMap<>();
    /**
     * Absolute tick until which hurt and death events for the player are cancelled after a return.
     */
    private static final Map<UUID, Long> RETURN_DAMAGE_GRACE_DEADLINES = new HashMap<>();

    private DreamspaceReturnFailsafeManager() {}

    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceReturnFailsafeManager::tick);
        PlayerEvent.PLAYER_JOIN.register(DreamspaceReturnFailsafeManager::onPlayerJoin);
        // Drops both deadlines on quit so a rejoining player starts with no grace window and a
        // newly drawn timer.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            UNSCRIPTED_RETURN_DEADLINES.remove(player.method_5667());
            RETURN_DAMAGE_GRACE_DEADLINES.remove(player.method_5667());
        });
        // The timer entry is dropped only when the destination is outside every Dreamspace; moving
        // between Dreamspaces keeps the running deadline.
        PlayerEvent.CHANGE_DIMENSION.register((player, from, to) -> {
            if (!DreamspaceRegistry.isDreamspaceDimension(to)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.method_5667());
            }
            updateReturnAnchorOnDimensionChange(player, from, to);
        });
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (!(entity instanceof class_3222 player)) {
                return EventResult.pass();
            }
            // Inside the grace window, death is cancelled and health restored, but no return is
            // attempted because the player has just been returned.
            if (isReturnDamageGraceActive(player)) {
                player.method_6033(player.method_6063());
                player.field_6037 = true;
                return EventResult.interruptFalse();
            }
            if (!RealitySlipManager.isInDreamspace(player)) {
                return EventResult.pass();
            }

            // Death inside a Dreamspace is always cancelled, even when returnFromDreamspace fails;
            // the player stays alive where they are instead of dying.
            player.method_6033(player.method_6063());
            player.method_38785();
            player.field_6037 = true;
            if (!RealitySlipManager.returnFromDreamspace(player)) {
                Dreamshift.LOGGER.warn(
                    "Cancelled death for {} inside Dreamspace, but could not return them yet; retaining their inventory snapshot and return anchors.",
                    player.method_7334().getName());
            }
            return EventResult.interruptFalse();
        });
        EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
            if (!(entity instanceof class_3222 player)) {
                return EventResult.pass();
            }
            // During the grace window every hurt event is cancelled, whatever the damage source.
            if (isReturnDamageGraceActive(player)) {
                return EventResult.interruptFalse();
            }
            if (!RealitySlipManager.isInDreamspace(player)) {
                return EventResult.pass();
            }

            DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
            // Void damage is checked before falls, so a source matching both goes through
            // onVoidDamage.
            if (source.method_49708(class_8111.field_42347) && policy.voidDamageReturnEnabled()) {
                return handleDamageReturn(player, policy.onVoidDamage(player));
            }
            // A fall counts as fatal only when the damage reaches method_6032() plus
            // method_6067(); with 10 and 4 that sum is 14, so 14 qualifies and 13.5 passes through
            // as ordinary damage.
            if (source.method_48789(class_8103.field_42250) && policy.fatalFallReturnEnabled()
                && amount >= player.method_6032() + player.method_6067()) {
                return handleDamageReturn(player, policy.onFatalFall(player));
            }
            return EventResult.pass();
        });
        // The static maps would outlive this server instance in the same JVM, so they are emptied
        // when it stops.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            UNSCRIPTED_RETURN_DEADLINES.clear();
            RETURN_DAMAGE_GRACE_DEADLINES.clear();
        });
    }

    /**
     * Call right after a successful return. It opens a 20-tick window: returned at tick 1000, the
     * player is protected through tick 1019. Math.max never lowers field_6008, so 30 stays 30 and
     * 5 becomes 20.
     */
    public static void protectAfterReturn(class_3222 player) {
        long now = player.method_5682().method_30002().method_8510();
        RETURN_DAMAGE_GRACE_DEADLINES.put(player.method_5667(), now + RETURN_DAMAGE_GRACE_TICKS);
        player.method_38785();
        player.field_6008 = Math.max(player.field_6008, RETURN_DAMAGE_GRACE_TICKS);
    }

    /** Stops sleep and applies the current dreamspace return policy. */
    public static boolean handleSleepAttempt(class_3222 player) {
        ComplexMemory.recordSleep(player);
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onSleepAttempt(player)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        return handleInterceptedAction(player, action);
    }

    /** Applies the current dreamspace return policy to a dimension-change attempt. */
    public static boolean handleDimensionChangeAttempt(
        class_3222 player,
        class_5321<class_1937> destination
    ) {
        // Returns false, leaving the change alone, when the player is outside a Dreamspace or the
        // destination is the dimension they are already in.
        if (!RealitySlipManager.isInDreamspace(player)
            || player.method_51469().method_27983().equals(destination)) {
            return false;
        }

        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onDimensionChangeAttempt(player, destination)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        return handleInterceptedAction(player, action);
    }

    /**
     * The +1 keeps maximum reachable as an inclusive bound: with minimum 1200 and maximum 2400,
     * method_43048 receives 1201.
     */
    static int randomUnscriptedDurationTicks(class_5819 random) {
        DreamshiftConfig config = DreamshiftConfig.get();
        int minimum = config.unscriptedDreamspaceMinDurationTicks;
        int maximum = config.unscriptedDreamspaceMaxDurationTicks;
        return minimum + random.method_43048(maximum - minimum + 1);
    }

    private static void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        // Expired grace entries (deadline before now) and entries for players no longer online are
        // pruned each tick.
        RETURN_DAMAGE_GRACE_DEADLINES.entrySet().removeIf(entry -> entry.getValue() < now
            || server.method_3760().method_14602(entry.getKey()) == null);
        // For each online player, the timer entry is discarded whenever the player is outside a
        // Dreamspace or the timer is disabled. A later qualifying tick then draws a new duration
        // instead of resuming an old one.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!RealitySlipManager.isInDreamspace(player)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.method_5667());
                continue;
            }

            DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
            if (DreamshiftConfig.get().preventDreamspaceReturnTimer
                || !policy.randomReturnTimerEnabled(player)
                || JourneyAngelicStationFlow.shouldSuppressUnscriptedGuidance(player)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.method_5667());
                continue;
            }

            // The deadline is drawn only on the first qualifying tick; later ticks reuse it.
            // Example: entering at tick 5000 with a drawn 1500 gives a return at tick 6500 or
            // later.
            long deadline = UNSCRIPTED_RETURN_DEADLINES.computeIfAbsent(
                player.method_5667(),
                ignored -> now + randomUnscriptedDurationTicks(player.method_6051())
            );
            if (now >= deadline) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.method_5667());
                RealitySlipManager.returnFromDreamspace(player);
            }
        }
        // Removes deadlines for ids with no online player, catching entries the quit handler did
        // not see.
        Iterator<UUID> iterator = UNSCRIPTED_RETURN_DEADLINES.keySet().iterator();
        while (iterator.hasNext()) {
            if (server.method_3760().method_14602(iterator.next()) == null) {
                iterator.remove();
            }
        }
    }

    /**
     * The rescue runs first. When it succeeds the player is no longer in a Dreamspace, so the
     * login policy is skipped.
     */
    private static void onPlayerJoin(class_3222 player) {
        if (rescueFromMissingDreamspace(player)) {
            return;
        }
        if (!RealitySlipManager.isInDreamspace(player)) {
            return;
        }

        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onLogin(player)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        handleInterceptedAction(player, action);
    }

    private static void updateReturnAnchorOnDimensionChange(
        class_3222 player,
        class_5321<class_1937> from,
        class_5321<class_1937> to
    ) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        DreamspaceReturnAnchors anchors = DreamspaceReturnAnchors.get(server);
        // Entering a Dreamspace stores a persistent anchor holding the Dreamspace id, the return
        // target taken from the dimension left, and the entry tick. No anchor is written if
        // ensureStoredReturnTarget yields nothing.
        if (DreamspaceRegistry.isDreamspaceDimension(to)) {
            Optional<RealitySlipManager.ReturnTarget> returnTarget =
                RealitySlipManager.ensureStoredReturnTarget(player, from);
            returnTarget.ifPresent(target -> anchors.put(
                player.method_5667(),
                new DreamspaceReturnAnchors.ReturnAnchor(
                    to.method_29177(),
                    target.dimension(),
                    target.x(),
                    target.y(),
                    target.z(),
                    target.yaw(),
                    target.pitch(),
                    server.method_30002().method_8510()
                )
            ));
            return;
        }

        // Leaving to a non-Dreamspace dimension drops the anchor, so a later join has no rescue to
        // perform.
        if (!DreamspaceRegistry.isDreamspaceDimension(to)) {
            anchors.remove(player.method_5667());
        }
    }

    public static Optional<RealitySlipManager.ReturnTarget> getSavedReturnAnchor(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return Optional.empty();
        }
        // Rebuilds a ReturnTarget from the anchor; the Dreamspace id and entry tick are not
        // carried over.
        return DreamspaceReturnAnchors.get(server).get(player.method_5667())
            .map(anchor -> new RealitySlipManager.ReturnTarget(
                anchor.returnDimensionId(),
                anchor.x(),
                anchor.y(),
                anchor.z(),
                anchor.yaw(),
                anchor.pitch()
            ));
    }

    public static void clearSavedReturnAnchor(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server != null) {
            DreamspaceReturnAnchors.get(server).remove(player.method_5667());
        }
    }

    /**
     * Acts only when the player is outside any Dreamspace yet an anchor persists. Returns true
     * only if the player was moved.
     */
    private static boolean rescueFromMissingDreamspace(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return false;
        }
        if (RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        DreamspaceReturnAnchors anchors = DreamspaceReturnAnchors.get(server);
        Optional<DreamspaceReturnAnchors.ReturnAnchor> anchor = anchors.get(player.method_5667());
        if (anchor.isEmpty()) {
            return false;
        }
        return returnToAnchor(player, anchor.get());
    }

    private static boolean returnToAnchor(class_3222 player, DreamspaceReturnAnchors.ReturnAnchor anchor) {
        MinecraftServer server = player.method_5682();
        // The return level is looked up before the return attempt; that lookup decides between
        // keeping the anchor and falling back to spawn.
        class_5321<class_1937> returnDimension = class_5321.method_29179(class_7924.field_41223, anchor.returnDimensionId());
        class_3218 returnLevel = server.method_3847(returnDimension);
        if (RealitySlipManager.returnAfterDreamspaceRespawn(player)) {
            Dreamshift.LOGGER.info(
                "Rescued {} from missing Dreamspace {} back to {} at [{}, {}, {}].",
                player.method_7334().getName(),
                anchor.dreamspaceDimensionId(),
                anchor.returnDimensionId(),
                anchor.x(),
                anchor.y(),
                anchor.z()
            );
            return true;
        }

        // A failed return while the saved dimension still exists keeps every record, so the next
        // join retries.
        if (returnLevel != null) {
            Dreamshift.LOGGER.warn(
                "Could not safely rescue {} from missing Dreamspace {}; retaining the saved return anchor for a retry.",
                player.method_7334().getName(),
                anchor.dreamspaceDimensionId()
            );
            return false;
        }

        // The saved dimension is gone, so the player is moved to the spawn of the method_30002
        // level, centred on the block with facing kept; spawn (10, 64, -3) becomes (10.5, 64,
        // -2.5).
        class_3218 overworld = server.method_30002();
        class_2338 spawn = overworld.method_43126();
        RealitySlipManager.teleportToExactPosition(
            player,
            overworld,
            new class_243(spawn.method_10263() + 0.5D, spawn.method_10264(), spawn.method_10260() + 0.5D),
            player.method_36454(),
            player.method_36455()
        );
        Dreamshift.LOGGER.warn(
            "Rescued {} from missing Dreamspace {} to overworld spawn because saved return dimension {} is unavailable.",
            player.method_7334().getName(),
            anchor.dreamspaceDimensionId(),
            anchor.returnDimensionId()
        );
        // Both the stored return position and the anchor are cleared so later joins do not retry a
        // dimension that no longer exists.
        RealitySlipManager.clearStoredReturnPosition(player);
        DreamspaceReturnAnchors.get(server).remove(player.method_5667());
        return true;
    }

    private static boolean handleInterceptedAction(
        class_3222 player,
        DreamspaceReturnPolicy.ScriptedAction action
    ) {
        // ALLOW yields false so the caller lets the action proceed. HANDLED and RETURN_TO_ORIGIN
        // both yield true, but only RETURN_TO_ORIGIN moves the player.
        if (action == DreamspaceReturnPolicy.ScriptedAction.ALLOW) {
            return false;
        }
        if (action == DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN) {
            RealitySlipManager.returnFromDreamspace(player);
        }
        return true;
    }

    private static EventResult handleDamageReturn(
        class_3222 player,
        DreamspaceReturnPolicy.ScriptedAction action
    ) {
        // The damage event is cancelled for every action, including ALLOW; the action only decides
        // whether a return follows.
        player.method_38785();
        if (action == DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN) {
            RealitySlipManager.returnFromDreamspace(player);
        }
        return EventResult.interruptFalse();
    }

    private static boolean isReturnDamageGraceActive(class_3222 player) {
        Long deadline = RETURN_DAMAGE_GRACE_DEADLINES.get(player.method_5667());
        if (deadline == null) {
            return false;
        }
        long now = player.method_5682().method_30002().method_8510();
        // A deadline equal to now already counts as expired, so a window ending at 1020 is
        // inactive from tick 1020 onward.
        if (deadline <= now) {
            RETURN_DAMAGE_GRACE_DEADLINES.remove(player.method_5667());
            return false;
        }
        return true;
    }
}
