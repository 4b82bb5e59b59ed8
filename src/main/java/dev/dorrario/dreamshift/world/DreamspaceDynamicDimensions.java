/*
 * Creates Dreamspace levels at runtime through the provider DimensionProviderManager returns, and
 * removes them when the count checked in removeIfLoaded is zero. requestExposure queues a server
 * task that calls ensureCreated. ensureCreated waits while the provider is busy or while any
 * earlier removal has not yet taken effect, then builds a level stem and hands it to the provider.
 * Three static concurrent key sets are shared by these methods: keys created here, keys with a
 * queued exposure task, and keys whose removal was requested.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.DimensionProviderManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2874;
import net.minecraft.class_2897;
import net.minecraft.class_3218;
import net.minecraft.class_3229;
import net.minecraft.class_3232;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Creates and removes Dreamspace dimensions at runtime through the active
 * dimension provider.
 */
final class DreamspaceDynamicDimensions {
    /**
     * Keys the provider accepted for creation; removeIfCreated acts only on these.
     */
    private static final Set<class_5321<class_1937>> CREATED_DYNAMIC_DIMENSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Keys with a task already queued, so repeated requests before it runs queue only one.
     */
    private static final Set<class_5321<class_1937>> EXPOSURE_SCHEDULED = ConcurrentHashMap.newKeySet();
    /**
     * Keys passed to provider removal; no creation proceeds while any of them still resolves to a
     * level.
     */
    private static final Set<class_5321<class_1937>> REMOVAL_PENDING = ConcurrentHashMap.newKeySet();

    private DreamspaceDynamicDimensions() {
    }

    /**
     * The sets are static and outlive any one server, so this is the only way their contents are
     * dropped.
     */
    static void reset() {
        CREATED_DYNAMIC_DIMENSIONS.clear();
        EXPOSURE_SCHEDULED.clear();
        REMOVAL_PENDING.clear();
    }

    /**
     * Returns early if the level already exists, the key is legacy shared, or add reports a task
     * already queued for it.
     */
    static void requestExposure(MinecraftServer server, class_5321<class_1937> dimension) {
        if (server.method_3847(dimension) != null) {
            return;
        }
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return;
        }
        if (!EXPOSURE_SCHEDULED.add(dimension)) {
            return;
        }

