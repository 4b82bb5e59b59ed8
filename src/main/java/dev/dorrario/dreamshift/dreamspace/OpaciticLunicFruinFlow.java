/*
 * Sends a player from the Opacitic Lunic world into Opacitic Fruin when the player's block
 * position enters a fixed box of blocks. Each server tick walks the online players. A player found
 * inside the box while in Opacitic Lunic gets a PendingDive record in the shared map and an
 * immediate dive attempt. Later ticks retry while no transfer is in progress. They drop the record
 * when the player leaves the source world, after 700 ticks, or when the target world cannot be
 * found. Quit and stop handlers, plus a sweep at the end of each tick, remove records for players
 * who are no longer online.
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

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Bridges the Opacitic Lunic world into the Opacitic Fruin world.
 */
public final class OpaciticLunicFruinFlow {
    public static final class_2960 OPACITIC_LUNIC_ID = Dreamshift.id("opacitic_lunic");
    public static final class_2960 OPACITIC_FRUIN_ID = Dreamshift.id("opacitic_fruin");

    /* Inclusive bounds of the block region that starts the dive. */
    static final class_2338 TRIGGER_MIN = new class_2338(-13, 182, -49);
    /**
     * The box spans 3 blocks in x (-13 to -11), 4 in y (182 to 185) and 5 in z (-49 to -45), 60
     * positions in all; it is only checked while the player is in Opacitic Lunic.
     */
    static final class_2338 TRIGGER_MAX = new class_2338(-11, 185, -45);

    /**
     * 700 ticks, 35 seconds at 20 ticks per second, before a pending dive is abandoned.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * At most one pending dive per player UUID; an entry blocks a new request until it is removed.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();

    private OpaciticLunicFruinFlow() {
    }

    /**
     * Each call adds the handlers again, so this runs once during setup.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(OpaciticLunicFruinFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.method_5667()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    static Optional<class_2960> nextWorldAfter(class_2960 worldId) {
        // Every other world, including Opacitic Fruin itself, has no successor here, so the region
        // triggers nothing elsewhere.
        return OPACITIC_LUNIC_ID.equals(worldId) ? Optional.of(OPACITIC_FRUIN_ID) : Optional.empty();
    }

    static boolean isInsideTriggerRegion(class_2338 pos) {
        // Both ends are inclusive on each axis: (-12, 185, -45) is inside, while (-10, 183, -47)
        // fails the x test.
        return pos.method_10263() >= TRIGGER_MIN.method_10263()
                && pos.method_10263() <= TRIGGER_MAX.method_10263()
                && pos.method_10264() >= TRIGGER_MIN.method_10264()
                && pos.method_10264() <= TRIGGER_MAX.method_10264()
                && pos.method_10260() >= TRIGGER_MIN.method_10260()
                && pos.method_10260() <= TRIGGER_MAX.method_10260();
    }

    private static void tick(MinecraftServer server) {
        // Read once per tick so all players share the same time.
        long now = server.method_30002().method_8510();
        for (class_3222 player : server.method_3760().method_14571()) {
            tickPlayer(player, now);
        }
        // Clears entries for players missing from the player list, in addition to the quit
        // handler.
        PENDING_DIVES.keySet().removeIf(playerId -> server.method_3760().method_14602(playerId) == null);
    }

    private static void tickPlayer(class_3222 player, long now) {
        // Empty if the dimension is not a registered Dreamspace world.
        Optional<class_2960> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983());

        PendingDive pending = PENDING_DIVES.get(player.method_5667());
        // While a dive is pending, the region is not checked again, so the timer keeps its first
        // start time.
        if (pending != null) {
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.method_5667());
                return;
            }

            // A dive started at 5000 times out at 5701, the first tick where the difference
            // exceeds 700.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.method_5667());
                player.method_43496(class_2561.method_43470(
                        "Opacitic Fruin would not open. Enter the region again to retry."
                ));
                return;
            }
            // Avoids starting a second transfer while one from an earlier attempt is still under
            // way.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }
        Optional<class_2960> targetWorld = nextWorldAfter(currentWorld.get());
        // Tests the single block position given for the player, not the whole hitbox as the
        // contact flows do.
        if (targetWorld.isEmpty() || !isInsideTriggerRegion(player.method_24515())) {
            return;
        }

        // Stored before the first attempt so retries and the timeout use this start time.
        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        PENDING_DIVES.put(player.method_5667(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(class_3222 player, PendingDive pending) {
        // A missing target ends the request at once with an error log; the player must re-enter
        // the region to try again.
        if (DreamspaceWorldManager.getWorld(player.method_5682(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.method_5667());
            Dreamshift.LOGGER.error(
                    "Dreamspace continuation from {} cannot find target world {}.",
                    pending.sourceWorldId(), pending.targetWorldId()
            );
            return;
        }
        // False leaves the record in place for a retry on a later tick; true only adds a log line.
        if (DreamspaceChainManager.diveIntoWorldGlitched(
                player,
                SlipReason.STRUCTURE_TRIGGER,
                pending.targetWorldId()
        )) {
            Dreamshift.LOGGER.info(
                    "Dreamspace continuation region for {} started transfer from {} to {}.",
                    player.method_7334().getName(),
                    pending.sourceWorldId(),
                    pending.targetWorldId()
            );
        }
    }

    /**
     * Source world, target world and game time of the first request; the source is checked each
     * tick to detect the player leaving.
     */
    private record PendingDive(class_2960 sourceWorldId, class_2960 targetWorldId, long startedGameTime) {
    }
}
