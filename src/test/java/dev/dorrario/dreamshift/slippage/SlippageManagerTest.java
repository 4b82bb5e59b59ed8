/*
 * Tests face placement and bookkeeping on a single shared server: a floor with one test wall per z
 * row, one player standing on it, and the manager initialised once. The candidate scanner's
 * diagnose names why a wall block is refused, and each row is built to give one named reason.
 * Other tests add faces directly and check validation, the per-chunk limit, state and intensity
 * updates, the nearby lookup and natural spawn timing. Config is reloaded before each test, and
 * every face left in the level is removed after it.
 */
package dev.dorrario.dreamshift.slippage;

import static dev.dorrario.dreamshift.slippage.SlippageCandidateScanner.CandidateRejectReason.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlippageManagerTest {
    /**
     * Upper block of the valid two-block wall in row z 0.
     */
    private static final class_2338 WALL_TOP = new class_2338(2, 65, 0);
    private static final class_2350 WEST = class_2350.field_11039;

    @TempDir
    static Path dir;
    static MinecraftServer server;
    static class_3218 level;
    static class_3222 player;
    DreamshiftConfig config;

    @BeforeAll
    static void startServer() {
        Platform.setGameFolder(dir);
        server = new MinecraftServer(dir, 1L);
        level = server.method_30002();
        // A stone floor at y 63 with two-high walls standing on it at x 2, one per test row (z).
        for (int x = -1; x <= 4; x++) {
            // The floor spans x -1 to 4 and z -1 to 11, under every row's wall and the space in
            // front of it.
            for (int z = -1; z <= 11; z++) set(x, 63, z, class_2246.field_10360);
        }
        set(2, 64, 0, class_2246.field_10360);
        set(2, 65, 0, class_2246.field_10360);
        // Rows: z 0 is a clean wall two high; z 2 stands three high; z 4 has field_10181 on top; z
        // 6 adds a block at x 1 in front of its top; z 8 has field_9983 on top; z 10 has only a
        // top block with air below it.
        for (int y = 64; y <= 66; y++) set(2, y, 2, class_2246.field_10360);
        set(2, 64, 4, class_2246.field_10360);
        set(2, 65, 4, class_2246.field_10181);
        set(2, 64, 6, class_2246.field_10360);
        set(2, 65, 6, class_2246.field_10360);
        set(1, 65, 6, class_2246.field_10360);
        set(2, 64, 8, class_2246.field_10360);
        set(2, 65, 8, class_2246.field_9983);
        set(2, 65, 10, class_2246.field_10360);
        // The single player stands on the floor in chunk 0, 0 for every test.
        player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(player);
        player.method_5814(0.5, 64.0, 0.5);
        SlippageManager.init();
    }

    private static void set(int x, int y, int z, class_2248 block) {
        level.method_8501(new class_2338(x, y, z), block.method_9564());
    }

    @BeforeEach
    void resetConfig() {
        DreamshiftConfig.reload();
        config = DreamshiftConfig.get();
    }

    @AfterEach
    void removeFaces() {
        // Keys are copied first so that removing faces does not change the set being walked.
        for (UUID id : List.copyOf(SlippageSavedData.get(level).all().keySet())) {
            SlippageManager.removeFaceAfterGrace(server, class_1937.field_25179, id);
        }
    }

    private static SlippageFace add(class_2338 pos, SlippageState state) {
        // Every helper face uses WEST and PIXEL_SLIT.
        return SlippageManager.addFace(level, pos, WEST, SlippageType.PIXEL_SLIT, state, 0, 1.0f);
    }

    private static SlippageCandidateScanner.CandidateRejectReason reason(int y, int z, class_2350 face) {
        // Always probes x 2, the wall column; a null reason means the block is accepted.
        return SlippageCandidateScanner.diagnose(level, new class_2338(2, y, z), face).reason();
    }

    @Test
    void wallFacesNeedAGroundedTwoBlockColumnWithAirInFront() {
        // Row z 0 at y 65 is accepted, while the face direction field_11036, the air above and the
        // lower block are each refused.
        assertNull(reason(65, 0, WEST));
        assertEquals(FACE_DIRECTION_UNSUPPORTED, reason(65, 0, class_2350.field_11036));
        assertEquals(BLOCK_IS_AIR, reason(66, 0, WEST));
        assertEquals(LOWER_COLUMN_FACE_BLOCKED, reason(64, 0, WEST));
        // On the three-high row, y 66 is refused as NOT_GROUND_ALIGNED, while y 65 on row z 0
        // passes.
        assertEquals(NOT_GROUND_ALIGNED, reason(66, 2, WEST));
        assertEquals(HAS_BLOCK_ENTITY, reason(65, 4, WEST));
        assertEquals(FACE_SIDE_BLOCKED, reason(65, 6, WEST));
        assertEquals(NOT_SOLID, reason(65, 8, WEST));
        assertEquals(LOWER_COLUMN_NOT_SOLID, reason(65, 10, WEST));
    }

    @Test
    void validationLeavesFacesInUnloadedChunks() {
        // (20, 70, 0) is air in a loaded chunk, so validation removes it; (1000, 70, 1000) is in a
        // chunk that is not loaded and stays.
        SlippageFace onAir = add(new class_2338(20, 70, 0), SlippageState.DORMANT_PIXEL);
        SlippageFace unloaded = add(new class_2338(1000, 70, 1000), SlippageState.DORMANT_PIXEL);
        // The return value is the number of faces removed, here 1.
        assertEquals(1, SlippageManager.validateNow(level));
        assertNull(SlippageManager.getFace(level, onAir.id()));
        assertNotNull(SlippageManager.getFace(level, unloaded.id()));
    }

    @Test
    void facesAreLimitedPerChunkUnlessBypassed() {
        assertNotNull(add(WALL_TOP, SlippageState.DORMANT_PIXEL));
        // Chunk 0, 0 already holds the face above, so a second face there is refused unless the
        // final argument is true.
        assertNull(add(new class_2338(2, 65, 2), SlippageState.DORMANT_PIXEL));
        assertNotNull(SlippageManager.addFace(level, new class_2338(2, 65, 2), WEST, SlippageType.PIXEL_SLIT,
                SlippageState.DORMANT_PIXEL, 0, 1.0f, null, true));
        // With faces disabled, even a position at x 40, in a chunk that holds no face, is refused.
        config.enableSlippageFaces = false;
        assertNull(add(new class_2338(40, 65, 0), SlippageState.DORMANT_PIXEL));
    }

    @Test
    void updatesIgnoreUnknownIdsAndUnchangedStatesAndClampIntensity() {
        SlippageFace face = add(WALL_TOP, SlippageState.DORMANT_PIXEL);
        assertNull(SlippageManager.updateState(level, UUID.randomUUID(), SlippageState.BREACHING));
        // Setting the state a face already has returns the same face object.
        assertSame(face, SlippageManager.updateState(level, face.id(), SlippageState.DORMANT_PIXEL));
        SlippageManager.updateIntensity(level, face.id(), 1.5f);
        // 1.5 is stored as 1.0.
        assertEquals(1.0f, SlippageManager.getFace(level, face.id()).intensity());
    }

    @Test
    void facesNearCoverASquareOfChunks() {
        // Chunk 4, 4 is the corner of the square of radius 4 around chunk 0, 0 and is found, while
        // chunks 5, 0 and 0, -5 lie one step outside.
        SlippageFace corner = SlippageManager.addFace(level, new class_2338(4 * 16, 70, 4 * 16), WEST,
                SlippageType.PIXEL_SLIT, SlippageState.DORMANT_PIXEL, 0, 1.0f);
        for (class_2338 outside : List.of(new class_2338(5 * 16, 70, 0), new class_2338(0, 70, -5 * 16))) {
            SlippageManager.addFace(level, outside, WEST, SlippageType.PIXEL_SLIT, SlippageState.DORMANT_PIXEL, 0, 1.0f);
        }
        assertEquals(List.of(corner), SlippageManager.facesNear(level, new class_2338(0, 70, 0), 4));
    }

    @Test
    void naturalSpawnRollsFromTheMinimumAndIsForcedAtTheMaximum() {
        config.enableFamiliarityTracking = false;
        config.slippageSpawnCheckIntervalTicks = 1;
        config.slippageSpawnMinimumEligibleTicks = 2;
        config.slippageSpawnMaximumEligibleTicks = 3;
        // The chance is so small that no roll is expected to pass, so the face on the third tick
        // is the one forced at the maximum of 3.
        config.slippageSpawnChance = 1e-12;
        SlippageSpawnTimerSavedData timers = SlippageSpawnTimerSavedData.get(server);
        server.tickServer();
        server.tickServer();
        // Two ticks make two eligible ticks, the minimum, with no face yet.
        assertEquals(2, timers.eligibleTicks(player.method_5667()));
        assertTrue(SlippageSavedData.get(level).all().isEmpty());
        server.tickServer();
        assertEquals(1, SlippageSavedData.get(level).all().size());
        // The forced spawn resets the counter to 0.
        assertEquals(0, timers.eligibleTicks(player.method_5667()));

        removeFaces();
        config.slippageSpawnChance = 1.0;
        server.tickServer();
        // After the reset only one tick has counted, below the minimum of 2, so even a chance of
        // 1.0 spawns nothing yet.
        assertTrue(SlippageSavedData.get(level).all().isEmpty());
        server.tickServer();
        SlippageFace spawned = SlippageSavedData.get(level).all().values().iterator().next();
        assertEquals(SlippageState.PORTAL_OPEN, spawned.state());
        // A naturally spawned face opens as PORTAL_OPEN on a spot the scanner accepts.
        assertNull(SlippageCandidateScanner.diagnose(level, spawned.pos(), spawned.face()).reason());
    }
}
