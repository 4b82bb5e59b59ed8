/*
 * Tests how instance dimensions are created and removed at run time. Exposure is queued and takes
 * effect on the next server tick, while ensureCreated makes the level at once and records it as
 * created. removeIfCreated removes only levels on that record, and only while no player is on the
 * server. removeIfLoaded ignores the record but leaves field_25179 and the main dreamspace level
 * in place.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceDynamicDimensionsTest {
    @TempDir Path dir;
    MinecraftServer server;
    /**
     * Built per test instance, so every test gets a fresh UUID and instance key.
     */
    final class_5321<class_1937> instance = DreamspaceRegistry.instanceDimensionKeyFor(new class_2960("dreamshift:alley"), UUID.randomUUID());

    @BeforeEach
    void setUp() {
        Platform.setGameFolder(dir);
        server = new MinecraftServer(dir, 1L);
        // Reset in every test so that no created levels are remembered from an earlier test.
        DreamspaceDynamicDimensions.reset();
    }

    @Test
    void exposureIsDeferredToAServerTask() {
        DreamspaceDynamicDimensions.requestExposure(server, instance);
        assertNull(server.method_3847(instance));
        server.tickServer();
        assertNotNull(server.method_3847(instance));
    }

    @Test
    void onlyCreatedLevelsAreRemovedAndOnlyOnAnEmptyServer() {
        assertTrue(DreamspaceDynamicDimensions.ensureCreated(server, instance));
        class_3218 level = server.method_3847(instance);
        // The player joins the main level, not the instance, yet still keeps the instance from
        // being removed.
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        DreamspaceDynamicDimensions.removeIfCreated(level);
        assertSame(level, server.method_3847(instance));
        server.method_3760().remove(player);
        DreamspaceDynamicDimensions.removeIfCreated(level);
        assertNull(server.method_3847(instance));

        assertTrue(DreamspaceDynamicDimensions.ensureCreated(server, instance));
        // reset forgets that the level was created, so removeIfCreated then leaves it loaded.
        DreamspaceDynamicDimensions.reset();
        DreamspaceDynamicDimensions.removeIfCreated(server.method_3847(instance));
        assertNotNull(server.method_3847(instance));
        DreamspaceDynamicDimensions.removeIfLoaded(server.method_3847(instance));
        assertNull(server.method_3847(instance));
        for (class_5321<class_1937> kept : List.of(class_1937.field_25179, DreamspaceDimensions.DREAMSPACE_LEVEL)) {
            DreamspaceDynamicDimensions.removeIfLoaded(server.method_3847(kept));
            assertNotNull(server.method_3847(kept));
        }
    }
}
