package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7439;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEncounterManager {
    /**
     * Candidate offsets for placing a reality-trace door, tried nearest-first so the trace lands
     * as close to the dream door's relative position as the terrain allows.
     */
    private static final List<class_2338> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();
    private static final class_2960 PINK_LONE_HOUSE_ENCOUNTER_ID = new class_2960("dreamshift", "pink_lone_house_observer_reveal");
    /**
     * Keyed by player UUID, with at most one armed exit door per player; a newer click replaces
     * the older entry.
     */
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<UUID, PendingDreamspaceExitDoor>();
    /**
     * Per-player countdown for the "fall damage" hint: an absent entry starts at 100, 0 means the
     * last tick clears the bar, and -1 means it is finished and nothing more is sent.
     */
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<UUID, Integer>();
    /**
     * The last guidance text shown to each player, kept so that an expired arrival tooltip can
     * hand the action bar back to it.
     */
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<UUID, String>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private record PendingDreamspaceExitDoor(class_5321<class_1937> dimension, class_2338 doorPos, class_2248 doorBlock) {
    }

    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private class_243 start;
        private class_243 yankTarget;
        private class_243 snatchTarget;
        private class_243 safePosition;
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    private static void finishStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state,
            String reason) {
        // The drag is always stopped first, so gravity and client sync are back to normal before
        // the return is attempted.
        stopStillLifeEscapeDrag(player, state);
        // If the return fails, the player is put back at the saved safe spot and lastY is
        // re-based, so the fall that triggered the escape is not counted again.
        if (!DreamspaceEncounterManager.returnStillLifeEscapePlayer(player, reason)) {
            DreamspaceEncounterManager.restoreStillLifeEscapePosition(player, state);
            state.snatching = false;
            state.lastY = player.method_23318();
        }
    }

    private static void applyStillLifeEscapeDragPosition(class_3222 player, class_243 position) {
        player.method_5814(position.method_10216(), position.method_10214(), position.method_10215());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    private static void stopStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        player.method_5875(state.originalNoGravity);
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    private static void cancelStillLifeEscapeDrag(class_3222 player, StillLifeEscapePlayerState state,
            boolean restorePosition) {
        // This does nothing unless a drag is in progress, so the saved gravity flag is never
        // applied twice.
        if (!state.snatching) {
            return;
        }
        stopStillLifeEscapeDrag(player, state);
        // A dead player is not teleported back.
        if (restorePosition && player.method_5805()) {
            DreamspaceEncounterManager.restoreStillLifeEscapePosition(player, state);
        }
        state.snatching = false;
    }

    private static void restoreStillLifeEscapePosition(class_3222 player, StillLifeEscapePlayerState state) {
        // With no safe position recorded, the player is left where they are.
        if (state.safePosition == null) {
            return;
        }
        player.method_14251(player.method_51469(), state.safePosition.method_10216(),
                state.safePosition.method_10214(), state.safePosition.method_10215(), player.method_36454(),
                player.method_36455());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    /**
     * Motion is zeroed before the return so momentum from the drag does not carry into the
     * destination.
     */
    private static boolean returnStillLifeEscapePlayer(class_3222 player, String reason) {
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn(
                    "Still Life escape failed to return {} after {}; stored origin may be missing.",
                    player.method_7334().getName(), reason);
        }
        return returned;
    }

    private static void updatePinkLoneHouseGuidance(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        if (!PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            return;
        }
        switch (session.phase) {
            case IDLE:
            case QUEUED_REVEAL: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Carefully examine backyard");
                break;
            }
            case REVEALED_WAITING_FOR_LOOK: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Slowly turn around");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    private static void updateTimezonesGuidance(class_3222 player, EncounterSession session) {
        // While the flash window is open it takes precedence over the phase-based text.
        if (player.method_51469().method_8510() < session.guidanceFlashUntilTick) {
            DreamspaceEncounterManager.showTaskGuidance(player, "did you see that?");
            return;
        }
        switch (session.phase) {
            case IDLE: 
            case TIMEZONES_OBSERVER_IDLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Collect your Employee Card");
                break;
            }
            case TIMEZONES_OBSERVER_WAITING: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Check in at the front desk");
                break;
            }
            case TIMEZONES_COUNTDOWN_STARTED: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Check in at the front desk");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    private static void updateUnauthorizedChurchGuidance(class_3222 player, EncounterSession session) {
        switch (session.phase) {
            case IDLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/2 Begin your sermon");
                break;
            }
            case UNAUTHORIZED_OBSERVERS_VISIBLE: {
                DreamspaceEncounterManager.showTaskGuidance(player, "1/2 Gather your audience");
                break;
            }
            default: {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            }
        }
    }

    private static void updateDystopicRuinsGuidance(class_3222 player, EncounterSession session) {
        if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.DYSTOPIC_OBSERVER_IDLE) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.method_31548())) {
                DreamspaceEncounterManager.showTaskGuidance(player, "0/1 Complete the exchange");
            } else if (DreamspaceEncounterManager.anyPlayerHasIndustrialRebirth(player.method_51469())) {
                DreamspaceEncounterManager.clearTaskGuidance(player);
            } else {
                DreamspaceEncounterManager.showTaskGuidance(player, "Come back later");
            }
            return;
        }
        if (session.phase == EncounterPhase.DYSTOPIC_POTION_THROWN && DreamspaceEncounterManager.hasStaleLightPotion(player)) {
            DreamspaceEncounterManager.showTaskGuidance(player, "0/1 Take a sip");
            return;
        }
        DreamspaceEncounterManager.clearTaskGuidance(player);
    }

    private static void updateDystopicUpbringGuidance(class_3222 player, DreamspaceEncounter encounter) {
        if (DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter)) {
            DreamspaceEncounterManager.showTaskGuidance(player, "Stay with the rose.");
        } else {
            DreamspaceEncounterManager.clearTaskGuidance(player);
        }
    }

    private static void updateUnifiedOblivionGuidance(class_3222 player, DreamspaceEncounter encounter) {
        Optional<String> guidance = UnifiedOblivionEncounterFlow.guidanceFor(player, encounter);
        if (guidance.isPresent()) {
            DreamspaceEncounterManager.showTaskGuidance(player, guidance.get());
        } else {
            DreamspaceEncounterManager.clearTaskGuidance(player);
        }
    }

    private static boolean anyPlayerHasIndustrialRebirth(class_3218 level) {
        for (class_3222 player : level.method_18456()) {
            if (!DreamspaceSpecialItems.hasIndustrialRebirth(player.method_31548())) continue;
            return true;
        }
        return false;
    }

    private static boolean hasStaleLightPotion(class_3222 player) {
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            if (!DreamspaceSpecialItems.isStaleLightPotion(player.method_31548().method_5438(slot))) continue;
            return true;
        }
        return false;
    }

    private static void tickUnscriptedGuidance(class_3222 player) {
        // The hint is shown for 100 ticks, and is re-sent each tick because action-bar text fades.
        int ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.getOrDefault(player.method_5667(), 100);
        if (ticksRemaining > 0) {
            DreamspaceEncounterManager.sendActionBar(player, "Take fall damage to wake up");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.method_5667(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            DreamspaceEncounterManager.sendActionBar(player, "");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.method_5667(), -1);
        }
    }

    private static void clearUnscriptedGuidance(class_3222 player) {
        Integer ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.remove(player.method_5667());
        // Only an entry that was still counting, or was on its final clearing tick, blanks the
        // bar; a finished entry (-1) leaves the bar alone.
        if (ticksRemaining != null && ticksRemaining >= 0) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    private static void tickArrivalTooltip(class_3222 player, DreamspaceWorld world) {
        Optional<String> tooltip = world.arrivalTooltip();
        if (tooltip.isEmpty()) {
            return;
        }
        DreamspaceArrivalTooltipTracker.TickResult result = ARRIVAL_TOOLTIPS.tick(player.method_5667(), world.id(),
                tooltip.get(), world.arrivalTooltipTicks());
        if (result.text().isPresent()) {
            DreamspaceEncounterManager.sendActionBar(player, result.text().get());
        } else if (result.justExpired()) {
            // When the tooltip expires, the bar goes back to the current task guidance, or is
            // blanked if there is none.
            DreamspaceEncounterManager.sendActionBar(player, ACTIVE_TASK_GUIDANCE.getOrDefault(player.method_5667(), ""));
        }
    }

    private static void clearArrivalTooltip(class_3222 player) {
        if (ARRIVAL_TOOLTIPS.clear(player.method_5667())) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    private static void showTaskGuidance(class_3222 player, String text) {
        ACTIVE_TASK_GUIDANCE.put(player.method_5667(), text);
        DreamspaceEncounterManager.sendActionBar(player, text);
    }

    private static void clearTaskGuidance(class_3222 player) {
        // The bar is only blanked when guidance was actually showing, so other action-bar text is
        // not wiped.
        if (ACTIVE_TASK_GUIDANCE.remove(player.method_5667()) != null) {
            DreamspaceEncounterManager.sendActionBar(player, "");
        }
    }

    private static void sendActionBar(class_3222 player, String text) {
        // The true flag sends the text as an action-bar overlay rather than as a chat message.
        player.field_13987.method_14364(new class_7439(
                class_2561.method_43470(DreamspaceTooltipText.unwrapOuterParentheses(text)), true));
    }

    // Offsets within a 5x5 square, nearest to the centre first.
    private static List<class_2338> createWhirlGapTraceOffsets() {
        ArrayList<class_2338> offsets = new ArrayList<class_2338>();
        for (int z = -2; z <= 2; ++z) {
            for (int x = -2; x <= 2; ++x) {
                offsets.add(new class_2338(x, 0, z));
            }
        }
        // Ordered by squared distance from the centre, then by z, then by x, so the order is
        // fixed; the centre comes first, then the four side neighbours at distance 1, then the
        // diagonals at 2, and so on out to the corners at 8.
        offsets.sort(Comparator.comparingInt((class_2338 offset) -> offset.method_10263() * offset.method_10263() + offset.method_10260() * offset.method_10260()).thenComparingInt(class_2382::method_10260)
                .thenComparingInt(class_2382::method_10263));
        // The list is immutable because it is shared by every trace search.
        return List.copyOf(offsets);
    }

    private static void armDreamspaceExitDoor(class_3222 player, class_2338 clickedPos) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
            return;
        }
        class_2680 clickedState = player.method_51469().method_8320(clickedPos);
        if (!clickedState.method_27852(class_2246.field_22103) && !clickedState.method_27852(class_2246.field_37566)) {
            return;
        }
        // A click on the upper half is mapped to the block below, so the pending entry always
        // stores the lower half's position.
        class_2338 lowerPos = clickedState.method_11654(class_2323.field_10946) == class_2756.field_12609 ? clickedPos.method_10074() : clickedPos;
        class_2680 lowerState = player.method_51469().method_8320(lowerPos);
        // The door is only armed when it is currently closed; opening it afterwards is what the
        // tick loop waits for as the exit trigger.
        if (lowerState.method_26204() != clickedState.method_26204() || lowerState.method_11654(class_2323.field_10946) != class_2756.field_12607 || lowerState.method_11654(class_2323.field_10945)) {
            return;
        }
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty()) {
            return;
        }
        // On the Mosaic Meters world any lower half of this second door type is an exit, with no
        // encounter check.
        if (lowerState.method_27852(class_2246.field_37566) && FloatingBarnHouseExtensionFlow.MOSAIC_METERS_ID.equals(loadedWorld.get().id())) {
            PENDING_DREAMSPACE_EXIT_DOORS.put(player.method_5667(), new PendingDreamspaceExitDoor(player.method_51469().method_27983(), lowerPos, class_2246.field_37566));
            return;
        }
        if (!lowerState.method_27852(class_2246.field_22103)) {
            return;
        }
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            // Other door types only count when a whirl-gap-scripted encounter names this exact
            // lower position as its door.
            if (!encounter.isWhirlGapScripted() || encounter.whirlGap().isEmpty() || !encounter.whirlGap().get().doorPos().equals(lowerPos)) continue;
            PENDING_DREAMSPACE_EXIT_DOORS.put(player.method_5667(), new PendingDreamspaceExitDoor(player.method_51469().method_27983(), lowerPos, class_2246.field_22103));
            return;
        }
    }

    private static void tickPendingDreamspaceExitDoors(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingDreamspaceExitDoor>> iterator = PENDING_DREAMSPACE_EXIT_DOORS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDreamspaceExitDoor> entry = iterator.next();
            PendingDreamspaceExitDoor pending = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // The entry is dropped if the player has left, changed dimension or is no longer in a
            // Dreamspace dimension, so a stale door never fires in another world.
            if (player == null || !player.method_51469().method_27983().equals(pending.dimension()) || !DreamspaceDimensions.isDreamspaceDimension(player.method_51469().method_27983())) {
                iterator.remove();
                continue;
            }
            class_2680 lowerState = player.method_51469().method_8320(pending.doorPos());
            // A door that is replaced or still closed is also dropped, not kept waiting; the
            // player has to click again to re-arm it.
            if (!lowerState.method_27852(pending.doorBlock()) || lowerState.method_11654(class_2323.field_10946) != class_2756.field_12607 || !lowerState.method_11654(class_2323.field_10945)) {
                iterator.remove();
                continue;
            }
            // The entry is removed before the exit runs, so a failed exit cannot retry every tick.
            iterator.remove();
            DreamspaceEncounterManager.completeDreamspaceDoorExit(player, pending, lowerState);
        }
    }

    private static void completeDreamspaceDoorExit(class_3222 player, PendingDreamspaceExitDoor pending, class_2680 lowerState) {
        class_2680 upperState = player.method_51469().method_8320(pending.doorPos().method_10084());
        // Both halves must still be intact, because the trace copies the upper state as well.
        if (!upperState.method_27852(pending.doorBlock()) || upperState.method_11654(class_2323.field_10946) != class_2756.field_12609) {
            Dreamshift.LOGGER.warn("Dreamspace exit door {} is missing its upper half; leaving {} in Dreamspace.", pending.doorPos(), player.method_7334().getName());
            return;
        }
        class_2338 dreamPlayerPos = player.method_24515();
        // The door offset is measured from the player's block before the return teleport; after
        // it, the same offset from the new position gives the spot for the trace. For example, a
        // door at (10,64,5) with the player at (8,64,5) gives an offset of (2,0,0).
        class_2338 relativeDoorPos = new class_2338(pending.doorPos().method_10263() - dreamPlayerPos.method_10263(), pending.doorPos().method_10264() - dreamPlayerPos.method_10264(), pending.doorPos().method_10260() - dreamPlayerPos.method_10260());
        // If the return fails the player stays in Dreamspace and no trace is placed.
        if (!RealitySlipManager.returnFromDreamspace(player)) {
            Dreamshift.LOGGER.warn("Dreamspace door exit failed for {}; no reality trace was placed.", player.method_7334().getName());
            return;
        }
        class_3218 returnLevel = player.method_51469();
        class_2338 exactTracePos = player.method_24515().method_10081(relativeDoorPos);
        Optional<class_2338> tracePos = DreamspaceEncounterManager.findDreamspaceDoorTracePosition(returnLevel, exactTracePos);
        if (tracePos.isEmpty()) {
            Dreamshift.LOGGER.info("Dreamspace door returned {} but found no safe reality-trace position near {}.", player.method_7334().getName(), exactTracePos);
            return;
        }
        if (!DreamspaceEncounterManager.placeDreamspaceDoorTrace(returnLevel, tracePos.get(), lowerState, upperState)) {
            Dreamshift.LOGGER.warn("Dreamspace door returned {} but failed to place the reality-trace door at {}.", player.method_7334().getName(), tracePos.get());
        }
    }

    private static Optional<class_2338> findDreamspaceDoorTracePosition(class_3218 level, class_2338 exactPos) {
        for (class_2338 offset : WHIRL_GAP_TRACE_OFFSETS) {
            class_2338 upperPos;
            class_2338 lowerPos = exactPos.method_10081(offset);
            // Both cells must have no block entity and must be air or replaceable, so nothing
            // substantial is overwritten.
            if (level.method_8321(lowerPos) != null || level.method_8321(upperPos = lowerPos.method_10084()) != null || !DreamspaceEncounterManager.isReplaceableForDreamspaceDoorTrace(level.method_8320(lowerPos)) || !DreamspaceEncounterManager.isReplaceableForDreamspaceDoorTrace(level.method_8320(upperPos))) continue;
            class_2338 supportPos = lowerPos.method_10074();
            // The block below needs a sturdy top face so the placed door has support.
            if (!level.method_8320(supportPos).method_26206(level, supportPos, class_2350.field_11036)) continue;
            // The result is made immutable because lowerPos may come from a mutable position.
            return Optional.of(lowerPos.method_10062());
        }
        return Optional.empty();
    }

    private static boolean isReplaceableForDreamspaceDoorTrace(class_2680 state) {
        return state.method_26215() || state.method_45474();
    }

    private static boolean placeDreamspaceDoorTrace(class_3218 level, class_2338 lowerPos, class_2680 dreamLowerState, class_2680 dreamUpperState) {
        class_2338 upperPos = lowerPos.method_10084();
        class_2680 oldLowerState = level.method_8320(lowerPos);
        class_2680 oldUpperState = level.method_8320(upperPos);
        // The trace is forced open and unpowered whatever state the dream door was in.
        class_2680 traceLowerState = dreamLowerState.method_11657(class_2323.field_10945, true).method_11657(class_2323.field_10940, false);
        class_2680 traceUpperState = dreamUpperState.method_11657(class_2323.field_10945, true).method_11657(class_2323.field_10940, false);
        // Flag 3 updates neighbours and notifies clients.
        if (!level.method_8652(lowerPos, traceLowerState, 3)) {
            return false;
        }
        // If the upper half fails, both cells are reset to what they were before, so no half door
        // is left behind.
        if (!level.method_8652(upperPos, traceUpperState, 3)) {
            level.method_8652(lowerPos, oldLowerState, 3);
            level.method_8652(upperPos, oldUpperState, 3);
            return false;
        }
        // Twelve particles centred at the door's middle height, at lower y + 1.0.
        level.method_14199(class_2398.field_11232, lowerPos.method_10263() + 0.5, lowerPos.method_10264() + 1.0, lowerPos.method_10260() + 0.5, 12, 0.35, 0.75, 0.35, 0.0);
        return true;
    }

    private static void snapHitchhikerToRoad(DreamspaceObserverEntity hitchhiker, double roadY) {
        class_243 position = hitchhiker.method_19538();
        // A move is only made when the entity has drifted more than 0.01 blocks from the road
        // height, which avoids redundant position updates every tick.
        if (Math.abs(position.field_1351 - roadY) > 0.01) {
            hitchhiker.method_5814(position.field_1352, roadY, position.field_1350);
        }
    }

}
