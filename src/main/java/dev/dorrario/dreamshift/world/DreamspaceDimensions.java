/*
 * Holds the fixed identifiers and registry keys of the two shared Dreamspace dimensions and their
 * spawn positions. Lookups for individual Dreamspace worlds are passed on to DreamspaceRegistry.
 * The level key, the level stem key and the dimension type key of the shared Dreamspace are all
 * built from the same identifier in different registries. The deep dimension defines only a level
 * key.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7924;

public final class DreamspaceDimensions {
    public static final String DREAMSPACE_PATH = "dreamspace";
    public static final String DEEP_DREAMSPACE_PATH = "deep_dreamspace";

    public static final class_2960 DREAMSPACE_ID = Dreamshift.id(DREAMSPACE_PATH);
    public static final class_5321<class_1937> DREAMSPACE_LEVEL = class_5321.method_29179(class_7924.field_41223, DREAMSPACE_ID);
    public static final class_5321<class_5363> DREAMSPACE_LEVEL_STEM = class_5321.method_29179(class_7924.field_41224, DREAMSPACE_ID);
    public static final class_2338 DREAMSPACE_SPAWN = new class_2338(0, 64, 0);

    public static final class_2960 DEEP_DREAMSPACE_ID = Dreamshift.id(DEEP_DREAMSPACE_PATH);
    public static final class_5321<class_1937> DEEP_DREAMSPACE_LEVEL = class_5321.method_29179(class_7924.field_41223, DEEP_DREAMSPACE_ID);
    public static final class_2338 DEEP_DREAMSPACE_SPAWN = new class_2338(0, 64, 0);

    public static final class_5321<class_2874> DREAMSPACE_TYPE = class_5321.method_29179(class_7924.field_41241, DREAMSPACE_ID);

    private DreamspaceDimensions() {
    }

    /**
     * Passes straight through to DreamspaceRegistry, so the per-world dimension naming rule lives
     * in that class.
     */
    public static class_5321<class_1937> dimensionKeyFor(class_2960 worldId) {
        return DreamspaceRegistry.dimensionKeyFor(worldId);
    }

    public static boolean isDreamspaceDimension(class_5321<class_1937> dimension) {
        return DreamspaceRegistry.isDreamspaceDimension(dimension);
    }

    /**
     * Compares bare identifiers instead of keys. It returns true for exactly the two shared
     * identifiers defined here and false for every per-world dimension id.
     */
    public static boolean isLegacySharedDimension(class_2960 dimensionId) {
        return DREAMSPACE_ID.equals(dimensionId) || DEEP_DREAMSPACE_ID.equals(dimensionId);
    }
}
