/*
 * Keeps a set of player ids whose clients asked for legacy slippage entry, and answers whether
 * seamless portals must stay off because such a player is online. init must run once to register
 * the quit and server-stop handlers that clear ids. A new request logs the player and calls
 * SlippageManager to remove existing seamless portals.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks players whose clients requested legacy slippage entry; while any of them is online,
 * seamless slippage portals are suppressed.
 */
public final class SlippageClientCapabilities {
    /**
     * A ConcurrentHashMap key set, so ids can be added, removed and read from different threads
     * without outside locking.
     */
    private static final Set<UUID> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS = ConcurrentHashMap.newKeySet();

    private static boolean initialized;

    private SlippageClientCapabilities() {
    }

    public static void init() {
        // Repeat calls return early, so the quit and stop handlers are registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        PlayerEvent.PLAYER_QUIT.register(player -> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.remove(player.method_5667()));
        // Clearing on server stop means a later server in the same process starts with no
        // requests.
        LifecycleEvent.SERVER_STOPPING.register(server -> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.clear());
    }

    public static void setSuppressSeamlessSlippagePortals(class_3222 player, boolean suppress) {
        final boolean changed;
        if (suppress) {
            changed = SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.add(player.method_5667());
        } else {
            changed = SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.remove(player.method_5667());
        }
        // Only a new request logs and removes portals; a repeated request, or turning suppression
        // off, does neither, and no portals are restored here.
        if (changed && suppress) {
            Dreamshift.LOGGER.info(
                    "Client {} requested legacy slippage entry; seamless Immersive Portals slippages are disabled while that client is online.",
                    player.method_7334().getName()
            );
            SlippageManager.removeSeamlessPortalsForLegacyClients(player.method_5682());
        }
    }

    public static boolean shouldSuppressSeamlessSlippagePortals(MinecraftServer server) {
        if (server == null || SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.isEmpty()) {
            return false;
        }
        // Returns true on the first online player whose id is in the set; a null server or an
        // empty set gives false without reading the player list.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.contains(player.method_5667())) {
                return true;
            }
        }
        return false;
    }

    public static boolean playerRequestedSeamlessSuppress(class_3222 player) {
        return player != null && SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.contains(player.method_5667());
    }
}
