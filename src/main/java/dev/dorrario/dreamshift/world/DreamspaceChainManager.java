/*
 * Moves a player who is already in the Dreamspace into another Dreamspace world.
 * diveIntoFreshDreamspace asks DreamspaceWorldManager to pick a packaged world given the current
 * one. The public overloads take a world id and set the immediate, glitched and arrival-override
 * options. Both paths end in the private DreamspaceWorld overload with the full option set. That
 * overload installs the world when its dimension does not already hold it, chooses the arrival
 * pose, runs the matching RealitySlipManager transfer and records the visit only after the
 * transfer succeeds. Any blocked step returns false without moving the player.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;

import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

public final class DreamspaceChainManager {
    private DreamspaceChainManager() {
    }

    /**
     * Returns false when the player is not in the Dreamspace, when the current dimension maps to
     * no world id, or when no next world is selected. Only the last case is logged.
     */
    public static boolean diveIntoFreshDreamspace(class_3222 player, SlipReason reason) {
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        Optional<class_2960> currentWorldId = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983());
        if (currentWorldId.isEmpty()) {
            return false;
        }

        Optional<DreamspaceWorld> nextWorld = DreamspaceWorldManager.selectPackaged(player, currentWorldId.get());
        if (nextWorld.isEmpty()) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because no alternate dreamspace world is available.", player.method_7334().getName());
            return false;
        }

        return diveIntoWorld(player, reason, nextWorld.get());
    }

    public static boolean diveIntoWorld(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, false, false, Optional.empty());
    }

    public static boolean diveIntoWorldGlitched(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, false, true, Optional.empty());
    }

    public static boolean diveIntoWorldImmediate(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, true, false, Optional.empty());
    }

    public static boolean diveIntoWorldImmediate(class_3222 player, SlipReason reason, class_2960 targetWorldId, class_243 arrivalPos) {
        return diveIntoWorld(player, reason, targetWorldId, true, false, Optional.of(arrivalPos));
    }

    /**
     * The Dreamspace check is repeated here because the public id-based overloads enter at this
     * point and never pass through diveIntoFreshDreamspace.
     */
    private static boolean diveIntoWorld(class_3222 player, SlipReason reason, class_2960 targetWorldId, boolean immediate, boolean glitched, Optional<class_243> arrivalOverride) {
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        Optional<DreamspaceWorld> nextWorld = DreamspaceWorldManager.getWorld(player.method_5682(), targetWorldId);
        if (nextWorld.isEmpty()) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because target world {} is unavailable.", player.method_7334().getName(), targetWorldId);
            return false;
        }

        return diveIntoWorld(player, reason, nextWorld.get(), immediate, glitched, arrivalOverride);
    }

    private static boolean diveIntoWorld(class_3222 player, SlipReason reason, DreamspaceWorld nextWorld) {
        return diveIntoWorld(player, reason, nextWorld, false, false, Optional.empty());
    }

    /**
     * Does not check isInDreamspace itself, because both callers have already checked it.
     */
    private static boolean diveIntoWorld(class_3222 player, SlipReason reason, DreamspaceWorld nextWorld, boolean immediate, boolean glitched, Optional<class_243> arrivalOverride) {
        Optional<class_2960> currentWorldId = DreamspaceRegistry.worldIdFromDimension(player.method_51469().method_27983());
        class_5321<class_1937> targetDimension = nextWorld.dimensionKey();

        class_3218 existingLevel = player.method_5682().method_3847(targetDimension);
        // The world counts as installed only if its dimension exists and the world loaded there
        // has the same id. A dimension occupied by another world must be replaced, and that
        // requires the replacement-readiness check.
        boolean alreadyInstalled = existingLevel != null
            && DreamspaceWorldManager.getLoadedWorld(player.method_5682(), targetDimension)
            .map(loaded -> loaded.id().equals(nextWorld.id()))
            .orElse(false);

        if (!alreadyInstalled) {
            if (!DreamspaceWorldManager.isReadyForReplacement(player.method_5682(), targetDimension)) {
                Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because {} is not ready for replacement.", player.method_7334().getName(), targetDimension.method_29177());
                // Only this refusal also tells the player, because waiting a moment can clear it.
                // The other refusals are only logged.
                player.method_43496(class_2561.method_43470("The dream is not ready to go deeper yet. Try again in a moment."));
                return false;
            }
            if (!DreamspaceWorldManager.ensureInstalled(player.method_5682(), nextWorld)) {
                return false;
            }
        }

        // The level is looked up again because ensureInstalled may just have created it, which
        // makes the earlier lookup stale.
        class_3218 targetLevel = player.method_5682().method_3847(targetDimension);
        if (targetLevel == null) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because dimension {} is missing on the server.", player.method_7334().getName(), targetDimension.method_29177());
            return false;
        }

        // With an override, the player keeps their current yaw and pitch and the world's arrival
        // rotation is ignored. Without one, the world's arrival yaw and pitch are used and each
        // falls back to the player's own when absent.
        class_243 arrivalPos = arrivalOverride.orElse(nextWorld.arrivalPos());
        float arrivalYaw = arrivalOverride.isPresent() ? player.method_36454() : nextWorld.arrivalYaw().orElse(player.method_36454());
        float arrivalPitch = arrivalOverride.isPresent() ? player.method_36455() : nextWorld.arrivalPitch().orElse(player.method_36455());
        boolean transferred;
        // The immediate option is tested first, so immediate would take precedence if both flags
        // were set. No shown entry point sets both.
        if (immediate) {
            transferred = RealitySlipManager.transferWithinDreamspaceImmediate(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        } else if (glitched) {
            transferred = RealitySlipManager.transferWithinDreamspaceGlitched(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        } else {
            transferred = RealitySlipManager.transferWithinDreamspace(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        }
        if (!transferred) {
            return false;
        }

        // Runs only after a successful transfer, so blocked or failed dives never count as visits.
        FamiliarityTracker.recordDreamspaceVisit(player, nextWorld.id());
        Dreamshift.LOGGER.debug(
            "Dreamspace dive for {} via {} from {} into {} with world {} (immediate={}, glitched={}).",
            player.method_7334().getName(),
                reason,
                currentWorldId.orElse(null),
                targetDimension.method_29177(),
                nextWorld.id(),
                immediate,
                glitched
        );
        return true;
    }
}
