/*
 * Sends a player from The Ungate into Enxir when the player's slightly enlarged hitbox overlaps
 * one block type. Each server tick checks every online player. A player in The Ungate who is
 * touching that block gets a PendingDive record and an immediate dive attempt. Later ticks retry
 * while no transfer is under way. The record is dropped on leaving the source world, after 700
 * ticks, or when Enxir cannot be found. The chain has a single step, and no return policy is
 * registered for either world.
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
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Bridges The Ungate dream into Enxir.
 */
public final class UngateEnxirFlow {
    public static final class_2960 THE_UNGATE_ID = Dreamshift.id("the_ungate");
    public static final class_2960 ENXIR_ID = Dreamshift.id("enxir");

    /**
     * Growth applied to each side of the player's box, so faces that merely touch a block still
     * count as contact.
     */
    private static final double CONTACT_MARGIN = 0.05D;
    /**
     * 20 * 35 = 700 ticks, 35 seconds at 20 ticks per second.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * One pending dive per player UUID, shared by the tick, quit and stopping handlers.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();

    private UngateEnxirFlow() {
    }

    /**
     * Registers handlers each time it is called, so one call during setup is expected.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(UngateEnxirFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.method_5667()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    /** Only The Ungate leads on to Enxir. */
    static Optional<class_2960> nextWorldAfter(class_2960 worldId) {
        // Enxir and every other world map to empty, so contact there starts nothing.
        return THE_UNGATE_ID.equals(worldId) ? Optional.of(ENXIR_ID) : Optional.empty();
    }

    private static void tick(MinecraftServer server) {
        // One game-time reading is used for all players this tick.
        long now = server.method_30002().method_8510();
        for (class_3222 player : server.method_3760().method_14571()) {
            tickPlayer(player, now);
        }
        // Removes entries for players no longer on the player list, besides the quit handler.
        PENDING_DIVES.keySet().removeIf(playerId -> server.method_3760().method_14602(playerId) == null);
    }

    private static void tickPlayer(class_3222 player, long now) {
        // Empty when the dimension is not a registered Dreamspace world.
        Optional<class_2960> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983());
        PendingDive pending = PENDING_DIVES.get(player.method_5667());

        // An existing request is handled first; contact is not re-checked, so the start time stays
        // fixed.
        if (pending != null) {
            // Any change of world, including a successful dive into Enxir, ends the request.
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.method_5667());
                return;
            }

            // Started at 200, the request survives through tick 900 and times out at 901, when 701
            // exceeds 700.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.method_5667());
                player.method_43496(class_2561.method_43470("Enxir would not open. Touch it again to retry."));
                return;
            }
            // Retries only when no transfer is already pending, so one dive is not started twice.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }
        Optional<class_2960> targetWorld = nextWorldAfter(currentWorld.get());
        // Requires both a successor world and contact with the block in the same tick.
        if (targetWorld.isEmpty() || !isTouchingTransitionConcrete(player)) {
            return;
        }

        // Saved before the first attempt so later ticks can retry and time out from now.
        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        PENDING_DIVES.put(player.method_5667(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(class_3222 player, PendingDive pending) {
        // Without a loaded Enxir world the request is dropped and logged rather than retried.
        if (DreamspaceWorldManager.getWorld(player.method_5682(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.method_5667());
            Dreamshift.LOGGER.error(
                    "Dreamspace continuation from {} cannot find target world {}.",
                    pending.sourceWorldId(), pending.targetWorldId()
            );
            return;
        }

        // Only true is logged; on false the record stays and a later tick tries again.
        if (DreamspaceChainManager.diveIntoWorldGlitched(
                player,
                SlipReason.STRUCTURE_TRIGGER,
                pending.targetWorldId()
        )) {
            Dreamshift.LOGGER.info(
                    "Dreamspace continuation contact for {} started transfer from {} to {}.",
                    player.method_7334().getName(),
                    pending.sourceWorldId(),
                    pending.targetWorldId()
            );
        }
    }

    private static boolean isTouchingTransitionConcrete(class_3222 player) {
        // Grown box used both for the block range and for the overlap test below.
        class_238 contactBounds = player.method_5829().method_1014(CONTACT_MARGIN);
        // Rounds the box corners to block positions, so every block the box may touch is visited.
        class_2338 minimum = class_2338.method_49637(
                contactBounds.field_1323, contactBounds.field_1322, contactBounds.field_1321
        );
        class_2338 maximum = class_2338.method_49637(
                contactBounds.field_1320, contactBounds.field_1325, contactBounds.field_1324
        );
        for (class_2338 cursor : class_2338.method_10097(minimum, maximum)) {
            // Requires the checked block type and an actual overlap between its unit cube and the
            // grown box; corner blocks that are only in range are skipped.
            if (player.method_51469().method_8320(cursor).method_27852(class_2246.field_10458)
                    && contactBounds.method_994(new class_238(cursor))) {
                return true;
            }
        }
        return false;
    }

    /**
     * First-request data; the source world detects leaving, and the game time drives the timeout.
     */
    private record PendingDive(class_2960 sourceWorldId, class_2960 targetWorldId, long startedGameTime) {
    }
}
