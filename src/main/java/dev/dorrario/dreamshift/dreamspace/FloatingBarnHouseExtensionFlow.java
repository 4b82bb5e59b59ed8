/*
 * Moves players along a fixed chain of Dreamspace worlds: Mosaic Meters, then Floating Barn House,
 * then It Was Cold, then And You Were Here For Me. The move happens when the player's slightly
 * enlarged hitbox overlaps one block type. After init registers the handlers, each server tick
 * checks every online player. A player in a chain world that has a next world, and who is touching
 * the block, gets a PendingDive entry in the shared map plus an immediate dive attempt. Later
 * ticks retry until the player leaves the source world, 700 ticks pass, or the target world is
 * missing. The three later worlds share one return policy that answers every hook as handled.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Adds deliberate floating-house dives to the Dreamspace route after Mosaic Meters. */
public final class FloatingBarnHouseExtensionFlow {
    public static final class_2960 MOSAIC_METERS_ID = Dreamshift.id("mosaic_meters");
    public static final class_2960 FLOATING_BARN_HOUSE_ID = Dreamshift.id("floating_barn_house");
    public static final class_2960 IT_WAS_COLD_ID = Dreamshift.id("it_was_cold");
    public static final class_2960 AND_YOU_WERE_HERE_FOR_ME_ID = Dreamshift.id("and_you_were_here_for_me");

    /**
     * Distance the player's bounding box is grown on every side before the block test, so standing
     * on or brushing a block counts as contact even though the boxes only share a face.
     */
    private static final double CONTACT_MARGIN = 0.05D;
    /**
     * 20 * 35 = 700 ticks, which is 35 seconds at 20 ticks per second; a pending dive older than
     * this is dropped with a retry message.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * Keyed by player UUID, so each player has at most one pending dive; while an entry exists,
     * new contact is not checked for that player.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();
    /**
     * One instance is registered for all three later worlds and is also returned by
     * bedOnlyReturnPolicy.
     */
    private static final DreamspaceReturnPolicy BED_ONLY_RETURN_POLICY = new BedOnlyReturnPolicy();

    private FloatingBarnHouseExtensionFlow() {
    }

