/*
 * Watches every online player after each server tick and starts a void-fall slip once a player has
 * sunk the configured margin below method_31607 of their level while every slip precondition
 * holds. Each pass runs the fall protection for players already in a VOID_FALL slip before the
 * trigger check. A slip that SlipTransitionManager refuses puts the player on the shared
 * NaturalSlipCooldowns cooldown, which canTrigger reads back. wouldTrigger runs the same test with
 * no side effects.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class FallSlipTrigger {
    private FallSlipTrigger() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(FallSlipTrigger::tick);
    }

    /**
     * Same test as tick, but it neither starts a slip nor touches the cooldown.
     */
    public static boolean wouldTrigger(class_3222 player) {
        return canTrigger(player) && isPastVoidSlipY(player);
    }

    public static int getCooldownTicks(class_3222 player) {
        return NaturalSlipCooldowns.getTicks(player);
    }

    public static void startCooldown(class_3222 player) {
        NaturalSlipCooldowns.start(player);
    }

    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            DreamshiftConfig config = DreamshiftConfig.get();
            protectVoidFallTransition(player, config);
            if (!canTrigger(player) || !isPastVoidSlipY(player)) {
                continue;
            }

            boolean started = SlipTransitionManager.startSlip(player, SlipReason.VOID_FALL);
            // Without this cooldown, a refused player who is still below the threshold would pass
            // canTrigger again on the very next tick.
            if (!started) {
                startCooldown(player);
            }
        }
    }

    private static boolean canTrigger(class_3222 player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && config.allowSlipFromVoid
                && minimumDayReached(player, config)
                && player.method_5805()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                // A slip whose transfer waits out the mask delay is no longer shifting, yet a new slip
                // would replace that transfer and restart its delay.
                && !DreamshiftTransitionMaskManager.isTransferPending(player)
                && getCooldownTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    private static boolean minimumDayReached(class_3222 player, DreamshiftConfig config) {
        // Whole days come from integer division: a method_8532 value of 50,000 gives 2, so with
        // minimumDaysBeforeSlip set to 3 the check fails until the value reaches 72,000.
        return player.method_51469().method_8532() / 24_000L >= config.minimumDaysBeforeSlip;
    }

    private static boolean isPastVoidSlipY(class_3222 player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // The threshold is inclusive: with method_31607 at -64 and voidSlipYMargin 16, the player
        // must reach -80 or lower, and -79.5 does not pass.
        return player.method_23318() <= player.method_51469().method_31607() - config.voidSlipYMargin;
    }

    // Keeps a player who is already slipping from the void from falling further or taking fall damage.
    private static void protectVoidFallTransition(class_3222 player, DreamshiftConfig config) {
        if (!config.preventVoidDeathDuringSlip || !player.method_5805()) {
            return;
        }

        // Only slips started for VOID_FALL are protected, and only while the player is still past
        // the threshold, so a slip for any other reason, or no slip, is left alone.
        if (SlipTransitionManager.getSlipReason(player) != SlipReason.VOID_FALL || !isPastVoidSlipY(player)) {
            return;
        }

        class_243 movement = player.method_18798();
        if (movement.field_1351 < 0.0D) {
            player.method_18800(movement.field_1352, 0.0D, movement.field_1350);
        }
        player.method_38785();
    }
}
