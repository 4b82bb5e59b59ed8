/*
 * Immutable value holder for one scene definition: an id, the structure to place, spawn and exit
 * positions, an ambience location, a fog preset name, a selection weight and an enabled flag. All
 * fields are final and set once in the constructor, which does no validation of its own.
 */
package dev.dorrario.dreamshift.scene;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

public final class DreamspaceScene {
    private final class_2960 id;
    private final class_2960 structureId;
    private final class_2338 spawnPos;
    /**
     * May be null, because the loader passes null when the JSON has no exitPos member.
     */
    private final class_2338 exitPos;
    private final class_2960 ambience;
    private final String fogPreset;
    /**
     * The loader rejects negative values, while zero keeps the scene loadable but leaves it out of
     * weighted random picks.
     */
    private final int weight;
    private final boolean enabled;

    public DreamspaceScene(
            class_2960 id,
            class_2960 structureId,
            class_2338 spawnPos,
            class_2338 exitPos,
            class_2960 ambience,
            String fogPreset,
            int weight,
            boolean enabled
    ) {
        this.id = id;
        this.structureId = structureId;
        this.spawnPos = spawnPos;
        this.exitPos = exitPos;
        this.ambience = ambience;
        this.fogPreset = fogPreset;
        this.weight = weight;
        this.enabled = enabled;
    }

    public class_2960 id() {
        return id;
    }

    public class_2960 structureId() {
        return structureId;
    }

    public class_2338 spawnPos() {
        return spawnPos;
    }

    public class_2338 exitPos() {
        return exitPos;
    }

    public class_2960 ambience() {
        return ambience;
    }

    public String fogPreset() {
        return fogPreset;
    }

    public int weight() {
        return weight;
    }

    public boolean enabled() {
        return enabled;
    }
}
