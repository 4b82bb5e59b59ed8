/*
 * Runs a bare MinecraftServer and one joined player to test Complex Memory's sampling, its direct
 * recording calls, persistence across a restart, and the fidelity formulas. Each test gets a fresh
 * temporary game folder, ComplexMemory.init, a server and a block floor. The player joins at (8.5,
 * 64, 8.5) in chunk (0,0). Tests flip the shared enableComplexMemory flag off and back on around
 * steps that must be ignored.
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ComplexMemoryTest {
    static final UUID ID = new UUID(5, 5);
    @TempDir Path dir;
    MinecraftServer server;
    class_3222 player;

    @BeforeEach
    void start() {
        // The game folder is set and ComplexMemory initialised before the server is built, so that
        // the server starts with both in place.
        Platform.setGameFolder(dir);
        ComplexMemory.init();
        server = new MinecraftServer(dir, 1);
        class_3218 level = server.method_30002();
        // The floor runs from x -4 to 44 and z 4 to 12 at y 63, covering the join point and the
        // later move to x 40.5.
        for (int x = -4; x <= 44; x++) for (int z = 4; z <= 12; z++) level.method_8652(new class_2338(x, 63, z), class_2246.field_10161.method_9564(), 3);
        player = join();
    }

    /**
     * Builds a player with the fixed ID, adds it to the server's player list and places it in
     * chunk (0,0); it is called again to test a rejoin.
     */
    class_3222 join() {
        class_3222 joined = new class_3222(server, server.method_30002(), new GameProfile(ID, "Alex"));
        server.method_3760().placeNewPlayer(joined);
        joined.method_5814(8.5, 64, 8.5);
        return joined;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tickServer();
    }

    @Test
    void samplingCountsPresenceAndVisitsPerChunk() {
        ticks(40);
        PlayerBehavioralProfile profile = ComplexProfileStorage.get(server).find(ID).orElseThrow();
        // 40 ticks give 2 samples, one per 20 ticks, and a single visit to the home chunk with all
        // 40 ticks of presence.
        assertEquals(2, profile.observationSamples());
        assertEquals(1, profile.chunkVisits());
        MemoryHeatmap home = ComplexHeatmapStorage.get(server.method_30002()).get(new class_1923(0, 0));
        assertEquals(1, home.visits());
        assertEquals(40, home.presenceTicks());
        // x 40.5 lies in chunk 2 (40 / 16 = 2), so the next sample counts a new visit there.
        player.method_5814(40.5, 64, 8.5);
        ticks(20);
        assertEquals(2, profile.chunkVisits());
        assertEquals(1, ComplexHeatmapStorage.get(server.method_30002()).get(new class_1923(2, 0)).visits());
        server.method_3760().remove(player);
        // A rejoin counts a fresh visit even though the player returns to the home chunk seen
        // before.
        player = join();
        ticks(20);
        assertEquals(3, profile.chunkVisits());
        DreamshiftConfig.get().enableComplexMemory = false;
        ticks(40);
        DreamshiftConfig.get().enableComplexMemory = true;
        // 2 + 1 + 1 samples from the enabled runs; the 40 ticks with memory turned off add none.
        assertEquals(4, profile.observationSamples());
    }

    @Test
    void blockEditsReachTheProfileAndTheEditedChunkAndPersist() throws Exception {
        // x -20 falls in chunk -2, since chunk coordinates round down, so the edits go to (-2, 0).
        ComplexMemory.recordBlockBroken(player, new class_2338(-20, 64, 3), class_2246.field_10161.method_9564(), class_1799.field_8037);
        ComplexMemory.recordBlockPlaced(player, new class_2338(-20, 64, 3), class_2246.field_10161.method_9564());
        PlayerBehavioralProfile profile = ComplexMemory.profile(player);
        assertEquals(1, profile.blocksBroken());
        assertEquals(1, profile.blocksPlaced());
        assertEquals("minecraft:oak_planks", profile.preferredTool());
        MemoryHeatmap edited = ComplexHeatmapStorage.get(server.method_30002()).get(new class_1923(-2, 0));
        assertEquals(2, edited.modifications());
        assertEquals(1, edited.placements());
        // No ticks ran, so the home chunk has no heatmap entry at all.
        assertNull(ComplexHeatmapStorage.get(server.method_30002()).get(new class_1923(0, 0)));
        DreamshiftConfig.get().enableComplexMemory = false;
        // With memory turned off the placement is dropped, and blocksPlaced stays at 1.
        ComplexMemory.recordBlockPlaced(player, new class_2338(0, 64, 0), class_2246.field_10161.method_9564());
        DreamshiftConfig.get().enableComplexMemory = true;
        assertEquals(1, profile.blocksPlaced());

        // Stopping the first server lets a second one, built on the same folder, read back the
        // profile and heatmap.
        server.stop();
        MinecraftServer restarted = new MinecraftServer(dir, 1);
        assertEquals(1, ComplexProfileStorage.get(restarted).find(ID).orElseThrow().blocksPlaced());
        assertEquals(2, ComplexHeatmapStorage.get(restarted.method_30002()).get(new class_1923(-2, 0)).modifications());
    }

    @Test
    void fidelityGrowsWithHistoryAndAveragedWorldMemoryAndBlendsLocalFamiliarity() {
        // A player with no profile has fidelity 0.0.
        assertEquals(0.0, MemoryFidelity.forPlayer(server, new UUID(9, 9)));
        PlayerBehavioralProfile profile = ComplexProfileStorage.get(server).getOrCreate(ID);
        for (int i = 0; i < 5000; i++) profile.recordSample(true, false, i);
        double historyOnly = MemoryFidelity.forPlayer(server, ID);
        // History alone: 5000 samples give 0.92 * 0.5 * (1 - e^(-5000/2400)).
        assertEquals(0.92 * 0.5 * (1 - Math.exp(-5000 / 2400.0)), historyOnly, 1e-9);
        ComplexHeatmapStorage.get(server.method_30002()).getOrCreate(new class_1923(0, 0)).recordPresence(ID, 20 * 75_000, true, 0, 64);
        double withMemory = MemoryFidelity.forPlayer(server, ID);
        long levels = java.util.stream.StreamSupport.stream(server.method_3738().spliterator(), false).count();
        // The world-memory term, 0.92 * 0.3 * (1 - e^(-75012/75000)), is divided by the number of
        // server levels, so it is an average across all of them.
        assertEquals(historyOnly + 0.92 * 0.3 * (1 - Math.exp(-75_012 / 75_000.0)) / levels, withMemory, 1e-9);
        // Local familiarity blends 0.7 of the fidelity with a bonus of 0.3 in the chunk where the
        // memory sits; at (3,3) no bonus is added.
        assertEquals(0.7 * withMemory + 0.3, MemoryFidelity.at(server.method_30002(), ID, new class_1923(0, 0)), 1e-9);
        assertEquals(0.7 * withMemory, MemoryFidelity.at(server.method_30002(), ID, new class_1923(3, 3)), 1e-9);
    }
}
