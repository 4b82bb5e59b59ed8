/*
 * Checks the position helpers used when moving a player: where the standing platform goes and what
 * it clears, how a safe return spot is found in the target column or in nearby ones, and how a
 * player position is shifted into free space. Each test starts from the overworld of a new server.
 * solid places one block and floor lays a square of blocks at y 64.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceSafetyTest {
    @TempDir Path dir;
    class_3218 level;
    class_3222 player;

    @BeforeEach
    void setUp() {
        MinecraftServer server = new MinecraftServer(dir, 1L);
        level = server.method_30002();
        player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Sleeper"));
    }

    private void solid(int x, int y, int z) {
        level.method_8501(new class_2338(x, y, z), class_2246.field_10360.method_9564());
    }

    private void floor(int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) solid(x, 64, z);
    }

    private Optional<class_243> safeReturn(double x, double y, double z) {
        return DreamspaceSafety.findSafeReturnPosition(level, player, new class_243(x, y, z));
    }

    @Test
    void platformSitsBelowTheFeetWithinBuildLimits() {
        // The centre goes one block below the feet and is clamped so it stays between y -63 and
        // 317 in this world: -200 becomes -63 and 400 becomes 317.
        assertEquals(new class_2338(3, 63, 5), DreamspaceSafety.resolvePlatformCenter(level, new class_2338(3, 64, 5)));
        assertEquals(new class_2338(3, -63, 5), DreamspaceSafety.resolvePlatformCenter(level, new class_2338(3, -200, 5)));
        assertEquals(new class_2338(3, 317, 5), DreamspaceSafety.resolvePlatformCenter(level, new class_2338(3, 400, 5)));
        // A block over the platform edge shows that ensurePlatform fills a 5 by 5 area at y 63 and
        // clears the layer above it, leaving x 3 untouched.
        solid(2, 64, 2);
        DreamspaceSafety.ensurePlatform(level, new class_2338(0, 63, 0));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            assertFalse(level.method_8320(new class_2338(x, 63, z)).method_26215());
            assertTrue(level.method_8320(new class_2338(x, 64, z)).method_26215());
        }
        assertTrue(level.method_8320(new class_2338(3, 63, 0)).method_26215());
    }

    @Test
    void safeReturnNeedsGroundAndPrefersTheTargetColumn() {
        floor(5);
        // With the floor at 64, a spot at y 65 is kept exactly, and a target in the air at 90.5
        // drops to the ground with x and z unchanged.
        assertEquals(Optional.of(new class_243(0.3, 65, 0.5)), safeReturn(0.3, 65, 0.5));
        assertEquals(Optional.of(new class_243(0.3, 65, 0.5)), safeReturn(0.3, 90.5, 0.5));
        // Even a y of 500 resolves to the floor in the same column.
        assertEquals(Optional.of(new class_243(0.5, 65, 0.5)), safeReturn(0.5, 500, 0.5));
        solid(1, 65, 1);
        solid(1, 66, 1);
        // Blocks at 65 and 66 in the target column push the spot up on top of them to y 67 instead
        // of moving it to another column.
        assertEquals(Optional.of(new class_243(1.5, 67, 1.5)), safeReturn(1.5, 65, 1.5));
        // A NaN coordinate yields empty.
        assertEquals(Optional.empty(), safeReturn(Double.NaN, 65, 0.5));
    }

    @Test
    void safeReturnSearchesNearbyColumnsThenGivesUp() {
        floor(1);
        // Column 0,0 is filled up to the top, so the search moves to the neighbouring column at
        // -0.5, -0.5, which stands on the floor at 64.
        for (int y = 65; y < level.method_31600(); y++) solid(0, y, 0);
        assertEquals(Optional.of(new class_243(-0.5, 65, -0.5)), safeReturn(0.5, 70, 0.5));
        // At 40.5, 40.5 no column within the search range has ground, so the search gives up with
        // empty.
        assertEquals(Optional.empty(), safeReturn(40.5, 70, 40.5));
    }

    @Test
    void safePlayerPositionNeedsOnlyRoomAndFallsBackToTheTarget() {
        class_243 air = new class_243(0.5, 70.6, 3.5);
        // In open air with no ground below, y 70.6 simply drops to the block height 70, because
        // only room is needed.
        assertEquals(new class_243(0.5, 70, 3.5), DreamspaceSafety.resolveSafePlayerPosition(level, player, air));
        solid(0, 70, 3);
        solid(0, 71, 3);
        // Blocks at 70 and 71 push the player up to 72, the next free height.
        assertEquals(new class_243(0.5, 72, 3.5), DreamspaceSafety.resolveSafePlayerPosition(level, player, air));
        for (int x = -5; x <= 5; x++) for (int y = 60; y <= 82; y++) for (int z = -2; z <= 8; z++) solid(x, y, z);
        // When every spot in the searched box is solid, the very same vector object passed in is
        // returned.
        assertSame(air, DreamspaceSafety.resolveSafePlayerPosition(level, player, air));
    }
}