    /**
     * Each call registers the tick, quit and stopping handlers again, so this is expected to run
     * once during setup.
     */
    public static void init() {
        DreamspaceReturnPolicyRegistry.register(FLOATING_BARN_HOUSE_ID, BED_ONLY_RETURN_POLICY);
        DreamspaceReturnPolicyRegistry.register(IT_WAS_COLD_ID, BED_ONLY_RETURN_POLICY);
        DreamspaceReturnPolicyRegistry.register(AND_YOU_WERE_HERE_FOR_ME_ID, BED_ONLY_RETURN_POLICY);
        TickEvent.SERVER_POST.register(FloatingBarnHouseExtensionFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.method_5667()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    /** Returns the world that follows the given one in the extension chain. */
    static Optional<class_2960> nextWorldAfter(class_2960 worldId) {
        // Mosaic Meters has no policy here but is the entry point, mapping to Floating Barn House;
        // And You Were Here For Me and every unlisted world map to empty, which ends the chain.
        if (MOSAIC_METERS_ID.equals(worldId)) {
            return Optional.of(FLOATING_BARN_HOUSE_ID);
        }
        if (FLOATING_BARN_HOUSE_ID.equals(worldId)) {
            return Optional.of(IT_WAS_COLD_ID);
        }
        if (IT_WAS_COLD_ID.equals(worldId)) {
            return Optional.of(AND_YOU_WERE_HERE_FOR_ME_ID);
        }
        return Optional.empty();
    }

    /** Scripted return policy shared by the extension worlds. */
    static DreamspaceReturnPolicy bedOnlyReturnPolicy() {
        return BED_ONLY_RETURN_POLICY;
    }

    private static void tick(MinecraftServer server) {
        // Game time is read once, so every player in this tick is compared against the same value.
        long now = server.method_30002().method_8510();
        for (class_3222 player : server.method_3760().method_14571()) {
            tickPlayer(player, now);
        }
        // Drops entries whose player is no longer on the player list, as a second guard besides
        // the quit handler.
        PENDING_DIVES.keySet().removeIf(playerId -> server.method_3760().method_14602(playerId) == null);
    }

    private static void tickPlayer(class_3222 player, long now) {
        // Empty when the player's dimension is not a registered Dreamspace world.
        Optional<class_2960> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983());
        PendingDive pending = PENDING_DIVES.get(player.method_5667());
        // A pending dive takes priority, so staying on the block does not restart the timer or
        // create a second request.
        if (pending != null) {
            // Leaving the source world by any route, including a completed dive, ends the request.
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.method_5667());
                return;
            }
            // Example: a dive started at 1000 is still pending at 1700 (difference 700, not
            // greater), but at 1701 the difference of 701 times it out.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.method_5667());
                player.method_43496(class_2561.method_43470("The next dream would not open. Touch it again to retry."));
                return;
            }
            // Retries only while no transfer is under way, so a transfer that has already started
            // is not triggered twice.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }
        Optional<class_2960> targetWorld = nextWorldAfter(currentWorld.get());
        if (targetWorld.isEmpty() || !isTouchingTransitionConcrete(player)) {
            return;
        }
        // The entry is stored before the first attempt, so later ticks can retry it and time it
        // out from this start time.
        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        PENDING_DIVES.put(player.method_5667(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(class_3222 player, PendingDive pending) {
        // A missing target is not retried. The entry is removed and an error is logged, so the
        // next contact starts a fresh request.
        if (DreamspaceWorldManager.getWorld(player.method_5682(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.method_5667());
            Dreamshift.LOGGER.error(
                    "Dreamspace extension from {} cannot find target world {}.",
                    pending.sourceWorldId(),
                    pending.targetWorldId()
            );
            return;
        }
        // The result only decides whether to log; on false the entry stays, and later ticks retry
        // it.
        if (DreamspaceChainManager.diveIntoWorldGlitched(
                player,
                SlipReason.STRUCTURE_TRIGGER,
                pending.targetWorldId()
        )) {
            Dreamshift.LOGGER.info(
                    "Dreamspace extension contact for {} started transfer from {} to {}.",
                    player.method_7334().getName(),
                    pending.sourceWorldId(),
                    pending.targetWorldId()
            );
        }
    }

    private static boolean isTouchingTransitionConcrete(class_3222 player) {
        class_238 contactBounds = player.method_5829().method_1014(CONTACT_MARGIN);
        // The grown box's corners become block positions, so the loop visits every block the box
        // can reach.
        class_2338 minimum = class_2338.method_49637(
                contactBounds.field_1323,
                contactBounds.field_1322,
                contactBounds.field_1321
        );
        class_2338 maximum = class_2338.method_49637(
                contactBounds.field_1320,
                contactBounds.field_1325,
                contactBounds.field_1324
        );
        for (class_2338 cursor : class_2338.method_10097(minimum, maximum)) {
            // A block counts only if it is the checked type and its unit cube intersects the grown
            // box; the second test skips blocks inside the corner range that the box itself does
            // not reach.
            if (player.method_51469().method_8320(cursor).method_27852(class_2246.field_10458)
                    && contactBounds.method_994(new class_238(cursor))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Source world, target world and game time of the first request; the source is compared each
     * tick to detect the player leaving.
     */
    private record PendingDive(class_2960 sourceWorldId, class_2960 targetWorldId, long startedGameTime) {
    }

    /**
     * Reports itself as scripted and answers HANDLED for fatal falls, void damage, login and
     * dimension change attempts alike; the caller of the policy decides what HANDLED leads to.
     */
    private static final class BedOnlyReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onFatalFall(class_3222 player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onVoidDamage(class_3222 player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onLogin(class_3222 player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onDimensionChangeAttempt(
                class_3222 player,
                class_5321<class_1937> destination
        ) {
            return ScriptedAction.HANDLED;
        }
    }
}
