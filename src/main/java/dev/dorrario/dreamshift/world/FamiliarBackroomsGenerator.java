/*
 * Builds an enclosed room in a destination dimension from blocks captured near a player or a
 * slippage face, or from a remembered region, and places it over several ticks. prepare and
 * prepareForSlippage pick a floor height and choose a region and a blend. They capture a 96-wide,
 * 13-high slab of the source world and turn it into one ordered placement list: shell, partitions,
 * the reconstructed copy and the arrival pocket. The result is registered as a GenerationContext
 * in static maps keyed by context id, player, slippage and dimension. Callers then bindDimension
 * and call generateBatch each tick until it returns COMPLETE or FAILED; releaseDimension,
 * cancelForPlayer and clearAll drop entries.
 */
package dev.dorrario.dreamshift.world;

import com.mojang.authlib.GameProfile;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.complex.reconstruction.MemoryReconstructor;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippagePortalGeometry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class FamiliarBackroomsGenerator {
    /**
     * Six chunks per axis, matching the chunk offsets -3..2 below; 6 × 16 = 96, which equals
     * COPY_WIDTH.
     */
    public static final int SOURCE_CHUNK_COUNT = 6;
    /**
     * Destination x and z range of copied blocks, inclusive, so 96 columns with the room's origin
     * near the middle.
     */
    public static final int COPY_MIN = -48;
    public static final int COPY_MAX = 47;
    /**
     * One block outside the copy range on every side; the outer walls stand at -49 and 48.
     */
    public static final int SHELL_MIN = -49;
    public static final int SHELL_MAX = 48;
    public static final int DESTINATION_FLOOR_Y = 64;
    public static final int DESTINATION_FEET_Y = 65;
    public static final int DESTINATION_CEILING_Y = 77;
    /**
     * The capture reads layers floorY..floorY+12, 13 layers, which map to destination Y 64..76,
     * just under the ceiling at 77.
     */
    public static final int CAPTURE_ABOVE_FLOOR = 12;
    /**
     * findFloorY scans at most this far down; findRememberedFloorY scans twice as far (32).
     */
    public static final int MAX_FLOOR_SCAN = 16;
    /**
     * Budget shared by block placements and block-entity restorations within one generateBatch
     * call.
     */
    public static final int MAX_BLOCKS_PER_TICK = 4096;
    /**
     * Capture skips states in this tag entirely, so they never reach the room or the floor
     * samples.
     */
    public static final class_6862<class_2248> DISCARD_BLOCKS = class_6862.method_40092(
            class_7924.field_41254,
            Dreamshift.id("familiar_backrooms_discard")
    );
    private static final int SET_BLOCK_FLAGS = 50;
    /**
     * The capture area starts 3 chunks (48 blocks) before the centre chunk on x and z and ends 2
     * chunks after it, six chunks in all.
     */
    private static final int SOURCE_MIN_CHUNK_OFFSET = -3;
    private static final int SOURCE_MAX_CHUNK_OFFSET = 2;
    private static final int COPY_WIDTH = COPY_MAX - COPY_MIN + 1;
    /**
     * Interior walls are built on each of these x and z planes, splitting the 96-block area into a
     * 6 by 6 grid of 16-block cells.
     */
    private static final int[] PARTITION_PLANES = {-32, -16, 0, 16, 32};
    /**
     * CONTEXTS owns every context; the three maps below only hold context ids, and every lookup
     * returns empty when the id is no longer in CONTEXTS.
     */
    private static final Map<UUID, GenerationContext> CONTEXTS = new HashMap<>();
    private static final Map<UUID, UUID> CONTEXT_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, UUID> CONTEXT_BY_SLIPPAGE = new HashMap<>();
    private static final Map<class_5321<class_1937>, UUID> CONTEXT_BY_DIMENSION = new HashMap<>();
    /**
     * Pending requests are taken out with remove by the next preparation, so each one applies to a
     * single context.
     */
    private static final Map<UUID, FamiliarGenerationRequest> NEXT_REQUEST_BY_PLAYER = new HashMap<>();
    private static final Map<SlippageRequestKey, FamiliarGenerationRequest> NEXT_SLIPPAGE_REQUESTS =
            new HashMap<>();

    private FamiliarBackroomsGenerator() {
    }

    public enum GenerationStep {
        IN_PROGRESS,
        COMPLETE,
        FAILED
    }

    public enum GenerationPhase {
        CAPTURED,
        AWAITING_DIMENSION,
        PLACING_BLOCKS,
        RESTORING_BLOCK_ENTITIES,
        LIGHTING,
        COMPLETE,
        FAILED
    }

    /**
     * Replaces any request already pending for this player.
     */
    public static void setNextRequest(UUID playerId, FamiliarGenerationRequest request) {
        NEXT_REQUEST_BY_PLAYER.put(playerId, request);
    }

    public static void clearNextRequest(UUID playerId) {
        NEXT_REQUEST_BY_PLAYER.remove(playerId);
    }

    public static void setNextSlippageRequest(
            class_5321<class_1937> dimension,
            class_2338 pos,
            class_2350 face,
            FamiliarGenerationRequest request
    ) {
        NEXT_SLIPPAGE_REQUESTS.put(
                new SlippageRequestKey(dimension, pos.method_10062(), face),
                request
        );
    }

    public static void clearNextSlippageRequest(
            class_5321<class_1937> dimension,
            class_2338 pos,
            class_2350 face
    ) {
        NEXT_SLIPPAGE_REQUESTS.remove(new SlippageRequestKey(dimension, pos, face));
    }

    /**
     * Drops a pending request when its face goes away, so a later face at the same dimension,
     * position and side does not pick it up.
     */
    public static void onSlippageRemoved(SlippageFace face) {
        clearNextSlippageRequest(face.dimension(), face.pos(), face.face());
    }

    /**
     * Empty when no context is bound to the dimension or when the bound context has no dominant
     * player.
     */
    public static Optional<UUID> dominantPlayerForDimension(class_5321<class_1937> dimension) {
        return contextForDimension(dimension).flatMap(GenerationContext::dominantPlayer);
    }

    /**
     * Void-fall and slippage slips and any dreamspace dimension are refused. This check does not
     * test the capture height bounds that prepare tests, so prepare can still return empty for an
     * eligible player.
     */
    public static boolean isEligible(class_3222 player, SlipReason reason) {
        if (reason == SlipReason.VOID_FALL || reason == SlipReason.SLIPPAGE) {
            return false;
        }
        if (DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983())) {
            return false;
        }
        return findFloorY(player).isPresent();
    }

    public static Optional<GenerationContext> prepare(class_3222 player) {
        OptionalInt floorY = findFloorY(player);
        if (floorY.isEmpty()) {
            return Optional.empty();
        }

        int sourceFloorY = floorY.getAsInt();
        class_3218 source = player.method_51469();
        // The captured slab reaches sourceFloorY + 12; if method_31600 returned 320, a floor at
        // 308 is rejected because 308 + 12 = 320.
        if (
                sourceFloorY < source.method_31607()
                        || sourceFloorY + CAPTURE_ABOVE_FLOOR >= source.method_31600()
        ) {
            return Optional.empty();
        }

        // A context this player left unbound is discarded before a new one is made; bound contexts
        // stay until releaseDimension.
        releaseUnboundContextForPlayer(player.method_5667());
        FamiliarGenerationRequest request = NEXT_REQUEST_BY_PLAYER.remove(player.method_5667());
        if (request == null) {
            request = FamiliarGenerationRequest.complex();
        }
        // The player is both owner and memory subject. playerOwned = true indexes the context
        // under the player, there is no slippage id, and no source blocks are retained.
        return prepareContext(
                source,
                player.method_24515(),
                sourceFloorY,
                mappedArrival(player, sourceFloorY),
                player.method_5667(),
                player.method_5667(),
                true,
                null,
                player.method_7334().getName(),
                Set.of(),
                request
        );
    }

    public static Optional<GenerationContext> prepareForSlippage(
            class_3218 source,
            SlippageFace face
    ) {
        if (DreamspaceRegistry.isDreamspaceDimension(source.method_27983())) {
            return Optional.empty();
        }

        // Repeated preparation for the same face id returns the context already built, so one face
        // leads to one room.
        Optional<GenerationContext> existing = contextForSlippage(face.id());
        if (existing.isPresent()) {
            return existing;
        }

        OptionalInt floorY = slippageFloorY(source, face);
        if (floorY.isEmpty()) {
            return Optional.empty();
        }

        int sourceFloorY = floorY.getAsInt();
        // The chunk holding the face position is the mapping centre, so the portal maps into the
        // room at its real offset inside the captured area.
        class_1923 centerChunk = new class_1923(face.pos());
        class_243 destinationPortalCenter = mapSourcePosition(
                SlippagePortalGeometry.sourcePortalCenter(source, face),
                centerChunk,
                sourceFloorY
        );
        // Arrival is one block below the mapped portal centre.
        class_243 arrival = destinationPortalCenter.method_1031(0.0, -1.0, 0.0);

        // The nearest player within 64 blocks of the face block's centre that passes the predicate
        // becomes the memory subject; with none found it is null.
        class_1657 nearestPlayer = source.method_8604(
                face.pos().method_10263() + 0.5,
                face.pos().method_10264() + 0.5,
                face.pos().method_10260() + 0.5,
                64.0,
                candidate -> !candidate.method_7325()
        );
        FamiliarGenerationRequest request = NEXT_SLIPPAGE_REQUESTS.remove(
                new SlippageRequestKey(face.dimension(), face.pos(), face.face())
        );
        if (request == null) {
            request = FamiliarGenerationRequest.complex();
        }
        // The face id serves as owner and slippage id. The face block and the block given by
        // method_10074 are retained, so capture copies them even at floor level and marks their
        // columns occupied.
        return prepareContext(
                source,
                face.pos(),
                sourceFloorY,
                arrival,
                face.id(),
                nearestPlayer == null ? null : nearestPlayer.method_5667(),
                false,
                face.id(),
                "slippage " + face.id(),
                Set.of(face.pos(), face.pos().method_10074()),
                request
        );
    }

    public static boolean isEligible(class_3218 source, SlippageFace face) {
        return !DreamspaceRegistry.isDreamspaceDimension(source.method_27983())
                && slippageFloorY(source, face).isPresent();
    }

    /**
     * The floor is two blocks below the floored portal-centre Y: a centre of 70.5 gives 70 - 2 =
     * 68. The same world-bounds test as prepare then applies.
     */
    private static OptionalInt slippageFloorY(class_3218 source, SlippageFace face) {
        double sourcePortalCenterY = SlippagePortalGeometry.sourcePortalCenterY(source, face);
        int sourceFloorY = class_3532.method_15357(sourcePortalCenterY) - 2;
        if (sourceFloorY < source.method_31607()
                || sourceFloorY + CAPTURE_ABOVE_FLOOR >= source.method_31600()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(sourceFloorY);
    }

    private static Optional<GenerationContext> prepareContext(
            class_3218 source,
            class_2338 anchor,
            int sourceFloorY,
            class_243 arrival,
            UUID ownerId,
            UUID memorySubjectId,
            boolean playerOwned,
            UUID slippageId,
            String ownerDescription,
            Set<class_2338> retainedSourceBlocks,
            FamiliarGenerationRequest request
    ) {
        // The seed mixes the world seed, the mapping chunk's long and both halves of a fresh
        // random UUID, so two contexts at the same spot still differ.
        UUID id = UUID.randomUUID();
        class_1923 mappingCenterChunk = new class_1923(anchor);
        long seed = source.method_8412()
                ^ mappingCenterChunk.method_8324()
                ^ id.getMostSignificantBits()
                ^ id.getLeastSignificantBits();
        // This random drives both region selection and the blend choice, in that order.
        class_5819 selectionRandom = class_5819.method_43049(seed);
        ComplexHeatmapStorage heatmaps = ComplexHeatmapStorage.get(source);
        Optional<RememberedRegion> selectedRegion = selectRegion(
                heatmaps,
                request,
                memorySubjectId,
                selectionRandom
        );
        // Explicit REGION and RANDOM requests fail without a region; COMPLEX and LEGACY_CHUNK go
        // on without one.
        if ((request.mode() == FamiliarGenerationRequest.Mode.REGION
                || request.mode() == FamiliarGenerationRequest.Mode.RANDOM)
                && selectedRegion.isEmpty()) {
            return Optional.empty();
        }
        FamiliarGenerationRequest.Blend blend = request.chooseBlend(
                selectionRandom,
                selectedRegion.isPresent()
        );
        // By default the capture uses the live anchor's chunk, floor and retained blocks.
        class_1923 captureCenterChunk = mappingCenterChunk;
        int captureFloorY = sourceFloorY;
        Set<class_2338> captureRetainedBlocks = retainedSourceBlocks;
        Snapshot snapshot;
        // The GENERIC blend captures nothing. The empty snapshot leaves every floor column at the
        // default state and puts no partition gaps anywhere.
        if (blend == FamiliarGenerationRequest.Blend.GENERIC) {
            snapshot = Snapshot.empty();
        } else {
            // A selected region replaces the capture source unless the blend is LEGACY. Retained
            // blocks are cleared because they are positions at the live anchor, not in the region.
            if (selectedRegion.isPresent() && blend != FamiliarGenerationRequest.Blend.LEGACY) {
                RememberedRegion region = selectedRegion.get();
                captureCenterChunk = region.representativeChunk();
                // The 36 chunks around the capture centre are loaded before capture reads any
                // block states from them.
                forceLoadCaptureChunks(source, captureCenterChunk);
                captureFloorY = findRememberedFloorY(source, region);
                captureRetainedBlocks = Set.of();
            } else {
                forceLoadCaptureChunks(source, captureCenterChunk);
            }
            snapshot = capture(
                    source,
                    captureCenterChunk,
                    captureFloorY,
                    captureRetainedBlocks
            );
        }
        // The region's dominant player wins. Otherwise it is null for LEGACY_CHUNK and the memory
        // subject for the other modes, which may itself be null for a slippage with no player
        // nearby.
        UUID dominantPlayer = selectedRegion
                .flatMap(RememberedRegion::dominantPlayerId)
                .orElse(
                        request.mode() == FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                                ? null
                                : memorySubjectId
                );
        double fidelity = resolveFidelity(source, selectedRegion.orElse(null), dominantPlayer, blend);
        // The whole placement list is built here at once and held by the context until generation
        // finishes.
        List<BlockPlacement> placements = buildPlacements(
                snapshot,
                seed,
                arrival,
                fidelity,
                blend
        );
        // The context starts in phase CAPTURED with no dimension; generateBatch fails it until
        // bindDimension has run.
        GenerationContext context = new GenerationContext(
                id,
                ownerId,
                playerOwned,
                slippageId,
                source.method_27983(),
                mappingCenterChunk,
                sourceFloorY,
                captureCenterChunk,
                captureFloorY,
                selectedRegion.map(RememberedRegion::id).orElse(null),
                dominantPlayer,
                request.mode(),
                blend,
                seed,
                arrival,
                source.method_8510(),
                placements,
                snapshot.blockEntities()
        );
        CONTEXTS.put(id, context);
        if (playerOwned) {
            CONTEXT_BY_PLAYER.put(ownerId, id);
        }
        if (slippageId != null) {
            CONTEXT_BY_SLIPPAGE.put(slippageId, id);
        }
        Dreamshift.LOGGER.info(
                "Captured familiar backrooms context {} for {} mode={} blend={} source={} mappingChunk={} captureChunk={} region={} fidelity={} placements={} blockEntities={}.",
                id,
                ownerDescription,
                request.mode().serializedName(),
                blend,
                source.method_27983().method_29177(),
                mappingCenterChunk,
                captureCenterChunk,
                selectedRegion.map(RememberedRegion::id).orElse("none"),
                String.format(Locale.ROOT, "%.2f", fidelity),
                placements.size(),
                snapshot.blockEntities().size()
        );
        return Optional.of(context);
    }

    /**
     * Returns empty when complex memory is turned off in config or the mode is LEGACY_CHUNK.
     * COMPLEX and RANDOM differ only in the boolean passed to selectRegion.
     */
    private static Optional<RememberedRegion> selectRegion(
            ComplexHeatmapStorage heatmaps,
            FamiliarGenerationRequest request,
            UUID memorySubjectId,
            class_5819 random
    ) {
        if (!DreamshiftConfig.get().enableComplexMemory
                || request.mode() == FamiliarGenerationRequest.Mode.LEGACY_CHUNK) {
            return Optional.empty();
        }
        return switch (request.mode()) {
            case REGION -> heatmaps.getRegion(request.regionId());
            case COMPLEX -> heatmaps.selectRegion(random, memorySubjectId, false);
            case RANDOM -> heatmaps.selectRegion(random, memorySubjectId, true);
            case LEGACY_CHUNK -> Optional.empty();
        };
    }

    /**
     * The result is 0.0 without complex memory, without a region, or for the LEGACY and GENERIC
     * blends. Otherwise the larger of the profile fidelity and strength × 0.92 is scaled by 0.68 +
     * 0.32 × confidence, raised to at least 0.2 and capped at 0.92. With strength 0.5, confidence
     * 0.5 and profile 0.3: 0.46 × 0.84 ≈ 0.386. With strength 0.1, confidence 0 and profile 0:
     * 0.092 × 0.68 ≈ 0.063, which is raised to 0.2.
     */
    private static double resolveFidelity(
            class_3218 source,
            RememberedRegion region,
            UUID memorySubjectId,
            FamiliarGenerationRequest.Blend blend
    ) {
        if (
                !DreamshiftConfig.get().enableComplexMemory
                        || region == null
                        || blend == FamiliarGenerationRequest.Blend.LEGACY
                        || blend == FamiliarGenerationRequest.Blend.GENERIC
        ) {
            return 0.0;
        }
        double profileFidelity = memorySubjectId == null
                ? 0.0
                : MemoryFidelity.at(source, memorySubjectId, region.representativeChunk());
        double regionFidelity = region.strength() * 0.92;
        double confidenceScale = 0.68 + region.confidence() * 0.32;
        return class_3532.method_15350(
                Math.max(0.2, Math.max(profileFidelity, regionFidelity) * confidenceScale),
                0.0,
                0.92
        );
    }

    /**
     * Walks chunk x and z from centre - 3 to centre + 2 inclusive, 6 × 6 = 36 chunks.
     */
    private static void forceLoadCaptureChunks(class_3218 source, class_1923 centerChunk) {
        for (
                int chunkX = centerChunk.field_9181 + SOURCE_MIN_CHUNK_OFFSET;
                chunkX <= centerChunk.field_9181 + SOURCE_MAX_CHUNK_OFFSET;
                chunkX++
        ) {
            for (
                    int chunkZ = centerChunk.field_9180 + SOURCE_MIN_CHUNK_OFFSET;
                    chunkZ <= centerChunk.field_9180 + SOURCE_MAX_CHUNK_OFFSET;
                    chunkZ++
            ) {
                source.method_14178().method_12121(
                        chunkX,
                        chunkZ,
                        class_2806.field_12803,
                        true
                );
            }
        }
    }

    /**
     * Scans down from one below the region's representativeY, clamped so that floor + 12 stays
     * under method_31600. It looks for the first block that is not empty and passes method_26206
     * against field_11036, going at most 32 blocks down. Otherwise it falls back to the heightmap
     * value minus one, clamped the same way.
     */
    private static int findRememberedFloorY(class_3218 source, RememberedRegion region) {
        int x = region.representativeChunk().method_33940();
        int z = region.representativeChunk().method_33942();
        int startY = class_3532.method_15340(
                region.representativeY() - 1,
                source.method_31607(),
                source.method_31600() - CAPTURE_ABOVE_FLOOR - 1
        );
        class_2338.class_2339 cursor = new class_2338.class_2339(x, startY, z);
        int minimumY = Math.max(source.method_31607(), startY - MAX_FLOOR_SCAN * 2);
        for (int y = startY; y >= minimumY; y--) {
            cursor.method_33098(y);
            class_2680 state = source.method_8320(cursor);
            if (!state.method_26215()
                    && state.method_26206(
                    source,
                    cursor,
                    class_2350.field_11036
            )) {
                return y;
            }
        }
        int surfaceY = source.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
        return class_3532.method_15340(
                surfaceY,
                source.method_31607(),
                source.method_31600() - CAPTURE_ABOVE_FLOOR - 1
        );
    }

    /**
     * The index can outlive its context after other maps are cleared, so the second get is wrapped
     * in ofNullable.
     */
    public static Optional<GenerationContext> contextForPlayer(UUID playerId) {
        UUID id = CONTEXT_BY_PLAYER.get(playerId);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> contextForDimension(class_5321<class_1937> dimension) {
        UUID id = CONTEXT_BY_DIMENSION.get(dimension);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> contextForSlippage(UUID slippageId) {
        UUID id = CONTEXT_BY_SLIPPAGE.get(slippageId);
        return id == null ? Optional.empty() : Optional.ofNullable(CONTEXTS.get(id));
    }

    public static Optional<GenerationContext> context(UUID contextId) {
        return Optional.ofNullable(CONTEXTS.get(contextId));
    }

    /**
     * Fails for an unknown id or for a context already bound to a different dimension; binding
     * again to the same dimension succeeds. The dimension index is overwritten, and any context it
     * pointed to before stays in CONTEXTS.
     */
    public static boolean bindDimension(
            UUID contextId,
            class_5321<class_1937> dimension
    ) {
        GenerationContext context = CONTEXTS.get(contextId);
        if (context == null) {
            return false;
        }
        if (context.dimension != null && !context.dimension.equals(dimension)) {
            return false;
        }
        context.dimension = dimension;
        context.phase = GenerationPhase.AWAITING_DIMENSION;
        CONTEXT_BY_DIMENSION.put(dimension, contextId);
        return true;
    }

    /**
     * Meant to be called once per tick. Progress lives in the context's cursors, so each call
     * picks up where the last one stopped.
     */
    public static GenerationStep generateBatch(class_3218 destination, UUID contextId) {
        GenerationContext context = CONTEXTS.get(contextId);
        if (context == null || context.failed) {
            return GenerationStep.FAILED;
        }
        if (context.complete) {
            return GenerationStep.COMPLETE;
        }
        // A call with the wrong destination fails the context permanently rather than placing
        // blocks in another level.
        if (context.dimension == null || !context.dimension.equals(destination.method_27983())) {
            context.failed = true;
            return GenerationStep.FAILED;
        }

        context.phase = GenerationPhase.PLACING_BLOCKS;
        int operations = 0;
        try {
            // Placements are applied in list order, up to the per-call budget.
            while (
                    context.placementCursor < context.placements.size()
                            && operations < MAX_BLOCKS_PER_TICK
            ) {
                BlockPlacement placement = context.placements.get(context.placementCursor++);
                destination.method_8652(placement.pos(), placement.state(), SET_BLOCK_FLAGS);
                operations++;
            }
            // Block entities are restored only after every block is placed, so each one is created
            // against the state already at its position. They use the budget the blocks left: with
            // 100 blocks remaining, up to 3996 restorations can follow in the same call.
            if (context.placementCursor >= context.placements.size()) {
                context.phase = GenerationPhase.RESTORING_BLOCK_ENTITIES;
                while (
                        context.blockEntityCursor < context.blockEntities.size()
                                && operations < MAX_BLOCKS_PER_TICK
                ) {
                    BlockEntityPlacement placement = context.blockEntities.get(
                            context.blockEntityCursor++
                    );
                    restoreBlockEntity(destination, placement);
                    operations++;
                }
            }
            if (
                    context.placementCursor < context.placements.size()
                            || context.blockEntityCursor < context.blockEntities.size()
            ) {
                return GenerationStep.IN_PROGRESS;
            }

            context.phase = GenerationPhase.LIGHTING;
            // Stays in LIGHTING while the method_15518 check on the chunk source's method_17293
            // returns true.
            if (destination.method_14178().method_17293().method_15518()) {
                return GenerationStep.IN_PROGRESS;
            }
            // After that it waits at least one more tick: reaching this point at tick 1000 sets
            // 1001, and the call at tick 1001 goes on.
            if (context.stabilizeAfterTick < 0L) {
                context.stabilizeAfterTick = destination.method_8510() + 1L;
                return GenerationStep.IN_PROGRESS;
            }
            if (destination.method_8510() < context.stabilizeAfterTick) {
                return GenerationStep.IN_PROGRESS;
            }
            // The spawn is attempted only once, even if it fails, so a later call cannot spawn a
            // second entity.
            if (!context.stillLifeSpawnAttempted) {
                context.stillLifeSpawnAttempted = true;
                context.naturalStillLifeSpawned = spawnRememberedStillLife(
                        destination,
                        context
                );
            }
            context.phase = GenerationPhase.COMPLETE;
            context.complete = true;
            Dreamshift.LOGGER.info(
                    "Completed familiar backrooms context {} in {} ticks ({} blocks, {} block entities).",
                    context.id,
                    Math.max(0L, destination.method_8510() - context.startedAtTick),
                    context.placements.size(),
                    context.blockEntities.size()
            );
            return GenerationStep.COMPLETE;
        } catch (RuntimeException exception) {
            context.phase = GenerationPhase.FAILED;
            context.failed = true;
            Dreamshift.LOGGER.error(
                    "Familiar backrooms generation {} failed.",
                    context.id,
                    exception
            );
            return GenerationStep.FAILED;
        } finally {
            // Records the game time of the first call, including one that fails or throws.
            if (context.startedAtTick < 0L) {
                context.startedAtTick = destination.method_8510();
            }
        }
    }

    private static boolean spawnRememberedStillLife(
            class_3218 destination,
            GenerationContext context
    ) {
        // No spawn when Still Life is turned off in config, for LEGACY_CHUNK contexts, or when no
        // dominant player is known.
        if (
                !DreamshiftConfig.get().stillLifeEnabled
                        || context.mode == FamiliarGenerationRequest.Mode.LEGACY_CHUNK
                        || context.dominantPlayer == null
        ) {
            return false;
        }
        // The entity UUID is name-based on the context id. A repeat attempt finds the same entity
        // through method_14190 and counts as success instead of adding a duplicate.
        UUID entityId = UUID.nameUUIDFromBytes(
                ("DreamshiftFamiliarStillLife:" + context.id)
                        .getBytes(StandardCharsets.UTF_8)
        );
        if (destination.method_14190(entityId) != null) {
            return true;
        }
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().method_5883(destination);
        if (stillLife == null) {
            Dreamshift.LOGGER.warn(
                    "Could not create the natural Still Life for familiar context {}.",
                    context.id
            );
            return false;
        }
        stillLife.setComplexGenerated(true);
        // The profile comes from the online player, then from the profile cache, and finally from
        // a made-up profile named with the first 8 characters of the UUID.
        UUID subjectId = context.dominantPlayer;
        class_3222 onlinePlayer = destination.method_8503()
                .method_3760()
                .method_14602(subjectId);
        GameProfile profile = onlinePlayer == null ? null : onlinePlayer.method_7334();
        if (profile == null) {
            class_3312 profileCache = destination.method_8503().method_3793();
            if (profileCache != null) {
                profile = profileCache.method_14512(subjectId).orElse(null);
            }
        }
        if (profile == null) {
            profile = new GameProfile(
                    subjectId,
                    "Remembered-" + subjectId.toString().substring(0, 8)
            );
        }
        stillLife.method_5826(entityId);
        // The low bit of the subject UUID's hash picks the skin model, so a given player always
        // gets the same model.
        StillLifeEntity.SkinModel skinModel = (subjectId.hashCode() & 1) == 1
                ? StillLifeEntity.SkinModel.SLIM
                : StillLifeEntity.SkinModel.CLASSIC;
        stillLife.copyProfile(
                profile,
                skinModel,
                context.seed ^ subjectId.getMostSignificantBits() ^ subjectId.getLeastSignificantBits()
        );

        class_2338 arrivalFeet = class_2338.method_49638(context.arrival);
        int width = COPY_MAX - COPY_MIN + 1;
        // The search starts at a seed-derived index and walks all 96 × 96 = 9216 columns, wrapping
        // around. Index 97 gives x = -48 + 97 % 96 = -47 and z = -48 + 97 / 96 = -47.
        int start = Math.floorMod(
                (int) (context.seed ^ (context.seed >>> 32)),
                width * width
        );
        for (int offset = 0; offset < width * width; offset++) {
            int index = Math.floorMod(start + offset, width * width);
            int x = COPY_MIN + index % width;
            int z = COPY_MIN + index / width;
            // Columns whose squared distance to the arrival feet is under 64, that is within 8
            // blocks, are skipped.
            if (arrivalFeet.method_10262(new class_2338(x, DESTINATION_FEET_Y, z)) < 64.0) {
                continue;
            }
            // Tries feet heights 65..75. The feet block and the one above must be empty, and the
            // block below must pass the same solid-top test used for floors.
            for (int y = DESTINATION_FEET_Y; y <= DESTINATION_CEILING_Y - 2; y++) {
                class_2338 feet = new class_2338(x, y, z);
                if (
                        !destination.method_8320(feet).method_26215()
                                || !destination.method_8320(feet.method_10084()).method_26215()
                                || !destination.method_8320(feet.method_10074())
                                .method_26206(destination, feet.method_10074(), class_2350.field_11036)
                ) {
                    continue;
                }
                // Yaw is derived from the seed and the column index, kept in 0..359.
                float yaw = Math.floorMod((int) (context.seed + index * 31L), 360);
                stillLife.method_5808(x + 0.5, y, z + 0.5, yaw, 0.0F);
                stillLife.field_6283 = yaw;
                stillLife.method_5847(yaw);
                // The same entity is moved to each candidate, so a rejected spot just leads to the
                // next height.
                if (!destination.method_17892(stillLife)) {
                    continue;
                }
                // An add failure ends the search at once instead of trying another column.
                if (!destination.method_8649(stillLife)) {
                    Dreamshift.LOGGER.warn(
                            "Could not add the natural Still Life for familiar context {}.",
                            context.id
                    );
                    return false;
                }
                Dreamshift.LOGGER.info(
                        "Spawned natural Still Life {} for dominant player {} in familiar context {} region={}.",
                        entityId,
                        subjectId,
                        context.id,
                        context.rememberedRegionId == null ? "generic" : context.rememberedRegionId
                );
                return true;
            }
        }
        Dreamshift.LOGGER.warn(
                "No safe natural Still Life position found for familiar context {} dominantPlayer={}.",
                context.id,
                subjectId
        );
        return false;
    }

    /**
     * Only unbound contexts are deleted; a bound context stays reachable by dimension until
     * releaseDimension.
     */
    public static void cancelForPlayer(UUID playerId) {
        UUID contextId = CONTEXT_BY_PLAYER.remove(playerId);
        if (contextId == null) {
            return;
        }
        GenerationContext context = CONTEXTS.get(contextId);
        if (context != null && context.dimension == null) {
            CONTEXTS.remove(contextId);
        }
    }

    public static void releaseDimension(class_5321<class_1937> dimension) {
        UUID contextId = CONTEXT_BY_DIMENSION.remove(dimension);
        if (contextId == null) {
            return;
        }
        // The two-argument removes clear the player and slippage indexes only if they still point
        // to this context, so a newer context for the same owner is kept.
        GenerationContext context = CONTEXTS.remove(contextId);
        if (context != null) {
            if (context.playerOwned) {
                CONTEXT_BY_PLAYER.remove(context.ownerId, contextId);
            }
            if (context.slippageId != null) {
                CONTEXT_BY_SLIPPAGE.remove(context.slippageId, contextId);
            }
        }
    }

    /**
     * The next generateBatch for this id returns FAILED.
     */
    public static void markFailed(UUID contextId) {
        GenerationContext context = CONTEXTS.get(contextId);
        if (context != null) {
            context.failed = true;
            context.phase = GenerationPhase.FAILED;
        }
    }

    public static void clearAll() {
        CONTEXTS.clear();
        CONTEXT_BY_PLAYER.clear();
        CONTEXT_BY_SLIPPAGE.clear();
        CONTEXT_BY_DIMENSION.clear();
        NEXT_REQUEST_BY_PLAYER.clear();
        NEXT_SLIPPAGE_REQUESTS.clear();
    }

    /**
     * Same cleanup as cancelForPlayer; prepare runs it before building a replacement context.
     */
    private static void releaseUnboundContextForPlayer(UUID playerId) {
        UUID oldId = CONTEXT_BY_PLAYER.remove(playerId);
        if (oldId == null) {
            return;
        }
        GenerationContext old = CONTEXTS.get(oldId);
        if (old != null && old.dimension == null) {
            CONTEXTS.remove(oldId);
        }
    }

    private static OptionalInt findFloorY(class_3222 player) {
        class_3218 level = player.method_51469();
        // Subtracting 0.01 makes a player standing exactly on a block top, Y 65.0, start at 64
        // rather than in the air block at 65. The start is capped at method_31600 - 1.
        int startY = Math.min(
                level.method_31600() - 1,
                class_3532.method_15357(player.method_23318() - 0.01)
        );
        // Scans at most 17 positions, startY down to startY - 16, never below method_31607.
        int minY = Math.max(level.method_31607(), startY - MAX_FLOOR_SCAN);
        class_2338.class_2339 cursor = new class_2338.class_2339(
                class_3532.method_15357(player.method_23317()),
                startY,
                class_3532.method_15357(player.method_23321())
        );
        for (int y = startY; y >= minY; y--) {
            cursor.method_33098(y);
            class_2680 state = level.method_8320(cursor);
            if (!state.method_26215() && state.method_26206(level, cursor, class_2350.field_11036)) {
                return OptionalInt.of(y);
            }
        }
        return OptionalInt.empty();
    }

    private static Snapshot capture(
            class_3218 source,
            class_1923 centerChunk,
            int sourceFloorY,
            Set<class_2338> retainedSourceBlocks
    ) {
        // Chunk x 10 gives (10 - 3) << 4 = 112, so source x 112..207 is copied to destination x
        // -48..47.
        int sourceMinX = (centerChunk.field_9181 + SOURCE_MIN_CHUNK_OFFSET) << 4;
        int sourceMinZ = (centerChunk.field_9180 + SOURCE_MIN_CHUNK_OFFSET) << 4;
        List<BlockPlacement> copiedBlocks = new ArrayList<>();
        List<BlockEntityPlacement> blockEntities = new ArrayList<>();
        Map<Long, class_2680> floorSamples = new HashMap<>();
        Set<Long> occupiedColumns = new HashSet<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();

        for (int offsetX = 0; offsetX < COPY_WIDTH; offsetX++) {
            int sourceX = sourceMinX + offsetX;
            int destinationX = COPY_MIN + offsetX;
            for (int offsetZ = 0; offsetZ < COPY_WIDTH; offsetZ++) {
                int sourceZ = sourceMinZ + offsetZ;
                int destinationZ = COPY_MIN + offsetZ;
                for (
                        int offsetY = 0;
                        offsetY <= CAPTURE_ABOVE_FLOOR;
                        offsetY++
                ) {
                    int sourceY = sourceFloorY + offsetY;
                    cursor.method_10103(sourceX, sourceY, sourceZ);
                    class_2680 state = source.method_8320(cursor);
                    // Empty states and states in DISCARD_BLOCKS leave nothing in the snapshot.
                    if (state.method_26215() || state.method_26164(DISCARD_BLOCKS)) {
                        continue;
                    }
                    boolean retained = retainedSourceBlocks.contains(cursor);
                    class_2586 blockEntity = source.method_8321(cursor);
                    // On the floor layer a non-retained block becomes a floor sample if its top is
                    // solid. It is copied only when it has a block entity, because buildPlacements
                    // lays its own floor there.
                    if (offsetY == 0 && !retained) {
                        if (state.method_26206(source, cursor, class_2350.field_11036)) {
                            floorSamples.put(
                                    class_1923.method_8331(destinationX, destinationZ),
                                    state
                            );
                        }
                        if (blockEntity == null) {
                            continue;
                        }
                    }
                    class_2338 destinationPos = new class_2338(
                            destinationX,
                            DESTINATION_FLOOR_Y + offsetY,
                            destinationZ
                    );
                    copiedBlocks.add(new BlockPlacement(destinationPos, state));
                    // A column counts as occupied when it has anything above the first layer over
                    // the floor, a solid-topped block, a block entity or a retained block.
                    // Partition walls keep clear of such columns.
                    if (offsetY > 1
                            || state.method_26206(source, cursor, class_2350.field_11036)
                            || blockEntity != null
                            || retained) {
                        occupiedColumns.add(class_1923.method_8331(destinationX, destinationZ));
                    }
                    if (blockEntity != null) {
                        // The block entity's tag is taken at capture time and stored with its
                        // destination position.
                        blockEntities.add(new BlockEntityPlacement(
                                destinationPos,
                                blockEntity.method_38242().method_10553()
                        ));
                    }
                }
            }
        }
        return new Snapshot(copiedBlocks, blockEntities, floorSamples, occupiedColumns);
    }

    private static List<BlockPlacement> buildPlacements(
            Snapshot snapshot,
            long seed,
            class_243 arrival,
            double fidelity,
            FamiliarGenerationRequest.Blend blend
    ) {
        // LinkedHashMap lets a later step overwrite an earlier state at the same position while
        // keeping that position's first place in the order. The steps therefore go from background
        // to foreground: shell, outer walls, partitions, reconstructed copy, and the arrival
        // pocket last.
        LinkedHashMap<class_2338, class_2680> placements = new LinkedHashMap<>();
        // Each shell column gets one block under the floor, the floor itself and a ceiling block.
        for (int x = SHELL_MIN; x <= SHELL_MAX; x++) {
            for (int z = SHELL_MIN; z <= SHELL_MAX; z++) {
                placements.put(
                        new class_2338(x, DESTINATION_FLOOR_Y - 1, z),
                        class_2246.field_10467.method_9564()
                );
                placements.put(
                        new class_2338(x, DESTINATION_FLOOR_Y, z),
                        floorState(snapshot, seed, x, z)
                );
                placements.put(
                        new class_2338(x, DESTINATION_CEILING_Y, z),
                        ceilingState(x, z)
                );
            }
        }
        // Outer walls fill the shell edges from feet level up to just under the ceiling.
        for (int y = DESTINATION_FEET_Y; y < DESTINATION_CEILING_Y; y++) {
            for (int coordinate = SHELL_MIN; coordinate <= SHELL_MAX; coordinate++) {
                placements.put(new class_2338(SHELL_MIN, y, coordinate), wallState());
                placements.put(new class_2338(SHELL_MAX, y, coordinate), wallState());
                placements.put(new class_2338(coordinate, y, SHELL_MIN), wallState());
                placements.put(new class_2338(coordinate, y, SHELL_MAX), wallState());
            }
        }
        for (int plane : PARTITION_PLANES) {
            addPartition(placements, snapshot.occupiedColumns(), seed, true, plane);
            addPartition(placements, snapshot.occupiedColumns(), seed, false, plane);
        }
        // Copied states are keyed by position. Block-entity positions are passed as protected, so
        // reconstruction can treat them apart from the other copied blocks.
        Map<class_2338, class_2680> copiedStates = new LinkedHashMap<>();
        snapshot.copiedBlocks().forEach(copied -> copiedStates.put(copied.pos(), copied.state()));
        Set<class_2338> protectedPositions = new HashSet<>();
        snapshot.blockEntities().forEach(
                blockEntity -> protectedPositions.add(blockEntity.pos())
        );
        MemoryReconstructor.reconstruct(
                        copiedStates,
                        protectedPositions,
                        seed,
                        fidelity,
                        blend
                )
                .forEach(placements::put);

        // The pocket at the arrival point always wins: the block below the feet gets the default
        // floor state, and the feet and head blocks get field_10124.
        class_2338 arrivalFeet = class_2338.method_49638(arrival);
        placements.put(arrivalFeet.method_10074(), class_2246.field_10102.method_9564());
        placements.put(arrivalFeet, class_2246.field_10124.method_9564());
        placements.put(arrivalFeet.method_10084(), class_2246.field_10124.method_9564());

        List<BlockPlacement> result = new ArrayList<>(placements.size());
        placements.forEach((pos, state) -> result.add(new BlockPlacement(pos, state)));
        // The returned list is immutable and keeps the map's order, which is the order
        // generateBatch places blocks in.
        return List.copyOf(result);
    }

    private static void addPartition(
            Map<class_2338, class_2680> placements,
            Set<Long> occupiedColumns,
            long seed,
            boolean xPlane,
            int plane
    ) {
        // Builds one straight wall across the copy range on the given plane; xPlane = true fixes x
        // and runs along z.
        for (int coordinate = COPY_MIN; coordinate <= COPY_MAX; coordinate++) {
            int x = xPlane ? plane : coordinate;
            int z = xPlane ? coordinate : plane;
            // Wall columns next to an occupied column are left out, so the wall does not cut
            // through captured structures.
            if (occupiedNear(occupiedColumns, x, z)) {
                continue;
            }
            // Each 16-block stretch of wall gets one doorway 3 wide and 3 high, starting 2..10
            // blocks into the stretch. Coordinate 5 lies in stretch floorDiv(53, 16) = 3, which
            // starts at 0, so its door begins between 2 and 10 and ends by 12.
            int segment = Math.floorDiv(coordinate - COPY_MIN, 16);
            int segmentMin = COPY_MIN + segment * 16;
            int doorStart = segmentMin + 2
                    + Math.floorMod(mix(seed, plane, segment, xPlane ? 1 : 0), 9);
            for (int y = DESTINATION_FEET_Y; y < DESTINATION_CEILING_Y; y++) {
                if (
                        coordinate >= doorStart
                                && coordinate < doorStart + 3
                                && y < DESTINATION_FEET_Y + 3
                ) {
                    continue;
                }
                placements.put(new class_2338(x, y, z), wallState());
            }
        }
    }

    /**
     * Checks the column and its eight neighbours.
     */
    private static boolean occupiedNear(Set<Long> occupiedColumns, int x, int z) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (
                        occupiedColumns.contains(
                                class_1923.method_8331(x + offsetX, z + offsetZ)
                        )
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * About one column in five keeps its captured floor state, chosen by mix with salt 17; all
     * other columns, and every column without a sample, get field_10102.
     */
    private static class_2680 floorState(Snapshot snapshot, long seed, int x, int z) {
        class_2680 sourceState = snapshot.floorSamples().get(class_1923.method_8331(x, z));
        if (
                sourceState != null
                        && Math.floorMod(mix(seed, x, z, 17), 5) == 0
        ) {
            return sourceState;
        }
        return class_2246.field_10102.method_9564();
    }

    /**
     * Ceiling panels repeat every 8 blocks from COPY_MIN. The 2 × 2 corner of each panel uses
     * field_10174 and the rest field_10166: x = -48 and x = -40 give panelX 0, and x = -46 gives
     * 2.
     */
    private static class_2680 ceilingState(int x, int z) {
        int panelX = Math.floorMod(x - COPY_MIN, 8);
        int panelZ = Math.floorMod(z - COPY_MIN, 8);
        return panelX < 2 && panelZ < 2
                ? class_2246.field_10174.method_9564()
                : class_2246.field_10166.method_9564();
    }

    private static class_2680 wallState() {
        return class_2246.field_10250.method_9564();
    }

    /**
     * A deterministic hash: the coordinates and salt are multiplied by constants and xored into
     * the seed, then scrambled with shift-xor-multiply steps. The low 32 bits are returned, so
     * equal inputs always give equal output.
     */
    private static int mix(long seed, int x, int z, int salt) {
        long value = seed;
        value ^= x * -7046029254386353131L;
        value ^= z * -4417276706812531889L;
        value ^= salt * 1609587929392839161L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return (int) value;
    }

    /**
     * The player's position is mapped into the room, then the field_11052 axis value is replaced
     * with DESTINATION_FEET_Y, so arrival height does not depend on where the player stood above
     * the floor.
     */
    private static class_243 mappedArrival(class_3222 player, int sourceFloorY) {
        return mapSourcePosition(
                player.method_19538(),
                new class_1923(player.method_24515()),
                sourceFloorY
        ).method_38499(class_2350.class_2351.field_11052, DESTINATION_FEET_Y);
    }

    /**
     * A pure translation. With centre chunk x 10, sourceMinX is 112, so source x 150.5 maps to -48
     * + 38.5 = -9.5. With floor 70, source y 71 maps to 64 + 1 = 65.
     */
    private static class_243 mapSourcePosition(
            class_243 sourcePosition,
            class_1923 centerChunk,
            int sourceFloorY
    ) {
        int sourceMinX = (centerChunk.field_9181 + SOURCE_MIN_CHUNK_OFFSET) << 4;
        int sourceMinZ = (centerChunk.field_9180 + SOURCE_MIN_CHUNK_OFFSET) << 4;
        return new class_243(
                (double) COPY_MIN + sourcePosition.field_1352 - sourceMinX,
                (double) DESTINATION_FLOOR_Y + sourcePosition.field_1351 - sourceFloorY,
                (double) COPY_MIN + sourcePosition.field_1350 - sourceMinZ
        );
    }

    private static void restoreBlockEntity(
            class_3218 destination,
            BlockEntityPlacement placement
    ) {
        // The stored tag is copied before editing, so the context's own tag is never changed. x, y
        // and z are then rewritten to the destination position.
        class_2487 tag = placement.tag().method_10553();
        tag.method_10569("x", placement.pos().method_10263());
        tag.method_10569("y", placement.pos().method_10264());
        tag.method_10569("z", placement.pos().method_10260());
        class_2680 destinationState = destination.method_8320(placement.pos());
        class_2586 blockEntity = class_2586.method_11005(
                placement.pos(),
                destinationState,
                tag
        );
        // When method_11005 yields nothing for the tag and state, the position is skipped without
        // error.
        if (blockEntity != null) {
            destination.method_8438(blockEntity);
            blockEntity.method_5431();
        }
    }

    /**
     * Holds one room's immutable capture results and its mutable progress. The progress fields are
     * written only by the generator's static methods.
     */
    public static final class GenerationContext {
        private final UUID id;
        private final UUID ownerId;
        private final boolean playerOwned;
        private final UUID slippageId;
        private final class_5321<class_1937> sourceDimension;
        private final class_1923 sourceCenterChunk;
        private final int sourceFloorY;
        private final class_1923 captureCenterChunk;
        private final int captureFloorY;
        private final String rememberedRegionId;
        private final UUID dominantPlayer;
        private final FamiliarGenerationRequest.Mode mode;
        private final FamiliarGenerationRequest.Blend blend;
        private final long seed;
        private final class_243 arrival;
        private final long capturedAtTick;
        private final List<BlockPlacement> placements;
        private final List<BlockEntityPlacement> blockEntities;
        /**
         * Null until bindDimension sets it; generateBatch refuses any other destination.
         */
        private class_5321<class_1937> dimension;
        private GenerationPhase phase = GenerationPhase.CAPTURED;
        private int placementCursor;
        private int blockEntityCursor;
        /**
         * -1 means generateBatch has not yet been called.
         */
        private long startedAtTick = -1L;
        /**
         * -1 means the lighting wait has not started yet.
         */
        private long stabilizeAfterTick = -1L;
        private boolean stillLifeSpawnAttempted;
        private boolean naturalStillLifeSpawned;
        private boolean complete;
        private boolean failed;

        private GenerationContext(
                UUID id,
                UUID ownerId,
                boolean playerOwned,
                UUID slippageId,
                class_5321<class_1937> sourceDimension,
                class_1923 sourceCenterChunk,
                int sourceFloorY,
                class_1923 captureCenterChunk,
                int captureFloorY,
                String rememberedRegionId,
                UUID dominantPlayer,
                FamiliarGenerationRequest.Mode mode,
                FamiliarGenerationRequest.Blend blend,
                long seed,
                class_243 arrival,
                long capturedAtTick,
                List<BlockPlacement> placements,
                List<BlockEntityPlacement> blockEntities
        ) {
            this.id = id;
            this.ownerId = ownerId;
            this.playerOwned = playerOwned;
            this.slippageId = slippageId;
            this.sourceDimension = sourceDimension;
            this.sourceCenterChunk = sourceCenterChunk;
            this.sourceFloorY = sourceFloorY;
            this.captureCenterChunk = captureCenterChunk;
            this.captureFloorY = captureFloorY;
            this.rememberedRegionId = rememberedRegionId;
            this.dominantPlayer = dominantPlayer;
            this.mode = mode;
            this.blend = blend;
            this.seed = seed;
            this.arrival = arrival;
            this.capturedAtTick = capturedAtTick;
            this.placements = placements;
            this.blockEntities = List.copyOf(blockEntities);
        }

        public UUID id() {
            return id;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public Optional<UUID> slippageId() {
            return Optional.ofNullable(slippageId);
        }

        public class_5321<class_1937> sourceDimension() {
            return sourceDimension;
        }

        public class_1923 sourceCenterChunk() {
            return sourceCenterChunk;
        }

        public int sourceFloorY() {
            return sourceFloorY;
        }

        public class_1923 captureCenterChunk() {
            return captureCenterChunk;
        }

        public int captureFloorY() {
            return captureFloorY;
        }

        public Optional<String> rememberedRegionId() {
            return Optional.ofNullable(rememberedRegionId);
        }

        public Optional<UUID> dominantPlayer() {
            return Optional.ofNullable(dominantPlayer);
        }

        public FamiliarGenerationRequest.Mode mode() {
            return mode;
        }

        public FamiliarGenerationRequest.Blend blend() {
            return blend;
        }

        public long seed() {
            return seed;
        }

        public class_243 arrival() {
            return arrival;
        }

        /**
         * Maps with the live anchor's chunk and floor, not with the capture source, so positions
         * near the anchor map even when the contents came from a remembered region.
         */
        public class_243 mapSourcePosition(class_243 sourcePosition) {
            return FamiliarBackroomsGenerator.mapSourcePosition(
                    sourcePosition,
                    sourceCenterChunk,
                    sourceFloorY
            );
        }

        public Optional<class_5321<class_1937>> dimension() {
            return Optional.ofNullable(dimension);
        }

        public GenerationPhase phase() {
            return phase;
        }

        /**
         * The placement cursor, counting list entries already consumed.
         */
        public int placedBlocks() {
            return placementCursor;
        }

        public int totalBlocks() {
            return placements.size();
        }

        public int restoredBlockEntities() {
            return blockEntityCursor;
        }

        public int totalBlockEntities() {
            return blockEntities.size();
        }

        public long startedAtTick() {
            return startedAtTick;
        }

        /**
         * Measured from capture time, not from the first generateBatch call.
         */
        public long elapsedTicks(long currentGameTime) {
            return Math.max(0L, currentGameTime - capturedAtTick);
        }

        public boolean complete() {
            return complete;
        }

        public boolean naturalStillLifeSpawned() {
            return naturalStillLifeSpawned;
        }

        public boolean failed() {
            return failed;
        }
    }

    /**
     * floorSamples and occupiedColumns are keyed by the long that class_1923.method_8331 makes
     * from destination x and z.
     */
    private record Snapshot(
            List<BlockPlacement> copiedBlocks,
            List<BlockEntityPlacement> blockEntities,
            Map<Long, class_2680> floorSamples,
            Set<Long> occupiedColumns
    ) {
        private static Snapshot empty() {
            return new Snapshot(List.of(), List.of(), Map.of(), Set.of());
        }
    }

    private record BlockPlacement(class_2338 pos, class_2680 state) {
    }

    private record BlockEntityPlacement(class_2338 pos, class_2487 tag) {
    }

    /**
     * Identifies one pending slippage request by dimension, position and side.
     */
    private record SlippageRequestKey(
            class_5321<class_1937> dimension,
            class_2338 pos,
            class_2350 face
    ) {
    }
}
