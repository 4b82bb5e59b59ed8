/*
 * Runs delayed player transfers behind a client transition effect. startDelayedTransfer signals
 * the client to start the effect and phasing, then queues a PendingTransfer for the post-tick hook
 * to count down. When the transfer is due its action runs. Success schedules mask_end through
 * PENDING_ENDS. An exception, a false result or an expired watchdog goes through
 * failPendingTransfer, which ends phasing and the mask and runs the optional restore action. Both
 * maps are pruned on quit, on death via endNow, when the player is gone, and on server stop.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinates the Dreamshift transition mask and delayed player transfers on the server.
 */
public final class DreamshiftTransitionMaskManager {
    /**
     * Zero means a scheduled mask_end goes out on the first tick that processes it, since 0-1 is
     * already at or below zero.
     */
    private static final int ARRIVAL_GRACE_TICKS = 0;
    /**
     * A floor for GLITCH transitions only; a configured delay above it is kept.
     */
    private static final int GLITCH_PRE_TRANSFER_DELAY_TICKS = 8;
    /**
     * A lower bound for the watchdog, whatever the delay is.
     */
    private static final int MAX_PENDING_TRANSFER_TICKS = 100;
    /**
     * Holds the ticks left before mask_end for each player. Entries come only from
     * scheduleEndAfterArrival.
     */
    private static final Map<UUID, Integer> PENDING_ENDS = new HashMap<>();
    /**
     * Holds at most one transfer per player, and starting another replaces it.
     */
    private static final Map<UUID, PendingTransfer> PENDING_TRANSFERS = new HashMap<>();
    private static boolean initialized;

    private DreamshiftTransitionMaskManager() {
    }

