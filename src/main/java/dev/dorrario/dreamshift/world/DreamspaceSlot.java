/*
 * Pairs each of the two dreamspace dimensions with the level key, id and default spawn taken from
 * DreamspaceDimensions. fromDimension maps a level key back to its slot, and other switches
 * between the pair.
 */
package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

public enum DreamspaceSlot {
    PRIMARY(DreamspaceDimensions.DREAMSPACE_LEVEL, DreamspaceDimensions.DREAMSPACE_ID, DreamspaceDimensions.DREAMSPACE_SPAWN),
    DEEP(DreamspaceDimensions.DEEP_DREAMSPACE_LEVEL, DreamspaceDimensions.DEEP_DREAMSPACE_ID, DreamspaceDimensions.DEEP_DREAMSPACE_SPAWN);

    private final class_5321<class_1937> levelKey;
    private final class_2960 dimensionId;
    private final class_2338 defaultSpawn;

    DreamspaceSlot(
        class_5321<class_1937> levelKey,
        class_2960 dimensionId,
        class_2338 defaultSpawn
    ) {
        this.levelKey = levelKey;
        this.dimensionId = dimensionId;
        this.defaultSpawn = defaultSpawn;
    }

    public class_5321<class_1937> levelKey() {
        return levelKey;
    }

    public class_2960 dimensionId() {
        return dimensionId;
    }

    public class_2338 defaultSpawn() {
        return defaultSpawn;
    }

    /**
     * Derived on each call from dimensionId via method_12832 rather than stored.
     */
    public String memoryKey() {
        return dimensionId.method_12832();
    }

    /**
     * With exactly two constants this toggles: PRIMARY gives DEEP, and DEEP gives PRIMARY.
     */
    public DreamspaceSlot other() {
        return this == PRIMARY ? DEEP : PRIMARY;
    }

    /**
     * Linear search comparing levelKey with equals; any key owned by neither slot gives empty.
     */
    public static Optional<DreamspaceSlot> fromDimension(class_5321<class_1937> dimension) {
        for (DreamspaceSlot slot : values()) {
            if (slot.levelKey.equals(dimension)) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }
}