        Dreamshift.LOGGER.info("Dreamspace {} install phase: scheduling deferred dynamic dimension exposure",
                dimension.method_29177());
        server.execute(() -> {
            // Cleared before ensureCreated so a call that returns false, such as one made while
            // the provider is busy, can be requested again; nothing here retries on its own.
            EXPOSURE_SCHEDULED.remove(dimension);
            ensureCreated(server, dimension);
        });
    }

    /**
     * True when the level already resolves or resolves after creation. While the provider is busy
     * or a removal has not settled it returns false with no side effects, so a later call can
     * succeed; legacy keys, a null stem and a provider rejection also give false.
     */
    static boolean ensureCreated(MinecraftServer server, class_5321<class_1937> dimension) {
        if (server.method_3847(dimension) != null) {
            return true;
        }
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return false;
        }

        DimensionProvider provider = DimensionProviderManager.get();
        if (provider.isBusy()) {
            Dreamshift.LOGGER.debug("Dreamspace {} install phase: waiting for dimension provider to finish a removal",
                    dimension.method_29177());
            return false;
        }
        // Once every pending key stops resolving, the set is emptied so later calls skip this
        // check.
        if (!REMOVAL_PENDING.isEmpty()) {
            boolean removalsSettled = REMOVAL_PENDING.stream()
                    .allMatch(removing -> server.method_3847(removing) == null);
            if (!removalsSettled) {
                Dreamshift.LOGGER.debug("Dreamspace {} install phase: waiting for dynamic dimension removal to settle",
                        dimension.method_29177());
                return false;
            }
            REMOVAL_PENDING.clear();
        }

        Dreamshift.LOGGER.info("Dreamspace {} install phase: creating dynamic dimension via {}",
                dimension.method_29177(), provider.implementationName());
        class_5363 stem = createDreamspaceStem(server);
        if (stem == null) {
            Dreamshift.LOGGER.warn("Cannot create Dreamspace {} dynamically because the base dreamspace stem is missing.", dimension.method_29177());
            return false;
        }

        if (!provider.createDimension(server, dimension, stem)) {
            Dreamshift.LOGGER.warn("Dreamspace {} install phase: provider {} rejected dynamic dimension creation",
                    dimension.method_29177(), provider.implementationName());
            return false;
        }
        // Recorded once the provider accepts, even if the level is not yet resolvable, so it can
        // still be removed later.
        CREATED_DYNAMIC_DIMENSIONS.add(dimension);
        boolean created = provider.isDimensionAvailable(server, dimension);
        if (created) {
            Dreamshift.LOGGER.info("Created dynamic Dreamspace dimension {}.", dimension.method_29177());
        } else {
            Dreamshift.LOGGER.warn("Provider {} accepted {}, but the level is not resolvable from MinecraftServer.",
                    provider.implementationName(), dimension.method_29177());
        }
        return created;
    }

    static void removeIfCreated(class_3218 level) {
        if (level == null || !CREATED_DYNAMIC_DIMENSIONS.contains(level.method_27983())) {
            return;
        }
        removeIfLoaded(level);
    }

    /**
     * Acts on any non-legacy Dreamspace level, whether or not this class created it. It is skipped
     * while the count checked below is positive, which the log treats as connected players.
     */
    static void removeIfLoaded(class_3218 level) {
        if (level == null
                || DreamspaceDimensions.isLegacySharedDimension(level.method_27983().method_29177())
                || !DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            return;
        }
        MinecraftServer server = level.method_8503();

        if (server.method_3760().method_14574() > 0) {
            Dreamshift.LOGGER.debug("Keeping Dreamspace {} loaded because dynamic dimension removal is unsafe with connected players.", level.method_27983().method_29177());
            return;
        }

        class_5321<class_1937> dimension = level.method_27983();
        // The key leaves the created set even if removal fails, and is marked pending before the
        // call so ensureCreated holds off until the level stops resolving.
        CREATED_DYNAMIC_DIMENSIONS.remove(dimension);
        REMOVAL_PENDING.add(dimension);
        DimensionProvider provider = DimensionProviderManager.get();
        if (provider.removeDimension(server, dimension)) {
            Dreamshift.LOGGER.info("Removed dynamic Dreamspace dimension {} via {}.", dimension.method_29177(),
                    provider.implementationName());
        } else {
            // The pending mark is dropped on failure so it cannot block later creation; the key is
            // not put back in the created set.
            REMOVAL_PENDING.remove(dimension);
            Dreamshift.LOGGER.warn("Failed to remove dynamic Dreamspace dimension {} via {}.", dimension.method_29177(),
                    provider.implementationName());
        }
    }

    /**
     * Builds a stem from the registered DREAMSPACE_TYPE and a flat generator with a single layer
     * one block high, using the same biome twice. Any RuntimeException thrown while building is
     * logged and becomes null, which ensureCreated reports as a missing stem.
     */
    private static class_5363 createDreamspaceStem(MinecraftServer server) {
        try {
            class_2378<class_2874> dimensionTypes = server.method_30611().method_30530(class_7924.field_41241);
            class_6880<class_2874> dimensionType = dimensionTypes.method_40290(DreamspaceDimensions.DREAMSPACE_TYPE);
            class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
            class_6880<class_1959> biome = biomes.method_40290(class_1972.field_9473);

            class_2897 chunkGenerator = new class_2897(new class_3232(
                    Optional.empty(),
                    biome,
                    List.of()
            ).method_46727(List.of(new class_3229(1, class_2246.field_10124)), Optional.empty(), biome));
            return new class_5363(dimensionType, chunkGenerator);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to build the base dreamspace level stem.", exception);
            return null;
        }
    }

}