    public static void init() {
        // Keeps the handlers from being registered twice if init is called again.
        if (initialized) {
            return;
        }

        initialized = true;
        TickEvent.SERVER_POST.register(DreamshiftTransitionMaskManager::tick);
        // A quitting player's entries are dropped without packets and without running a failure
        // action.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            PENDING_ENDS.remove(player.method_5667());
            PENDING_TRANSFERS.remove(player.method_5667());
        });
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) {
                // A death ends the mask and drops any pending transfer without running its failure
                // action.
                endNow(player);
            }
            return EventResult.pass();
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamshiftTransitionMaskManager::clear);
    }

    public static void start(class_3222 player) {
        // Cancels a scheduled mask_end so it cannot close this newly started mask.
        PENDING_ENDS.remove(player.method_5667());
        DreamshiftNetwork.sendTransitionMaskStart(player);
        logDebug("Server sent Dreamshift transition mask_start to {}.", player.method_7334().getName());
    }

    public static boolean startDelayedTransfer(
            class_3222 player,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName
    ) {
        return startDelayedTransfer(player, transferAction, failureAction, debugName, DreamshiftTransitionVisual.MASK);
    }

    public static boolean startDelayedTransfer(
            class_3222 player,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName,
            DreamshiftTransitionVisual visual
    ) {
        // A false result means nothing was queued and no packet was sent. A null failureAction is
        // accepted.
        if (player == null || transferAction == null) {
            return false;
        }

        UUID playerId = player.method_5667();
        // Any earlier transfer for this player is discarded silently, without running its failure
        // action.
        PENDING_ENDS.remove(playerId);
        PENDING_TRANSFERS.remove(playerId);
        DreamshiftNetwork.sendTransitionStart(player, visual);
        DreamshiftNetwork.sendPhasing(player, true);
        int configuredDelayTicks = DreamshiftConfig.get().preTransferMaskDelayTicks;
        // A configured delay of 3 gives 8 ticks for GLITCH and 3 for MASK, while a delay of 12
        // stays 12 for both.
        int delayTicks = visual == DreamshiftTransitionVisual.GLITCH
                ? Math.max(configuredDelayTicks, GLITCH_PRE_TRANSFER_DELAY_TICKS)
                : configuredDelayTicks;
        // The watchdog fails the transfer if it is still pending after this many ticks.
        int watchdogTicks = Math.max(
                MAX_PENDING_TRANSFER_TICKS,
                delayTicks + ARRIVAL_GRACE_TICKS + 20
        );
        // With a delay of 8 the watchdog is max(100, 28) = 100, and with a delay of 150 it is 170.
        // The watchdog always exceeds the delay by at least 20.
        PENDING_TRANSFERS.put(playerId, new PendingTransfer(
                delayTicks,
                watchdogTicks,
                transferAction,
                failureAction,
                debugName
        ));
        logDebug(
                "Server sent Dreamshift {} transition_start to {} and will wait {} tick(s) before {}.",
                visual,
                player.method_7334().getName(),
                delayTicks,
                debugName
        );
        return true;
    }

    public static void scheduleEndAfterArrival(class_3222 player) {
        // Overwrites any earlier countdown for this player.
        PENDING_ENDS.put(player.method_5667(), ARRIVAL_GRACE_TICKS);
        logDebug(
                "Server scheduled Dreamshift transition mask_end for {} after {} arrival grace tick(s).",
                player.method_7334().getName(),
                ARRIVAL_GRACE_TICKS
        );
    }

    public static void endNow(class_3222 player) {
        UUID playerId = player.method_5667();
        // Phasing-off is sent only when a transfer was still pending, but mask_end goes out either
        // way, even when nothing was scheduled.
        boolean removedPendingTransfer = PENDING_TRANSFERS.remove(playerId) != null;
        PENDING_ENDS.remove(playerId);
        if (removedPendingTransfer) {
            DreamshiftNetwork.sendPhasing(player, false);
        }
        DreamshiftNetwork.sendTransitionMaskEnd(player);
        logDebug("Server sent Dreamshift transition mask_end to {}.", player.method_7334().getName());
    }

    public static boolean isTransferPending(class_3222 player) {
        return PENDING_TRANSFERS.containsKey(player.method_5667());
    }

    public static boolean shouldBypassForSlippagePortal() {
        // ALWAYS never bypasses and NEVER always does. AUTO bypasses only when PortalCompatManager
        // reports seamless portals available.
        DreamshiftConfig.LegacyTransitionMaskMode mode = DreamshiftConfig.get().legacyTransitionMaskMode();
        return switch (mode) {
            case AUTO -> PortalCompatManager.isSeamlessPortalsAvailable();
            case ALWAYS -> false;
            case NEVER -> true;
        };
    }

    private static void tick(MinecraftServer server) {
        // Transfers run before ends, so a transfer completing in this tick has its zero-grace
        // mask_end sent later in the same tick.
        tickPendingTransfers(server);
        tickPendingEnds(server);
    }

    private static void tickPendingTransfers(MinecraftServer server) {
        if (PENDING_TRANSFERS.isEmpty()) {
            return;
        }

        // Actions run after the loop, since they may start or drop transfers in the map.
        List<Runnable> deferredActions = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingTransfer>> iterator = PENDING_TRANSFERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingTransfer> entry = iterator.next();
            // A player the list no longer finds is dropped with no packets and no failure action.
            // The quit hook also removes such entries.
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            PendingTransfer pendingTransfer = entry.getValue();
            // The watchdog counts down every tick and is checked before the delay, so an expired
            // transfer is failed rather than performed.
            int watchdogTicksRemaining = pendingTransfer.watchdogTicksRemaining() - 1;
            if (watchdogTicksRemaining <= 0) {
                iterator.remove();
                PendingTransfer expiredTransfer = pendingTransfer;
                deferredActions.add(() -> failPendingTransfer(
                        player, expiredTransfer, "pending transfer watchdog expired", null));
                continue;
            }
            // Runs on every waiting tick, including the tick the transfer becomes due, but not on
            // the tick the watchdog expires.
            stabilizePendingTransferPlayer(player);
            int delayTicksRemaining = pendingTransfer.delayTicksRemaining();
            // With a delay of 3, the stored value goes to 2, then 1, then 0 on the third tick,
            // which falls through to perform the transfer. A delay of 0 or less takes the else
            // branch and is performed on the first tick.
            if (delayTicksRemaining > 0) {
                delayTicksRemaining--;
                pendingTransfer = pendingTransfer.withCounters(delayTicksRemaining, watchdogTicksRemaining);
                if (delayTicksRemaining > 0) {
                    entry.setValue(pendingTransfer);
                    continue;
                }
            } else {
                pendingTransfer = pendingTransfer.withCounters(delayTicksRemaining, watchdogTicksRemaining);
            }

            // Removed before the deferred action runs, so a new transfer that the action starts
            // for the same player survives.
            iterator.remove();
            PendingTransfer dueTransfer = pendingTransfer;
            deferredActions.add(() -> performPendingTransfer(player, dueTransfer));
        }
        for (Runnable action : deferredActions) {
            action.run();
        }
    }

    private static void tickPendingEnds(MinecraftServer server) {
        if (PENDING_ENDS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = PENDING_ENDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            // With ARRIVAL_GRACE_TICKS at 0, 0-1 = -1 and mask_end is sent on the first pass. A
            // stored value of 3 would send it on the third pass.
            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining <= 0) {
                DreamshiftNetwork.sendTransitionMaskEnd(player);
                logDebug(
                        "Server sent Dreamshift transition mask_end to {} after arrival grace.",
                        player.method_7334().getName()
                );
                iterator.remove();
            } else {
                entry.setValue(ticksRemaining);
            }
        }
    }

    private static void performPendingTransfer(class_3222 player, PendingTransfer pendingTransfer) {
        logDebug(
                "Server performing {} for {} after pre-transfer mask delay.",
                pendingTransfer.debugName(),
                player.method_7334().getName()
        );
        boolean transferred;
        try {
            // Only RuntimeException is caught. An Error propagates out of the tick and skips the
            // remaining deferred actions.
            transferred = pendingTransfer.transferAction().perform(player);
        } catch (RuntimeException exception) {
            failPendingTransfer(player, pendingTransfer, "transfer threw", exception);
            return;
        }

        // Phasing ends whether the action returned true or false, and on false failPendingTransfer
        // sends phasing-off again.
        DreamshiftNetwork.sendPhasing(player, false);
        if (transferred) {
            scheduleEndAfterArrival(player);
        } else {
            failPendingTransfer(player, pendingTransfer, "transfer returned false", null);
        }
    }

    private static void failPendingTransfer(
            class_3222 player,
            PendingTransfer pendingTransfer,
            String reason,
            RuntimeException exception
    ) {
        DreamshiftNetwork.sendPhasing(player, false);
        // Drops any scheduled mask_end, because mask_end is sent immediately below.
        PENDING_ENDS.remove(player.method_5667());
        DreamshiftNetwork.sendTransitionMaskEnd(player);
        if (exception == null) {
            Dreamshift.LOGGER.warn(
                    "Dreamshift {} failed for {}: {}.",
                    pendingTransfer.debugName(),
                    player.method_7334().getName(),
                    reason
            );
        } else {
            Dreamshift.LOGGER.warn(
                    "Dreamshift {} failed for {}: {}.",
                    pendingTransfer.debugName(),
                    player.method_7334().getName(),
                    reason,
                    exception
            );
        }

        // The restore action is optional and runs only after the client has been told to end
        // phasing and the mask.
        if (pendingTransfer.failureAction() != null) {
            try {
                pendingTransfer.failureAction().restore(player);
            } catch (RuntimeException restoreException) {
                Dreamshift.LOGGER.warn(
                        "Dreamshift failed to restore {} after {} failure.",
                        player.method_7334().getName(),
                        pendingTransfer.debugName(),
                        restoreException
                );
            }
        }
    }

    // Holds the player still while the transfer is pending.
    private static void stabilizePendingTransferPlayer(class_3222 player) {
        player.method_24830(false);
        player.method_38785();
        player.method_5855(player.method_5748());
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
    }

    private static void clear(MinecraftServer server) {
        // Taking the union of both key sets gives a player present in both maps exactly one
        // phasing-off and one mask_end.
        Set<UUID> playerIds = new HashSet<>(PENDING_ENDS.keySet());
        playerIds.addAll(PENDING_TRANSFERS.keySet());
        for (UUID playerId : playerIds) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                DreamshiftNetwork.sendPhasing(player, false);
                DreamshiftNetwork.sendTransitionMaskEnd(player);
            }
        }
        // Failure actions of still-pending transfers are not run on stop.
        PENDING_ENDS.clear();
        PENDING_TRANSFERS.clear();
    }

    private static void logDebug(String message, Object... args) {
        // Debug output needs both the config flag and the logger's debug level to be on.
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(message, args);
        }
    }

    /**
     * Returning true schedules mask_end after arrival, while false or a RuntimeException sends the
     * transfer down the failure path.
     */
    @FunctionalInterface
    public interface TransferAction {
        boolean perform(class_3222 player);
    }

    /**
     * Called at most once per failed transfer, and never on success, quit, death, replacement or
     * server stop.
     */
    @FunctionalInterface
    public interface TransferFailureAction {
        void restore(class_3222 player);
    }

    /**
     * Immutable, so the tick loop stores a fresh copy from withCounters instead of changing the
     * counters in place.
     */
    private record PendingTransfer(
            int delayTicksRemaining,
            int watchdogTicksRemaining,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName
    ) {
        private PendingTransfer withCounters(int delayTicksRemaining, int watchdogTicksRemaining) {
            return new PendingTransfer(
                    delayTicksRemaining,
                    watchdogTicksRemaining,
                    transferAction,
                    failureAction,
                    debugName
            );
        }
    }
}
