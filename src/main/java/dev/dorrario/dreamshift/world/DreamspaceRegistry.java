/*
 * Translates between Dreamspace world ids and dimension keys, and decides which dimensions count
 * as Dreamspaces. A shared world's dimension key reuses the world id itself. An instance key
 * encodes the world's namespace, path and a slippage UUID under the instances/ path, which
 * worldIdFromInstanceDimension parses back. Known-world checks are delegated to
 * DreamspaceWorldManager.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class DreamspaceRegistry {
    private static final String INSTANCE_PREFIX = "instances/";

    private DreamspaceRegistry() {
    }

    /**
     * The key keeps the world id's namespace and path, so worldIdFromDimension can return the
     * location unchanged.
     */
    public static class_5321<class_1937> dimensionKeyFor(class_2960 worldId) {
        return class_5321.method_29179(class_7924.field_41223, worldId);
    }

    public static class_5321<class_1937> dimensionKeyFor(DreamspaceWorld world) {
        return dimensionKeyFor(world.id());
    }

    /**
     * Builds the path instances/<namespace>/<path>/<uuid>; e.g. world id a:b with slippage id U
     * gives instances/a/b/U.
     */
    public static class_5321<class_1937> instanceDimensionKeyFor(class_2960 worldId, UUID slippageId) {
        return class_5321.method_29179(
                class_7924.field_41223,
                Dreamshift.id(INSTANCE_PREFIX + worldId.method_12836() + "/" + worldId.method_12832() + "/" + slippageId)
        );
    }

    /**
     * Legacy shared dimensions yield empty here, though isDreamspaceDimension counts them.
     * dreamshiftcustom ids come back unchanged with no known-world check. dreamshift instance
     * paths give their embedded world id, and other dreamshift paths are returned as they are.
     */
    public static Optional<class_2960> worldIdFromDimension(class_5321<class_1937> dimension) {
        class_2960 location = dimension.method_29177();
        if ("dreamshiftcustom".equals(location.method_12836())) {
            return Optional.of(location);
        }
        if (!"dreamshift".equals(location.method_12836())) {
            return Optional.empty();
        }
        if (DreamspaceDimensions.isLegacySharedDimension(location)) {
            return Optional.empty();
        }
        Optional<class_2960> instanceWorldId = worldIdFromInstanceDimension(location);
        if (instanceWorldId.isPresent()) {
            return instanceWorldId;
        }
        return Optional.of(location);
    }

    /**
     * Only plain dreamshift paths must also be a known world; legacy, dreamshiftcustom and
     * well-formed instance dimensions pass without that check.
     */
    public static boolean isDreamspaceDimension(class_5321<class_1937> dimension) {
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.method_29177())) {
            return true;
        }
        if ("dreamshiftcustom".equals(dimension.method_29177().method_12836())) {
            return true;
        }
        Optional<class_2960> instanceWorldId = worldIdFromInstanceDimension(dimension.method_29177());
        if (instanceWorldId.isPresent()) {
            return true;
        }
        return "dreamshift".equals(dimension.method_29177().method_12836())
                && isKnownWorldId(dimension.method_29177());
    }

    public static boolean isInstanceDimension(class_5321<class_1937> dimension) {
        return worldIdFromInstanceDimension(dimension.method_29177()).isPresent();
    }

    public static boolean isKnownWorldId(class_2960 worldId) {
        return DreamspaceWorldManager.isKnownWorld(worldId);
    }

    public static Set<class_2960> knownWorldIds() {
        return DreamspaceWorldManager.knownWorldIds();
    }

    /**
     * Parses dreamshift:instances/<namespace>/<path>/<uuid>. The first slash after the prefix ends
     * the namespace and the last one starts the UUID, so the world path may contain slashes; e.g.
     * remainder a/b/c/U gives namespace a and path b/c. The guard rejects a missing or empty
     * namespace, a single slash or an empty path, and an empty UUID.
     */
    private static Optional<class_2960> worldIdFromInstanceDimension(class_2960 dimensionId) {
        if (!"dreamshift".equals(dimensionId.method_12836())) {
            return Optional.empty();
        }

        String path = dimensionId.method_12832();
        if (!path.startsWith(INSTANCE_PREFIX)) {
            return Optional.empty();
        }

        String remainder = path.substring(INSTANCE_PREFIX.length());
        int namespaceEnd = remainder.indexOf('/');
        int uuidStart = remainder.lastIndexOf('/');
        if (namespaceEnd <= 0 || uuidStart <= namespaceEnd + 1 || uuidStart >= remainder.length() - 1) {
            return Optional.empty();
        }

        String namespace = remainder.substring(0, namespaceEnd);
        String worldPath = remainder.substring(namespaceEnd + 1, uuidStart);
        String uuid = remainder.substring(uuidStart + 1);
        try {
            // Parsed only to validate; a malformed UUID makes the dimension a non-instance.
            UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }

        return Optional.of(new class_2960(namespace, worldPath));
    }
}
