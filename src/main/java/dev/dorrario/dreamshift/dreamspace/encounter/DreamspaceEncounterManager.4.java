package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredStillLifeManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class DreamspaceEncounterManager {
    /**
     * Sessions are keyed by dimension plus encounter id, so every player running the same
     * encounter in one dimension shares a single session and a single Still Life.
     */
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE,
    }

    private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {
    }

    private static final class LostHomesPlayerState {
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private int ticksRemaining;
        private boolean introMusicSuppressed;
        private boolean reachedTopFloor;
        private int stillLifeSoundStep;
        private StillLifeEntity stillLife;
        private int balconyTicks;
        private class_243 balconyPullStart;
        private class_243 balconyPullTarget;
        private class_243 balconyReturnPos;
        private float balconyReturnYaw;
        private float balconyReturnPitch;
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        private LostHomesPlayerState(int openingTooltipTicks) {
            // Negative opening durations are clamped to zero.
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        private void discardStillLife() {
            // The entity is discarded only if it is not already removed. The reference is cleared
            // in either case.
            if (this.stillLife != null && !this.stillLife.method_31481()) {
                this.stillLife.method_31472();
            }
            this.stillLife = null;
        }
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

    private static final class StillLifeEscapeSession {
        private final class_2960 worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first player tick always runs the
         * shared update.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(class_2960 worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    private static void playLostHomesStillLifeSound(class_3218 level, DreamspaceEncounter.LostHomesEncounter lostHomes,
                                                    int soundIndex) {
        // floorMod keeps any index, including a negative one, inside the list. The list must not
        // be empty, because floorMod by zero throws. Pitch rises by 0.08 per index; for example,
        // index 2 plays at 0.94.
        class_243 pos = lostHomes.stillLifeSoundPositions().get(Math.floorMod(soundIndex, lostHomes.stillLifeSoundPositions().size()));
        level.method_43128(null, pos.method_10216(), pos.method_10214(), pos.method_10215(),
                ModSoundEvents.STILL_LIFE_AMBIENT.get(), class_3419.field_15251, 0.9f, 0.78f + soundIndex * 0.08f);
    }

    private static void tickLostHomesStillLife(class_3222 player, DreamspaceEncounter.LostHomesEncounter lostHomes,
                                               LostHomesPlayerState state) {
        if (state.stillLife == null || state.stillLife.method_31481()) {
            // A missing or removed Still Life is spawned again at a position at least 16 blocks
            // away horizontally.
            state.stillLife = spawnLostHomesStillLife(player.method_51469(), resolveLostHomesStillLifeSpawnPos(player, lostHomes));
            if (state.stillLife == null) {
                return;
            }
        }

        StillLifeEntity stillLife = state.stillLife;
        // Comparing squared distances avoids a square root on every tick.
        double contactRangeSqr = lostHomes.stillLifeContactRange() * lostHomes.stillLifeContactRange();
        if (stillLife.method_19538().method_1025(player.method_19538()) <= contactRangeSqr) {
            state.discardStillLife();
            returnLostHomesPlayerToOrigin(player, "Still Life contact");
            return;
        }

        class_243 delta = horizontal(player.method_19538().method_1020(stillLife.method_19538()));
        double distance = delta.method_1033();
        // This skips normalizing a near-zero vector when the Still Life already stands on the
        // player's horizontal position.
        if (distance <= 0.001D) {
            return;
        }
        // The step is capped at the remaining distance, so it never overshoots. For example, with
        // speed 0.3 and distance 0.1, the step is 0.1.
        class_243 step = delta.method_1029().method_1021(Math.min(lostHomes.stillLifeChaseSpeed(), distance));
        stillLife.method_18799(new class_243(step.method_10216(), stillLife.method_18798().method_10214(), step.method_10215()));
        stillLife.method_5784(class_1313.field_6308, step);
        // Yaw follows the atan2(-x, z) form, so body, head and facing all match the movement
        // direction.
        float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
        stillLife.method_36456(yaw);
        stillLife.method_5847(yaw);
        stillLife.method_5636(yaw);
    }

    // Keeps the Still Life at least 16 blocks away horizontally from the player when it spawns.
    private static class_243 resolveLostHomesStillLifeSpawnPos(class_3222 player,
                                                               DreamspaceEncounter.LostHomesEncounter lostHomes) {
        class_243 configuredPos = lostHomes.stillLifeSpawnPos();
        // Only horizontal distance counts here. The configured Y is kept for the result.
        class_243 horizontalOffset = horizontal(configuredPos.method_1020(player.method_19538()));
        double distance = horizontalOffset.method_1033();
        if (distance >= 16.0D) {
            return configuredPos;
        }
        // If the configured point sits on the player, the Still Life is placed behind where the
        // player looks. If the player looks straight up or down, the horizontal look is near zero,
        // so the code falls back to -X.
        class_243 direction = distance > 0.001D
                ? horizontalOffset.method_1029()
                : horizontal(player.method_5720()).method_1021(-1.0D);
        if (direction.method_1027() <= 0.001D) {
            direction = new class_243(-1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.method_1029();
        }
        // For example, with the player at x=0, z=0 and the configured point at x=5, z=0, the
        // direction is +X and the result is x=16, z=0 at the configured Y.
        class_243 adjusted = player.method_19538().method_1019(direction.method_1021(16.0D));
        return new class_243(adjusted.method_10216(), configuredPos.method_10214(), adjusted.method_10215());
    }

    private static StillLifeEntity spawnLostHomesStillLife(class_3218 level, class_243 pos) {
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        if (stillLife == null) {
            return null;
        }
        stillLife.configureBundledSkin("Forgoted",
                Dreamshift.id("textures/entity/forgoted.png"),
                StillLifeEntity.SkinModel.CLASSIC,
                112944618509503L);
        stillLife.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), 90.0f, 0.0f);
        stillLife.method_5847(90.0f);
        stillLife.method_5636(90.0f);
        stillLife.setFixedInitialFacing(true);
        stillLife.setScriptedEncounterEntity(true);
        stillLife.method_5684(true);
        // This returns null when the level refuses the entity, so the caller tries spawning again
        // on the next tick.
        return level.method_8649(stillLife) ? stillLife : null;
    }

    private static boolean returnLostHomesPlayerToOrigin(class_3222 player, String reason) {
        // Motion is cleared before the return, so no momentum carries over to the origin.
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn("Lost Homes failed to return {} after {}; stored origin may be missing.",
                    player.method_7334().getName(), reason);
        }
        return returned;
    }

    private static void stopLostHomesBalconyDrag(class_3222 player, LostHomesPlayerState state) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), false);
        // A null value means no gravity state was saved. Restoring clears it, so gravity is
        // restored at most once per drag.
        if (state.balconyOriginalNoGravity != null) {
            player.method_5875(state.balconyOriginalNoGravity);
            state.balconyOriginalNoGravity = null;
        }
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }

    private static void restoreLostHomesBalconyPosition(class_3222 player, LostHomesPlayerState state) {
        if (state.balconyReturnPos != null) {
            player.method_14251(player.method_51469(), state.balconyReturnPos.method_10216(), state.balconyReturnPos.method_10214(),
                    state.balconyReturnPos.method_10215(), state.balconyReturnYaw, state.balconyReturnPitch);
        }
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;
    }


    private static void tickStillLifeEscapeEncounter(class_3222 player, DreamspaceWorld world,
                                                     DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.StillLifeEscapeEncounter> configured = encounter.stillLifeEscape();
        // With no Still Life escape script, any leftover task text is removed.
        if (configured.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DreamspaceEncounter.StillLifeEscapeEncounter script = configured.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
        StillLifeEscapeSession session = STILL_LIFE_ESCAPE_SESSIONS.computeIfAbsent(key,
                ignored -> new StillLifeEscapeSession(world.id(), script.stillLifeId()));

        // The shared Still Life state advances once per game tick, whichever player ticks first.
        long gameTime = player.method_51469().method_8510();
        // The shared Still Life state advances once per game tick, whichever player ticks first.
        // Later players in the same tick only run their own per-player logic.
        if (session.lastSharedTick != gameTime) {
            session.lastSharedTick = gameTime;
            tickStillLifeEscapeShared(player.method_51469(), world, script, session);
        }

        if (session.phase != StillLifeEscapePhase.CHASING) {
            clearTaskGuidance(player);
            return;
        }

        showTaskGuidance(player, script.taskText());
        StillLifeEscapePlayerState state = session.players.computeIfAbsent(player.method_5667(),
                ignored -> new StillLifeEscapePlayerState(player.method_23318()));
        // Dead players and spectators leave the session and lose any drag in progress.
        if (!player.method_5805() || player.method_7325()) {
            cancelStillLifeEscapeDrag(player, state, false);
            session.players.remove(player.method_5667());
            clearTaskGuidance(player);
            return;
        }

        // While a player is being snatched, the ladder check is skipped and lastY is not updated.
        if (state.snatching) {
            tickStillLifeEscapeDrag(player, script, session, state);
            return;
        }

        if (isAscendingEscapeLadder(player, script.escapeLadderBounds(), state.lastY)) {
            startStillLifeEscapeDrag(player, script, session, state);
        }
        // lastY is updated after the check, so the next tick compares against this tick's height.
        state.lastY = player.method_23318();
    }

    private static void tickStillLifeEscapeShared(class_3218 level, DreamspaceWorld world,
                                                  DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                  StillLifeEscapeSession session) {
        StillLifeEntity stillLife = findAuthoredStillLife(level, world.id(), script.stillLifeId());
        if (stillLife == null) {
            return;
        }

        stillLife.setAuthoredEncounterControlled(true);
        stillLife.setEmissiveEyesTexture(script.eyesTexture());
        stillLife.setEscapeRumbleSound(script.rumbleSound());
        stillLife.setEscapeRumbleRadius(script.rumbleRadius());
        // The pose reset runs only once per session. Later ticks only reapply the visual and sound
        // settings above.
        if (!session.initialized) {
            session.initialized = true;
            session.phase = StillLifeEscapePhase.DORMANT;
            resetAuthoredStillLifePose(stillLife, findAuthoredStillLifeMetadata(world, script.stillLifeId()));
        }

        List<class_3222> candidates = level.method_18456().stream()
                .filter(class_1309::method_5805)
                .filter(candidate -> !candidate.method_7325())
                .toList();

        if (session.phase == StillLifeEscapePhase.DORMANT || session.phase == StillLifeEscapePhase.RUMBLING) {
            boolean inRumbleRange = candidates.stream().anyMatch(candidate ->
                    candidate.method_19538().method_1025(stillLife.method_19538())
                            <= script.rumbleRadius() * script.rumbleRadius());
            // If no living, non-spectating player is within the rumble radius, the phase falls
            // back to DORMANT and the eyes turn off.
            if (!inRumbleRange) {
                session.phase = StillLifeEscapePhase.DORMANT;
                stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
                return;
            }

            session.phase = StillLifeEscapePhase.RUMBLING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.RUMBLING);
            // The first qualifying player in list order triggers the reveal, not the nearest one.
            class_3222 revealingPlayer = candidates.stream()
                    .filter(candidate -> candidate.method_19538().method_1025(stillLife.method_19538())
                            <= script.transformationRadius() * script.transformationRadius())
                    .filter(candidate -> !script.requireLineOfSight() || stillLife.method_6057(candidate))
                    .findFirst()
                    .orElse(null);
            if (revealingPlayer == null) {
                return;
            }

            session.phase = StillLifeEscapePhase.CHASING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
            stillLife.setScriptedChaseActive(true);
            stillLife.method_5684(true);
            class_7923.field_41172.method_17966(script.transformationSound())
                    .ifPresent(sound -> level.method_43128(null, stillLife.method_23317(), stillLife.method_23318(),
                            stillLife.method_23321(), sound, class_3419.field_15251, 1.0f, 1.0f));
            for (class_3222 participant : candidates) {
                showTaskGuidance(participant, script.taskText());
            }
        }

        // After the reveal, execution falls through, so the chase starts in the same tick.
        if (session.phase != StillLifeEscapePhase.CHASING) {
            return;
        }

        // The chase flags are reapplied every tick while chasing.
        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
        stillLife.setScriptedChaseActive(true);
        stillLife.method_5684(true);

        // The counter is post-decremented, so it is compared at 20, 19, ..., 0 before reaching the
        // retarget branch. Retargeting therefore happens about every 21 ticks, or at once if the
        // current target stops being valid.
        if (session.retargetTicksRemaining-- <= 0 || !isValidStillLifeEscapeTarget(level, session)) {
            class_3222 nearest = nearestStillLifeEscapeTarget(level, stillLife.method_19538(), session);
            session.targetPlayerId = nearest == null ? null : nearest.method_5667();
            session.retargetTicksRemaining = 20;
        }

        class_3222 target = session.targetPlayerId == null
                ? null
                : level.method_8503().method_3760().method_14602(session.targetPlayerId);
        if (target != null) {
            class_243 delta = horizontal(target.method_19538().method_1020(stillLife.method_19538()));
            double distance = delta.method_1033();
            if (distance > 0.001D) {
                class_243 step = delta.method_1029().method_1021(Math.min(script.chaseSpeed(), distance));
                stillLife.method_18799(new class_243(step.method_10216(), stillLife.method_18798().method_10214(), step.method_10215()));
                stillLife.method_5784(class_1313.field_6308, step);
                float yaw = (float) Math.toDegrees(Math.atan2(-step.method_10216(), step.method_10215()));
                stillLife.method_36456(yaw);
                stillLife.method_5847(yaw);
                stillLife.method_5636(yaw);
            }
        }

        double contactRangeSqr = script.contactRange() * script.contactRange();
        // Players being snatched are skipped here; their contact is resolved along the drag path
        // instead. A player stays in the session when the return fails, so contact is tried again
        // next tick.
        for (class_3222 candidate : List.copyOf(candidates)) {
            StillLifeEscapePlayerState state = session.players.get(candidate.method_5667());
            if ((state != null && state.snatching)
                    || candidate.method_19538().method_1025(stillLife.method_19538()) > contactRangeSqr
                    || !returnStillLifeEscapePlayer(candidate, "Watcher contact")) {
                continue;
            }
            clearTaskGuidance(candidate);
            session.players.remove(candidate.method_5667());
            // Zeroing the counter forces a fresh nearest-target search on the next shared tick,
            // instead of chasing a player who has already been sent back.
            if (candidate.method_5667().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    private static StillLifeEntity findAuthoredStillLife(class_3218 level, class_2960 worldId,
                                                         String stillLifeId) {
        class_1297 entity = level.method_14190(DreamspaceAuthoredStillLifeManager.entityId(worldId, stillLifeId));
        return entity instanceof StillLifeEntity stillLife ? stillLife : null;
    }

    private static boolean isValidStillLifeEscapeTarget(class_3218 level, StillLifeEscapeSession session) {
        if (session.targetPlayerId == null) {
            return false;
        }
        class_3222 target = level.method_8503().method_3760().method_14602(session.targetPlayerId);
        StillLifeEscapePlayerState state = session.players.get(session.targetPlayerId);
        // The target must still be in this level, alive, not a spectator, and not being snatched.
        return target != null
                && target.method_51469() == level
                && target.method_5805()
                && !target.method_7325()
                && (state == null || !state.snatching);
    }

    private static class_3222 nearestStillLifeEscapeTarget(class_3218 level, class_243 position,
                                                            StillLifeEscapeSession session) {
        return level.method_18456().stream()
                .filter(class_1309::method_5805)
                .filter(candidate -> !candidate.method_7325())
                .filter(candidate -> {
                    StillLifeEscapePlayerState state = session.players.get(candidate.method_5667());
                    return state == null || !state.snatching;
                })
                .min(Comparator.comparingDouble(candidate -> candidate.method_19538().method_1025(position)))
                .orElse(null);
    }

    private static boolean isAscendingEscapeLadder(class_3222 player, DreamspaceEncounter.BlockBounds bounds,
                                                   double previousY) {
        class_2338 feet = player.method_24515();
        class_2338 ladderPos = null;
        // The check looks at the feet block, the blocks above and below it, and the four
        // horizontal neighbours. The first ladder inside the bounds is used.
        for (class_2338 candidate : List.of(feet, feet.method_10084(), feet.method_10074(), feet.method_10095(),
                feet.method_10072(), feet.method_10078(), feet.method_10067())) {
            if (isInsideBounds(candidate, bounds) && player.method_51469().method_8320(candidate).method_27852(class_2246.field_9983)) {
                ladderPos = candidate;
                break;
            }
        }
        if (ladderPos == null || !player.method_6101()) {
            return false;
        }
        // Either upward velocity or a rise of more than 0.01 blocks since the last tick counts as
        // climbing.
        return player.method_18798().method_10214() > 0.01D || player.method_23318() > previousY + 0.01D;
    }

    private static void startStillLifeEscapeDrag(class_3222 player, DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                 StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.snatching = true;
        state.ticksElapsed = 0;
        state.start = player.method_19538();
        state.yankTarget = state.start.method_1019(script.initialYankVector());
        state.snatchTarget = state.start.method_1019(script.snatchVector());
        state.safePosition = player.method_19538();
        // The original gravity flag is saved before it is forced on below, so it can be restored
        // later.
        state.originalNoGravity = player.method_5740();
        StillLifeEntity stillLife = findAuthoredStillLife(player.method_51469(), session.worldId, session.stillLifeId);

        DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), true);
        // An entity id of -1 is sent when the authored Still Life is not currently loaded.
        DreamshiftNetwork.sendBonzeLadderSnatchStart(player, state.start, state.yankTarget, script.gripTicks(),
                script.yankTicks(), state.snatchTarget, script.snatchTicks(),
                stillLife == null ? -1 : stillLife.method_5628(), script.contactRange());
        player.method_5875(true);
        // The player is snapped to the start position so the drag begins from a known point.
        applyStillLifeEscapeDragPosition(player, state.start);
    }

    private static void tickStillLifeEscapeDrag(class_3222 player, DreamspaceEncounter.StillLifeEscapeEncounter script,
                                                StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.ticksElapsed++;
        class_243 position;
        if (state.ticksElapsed <= script.gripTicks()) {
            double progress = class_3532.method_15350((double) state.ticksElapsed / script.yankTicks(), 0.0D, 1.0D);
            position = state.start.method_35590(state.yankTarget, smoothStep(progress));
        } else {
            double progress = class_3532.method_15350((double) (state.ticksElapsed - script.gripTicks()) / script.snatchTicks(), 0.0D, 1.0D);
            // Starts moving right away, then speeds up toward the snatch target.
            double accelerated = 0.35D * progress + 0.65D * progress * progress;
            position = state.yankTarget.method_35590(state.snatchTarget, accelerated);
        }

        StillLifeEntity stillLife = findAuthoredStillLife(player.method_51469(), session.worldId, session.stillLifeId);
        if (stillLife != null) {
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                    player.method_19538(),
                    position,
                    stillLife.method_19538(),
                    script.contactRange());
            // NaN means the Still Life is not reached on the segment from the current position to
            // this tick's target. Otherwise the player is placed at the first contact point along
            // that segment before the drag ends.
            if (!Double.isNaN(contactProgress)) {
                applyStillLifeEscapeDragPosition(player, player.method_19538().method_35590(position, contactProgress));
                finishStillLifeEscapeDrag(player, state, "Watcher drag contact");
                return;
            }
        }

        applyStillLifeEscapeDragPosition(player, position);
        // The drag ends after gripTicks + snatchTicks ticks in total, unless contact ended it
        // earlier.
        if (state.ticksElapsed < script.gripTicks() + script.snatchTicks()) {
            return;
        }

        finishStillLifeEscapeDrag(player, state, "Watcher ladder snatch");
    }

}
