/*
 * Gives each online player a periodic chance to slip at random. A per-player counter counts server
 * ticks; every randomSlipRollIntervalTicks ticks the player is checked against the slip
 * preconditions and, if they pass, rolled against the configured chance. A slip that
 * SlipTransitionManager refuses starts the shared NaturalSlipCooldowns cooldown, which canTrigger
 * checks.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class RandomSlipTrigger {
    private static final Random RANDOM = new Random();
    private static final Map<UUID, Integer> ROLL_COUNTERS = new HashMap<>();

    private RandomSlipTrigger() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(RandomSlipTrigger::tick);
    }

    public static boolean wouldTrigger(class_3222 player) {
        return canTrigger(player, DreamshiftConfig.get());
    }

    private static void tick(MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        int rollInterval = config.randomSlipRollIntervalTicks;

        for (class_3222 player : server.method_3760().method_14571()) {
            UUID playerId = player.method_5667();
            int counter = ROLL_COUNTERS.getOrDefault(playerId, 0) + 1;
            // With an interval of 20, the counter is stored as 1 to 19 and the twentieth tick
            // rolls; an interval of 1 or less rolls on every tick.
            if (counter < rollInterval) {
                ROLL_COUNTERS.put(playerId, counter);
                continue;
            }

            // The counter resets before the precondition check, so a player who is blocked still
            // waits a full interval before the next roll.
            ROLL_COUNTERS.put(playerId, 0);
            if (!canTrigger(player, config)) {
                continue;
            }

            // Base 0.02 with multiplier 1.5 gives 0.03, so about 3 rolls in 100 pass; a product of
            // 1 or more passes every roll, since nextDouble is always below 1.
            double chance = Math.min(1.0D, config.randomSlipBaseChance * config.slipChanceMultiplier);
            if (RANDOM.nextDouble() > chance) {
                continue;
            }

            boolean started = SlipTransitionManager.startSlip(player, SlipReason.RANDOM);
            if (!started) {
                NaturalSlipCooldowns.start(player);
            }
        }
    }

    /**
     * These are the fall trigger's conditions with allowSlipFromRandom in place of
     * allowSlipFromVoid, plus method_24828 and not method_7325.
     */
    private static boolean canTrigger(class_3222 player, DreamshiftConfig config) {
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && config.allowSlipFromRandom
                && minimumDayReached(player, config)
                && player.method_5805()
                && player.method_24828()
                && !player.method_7325()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                // A slip whose transfer waits out the mask delay is no longer shifting, yet a new slip
                // would replace that transfer and restart its delay.
                && !DreamshiftTransitionMaskManager.isTransferPending(player)
                && NaturalSlipCooldowns.getTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    private static boolean minimumDayReached(class_3222 player, DreamshiftConfig config) {
        return player.method_51469().method_8532() / 24_000L >= config.minimumDaysBeforeSlip;
    }
}
