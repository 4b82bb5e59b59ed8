/*
 * Defines three entity types as deferred suppliers in the "dreamshift" entity-type registry, and
 * in init submits them and attaches attribute factories to two of them. Each builder takes a
 * constructor reference and a category, then a chain of settings, and finally a string id built
 * from the same path it is registered under. DREAMSPACE_CEILING_LEG gets no attribute registration
 * here, unlike the other two. init must run before calling get() on any of these suppliers.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_7924;

public final class ModEntityTypes {
    /**
     * Passed to method_27299 for the ceiling leg, where the other two types pass small literals (8
     * and 10). That gives this one entity a value of 256, far larger than the others.
     */
    private static final int DISTANT_SCRIPTED_ENTITY_TRACKING_RANGE = 256;
    private static final DeferredRegister<class_1299<?>> ENTITY_TYPES =
            DeferredRegister.create("dreamshift", class_7924.field_41266);

    public static final RegistrySupplier<class_1299<DreamspaceObserverEntity>> DREAMSPACE_OBSERVER =
            ENTITY_TYPES.register(
                    "dreamspace_observer",
                    () ->
                            class_1299.class_1300.method_5903(DreamspaceObserverEntity::new, class_1311.field_17715)
                                    .method_17687(0.6F, 1.8F)
                                    .method_27299(8)
                                    .method_27300(2)
                                    .method_5905(Dreamshift.id("dreamspace_observer").toString()));
    public static final RegistrySupplier<class_1299<DreamspaceCeilingLegEntity>> DREAMSPACE_CEILING_LEG =
            ENTITY_TYPES.register(
                    "dreamspace_ceiling_leg",
                    () ->
                            class_1299.class_1300.method_5903(DreamspaceCeilingLegEntity::new, class_1311.field_17715)
                                    .method_17687(0.2F, 0.2F)
                                    .method_27299(DISTANT_SCRIPTED_ENTITY_TRACKING_RANGE)
                                    .method_27300(1)
                                    .method_5905(Dreamshift.id("dreamspace_ceiling_leg").toString()));
    public static final RegistrySupplier<class_1299<StillLifeEntity>> STILL_LIFE =
            ENTITY_TYPES.register(
                    "still_life",
                    () ->
                            class_1299.class_1300.method_5903(StillLifeEntity::new, class_1311.field_6302)
                                    .method_17687(0.6F, 1.8F)
                                    .method_27299(10)
                                    .method_27300(2)
                                    .method_5905(Dreamshift.id("still_life").toString()));

    private ModEntityTypes() {
    }

    public static void init() {
        // Entity types are submitted first. The attribute calls take the RegistrySupplier rather
        // than a resolved type, and each createAttributes factory is tied to exactly one type.
        ENTITY_TYPES.register();
        EntityAttributeRegistry.register(
                DREAMSPACE_OBSERVER,
                DreamspaceObserverEntity::createAttributes);
        EntityAttributeRegistry.register(
                STILL_LIFE,
                StillLifeEntity::createAttributes);
    }
}
