/*
 * Enforces the Dreamspace entity rules by cancelling entity-add events in Dreamspace levels and by
 * telling spawn-rule checks when to block.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

/**
 * Decides which entities may enter a dreamspace dimension.
 *
 * <p>Unless NPC spawning is enabled in the config, only players, the mod's own
 * dreamspace entities and a small vanilla allowlist are permitted. Anything
 * else is rejected at the {@link EntityEvent#ADD} hook so it never enters the
 * level.
 */
public final class DreamspaceEntityPolicy {
    /**
     * Vanilla types admitted alongside players and the mod's own types; Set.of throws at class
     * load if any entry is repeated.
     */
    private static final Set<class_1299<?>> ALLOWED_DREAMSPACE_ENTITIES = Set.of(
            class_1299.field_6131,
            class_1299.field_6052,
            class_1299.field_6043,
            class_1299.field_28401,
            class_1299.field_6045
    );

    private DreamspaceEntityPolicy() {
    }

    public static void init() {
        EntityEvent.ADD.register((entity, level) -> {
            if (!DreamspaceDimensions.isDreamspaceDimension(level.method_27983())) {
                return EventResult.pass();
            }

            // interruptFalse cancels the add; levels outside Dreamspace always pass.
            return isAllowedInDreamspace(entity)
                    ? EventResult.pass()
                    : EventResult.interruptFalse();
        });
    }

    private static boolean isAllowedInDreamspace(class_1297 entity) {
        // The config flag is checked first, so when it is on every entity is admitted and no type
        // is checked.
        return DreamshiftConfig.get().allowDreamspaceNpcSpawning
                || entity instanceof class_1657
                || entity.method_5864() == ModEntityTypes.DREAMSPACE_OBSERVER.get()
                || entity.method_5864() == ModEntityTypes.DREAMSPACE_CEILING_LEG.get()
                || entity.method_5864() == ModEntityTypes.STILL_LIFE.get()
                || ALLOWED_DREAMSPACE_ENTITIES.contains(entity.method_5864());
    }

    /**
     * True only in a Dreamspace level with NPC spawning enabled and one of the four spawn types
     * listed below. With the flag off this is false, and entities not on the list are refused by
     * the ADD hook instead.
     */
    public static boolean shouldBlockSpawnRules(class_5425 level, class_3730 spawnType) {
        return DreamspaceDimensions.isDreamspaceDimension(level.method_8410().method_27983())
                && DreamshiftConfig.get().allowDreamspaceNpcSpawning
                && isNaturalDreamspaceSpawn(spawnType);
    }

    private static boolean isNaturalDreamspaceSpawn(class_3730 spawnType) {
        return spawnType == class_3730.field_16459
                || spawnType == class_3730.field_16472
                || spawnType == class_3730.field_16474
                || spawnType == class_3730.field_16527;
    }
}
