/*
 * Decides whether a player may slip into a Dreamspace dimension, carries out the entry and later
 * brings the player back. Entry picks one of four routes: a targeted or packaged world handed to
 * DreamspaceSessionManager, a placed scene, or a bare platform. Scene, platform and world-session
 * entries store a return position in SlipReturnStorage, then ask DreamshiftTransitionMaskManager
 * for a delayed, masked transfer. If scheduling is refused the stored position is removed again;
 * if the delayed transfer fails, a callback clears it, restores inventory and moves the player
 * back. Returns try the stored position, then the failsafe anchor, then overworld spawn; success
 * restores inventory, clears both stores, starts the slip cooldown and releases vacant sessions.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.scene.DreamspaceScene;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSafety;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class RealitySlipManager {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private RealitySlipManager() {
    }

    /**
     * Silent version of validateCanEnterDreamspace: it tests the same four conditions, so the two
     * must be kept in step. It does not look at scenes, required items or occupancy, so true does
     * not promise that an entry will succeed.
     */
    public static boolean canSlip(class_3222 player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && !isInDreamspace(player)
                && config.isDimensionAllowed(player.method_51469().method_27983())
                && !DreamspaceWorldManager.getWorldIds(player.method_5682()).isEmpty();
    }

    /**
     * Non-quiet overload, so whichever check fails is reported to the player.
     */
    public static boolean validateCanEnterDreamspace(class_3222 player) {
        return validateCanEnterDreamspace(player, false);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the player gets at most one
     * message. Example: with slips disabled and the current dimension blocked, only the disabled
     * message is sent.
     */
    public static boolean validateCanEnterDreamspace(class_3222 player, boolean quiet) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableRealitySlips || !config.enableDreamspaceTransitions) {
            if (!quiet) {
                player.method_43496(class_2561.method_43471("command.dreamshift.slip.disabled"));
            }
            return false;
        }

        if (isInDreamspace(player)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43471("command.dreamshift.slip.already_in_dreamspace"));
            }
            return false;
        }

        // The blocked message is given the current dimension's identifier as its argument.
        if (!config.isDimensionAllowed(player.method_51469().method_27983())) {
            if (!quiet) {
                player.method_43496(class_2561.method_43469(
                        "command.dreamshift.slip.dimension_blocked",
                        player.method_51469().method_27983().method_29177()));
            }
            return false;
        }

        // An empty list of registered Dreamspace world ids means there is nowhere to go, even when
        // everything else is allowed.
        if (DreamspaceWorldManager.getWorldIds(player.method_5682()).isEmpty()) {
            if (!quiet) {
                player.method_43496(class_2561.method_43471("command.dreamshift.slip.missing_dimension"));
            }
            return false;
        }

        return true;
    }

    /**
     * Passes no return target and no target world, so the return target is resolved from
     * SlipReturnAnchorTracker later and route selection runs in full.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason) {
        return enterDreamspace(player, reason, null, false);
    }

    /**
     * Same as the basic entry, but aimed at one world; an unknown id fails instead of falling
     * back.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
        return enterDreamspace(player, reason, null, false, targetWorldId);
    }

    /**
     * Leaves the target world unset, so the route is chosen from packaged worlds, then the default
     * scene, then the platform.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason, ReturnTarget returnTarget, boolean quiet) {
        return enterDreamspace(player, reason, returnTarget, quiet, null);
    }

    /**
     * The first route that applies is used: an explicit world id, a packaged world, the default
     * scene, then the bare platform. Both world routes hand off to
     * DreamspaceSessionManager.enterDirect without calling validateCanEnterDreamspace in this
     * method.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason, ReturnTarget returnTarget, boolean quiet, class_2960 targetWorldId) {
        if (targetWorldId != null) {
            java.util.Optional<DreamspaceWorld> targetedWorld = DreamspaceWorldManager.getWorld(player.method_5682(), targetWorldId);
            if (targetedWorld.isEmpty()) {
                if (!quiet) {
                    // This message is plain text built with the world id, not a translation key
                    // like the others.
                    player.method_43496(class_2561.method_43470("Dreamspace world " + targetWorldId + " is not available."));
                }
                return false;
            }
            return DreamspaceSessionManager.enterDirect(player, reason, returnTarget, quiet, targetWorldId);
        }

        // A packaged world chosen here wins over any scene, so scene placement is skipped whenever
        // selectPackaged finds one.
        java.util.Optional<DreamspaceWorld> world = DreamspaceWorldManager.selectPackaged(player, null);
        if (world.isPresent()) {
            return DreamspaceSessionManager.enterDirect(player, reason, returnTarget, quiet, world.get().id());
        }

        // With no default scene, the player is sent to the generated platform instead.
        Optional<DreamspaceScene> scene = DreamspaceSceneManager.getDefaultScene();
        if (scene.isEmpty()) {
            return enterDreamspaceWithoutScene(player, reason, returnTarget, quiet);
        }
        return enterDreamspace(player, reason, scene.get(), returnTarget, quiet);
    }

    /**
     * Scene entry with no fixed return target and with messages shown.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason, DreamspaceScene scene) {
        return enterDreamspace(player, reason, scene, null, false);
    }

    /**
     * Validates, places the scene, handles the placement result, stores the return position and
     * schedules the masked transfer, in that order. Nothing is stored before placement succeeds,
     * so the early failures need no cleanup.
     */
    public static boolean enterDreamspace(class_3222 player, SlipReason reason, DreamspaceScene scene, ReturnTarget returnTarget, boolean quiet) {
        if (!validateCanEnterDreamspace(player, quiet)) {
            return false;
        }

        // Scenes always go into the fixed DREAMSPACE_LEVEL, not a per-world dimension. The origin
        // level is captured now, while the player is still in it, for the log line.
        class_3218 dreamspace = player.method_5682().method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        class_3218 originLevel = player.method_51469();
        DreamspaceScenePlacer.PlacementResult placementResult = DreamspaceScenePlacer.ensureScenePlaced(dreamspace, scene);
        // A missing structure or failed placement is not fatal: the player is warned and the entry
        // falls back to the platform route, which runs validation again.
        if (placementResult == DreamspaceScenePlacer.PlacementResult.MISSING_STRUCTURE
                || placementResult == DreamspaceScenePlacer.PlacementResult.PLACEMENT_FAILED) {
            if (!quiet) {
                player.method_43496(class_2561.method_43469(
                        "command.dreamshift.scene.place.failure",
                        scene.id(),
                        scene.structureId()));
            }
            Dreamshift.LOGGER.warn(
                    "Entering Dreamspace for {} without scene {} because placement result was {}.",
                    player.method_7334().getName(),
                    scene.id(),
                    placementResult);
            return enterDreamspaceWithoutScene(player, reason, returnTarget, quiet);
        }

        // An occupied scene origin is a hard failure with no platform fallback.
        if (placementResult == DreamspaceScenePlacer.PlacementResult.ORIGIN_OCCUPIED) {
            if (!quiet) {
                player.method_43496(class_2561.method_43469(
                        "command.dreamshift.scene.place.origin_occupied",
                        scene.id()));
            }
            return false;
        }

        // A caller-supplied return target wins; otherwise the anchor tracker decides where the
        // player will come back to.
        ReturnTarget resolvedReturnTarget = returnTarget == null
                ? SlipReturnAnchorTracker.resolve(player)
                : returnTarget;
        // The position is stored before scheduling, so it is already in place when the player
        // arrives. It is removed again below if scheduling is refused.
        storeReturnPosition(player, resolvedReturnTarget);
        // The spawn block is turned into a vector by the block-position overload of
        // enterDreamspaceWithMask.
        class_2338 spawnPos = DreamspaceScenePlacer.resolveSpawnPos(scene);
        // The player keeps their current yaw and pitch on arrival.
        boolean scheduledTransfer = enterDreamspaceWithMask(player, spawnPos, player.method_36454(), player.method_36455(), resolvedReturnTarget);
        if (!scheduledTransfer) {
            // Undoes the store, so a refused transfer leaves no return position behind.
            SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
            return false;
        }
        Dreamshift.LOGGER.debug(
                "Reality slip entered for {}. Reason={}, scene={}, return dimension={}",
                player.method_7334().getName(),
                reason,
                scene.id(),
                originLevel.method_27983().method_29177());

        if (!quiet) {
            player.method_43496(class_2561.method_43469(
                    "command.dreamshift.slip.success_scene",
                    reason.name(),
                    scene.id()));
        }
        // True means the transfer was accepted by startDelayedTransfer; the teleport itself runs
        // later inside the callback passed to it.
        return true;
    }

    /**
     * Order matters here. Cheap checks (validation, required item, occupancy) come first. Then
     * portal cleanup, readiness and installation. The required-item transfer is prepared last,
     * just before the return position is stored.
     */
    private static boolean enterDreamspaceWorld(class_3222 player, SlipReason reason, DreamspaceWorld world, ReturnTarget returnTarget, boolean quiet) {
        if (!validateCanEnterDreamspace(player, quiet)) {
            return false;
        }

        if (!hasRequiredItem(player, world)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("A required item is missing for Dreamspace world " + world.id() + "."));
            }
            return false;
        }

        // This route uses the world's own dimension key, not the fixed DREAMSPACE_LEVEL used by
        // scene and platform entries.
        class_5321<class_1937> dimension = world.dimensionKey();
        // A world dimension with players inside is never replaced; the call fails until it is
        // empty.
        if (DreamspaceRuntimeManager.hasPlayersInside(dimension)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("Dreamspace is already occupied and cannot be replaced yet."));
            }
            return false;
        }
        // Cleanup runs before the readiness check, so the check sees the state the cleanup leaves
        // behind.
        SlippageManager.cleanupDreamspacePortalStateIfUnused(player.method_5682());
        if (!DreamspaceWorldManager.isReadyForReplacement(player.method_5682(), dimension)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("Dreamspace is still unloading. Try slipping again in a moment."));
            }
            return false;
        }
        // A failed install returns false without a message, even when quiet is false.
        if (!DreamspaceWorldManager.ensureInstalled(player.method_5682(), world)) {
            return false;
        }
        // For the Dystopic Ruins world this hands the access item to DystopicRuinsAccess. That is
        // why the scheduling failure below calls restorePendingTransferItem.
        if (!prepareRequiredItemTransfer(player, world)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("A required item is missing for Dreamspace world " + world.id() + "."));
            }
            return false;
        }

        class_3218 originLevel = player.method_51469();
        ReturnTarget resolvedReturnTarget = returnTarget == null
                ? SlipReturnAnchorTracker.resolve(player)
                : returnTarget;
        storeReturnPosition(player, resolvedReturnTarget);
        class_3218 dreamspace = player.method_5682().method_3847(dimension);
        if (dreamspace == null) {
            if (!quiet) {
                player.method_43496(class_2561.method_43471("command.dreamshift.slip.missing_dimension"));
            }
            return false;
        }

        // The generator's arrival point for this dimension wins over the world's configured
        // arrivalPos when a generation context exists.
        class_243 arrival = FamiliarBackroomsGenerator.contextForDimension(dimension)
                .map(FamiliarBackroomsGenerator.GenerationContext::arrival)
                .orElse(world.arrivalPos());
        boolean scheduledTransfer = enterDreamspaceWithMask(
                player,
                dreamspace,
                arrival,
                world.arrivalYaw().orElse(player.method_36454()),
                world.arrivalPitch().orElse(player.method_36455()),
                resolvedReturnTarget);
        // Rolls back both the stored return position and the pending transfer item when the
        // transfer is refused.
        if (!scheduledTransfer) {
            SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
            DystopicRuinsAccess.restorePendingTransferItem(player);
            return false;
        }
        Dreamshift.LOGGER.debug(
                "Reality slip entered for {}. Reason={}, world={}, dimension={}, return dimension={}",
                player.method_7334().getName(),
                reason,
                world.id(),
                dimension.method_29177(),
                originLevel.method_27983().method_29177());

        if (!quiet) {
            player.method_43496(class_2561.method_43469(
                    "command.dreamshift.slip.success_scene",
                    reason.name(),
                    world.id()));
        }
        return true;
    }

    /**
     * Only acts while the player is in a Dreamspace dimension. A saved target is tried first;
     * overworld spawn is used only when no saved target exists at all.
     */
    public static boolean returnFromDreamspace(class_3222 player) {
        if (!isInDreamspace(player)) {
            return false;
        }

        Optional<ReturnTarget> returnTarget = findSavedReturnTarget(player);
        if (returnTarget.isPresent()) {
            // If a saved target exists but cannot be reached, this fails without the spawn
            // fallback. Storage and anchor are left intact, so a later attempt can retry.
            if (!teleportToSavedReturnTarget(player, returnTarget.get())) {
                return false;
            }

            completeSuccessfulReturn(player);
            return true;
        }

        // Only reached when neither storage nor the failsafe anchor holds a target.
        boolean fallbackSuccess = returnToOverworldSpawn(player);
        if (fallbackSuccess) {
            completeSuccessfulReturn(player);
        }
        return fallbackSuccess;
    }

    /**
     * Unlike returnFromDreamspace, this does not check the current dimension and has no spawn
     * fallback. The normal inventory snapshot is restored even when the teleport fails.
     */
    public static boolean returnAfterDreamspaceRespawn(class_3222 player) {
        Optional<ReturnTarget> returnTarget = findSavedReturnTarget(player);
        boolean returned = returnTarget.isPresent() && teleportToSavedReturnTarget(player, returnTarget.get());
        if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
            DreamspaceInventoryIsolation.restoreNormalInventory(player);
        }
        if (returned) {
            completeSuccessfulReturn(player);
        }
        return returned;
    }

    /**
     * Stored return positions win. Optional.or calls the supplier only when storage is empty, so
     * the failsafe anchor is read only then.
     */
    private static Optional<ReturnTarget> findSavedReturnTarget(class_3222 player) {
        return getStoredReturnTarget(player)
                .or(() -> DreamspaceReturnFailsafeManager.getSavedReturnAnchor(player));
    }

    private static boolean teleportToSavedReturnTarget(class_3222 player, ReturnTarget returnTarget) {
        // Builds a dimension key from the stored identifier; a dimension that is not loaded yields
        // null and the anchor is kept.
        class_5321<class_1937> returnDimension = class_5321.method_29179(class_7924.field_41223, returnTarget.dimension());
        class_3218 returnLevel = player.method_5682().method_3847(returnDimension);
        if (returnLevel == null) {
            Dreamshift.LOGGER.warn(
                    "Could not return {} because saved return dimension {} is unavailable; retaining the return anchor.",
                    player.method_7334().getName(),
                    returnTarget.dimension());
            return false;
        }

        class_243 requestedPosition = returnTarget.position();
        // The arrival chunk is loaded before the safety search, so findSafeReturnPosition works on
        // a loaded chunk.
        prepareArrivalChunk(player, returnLevel, class_2338.method_49638(requestedPosition));
        Optional<class_243> safePosition = DreamspaceSafety.findSafeReturnPosition(returnLevel, player, requestedPosition);
        if (safePosition.isEmpty()) {
            Dreamshift.LOGGER.warn(
                    "Could not find a safe return position for {} near {} in {}; retaining the return anchor.",
                    player.method_7334().getName(),
                    requestedPosition,
                    returnTarget.dimension());
            return false;
        }

        class_243 resolvedPosition = safePosition.get();
        // Moving the player off the requested spot past the 0.0001 threshold only logs a warning;
        // the teleport still goes to the safe position.
        if (resolvedPosition.method_1025(requestedPosition) > 0.0001) {
            Dreamshift.LOGGER.warn(
                    "Adjusted unsafe Dreamspace return for {} from {} to {} in {}.",
                    player.method_7334().getName(),
                    requestedPosition,
                    resolvedPosition,
                    returnTarget.dimension());
        }

        // Uses the vanilla teleport, whose result also checks that the player actually landed near
        // the position.
        return teleportToExactPositionVanilla(player, returnLevel, resolvedPosition, returnTarget.yaw(), returnTarget.pitch());
    }

    /**
     * Runs only after a successful return. The inventory is restored first and the player
     * protected. Then storage and the failsafe anchor are cleared so neither can send the player
     * back to a stale position. Finally the natural slip cooldown starts and the session manager
     * is notified.
     */
    private static void completeSuccessfulReturn(class_3222 player) {
        if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
            DreamspaceInventoryIsolation.restoreNormalInventory(player);
        }
        DreamspaceReturnFailsafeManager.protectAfterReturn(player);
        SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
        DreamspaceReturnFailsafeManager.clearSavedReturnAnchor(player);
        NaturalSlipCooldowns.start(player);
        clearDreamspaceIfVacant(player);
    }

    /**
     * Any dimension in DreamspaceRegistry counts, not just DREAMSPACE_LEVEL, so world dimensions
     * are treated as Dreamspace too.
     */
    public static boolean isInDreamspace(class_3222 player) {
        return DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983());
    }

    /**
     * The parameter only supplies the server's player list; that player is not excluded from the
     * match.
     */
    private static boolean hasAnyPlayerInDreamspace(class_3222 ignoredPlayer) {
        return ignoredPlayer.method_5682().method_3760().method_14571().stream()
                .anyMatch(RealitySlipManager::isInDreamspace);
    }

    /**
     * Tells the session manager this participant has returned before asking it to release vacant
     * sessions.
     */
    private static void clearDreamspaceIfVacant(class_3222 player) {
        DreamspaceSessionManager.onParticipantReturned(player);
        DreamspaceSessionManager.releaseVacantSessions(player.method_5682());
    }

    /**
     * Entry for a session the caller has already prepared, using the dimension passed in. Compared
     * with enterDreamspaceWorld, it does not call validateCanEnterDreamspace or check occupancy,
     * readiness or installation.
     */
    public static boolean enterPreparedWorldSession(class_3222 player, SlipReason reason, DreamspaceWorld world, class_5321<class_1937> dimension, ReturnTarget returnTarget, boolean quiet) {
        if (!hasRequiredItem(player, world)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("A required item is missing for Dreamspace world " + world.id() + "."));
            }
            return false;
        }
        // hasRequiredItem is a read-only check; this second step prepares the item transfer and
        // can still fail on its own.
        if (!prepareRequiredItemTransfer(player, world)) {
            if (!quiet) {
                player.method_43496(class_2561.method_43470("A required item is missing for Dreamspace world " + world.id() + "."));
            }
            return false;
        }

        // Looks up the caller's dimension, which need not match world.dimensionKey().
        class_3218 dreamspace = player.method_5682().method_3847(dimension);
        if (dreamspace == null) {
            if (!quiet) {
                player.method_43496(class_2561.method_43471("command.dreamshift.slip.missing_dimension"));
            }
            return false;
        }

        ReturnTarget resolvedReturnTarget = returnTarget == null
                ? SlipReturnAnchorTracker.resolve(player)
                : returnTarget;
        storeReturnPosition(player, resolvedReturnTarget);
        // Same arrival rule as the world route: the generator's arrival point first, then the
        // world's arrivalPos.
        class_243 arrival = FamiliarBackroomsGenerator.contextForDimension(dimension)
                .map(FamiliarBackroomsGenerator.GenerationContext::arrival)
                .orElse(world.arrivalPos());
        boolean scheduledTransfer = enterDreamspaceWithMask(
                player,
                dreamspace,
                arrival,
                world.arrivalYaw().orElse(player.method_36454()),
                world.arrivalPitch().orElse(player.method_36455()),
                resolvedReturnTarget);
        // Rolls back the stored position and the pending transfer item when scheduling is refused.
        if (!scheduledTransfer) {
            SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
            DystopicRuinsAccess.restorePendingTransferItem(player);
            return false;
        }
        if (!quiet) {
            player.method_43496(class_2561.method_43469(
                    "command.dreamshift.slip.success_scene",
                    reason.name(),
                    world.id()));
        }
        return true;
    }

    /**
     * Moves a player between Dreamspace levels behind the MASK visual; no return position is
     * stored or changed.
     */
    public static boolean transferWithinDreamspace(class_3222 player, class_3218 targetLevel, class_243 targetFeetPos, float yaw, float pitch) {
        return transferWithinDreamspace(player, targetLevel, targetFeetPos, yaw, pitch, DreamshiftTransitionVisual.MASK);
    }

    /**
     * Same transfer, shown with the GLITCH visual instead of MASK.
     */
    public static boolean transferWithinDreamspaceGlitched(class_3222 player, class_3218 targetLevel, class_243 targetFeetPos, float yaw, float pitch) {
        return transferWithinDreamspace(player, targetLevel, targetFeetPos, yaw, pitch, DreamshiftTransitionVisual.GLITCH);
    }

    private static boolean transferWithinDreamspace(
            class_3222 player,
            class_3218 targetLevel,
            class_243 targetFeetPos,
            float yaw,
            float pitch,
            DreamshiftTransitionVisual visual) {
        // The target is checked now and again when the transfer fires, since the delay lets the
        // state change in between.
        if (!DreamspaceRegistry.isDreamspaceDimension(targetLevel.method_27983())) {
            return false;
        }

        // The callback captures a new vector built from the coordinates instead of holding the
        // caller's object.
        class_243 immutableTargetFeetPos = new class_243(targetFeetPos.method_10216(), targetFeetPos.method_10214(), targetFeetPos.method_10215());
        return DreamshiftTransitionMaskManager.startDelayedTransfer(
                player,
                transferPlayer -> {
                    // Both the player's current level and the target must still be Dreamspace when the transfer fires.
                    if (!DreamspaceRegistry.isDreamspaceDimension(transferPlayer.method_51469().method_27983())
                            || !DreamspaceRegistry.isDreamspaceDimension(targetLevel.method_27983())) {
                        return false;
                    }

                    teleportToExactPosition(transferPlayer, targetLevel, immutableTargetFeetPos, yaw, pitch);
                    // Success is judged only by the player's dimension after the teleport; the
                    // exact position is not compared.
                    return targetLevel.method_27983().equals(transferPlayer.method_51469().method_27983());
                },
                failedPlayer -> {
                },
                "Dreamspace dive",
                visual);
    }

    /**
     * Teleports at once with no mask; both the player's current level and the target must already
     * be Dreamspace.
     */
    public static boolean transferWithinDreamspaceImmediate(class_3222 player, class_3218 targetLevel, class_243 targetFeetPos, float yaw, float pitch) {
        if (!DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983())
                || !DreamspaceRegistry.isDreamspaceDimension(targetLevel.method_27983())) {
            return false;
        }

        teleportToExactPosition(player, targetLevel, targetFeetPos, yaw, pitch);
        return targetLevel.method_27983().equals(player.method_51469().method_27983());
    }

    /**
     * Records the anchor tracker's choice as the return position, overwriting what the player
     * would otherwise return to.
     */
    public static void recordReturnFromSlippageContact(class_3222 player) {
        storeReturnPosition(player, SlipReturnAnchorTracker.resolve(player));
    }

    /**
     * Takes the given feet position but the player's current dimension and rotation. The position
     * is assumed to lie in the dimension the player is in now.
     */
    public static void recordReturnFromSlippageContact(class_3222 player, class_243 returnFeetPosition) {
        storeReturnPosition(player, new ReturnTarget(
                player.method_51469().method_27983().method_29177(),
                returnFeetPosition.method_10216(),
                returnFeetPosition.method_10214(),
                returnFeetPosition.method_10215(),
                player.method_36454(),
                player.method_36455()));
    }

    /**
     * Resolves a return target without storing it.
     */
    public static ReturnTarget captureReturnTarget(class_3222 player) {
        return SlipReturnAnchorTracker.resolve(player);
    }

    public static boolean hasStoredReturnPosition(class_3222 player) {
        return SlipReturnStorage.get(player.method_5682()).has(player.method_5667());
    }

    /**
     * Converts the stored entry into a ReturnTarget, dropping the extra level value that
     * storeReturnPosition records.
     */
    public static Optional<ReturnTarget> getStoredReturnTarget(class_3222 player) {
        return SlipReturnStorage.get(player.method_5682()).get(player.method_5667())
                .map(position -> new ReturnTarget(
                        position.dimensionId(),
                        position.x(),
                        position.y(),
                        position.z(),
                        position.yaw(),
                        position.pitch()));
    }

    /**
     * Four cases, in order. From a Dreamspace source, any stored target is kept. A stored target
     * in the source dimension is kept. Otherwise a tracked anchor for the source dimension
     * overwrites storage and is returned. Otherwise the result is empty. Example: source is the
     * overworld, storage holds a nether target and the tracker has an overworld anchor, so the
     * anchor replaces the nether entry.
     */
    public static Optional<ReturnTarget> ensureStoredReturnTarget(class_3222 player, class_5321<class_1937> sourceDimension) {
        Optional<ReturnTarget> stored = getStoredReturnTarget(player);
        if (DreamspaceRegistry.isDreamspaceDimension(sourceDimension) && stored.isPresent()) {
            return stored;
        }
        if (stored.isPresent() && stored.get().dimension().equals(sourceDimension.method_29177())) {
            return stored;
        }

        Optional<ReturnTarget> tracked = SlipReturnAnchorTracker.get(player.method_5667(), sourceDimension);
        if (tracked.isPresent()) {
            storeReturnPosition(player, tracked.get());
            return tracked;
        }
        // By this point any stored target is from another dimension, so the filter yields empty
        // rather than a mismatched target.
        return stored.filter(target -> target.dimension().equals(sourceDimension.method_29177()));
    }

    /**
     * Drops only the stored position; the failsafe anchor is left alone.
     */
    public static void clearStoredReturnPosition(class_3222 player) {
        SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
    }

    /**
     * Restores only when a snapshot exists, so calling it twice is harmless.
     */
    public static void restoreNormalInventoryIfPresent(class_3222 player) {
        if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
            DreamspaceInventoryIsolation.restoreNormalInventory(player);
        }
    }

    /**
     * Null target means the player's present dimension, position and rotation are stored.
     */
    private static void storeReturnPosition(class_3222 player) {
        storeReturnPosition(player, null);
    }

    /**
     * A null target takes every value from the player as they are now. The last stored field is
     * always read from the current level, even when the target names another dimension.
     */
    private static void storeReturnPosition(class_3222 player, ReturnTarget returnTarget) {
        SlipReturnStorage storage = SlipReturnStorage.get(player.method_5682());
        class_3218 currentLevel = player.method_51469();
        class_2960 dimension = returnTarget == null
                ? currentLevel.method_27983().method_29177()
                : returnTarget.dimension();
        double x = returnTarget == null ? player.method_23317() : returnTarget.x();
        double y = returnTarget == null ? player.method_23318() : returnTarget.y();
        double z = returnTarget == null ? player.method_23321() : returnTarget.z();
        float yaw = returnTarget == null ? player.method_36454() : returnTarget.yaw();
        float pitch = returnTarget == null ? player.method_36455() : returnTarget.pitch();
        storage.put(player.method_5667(), new SlipReturnStorage.StoredReturnPosition(
                dimension,
                x,
                y,
                z,
                yaw,
                pitch,
                currentLevel.method_8510()));
    }

    /**
     * Platform entry with a resolved return target and messages shown.
     */
    private static boolean enterDreamspaceWithoutScene(class_3222 player, SlipReason reason) {
        return enterDreamspaceWithoutScene(player, reason, null, false);
    }

    /**
     * Fallback when no scene is used: validate, store the return position, make sure a platform
     * exists near DREAMSPACE_SPAWN, then schedule the masked transfer.
     */
    private static boolean enterDreamspaceWithoutScene(class_3222 player, SlipReason reason, ReturnTarget returnTarget, boolean quiet) {
        if (!validateCanEnterDreamspace(player, quiet)) {
            return false;
        }

        class_3218 dreamspace = player.method_5682().method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        class_3218 originLevel = player.method_51469();
        ReturnTarget resolvedReturnTarget = returnTarget == null
                ? SlipReturnAnchorTracker.resolve(player)
                : returnTarget;
        storeReturnPosition(player, resolvedReturnTarget);
        // The platform centre is resolved and the platform built before the transfer is scheduled,
        // so it exists when the player arrives.
        class_2338 platformCenter = DreamspaceSafety.resolvePlatformCenter(dreamspace, DreamspaceDimensions.DREAMSPACE_SPAWN);
        DreamspaceSafety.ensurePlatform(dreamspace, platformCenter);
        // The target is derived from the platform centre with method_10084, and the player keeps
        // their current rotation.
        boolean scheduledTransfer = enterDreamspaceWithMask(player, platformCenter.method_10084(), player.method_36454(), player.method_36455(), resolvedReturnTarget);
        if (!scheduledTransfer) {
            // Undoes the store when scheduling is refused.
            SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
            return false;
        }
        Dreamshift.LOGGER.debug(
                "Reality slip entered for {}. Reason={}, no enabled scene available, return dimension={}",
                player.method_7334().getName(),
                reason,
                originLevel.method_27983().method_29177());

        // Uses the scene-less success message, which takes only the reason.
        if (!quiet) {
            player.method_43496(class_2561.method_43469(
                    "command.dreamshift.slip.success",
                    reason.name()));
        }
        return true;
    }

    /**
     * Last-resort return used only when no saved target exists. It fails when the overworld is not
     * loaded.
     */
    private static boolean returnToOverworldSpawn(class_3222 player) {
        class_3218 overworld = player.method_5682().method_3847(class_1937.field_25179);
        if (overworld == null) {
            return false;
        }

        // Centres the player on the spawn block in x and z and keeps y. Example: spawn (10, 64,
        // -3) gives (10.5, 64, -2.5).
        class_2338 spawnPos = overworld.method_43126();
        return teleportToExactPositionVanilla(
                player,
                overworld,
                new class_243(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D),
                player.method_36454(),
                player.method_36455());
    }

    /**
     * Block-position overload; converts the block to a vector with method_24955 and continues with
     * the fixed Dreamspace level.
     */
    private static boolean enterDreamspaceWithMask(class_3222 player, class_2338 targetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
        return enterDreamspaceWithMask(player, class_243.method_24955(targetPos), yaw, pitch, failureReturnTarget);
    }

    /**
     * Fails without scheduling when DREAMSPACE_LEVEL is not loaded; callers then remove the stored
     * position.
     */
    private static boolean enterDreamspaceWithMask(class_3222 player, class_243 targetFeetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
        class_3218 dreamspace = player.method_5682().method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        if (dreamspace == null) {
            return false;
        }
        return enterDreamspaceWithMask(player, dreamspace, targetFeetPos, yaw, pitch, failureReturnTarget);
    }

    /**
     * Inside the callback, the Dreamspace inventory is prepared before the teleport, so the swap
     * is in place on arrival. The result compares dimensions only. The failure callback undoes
     * storage, the pending item and the inventory, and moves the player back.
     */
    private static boolean enterDreamspaceWithMask(class_3222 player, class_3218 dreamspace, class_243 targetFeetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
        class_243 immutableTargetFeetPos = new class_243(targetFeetPos.method_10216(), targetFeetPos.method_10214(), targetFeetPos.method_10215());
        class_5321<class_1937> targetDimension = dreamspace.method_27983();
        return DreamshiftTransitionMaskManager.startDelayedTransfer(
                player,
                transferPlayer -> {
                    DreamspaceInventoryIsolation.prepareDreamspaceInventory(transferPlayer);
                    teleportToExactPosition(transferPlayer, dreamspace, immutableTargetFeetPos, yaw, pitch);
                    boolean enteredDreamspace = targetDimension.equals(transferPlayer.method_51469().method_27983());
                    // The per-teleport debug line needs both the config flag and a debug-enabled
                    // logger.
                    if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
                        Dreamshift.LOGGER.debug(
                                "Server performed Dreamspace teleport for {}. Entered Dreamspace={}",
                                transferPlayer.method_7334().getName(),
                                enteredDreamspace);
                    }
                    return enteredDreamspace;
                },
                failedPlayer -> restoreAfterFailedDreamspaceTransfer(failedPlayer, failureReturnTarget),
                "Dreamspace teleport");
    }

    /**
     * Cleanup runs before any teleport, so the normal inventory is back even when the return
     * dimension is missing. Inventory is restored only if DreamspaceInventoryStorage holds an
     * entry for this player.
     */
    private static void restoreAfterFailedDreamspaceTransfer(class_3222 player, ReturnTarget returnTarget) {
        SlipReturnStorage.get(player.method_5682()).remove(player.method_5667());
        DystopicRuinsAccess.restorePendingTransferItem(player);

        if (DreamspaceInventoryStorage.get(player.method_5682()).has(player.method_5667())) {
            DreamspaceInventoryIsolation.restoreNormalInventory(player);
        }

        // A null return target skips the move back and leaves the player where the failed transfer
        // left them.
        if (returnTarget == null) {
            return;
        }

        class_5321<class_1937> returnDimension = class_5321.method_29179(class_7924.field_41223, returnTarget.dimension());
        class_3218 returnLevel = player.method_5682().method_3847(returnDimension);
        if (returnLevel == null) {
            Dreamshift.LOGGER.warn(
                    "Could not restore {} after failed Dreamspace transfer because return dimension {} is missing.",
                    player.method_7334().getName(),
                    returnTarget.dimension());
            return;
        }

        // Unlike the saved-target return, this goes straight to the recorded position without a
        // safety search.
        teleportToExactPosition(
                player,
                returnLevel,
                returnTarget.position(),
                returnTarget.yaw(),
                returnTarget.pitch());
    }

    /**
     * Convenience overload that unpacks a ReturnTarget's position and rotation.
     */
    public static void teleportToExactPosition(class_3222 player, class_3218 targetLevel, ReturnTarget returnTarget) {
        teleportToExactPosition(player, targetLevel, returnTarget.position(), returnTarget.yaw(), returnTarget.pitch());
    }

    /**
     * Aborts with a warning when the server no longer has a level for the target key.
     * Cross-dimension moves are offered to PortalCompatManager first; same-dimension moves, or
     * ones it declines, use method_14251. Both paths end with method_38785.
     */
    public static void teleportToExactPosition(class_3222 player, class_3218 targetLevel, class_243 targetFeetPos, float yaw, float pitch) {
        if (player.method_5682().method_3847(targetLevel.method_27983()) == null) {
            Dreamshift.LOGGER.warn(
                    "Aborting teleport of {} because destination dimension {} is not currently available.",
                    player.method_7334().getName(),
                    targetLevel.method_27983().method_29177());
            return;
        }

        prepareArrivalChunk(player, targetLevel, class_2338.method_49638(targetFeetPos));
        if (!player.method_51469().method_27983().equals(targetLevel.method_27983())
                && PortalCompatManager.get().teleportPlayer(player, targetLevel, targetFeetPos, yaw, pitch)) {
            player.method_38785();
            return;
        }

        player.method_14251(
                targetLevel,
                targetFeetPos.method_10216(),
                targetFeetPos.method_10214(),
                targetFeetPos.method_10215(),
                yaw,
                pitch);
        player.method_38785();
    }

    /**
     * Skips the availability check and portal compatibility. Success needs the player in the
     * target dimension and method_1025 against the target within the 4.0 threshold.
     */
    private static boolean teleportToExactPositionVanilla(class_3222 player, class_3218 targetLevel, class_243 targetFeetPos, float yaw, float pitch) {
        prepareArrivalChunk(player, targetLevel, class_2338.method_49638(targetFeetPos));
        player.method_14251(
                targetLevel,
                targetFeetPos.method_10216(),
                targetFeetPos.method_10214(),
                targetFeetPos.method_10215(),
                yaw,
                pitch);
        player.method_38785();
        return player.method_51469().method_27983().equals(targetLevel.method_27983())
                && player.method_19538().method_1025(targetFeetPos) <= 4.0D;
    }

    // Adds a ticket and loads the destination chunk fully before the player arrives.
    private static void prepareArrivalChunk(class_3222 player, class_3218 targetLevel, class_2338 targetPos) {
        // The chunk is the one containing the target block; the ticket uses level 1 with the
        // player's id as its argument.
        class_1923 chunkPos = new class_1923(targetPos);
        targetLevel.method_14178().method_17297(class_3230.field_19347, chunkPos, 1, player.method_5628());
        targetLevel.method_14178().method_12121(chunkPos.field_9181, chunkPos.field_9180, class_2806.field_12803, true);
    }

    /**
     * Centres x and z on the block like the spawn fallback, loads the chunk first, and reports no
     * success value.
     */
    private static void teleportToBlockCenter(class_3222 player, class_3218 targetLevel, class_2338 targetPos, float yaw, float pitch) {
        prepareArrivalChunk(player, targetLevel, targetPos);
        player.method_14251(
                targetLevel,
                targetPos.method_10263() + 0.5D,
                targetPos.method_10264(),
                targetPos.method_10260() + 0.5D,
                yaw,
                pitch);
        player.method_38785();
    }

    /**
     * The Dystopic Ruins world is checked through DystopicRuinsAccess. Other worlds pass when they
     * declare no required item.
     */
    private static boolean hasRequiredItem(class_3222 player, DreamspaceWorld world) {
        if (DystopicRuinsAccess.DYSTOPIC_RUINS_ID.equals(world.id())) {
            return DystopicRuinsAccess.hasAccessForTransfer(player);
        }

        return world.requiredItem()
                .map(requiredItem -> hasRequiredItem(player, requiredItem))
                .orElse(true);
    }

    /**
     * An item id missing from the registry means the requirement can never be met, so the result
     * is false. The two inventory stack lists are scanned in turn and the first match ends the
     * search.
     */
    private static boolean hasRequiredItem(class_3222 player, DreamspaceWorld.RequiredItem requiredItem) {
        Optional<class_1792> item = class_7923.field_41178.method_17966(requiredItem.item());
        if (item.isEmpty()) {
            return false;
        }

        for (class_1799 stack : player.method_31548().field_7547) {
            if (isRequiredItem(stack, item.get(), requiredItem)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isRequiredItem(stack, item.get(), requiredItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a required name, any stack of the item matches. With a name, the stack must pass
     * method_7938 and its method_7964 text must equal the name exactly, which is case-sensitive.
     */
    private static boolean isRequiredItem(class_1799 stack, class_1792 item, DreamspaceWorld.RequiredItem requiredItem) {
        return stack.method_31574(item)
                && requiredItem.name()
                .map(name -> stack.method_7938() && stack.method_7964().getString().equals(name))
                .orElse(true);
    }

    /**
     * Only the Dystopic Ruins world needs its access item prepared; every other world passes
     * unchanged.
     */
    private static boolean prepareRequiredItemTransfer(class_3222 player, DreamspaceWorld world) {
        if (DystopicRuinsAccess.DYSTOPIC_RUINS_ID.equals(world.id())) {
            return DystopicRuinsAccess.prepareAccessItemForTransfer(player);
        }
        return true;
    }

    /**
     * Where a player should come back to: a dimension identifier, feet coordinates and rotation.
     */
    public record ReturnTarget(
            class_2960 dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
        /**
         * Builds a new vector on every call.
         */
        public class_243 position() {
            return new class_243(this.x, this.y, this.z);
        }

        /**
         * Captures exactly where the player is now, unlike SlipReturnAnchorTracker.resolve, which
         * may pick a tracked anchor instead.
         */
        public static ReturnTarget current(class_3222 player) {
            return new ReturnTarget(
                    player.method_51469().method_27983().method_29177(),
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321(),
                    player.method_36454(),
                    player.method_36455());
        }
    }
}
