/*
 * Runs server-side "fractured" events at tracked workstation blocks. Opening a supported menu adds
 * a use to FracturedToolSavedData for that block. A periodic weighted draw over heavily used
 * blocks with a player nearby then activates an event, unless the configured cap of active events
 * is reached. Each tick, active events resync nearby clients and try to start a slip for players
 * who step close. An event is dropped when its block is gone, when nobody approached it in time,
 * or when its linked dreamspace stays vacant. Runtime state lives in static maps keyed by
 * dimension and position; init must run before anything ticks, and the server stopping clears it.
 */
package dev.dorrario.dreamshift.fracturedtool;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1714;
import net.minecraft.class_1720;
import net.minecraft.class_1735;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2609;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class FracturedToolManager {
    /**
     * Only players this close make a block a selection candidate, and the nearest of them picks
     * the target dreamspace. The squared forms are compared directly against squared distances.
     */
    private static final double PROXIMITY_RADIUS = 24.0;
    private static final double PROXIMITY_RADIUS_SQR = PROXIMITY_RADIUS * PROXIMITY_RADIUS;
    /**
     * A player whose squared distance to the event is at most 16 is inside the slip radius.
     */
    private static final double SLIP_RADIUS = 4.0;
    private static final double SLIP_RADIUS_SQR = SLIP_RADIUS * SLIP_RADIUS;
    private static final double CLIENT_SYNC_RADIUS = 64.0;
    private static final double CLIENT_SYNC_RADIUS_SQR = CLIENT_SYNC_RADIUS * CLIENT_SYNC_RADIUS;
    /**
     * 600 ticks after activation, an event that no player has approached is removed.
     */
    private static final int NO_VISIT_CLEANUP_TICKS = 20 * 30;
    /**
     * A linked dreamspace that stays vacant for 600 consecutive ticks ends the event.
     */
    private static final int DREAMSPACE_VACANT_CLEANUP_TICKS = 20 * 30;
    /**
     * Start packets are resent every 20 ticks, so players who come within sync range later still
     * receive them.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 20;
    /**
     * Half-width of the cube scanned by createDebugEventNearest: 32 gives 65 × 65 × 65 = 274,625
     * positions checked.
     */
    private static final int NEAREST_SEARCH_RADIUS = 32;

    /**
     * Usage counting, selection, debug creation and each tick all check membership in this set. An
     * active event whose block stops matching is removed on the next tick.
     */
    private static final Set<class_2248> TRACKED_BLOCKS = Set.of(
            class_2246.field_9980,
            class_2246.field_10181,
            class_2246.field_16333,
            class_2246.field_16334
    );
    /**
     * Shared by weightedPick and the activation chance roll in tickSelection.
     */
    private static final Random RANDOM = new Random();
    /**
     * At most one event per dimension and position, since WorkstationKey is a record compared by
     * both components.
     */
    private static final Map<WorkstationKey, ActiveFracturedEvent> ACTIVE_EVENTS = new HashMap<>();
    /**
     * Maps a player who has just started a slip to the event that caused it. The entry lasts until
     * the player is seen in a dreamspace, goes offline, or the event ends.
     */
    private static final Map<UUID, WorkstationKey> SLIPPING_FROM = new HashMap<>();
    /**
     * Ticks since the last selection attempt. It is reset when an attempt runs and when runtime
     * state is cleared.
     */
    private static int selectionTickCounter;
    /**
     * Keeps a second init call from registering the handlers twice.
     */
    private static boolean initialized;

    private FracturedToolManager() {
    }

    /**
     * Registers the menu, join, post-tick and stopping handlers. Without this call no usage is
     * counted and no event ever ticks.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        PlayerEvent.OPEN_MENU.register(FracturedToolManager::onOpenMenu);
        PlayerEvent.PLAYER_JOIN.register(FracturedToolManager::onPlayerJoin);
        TickEvent.SERVER_POST.register(FracturedToolManager::tick);
        LifecycleEvent.SERVER_STOPPING.register(server -> clearRuntimeState());
    }

    /**
     * Checks run in a fixed order: key already active, tracked block, known dreamspace, install of
     * that dreamspace. The first failure is returned. This path skips the enable flag and the
     * active-event cap, and it fixes the target dreamspace up front.
     */
    public static CreateResult createDebugEvent(class_3218 level, class_2338 pos, class_2960 dreamspaceId) {
        WorkstationKey key = new WorkstationKey(level.method_27983(), pos.method_10062());
        if (ACTIVE_EVENTS.containsKey(key)) {
            return CreateResult.ALREADY_ACTIVE;
        }
        class_2680 state = level.method_8320(pos);
        if (!isTrackedBlock(state)) {
            return CreateResult.UNSUPPORTED_BLOCK;
        }
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(level.method_8503(), dreamspaceId);
        if (world.isEmpty()) {
            return CreateResult.UNKNOWN_DREAMSPACE;
        }
        if (!DreamspaceWorldManager.ensureInstalled(level.method_8503(), world.get())) {
            return CreateResult.PRELOAD_FAILED;
        }
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        // Uses the same clock as tickActiveEvents, so the no-visit window counts from here.
        long now = level.method_8503().method_30002().method_8510();
        ActiveFracturedEvent event = new ActiveFracturedEvent(blockId, now, dreamspaceId);
        ACTIVE_EVENTS.put(key, event);
        // Unlike selected events, the start packet reaches every player in the dimension, whatever
        // their distance.
        broadcastStartToDimension(level, pos);
        Dreamshift.LOGGER.info("Debug Fractured Tool created at {} in {} targeting Dreamspace {}.", pos, level.method_27983().method_29177(), dreamspaceId);
        return CreateResult.SUCCESS;
    }

    /**
     * Targets the nearest tracked block in a cube around the player. It reports
     * NO_WORKSTATION_FOUND when the cube holds none.
     */
    public static CreateResult createDebugEventNearest(class_3222 player, class_2960 dreamspaceId) {
        class_2338 nearest = findNearestWorkstation(player, NEAREST_SEARCH_RADIUS);
        if (nearest == null) {
            return CreateResult.NO_WORKSTATION_FOUND;
        }
        return createDebugEvent(player.method_51469(), nearest, dreamspaceId);
    }

    /**
     * Matches only an exact dimension and position, because lookup goes through key equality.
     */
    public static boolean isActiveAt(class_5321<class_1937> dimension, class_2338 pos) {
        return ACTIVE_EVENTS.containsKey(new WorkstationKey(dimension, pos));
    }

    /**
     * Compares squared distances. With radius 10, radiusSqr is 100, so an event 6 blocks away on
     * one axis and 8 on another (36 + 64 = 100) is still included. On equal distances, the first
     * entry in HashMap order wins. The returned targetWorldId can be null for selected events.
     */
    public static Optional<NearbyActiveEvent> findNearestActiveEvent(class_5321<class_1937> dimension, class_2338 origin, int radius) {
        // The cast happens before multiplying, so the product is computed in double and not in
        // int.
        double radiusSqr = (double) radius * radius;
        WorkstationKey bestKey = null;
        ActiveFracturedEvent bestEvent = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<WorkstationKey, ActiveFracturedEvent> entry : ACTIVE_EVENTS.entrySet()) {
            WorkstationKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            double distance = key.pos().method_10262(origin);
            if (distance <= radiusSqr && distance < bestDistance) {
                bestDistance = distance;
                bestKey = key;
                bestEvent = entry.getValue();
            }
        }
        return bestKey == null
                ? Optional.empty()
                : Optional.of(new NearbyActiveEvent(bestKey.pos(), bestEvent.targetWorldId));
    }

    /**
     * Input that contains a colon is parsed as a full identifier. Bare names such as "foo" go
     * through Dreamshift.id.
     */
    public static class_2960 resolveDreamspaceId(String raw) {
        if (raw.contains(":")) {
            return new class_2960(raw);
        }
        return Dreamshift.id(raw);
    }

    /**
     * Checks every position in a (2r+1)³ cube and keeps the tracked block with the smallest
     * squared distance to the player's block position. On ties the first one found is kept, and
     * null means no tracked block was found.
     */
    private static class_2338 findNearestWorkstation(class_3222 player, int radius) {
        class_2338 center = player.method_24515();
        class_2338 bestPos = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_2338 pos : class_2338.method_10097(
                center.method_10069(-radius, -radius, -radius),
                center.method_10069(radius, radius, radius)
        )) {
            if (!isTrackedBlock(player.method_51469().method_8320(pos))) {
                continue;
            }
            double distance = pos.method_10262(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = pos.method_10062();
            }
        }
        return bestPos;
    }

    /**
     * Counts one use per menu opening, even when an event is already active there. Non-server
     * players, a disabled feature, and players who are in a dreamspace are ignored.
     */
    private static void onOpenMenu(class_1657 player, class_1703 menu) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }
        if (!DreamshiftConfig.get().enableFracturedTool || RealitySlipManager.isInDreamspace(serverPlayer)) {
            return;
        }
        // Null when the menu is neither kind handled by resolveWorkstationPos, or when no position
        // could be found.
        class_2338 pos = resolveWorkstationPos(serverPlayer, menu);
        if (pos == null) {
            return;
        }
        class_3218 level = serverPlayer.method_51469();
        class_2680 state = level.method_8320(pos);
        if (!isTrackedBlock(state)) {
            return;
        }
        // The block id is stored with the count, and later becomes the candidate's blockId.
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        FracturedToolSavedData.get(level).incrementUsage(pos, blockId);
    }

    private static void onPlayerJoin(class_3222 player) {
        syncNearbyActiveEvents(player);
    }

    /**
     * Existing events and slip tracking keep running while the feature is disabled, so they still
     * get cleaned up. Only new selection stops.
     */
    private static void tick(MinecraftServer server) {
        tickActiveEvents(server);
        trackSlippingPlayers(server);
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableFracturedTool) {
            return;
        }
        tickSelection(server);
    }

    private static void tickSelection(MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        selectionTickCounter++;
        // With an interval of 200, an attempt runs on every 200th call. An interval of 1 or less
        // makes every tick an attempt.
        if (selectionTickCounter < config.fracturedToolSelectionIntervalTicks) {
            return;
        }
        selectionTickCounter = 0;

        int maxActive = config.fracturedToolMaxActiveEvents;
        // Once the cap is reached, the attempt is spent, since the counter was already reset.
        if (ACTIVE_EVENTS.size() >= maxActive) {
            return;
        }

        List<SelectionCandidate> candidates = collectSelectionCandidates(server, config.fracturedToolUsageThreshold);
        if (candidates.isEmpty()) {
            return;
        }

        // Selection takes two steps: a weighted pick here, then a chance roll scaled by the pick's
        // weight.
        SelectionCandidate chosen = weightedPick(candidates);
        if (chosen == null) {
            return;
        }

        // For candidate weights 4, 1 and 9, picking the weight-4 one gives 4 / 9 ≈ 0.444. With a
        // base chance of 0.5 the activation chance is then about 0.222. The heaviest candidate
        // always gets the full base chance.
        double relativeWeight = (double) chosen.weight() / candidates.stream().mapToInt(SelectionCandidate::weight).max().orElse(1);
        double chance = config.fracturedToolSelectionBaseChance * relativeWeight;
        // A chance of 1 or more always passes, because nextDouble is below 1.
        if (RANDOM.nextDouble() > chance) {
            return;
        }

        activateEvent(server, chosen);
    }

    private static void tickActiveEvents(MinecraftServer server) {
        // Timestamps and elapsed times below all use this one clock, the same one used when events
        // are created.
        long now = server.method_30002().method_8510();
        Iterator<Map.Entry<WorkstationKey, ActiveFracturedEvent>> iterator = ACTIVE_EVENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WorkstationKey, ActiveFracturedEvent> entry = iterator.next();
            WorkstationKey key = entry.getKey();
            ActiveFracturedEvent event = entry.getValue();
            class_3218 level = server.method_3847(key.dimension());
            // The event is removed when its level is missing or method_8477 is false for its
            // position. Removal uses the iterator to avoid modifying the map during iteration.
            if (level == null || !level.method_8477(key.pos())) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }
            class_2680 state = level.method_8320(key.pos());
            if (!isTrackedBlock(state)) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }

            // Each event keeps its own counter, so resync timing differs from event to event.
            event.syncCounter++;
            if (event.syncCounter >= CLIENT_SYNC_INTERVAL_TICKS) {
                event.syncCounter = 0;
                broadcastStart(level, key.pos());
            }

            Set<UUID> currentlyInSlipRadius = new HashSet<>();
            // Scans every online player and skips those in other dimensions, measuring squared
            // distance to method_24953 of the position.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (!player.method_51469().method_27983().equals(key.dimension())) {
                    continue;
                }
                double distanceSqr = player.method_5707(class_243.method_24953(key.pos()));
                if (distanceSqr <= SLIP_RADIUS_SQR) {
                    event.slipRadiusEntered = true;
                    currentlyInSlipRadius.add(player.method_5667());
                    // A player slips at most once while staying inside the radius, and is marked
                    // only if startSlip reports success. A failed attempt is retried on later
                    // ticks.
                    if (!event.slippedPlayers.contains(player.method_5667()) && maybeTriggerSlip(player, key)) {
                        event.slippedPlayers.add(player.method_5667());
                    }
                }
            }

            // Players who left the radius since the last tick are forgotten, so entering again can
            // trigger another slip.
            for (UUID previous : event.playersInSlipRadius) {
                if (!currentlyInSlipRadius.contains(previous)) {
                    event.slippedPlayers.remove(previous);
                }
            }
            event.playersInSlipRadius.clear();
            event.playersInSlipRadius.addAll(currentlyInSlipRadius);

            // slipRadiusEntered is never reset, so a single visit anywhere in the event's lifetime
            // exempts it from this 600-tick removal.
            if (!event.slipRadiusEntered && (now - event.fracturedAtTick) >= NO_VISIT_CLEANUP_TICKS) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }

            // Only events whose slipping player reached a session have a dimension. -1 marks "not
            // vacant". The first vacant tick records the time, and any occupancy resets it.
            if (event.dreamspaceDimension != null) {
                if (DreamspaceRuntimeManager.isVacant(event.dreamspaceDimension)) {
                    if (event.dreamspaceVacantSinceTick < 0) {
                        event.dreamspaceVacantSinceTick = now;
                    } else if ((now - event.dreamspaceVacantSinceTick) >= DREAMSPACE_VACANT_CLEANUP_TICKS) {
                        releaseLinkedDreamspace(server, event);
                        cleanupEvent(server, key, event);
                        iterator.remove();
                    }
                } else {
                    event.dreamspaceVacantSinceTick = -1L;
                }
            }
        }
    }

    /**
     * Runs after tickActiveEvents, so a dimension recorded here is first checked for vacancy on
     * the next tick. Entries stay while the player is still shifting. Once the player is in a
     * dreamspace, the entry is removed even if no session was found, and the event's dimension
     * then stays null.
     */
    private static void trackSlippingPlayers(MinecraftServer server) {
        Iterator<Map.Entry<UUID, WorkstationKey>> iterator = SLIPPING_FROM.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WorkstationKey> entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            WorkstationKey key = entry.getValue();
            ActiveFracturedEvent event = ACTIVE_EVENTS.get(key);
            if (player == null || event == null) {
                iterator.remove();
                continue;
            }
            if (!RealitySlipManager.isInDreamspace(player)) {
                continue;
            }
            DreamspaceSessionManager.sessionForPlayer(player.method_5667())
                    .ifPresent(session -> event.dreamspaceDimension = session.dimension());
            iterator.remove();
        }
    }

    private static boolean maybeTriggerSlip(class_3222 player, WorkstationKey key) {
        // The event is looked up again by key, so a stale key simply fails.
        ActiveFracturedEvent event = ACTIVE_EVENTS.get(key);
        if (event == null || !canTriggerSlip(player)) {
            return false;
        }
        // The target may be null for selected events when no nearby player produced a choice.
        boolean started = SlipTransitionManager.startSlip(player, SlipReason.FRACTURED_TOOL, event.targetWorldId, true);
        if (started) {
            SLIPPING_FROM.put(player.method_5667(), key);
        }
        return started;
    }

    /**
     * All conditions must hold. The config flags are checked first, and the cooldown must have run
     * down to zero or below.
     */
    private static boolean canTriggerSlip(class_3222 player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && player.method_5805()
                && !player.method_7325()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                && NaturalSlipCooldowns.getTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    /**
     * Rechecks the key because candidates are collected before activation. The target dreamspace
     * comes from the nearest player within 24 blocks, and stays null when there is no such player,
     * no selection, or no level.
     */
    private static void activateEvent(MinecraftServer server, SelectionCandidate candidate) {
        WorkstationKey key = new WorkstationKey(candidate.dimension(), candidate.pos());
        if (ACTIVE_EVENTS.containsKey(key)) {
            return;
        }
        class_3218 level = server.method_3847(candidate.dimension());
        class_2960 targetWorldId = null;
        class_3222 preferencePlayer = nearestPlayerWithin(level, candidate.pos(), PROXIMITY_RADIUS_SQR);
        if (preferencePlayer != null) {
            targetWorldId = DreamspaceWorldManager.selectForOrdinarySlip(preferencePlayer, SlipReason.FRACTURED_TOOL, null)
                    .map(DreamspaceWorld::id)
                    .orElse(null);
        }
        long now = server.method_30002().method_8510();
        ActiveFracturedEvent event = new ActiveFracturedEvent(candidate.blockId(), now, targetWorldId);
        ACTIVE_EVENTS.put(key, event);
        if (level != null) {
            broadcastStart(level, candidate.pos());
        }
        Dreamshift.LOGGER.debug("Fractured Tool activated at {} in {} ({} uses).", candidate.pos(), candidate.dimension().method_29177(), candidate.uses());
    }

    /**
     * Removes the position's entry from the saved usage data and sends stop packets to nearby
     * players. It then drops every SLIPPING_FROM entry pointing at this key; removeIf on the
     * values view deletes the whole map entry.
     */
    private static void cleanupEvent(MinecraftServer server, WorkstationKey key, ActiveFracturedEvent event) {
        class_3218 level = server.method_3847(key.dimension());
        if (level != null) {
            FracturedToolSavedData.get(level).remove(key.pos());
            broadcastStop(level, key.pos());
        }
        if (event.dreamspaceDimension != null) {
            releaseLinkedDreamspace(server, event);
        }
        SLIPPING_FROM.values().removeIf(key::equals);
    }

    /**
     * Does nothing unless the recorded dimension is a registered dreamspace. releaseVacantSessions
     * covers the whole server, not just this event's dimension.
     */
    private static void releaseLinkedDreamspace(MinecraftServer server, ActiveFracturedEvent event) {
        if (event.dreamspaceDimension == null || !DreamspaceRegistry.isDreamspaceDimension(event.dreamspaceDimension)) {
            return;
        }
        DreamspaceSessionManager.releaseVacantSessions(server);
    }

    private static List<SelectionCandidate> collectSelectionCandidates(MinecraftServer server, int threshold) {
        List<SelectionCandidate> candidates = new ArrayList<>();
        // Active keys are packed into longs once, so each saved entry is checked with a set
        // lookup.
        Set<Long> activePositions = new HashSet<>();
        for (WorkstationKey key : ACTIVE_EVENTS.keySet()) {
            activePositions.add(packDimensionPos(key));
        }
        for (class_3218 level : server.method_3738()) {
            class_5321<class_1937> dimension = level.method_27983();
            // Goes through every level's saved entries. A candidate must meet the threshold, not
            // be active already, be at a position where method_8477 holds, still be a tracked
            // block, and have a player within 24 blocks.
            for (WorkstationUsageEntry entry : FracturedToolSavedData.get(level).all().values()) {
                if (entry.uses() < threshold) {
                    continue;
                }
                WorkstationKey key = new WorkstationKey(dimension, entry.pos());
                if (activePositions.contains(packDimensionPos(key))) {
                    continue;
                }
                if (!level.method_8477(entry.pos())) {
                    continue;
                }
                class_2680 state = level.method_8320(entry.pos());
                if (!isTrackedBlock(state)) {
                    continue;
                }
                if (!hasPlayerWithin(level, entry.pos(), PROXIMITY_RADIUS_SQR)) {
                    continue;
                }
                int weight = selectionWeight(entry.uses(), threshold);
                candidates.add(new SelectionCandidate(dimension, entry.pos(), entry.blockId(), entry.uses(), weight));
            }
        }
        return candidates;
    }

    /**
     * Squares the uses at or above the threshold, counting the threshold itself as one: with
     * threshold 10, 10 uses give 1, 11 give 4 and 12 give 9. Math.max keeps every weight at least
     * 1.
     */
    private static int selectionWeight(int uses, int threshold) {
        int excess = Math.max(1, uses - threshold + 1);
        return excess * excess;
    }

    /**
     * Rolls in [0, total) and walks the cumulative sums. For weights 1 and 4, a roll of 0 picks
     * the first and rolls 1 to 4 pick the second. Weights are at least 1, so null comes only from
     * an empty list, which tickSelection already excludes.
     */
    private static SelectionCandidate weightedPick(List<SelectionCandidate> candidates) {
        int totalWeight = candidates.stream().mapToInt(SelectionCandidate::weight).sum();
        if (totalWeight <= 0) {
            return null;
        }
        int roll = RANDOM.nextInt(totalWeight);
        int cumulative = 0;
        for (SelectionCandidate candidate : candidates) {
            cumulative += candidate.weight();
            if (roll < cumulative) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    private static boolean hasPlayerWithin(class_3218 level, class_2338 pos, double radiusSqr) {
        return nearestPlayerWithin(level, pos, radiusSqr) != null;
    }

    /**
     * Accepts a null level and returns null for it. Among players within the radius the smallest
     * squared distance wins, and the first one seen wins ties.
     */
    private static class_3222 nearestPlayerWithin(class_3218 level, class_2338 pos, double radiusSqr) {
        if (level == null) {
            return null;
        }
        class_243 center = class_243.method_24953(pos);
        class_3222 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (class_3222 player : level.method_18456()) {
            double distance = player.method_5707(center);
            if (distance <= radiusSqr && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Sends the start packet only to players within 64 blocks, measured by squared distance.
     */
    private static void broadcastStart(class_3218 level, class_2338 pos) {
        class_243 center = class_243.method_24953(pos);
        for (class_3222 player : level.method_18456()) {
            if (player.method_5707(center) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStart(player, level.method_27983(), pos);
            }
        }
    }

    private static void broadcastStartToDimension(class_3218 level, class_2338 pos) {
        for (class_3222 player : level.method_18456()) {
            DreamshiftNetwork.sendFracturedToolStart(player, level.method_27983(), pos);
        }
    }

    /**
     * Uses the same 64-block squared range as broadcastStart.
     */
    private static void broadcastStop(class_3218 level, class_2338 pos) {
        class_243 center = class_243.method_24953(pos);
        for (class_3222 player : level.method_18456()) {
            if (player.method_5707(center) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStop(player, level.method_27983(), pos);
            }
        }
    }

    /**
     * Sends a joining player only the events within 64 blocks in their current dimension. Others
     * reach them through the 20-tick resync once they come within 64 blocks.
     */
    private static void syncNearbyActiveEvents(class_3222 player) {
        class_3218 level = player.method_51469();
        class_5321<class_1937> dimension = level.method_27983();
        for (Map.Entry<WorkstationKey, ActiveFracturedEvent> entry : ACTIVE_EVENTS.entrySet()) {
            WorkstationKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            if (player.method_5707(class_243.method_24953(key.pos())) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStart(player, dimension, key.pos());
            }
        }
    }

    /**
     * A class_1720 menu takes the method_11016 of the first slot container that is a class_2609. A
     * class_1714 menu passing isCraftingTableMenu takes the nearest field_9980 block around the
     * player instead. Any other menu gives null.
     */
    private static class_2338 resolveWorkstationPos(class_3222 player, class_1703 menu) {
        if (menu instanceof class_1720) {
            for (class_1735 slot : menu.field_7761) {
                if (slot.field_7871 instanceof class_2609 furnace) {
                    return furnace.method_11016();
                }
            }
            return null;
        }
        if (menu instanceof class_1714 craftingMenu && isCraftingTableMenu(craftingMenu)) {
            return findNearestCraftingTable(player);
        }
        return null;
    }

    // A crafting table menu has a 3x3 grid container besides the player inventory.
    private static boolean isCraftingTableMenu(class_1714 menu) {
        // Skips class_1661 containers. The first other container reporting 9 from method_5439
        // makes the check true.
        for (class_1735 slot : menu.field_7761) {
            if (slot.field_7871 instanceof class_1661) {
                continue;
            }
            if (slot.field_7871.method_5439() == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans 11 × 5 × 11 = 605 positions around the player and keeps the field_9980 block with the
     * smallest squared distance. When there is none it returns null, and no use is counted.
     */
    private static class_2338 findNearestCraftingTable(class_3222 player) {
        class_2338 center = player.method_24515();
        class_2338 bestPos = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-5, -2, -5), center.method_10069(5, 2, 5))) {
            if (!player.method_51469().method_8320(pos).method_27852(class_2246.field_9980)) {
                continue;
            }
            double distance = pos.method_10262(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = pos.method_10062();
            }
        }
        return bestPos;
    }

    private static boolean isTrackedBlock(class_2680 state) {
        return TRACKED_BLOCKS.contains(state.method_26204());
    }

    /**
     * XORs the position's method_10063 value with the dimension id's hash moved into the upper 32
     * bits.
     */
    private static long packDimensionPos(WorkstationKey key) {
        return key.pos().method_10063() ^ ((long) key.dimension().method_29177().hashCode() << 32);
    }

    /**
     * Only the in-memory state is cleared, and FracturedToolSavedData is untouched. Events are not
     * broadcast as stopped here.
     */
    private static void clearRuntimeState() {
        ACTIVE_EVENTS.clear();
        SLIPPING_FROM.clear();
        selectionTickCounter = 0;
    }

    /**
     * Results of the debug creation paths; NO_WORKSTATION_FOUND comes only from
     * createDebugEventNearest.
     */
    public enum CreateResult {
        SUCCESS,
        UNSUPPORTED_BLOCK,
        ALREADY_ACTIVE,
        UNKNOWN_DREAMSPACE,
        PRELOAD_FAILED,
        NO_WORKSTATION_FOUND
    }

    public record WorkstationKey(class_5321<class_1937> dimension, class_2338 pos) {
    }

    /**
     * targetWorldId is null for selected events that activated without a target.
     */
    public record NearbyActiveEvent(class_2338 pos, class_2960 targetWorldId) {
    }

    /**
     * One eligible saved entry with its use count and the weight from selectionWeight.
     */
    private record SelectionCandidate(
            class_5321<class_1937> dimension,
            class_2338 pos,
            class_2960 blockId,
            int uses,
            int weight
    ) {
    }

    /**
     * Mutable state of one active event, read and written only by this manager's static methods.
     */
    private static final class ActiveFracturedEvent {
        private final class_2960 blockId;
        /**
         * Creation time on the clock that tickActiveEvents uses for its no-visit check.
         */
        private final long fracturedAtTick;
        /**
         * Passed to startSlip for every slip this event starts. It is fixed at creation and may be
         * null.
         */
        private final class_2960 targetWorldId;
        /**
         * Becomes true the first time any player is inside the slip radius, and never goes back to
         * false.
         */
        private boolean slipRadiusEntered;
        /**
         * Filled in by trackSlippingPlayers from the session of the first player seen to reach a
         * dreamspace.
         */
        private class_5321<class_1937> dreamspaceDimension;
        private long dreamspaceVacantSinceTick = -1L;
        /**
         * Counts up to 20 and is then reset after a start broadcast.
         */
        private int syncCounter;
        /**
         * Players inside the slip radius on the previous tick, used to notice who left.
         */
        private final Set<UUID> playersInSlipRadius = new HashSet<>();
        /**
         * Players who slipped and have not left the radius since, so they are not triggered again
         * while staying inside.
         */
        private final Set<UUID> slippedPlayers = new HashSet<>();

        private ActiveFracturedEvent(class_2960 blockId, long fracturedAtTick, class_2960 targetWorldId) {
            this.blockId = blockId;
            this.fracturedAtTick = fracturedAtTick;
            this.targetWorldId = targetWorldId;
        }
    }
}
