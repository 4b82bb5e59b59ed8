/*
 * Checks how dimension keys are recognised as dreamspaces and mapped back to world ids. Instance
 * keys built from a world id and a UUID lead back to that world, and instance paths that break the
 * expected shape are treated as plain ids. Keys in the dreamshiftcustom namespace count as
 * dreamspaces, while a plain dreamshift id counts only for a known world. The dim helper builds a
 * key straight from an id string, so any path can be fed to the registry.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

class DreamspaceRegistryTest {
    /**
     * Builds the key directly from a raw id string instead of going through
     * instanceDimensionKeyFor, so tests can hand-craft malformed instance paths.
     */
    private static class_5321<class_1937> dim(String id) {
        return class_5321.method_29179(class_7924.field_41223, new class_2960(id));
    }

    @Test
    void instanceKeysMapBackToTheirWorld() {
        class_2960 world = new class_2960("mymod", "caves/deep");
        class_5321<class_1937> instance = DreamspaceRegistry.instanceDimensionKeyFor(world, UUID.randomUUID());
        // The instance key lives in the dreamshift namespace even though the source world uses
        // mymod.
        assertEquals("dreamshift", instance.method_29177().method_12836());
        assertEquals(Optional.of(world), DreamspaceRegistry.worldIdFromDimension(instance));
        assertTrue(DreamspaceRegistry.isInstanceDimension(instance));
        assertTrue(DreamspaceRegistry.isDreamspaceDimension(instance));
    }

    @Test
    void malformedInstancePathsAreNotInstances() {
        String uuid = UUID.randomUUID().toString();
        // Each path breaks one part of the instances/namespace/world/uuid shape: a bad UUID, an
        // empty namespace, a missing world segment, and an empty UUID.
        for (String path : new String[] {"instances/ns/world/not-a-uuid", "instances//world/" + uuid,
                "instances/ns/" + uuid, "instances/ns/world/"}) {
            class_5321<class_1937> key = dim("dreamshift:" + path);
            assertFalse(DreamspaceRegistry.isInstanceDimension(key), path);
            // Such keys are not instances, yet worldIdFromDimension still returns the key's own
            // id, as it does for any other dreamshift-namespace key.
            assertEquals(Optional.of(key.method_29177()), DreamspaceRegistry.worldIdFromDimension(key), path);
        }
    }

    @Test
    void worldIdFromDimensionByNamespace() {
        assertEquals(Optional.of(new class_2960("dreamshiftcustom:my_world")),
                DreamspaceRegistry.worldIdFromDimension(dim("dreamshiftcustom:my_world")));
        assertEquals(Optional.of(new class_2960("dreamshift:alley")), DreamspaceRegistry.worldIdFromDimension(dim("dreamshift:alley")));
        // The vanilla overworld and both shared dreamspace levels yield no world id.
        assertEquals(Optional.empty(), DreamspaceRegistry.worldIdFromDimension(dim("minecraft:overworld")));
        assertEquals(Optional.empty(), DreamspaceRegistry.worldIdFromDimension(DreamspaceDimensions.DREAMSPACE_LEVEL));
        assertEquals(Optional.empty(), DreamspaceRegistry.worldIdFromDimension(DreamspaceDimensions.DEEP_DREAMSPACE_LEVEL));
    }

    @Test
    void dreamspaceDimensionsAreSharedCustomOrInstanceButPlainIdsOnlyWhenKnown() {
        assertTrue(DreamspaceDimensions.isDreamspaceDimension(DreamspaceDimensions.DREAMSPACE_LEVEL));
        assertTrue(DreamspaceDimensions.isDreamspaceDimension(DreamspaceDimensions.DEEP_DREAMSPACE_LEVEL));
        assertTrue(DreamspaceRegistry.isDreamspaceDimension(dim("dreamshiftcustom:anything")));
        // No world named not_discovered exists in this test, so a plain dreamshift id alone is not
        // a dreamspace, unlike anything in the dreamshiftcustom namespace.
        assertFalse(DreamspaceRegistry.isDreamspaceDimension(dim("dreamshift:not_discovered")));
        assertFalse(DreamspaceRegistry.isDreamspaceDimension(dim("minecraft:overworld")));
        // alley is not a legacy shared dimension, and its dimension key reuses its id unchanged.
        assertFalse(DreamspaceDimensions.isLegacySharedDimension(new class_2960("dreamshift:alley")));
        assertEquals(dim("dreamshift:alley"), DreamspaceDimensions.dimensionKeyFor(new class_2960("dreamshift:alley")));
    }
}
