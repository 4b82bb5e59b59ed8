/*
 * Tracks, for each online player, the last position outside Dreamspace that passes canCapture,
 * refreshed after every server tick. resolve uses this cache to choose a return target. It takes
 * the current position if that passes the checks, then the cached target if it is in the current
 * dimension, then a position from DreamspaceSafety, and finally the unchecked current position.
 * The map lives in memory only: an entry is removed when its player quits, and the whole map is
 * cleared when the server stops.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSafety;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Remembers, per online player, the last normal-world position that was safe to return to.
 */
public final class SlipReturnAnchorTracker {
    /**
     * One target per player UUID, overwritten each time that player passes canCapture.
     */
    private static final Map<UUID, RealitySlipManager.ReturnTarget> LAST_SAFE_POSITIONS = new HashMap<>();

    private SlipReturnAnchorTracker() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(SlipReturnAnchorTracker::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> LAST_SAFE_POSITIONS.remove(player.method_5667()));
        LifecycleEvent.SERVER_STOPPING.register(server -> LAST_SAFE_POSITIONS.clear());
    }

    /**
     * Prefers the player's current position when it is safe, then the last safe position tracked
     * in the same dimension, then a safe position found near the player.
     */
    public static RealitySlipManager.ReturnTarget resolve(class_3222 player) {
        // Also updates the cache, so a later lookup in the same tick returns this position.
        if (canCapture(player)) {
            RealitySlipManager.ReturnTarget current = RealitySlipManager.ReturnTarget.current(player);
            LAST_SAFE_POSITIONS.put(player.method_5667(), current);
            return current;
        }

        Optional<RealitySlipManager.ReturnTarget> tracked = get(
                player.method_5667(),
                player.method_51469().method_27983()
        );
        if (tracked.isPresent()) {
            return tracked.get();
        }

        // When no safe spot is found, the current position is used unchecked, so this result need
        // not pass canCapture.
        class_243 safePosition = DreamspaceSafety.findSafeReturnPosition(
                player.method_51469(),
                player,
                player.method_19538()
        ).orElse(player.method_19538());
        return new RealitySlipManager.ReturnTarget(
                player.method_51469().method_27983().method_29177(),
                safePosition.method_10216(),
                safePosition.method_10214(),
                safePosition.method_10215(),
                player.method_36454(),
                player.method_36455()
        );
    }

    static Optional<RealitySlipManager.ReturnTarget> get(
            UUID playerId,
            class_5321<class_1937> level
    ) {
        RealitySlipManager.ReturnTarget target = LAST_SAFE_POSITIONS.get(playerId);
        // A target saved in another dimension is ignored, so coordinates are never returned for a
        // different world. Example: cached in dimension A while the player is now in B, so the
        // result is empty.
        if (target == null || !target.dimension().equals(level.method_29177())) {
            return Optional.empty();
        }

        return Optional.of(target);
    }

    /**
     * Checks every online player on each tick; only those passing canCapture replace their cached
     * target.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (canCapture(player)) {
                LAST_SAFE_POSITIONS.put(player.method_5667(), RealitySlipManager.ReturnTarget.current(player));
            }
        }
    }

    private static boolean canCapture(class_3222 player) {
        class_3218 level = player.method_51469();
        class_243 position = player.method_19538();
        // Requires that none of these tests fail: the dimension is not a Dreamspace dimension, the
        // coordinates are finite, y is at or above method_31607, y plus method_17682 is below
        // method_31600, and the block position passes method_8621's method_11952.
        if (!player.method_5805()
                || player.method_7325()
                || DreamspaceRegistry.isDreamspaceDimension(level.method_27983())
                || !player.method_24828()
                || !isFinite(position)
                || position.method_10214() < level.method_31607()
                || position.method_10214() + player.method_17682() >= level.method_31600()
                || !level.method_8621().method_11952(player.method_24515())) {
            return false;
        }

        class_238 bounds = player.method_5829();
        // The final test runs both level checks against the player's bounding box; both must pass
        // for the position to be cached.
        return level.method_8587(player, bounds) && !level.method_22345(bounds);
    }

    /**
     * NaN makes every < and >= comparison false, so without this test a NaN y would pass the
     * height checks in canCapture.
     */
    private static boolean isFinite(class_243 position) {
        return Double.isFinite(position.method_10216())
                && Double.isFinite(position.method_10214())
                && Double.isFinite(position.method_10215());
    }
}
