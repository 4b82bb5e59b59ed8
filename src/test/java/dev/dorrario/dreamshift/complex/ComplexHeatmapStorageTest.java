/*
 * Tests ComplexHeatmapStorage: how hot chunks group into regions, how heat is normalised, how
 * chunks are evicted past the configured limit, and how regions are weighted and drawn. Chunks are
 * fed through getOrCreate and recordPresence with fixed player ids and game times, so the expected
 * heats and orders are repeatable. The eviction test changes the shared static config and puts it
 * back in a finally block, so other tests see the usual limit of 1024.
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ComplexHeatmapStorageTest {
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2);

    @BeforeAll
    static void config(@TempDir Path dir) {
        // Set once before any test so that everything the storage and DreamshiftConfig resolve
        // from the game folder lands in a temporary folder.
        Platform.setGameFolder(dir);
    }

    /**
     * Helper: one presence record with the flag set to true, game time 0 and height 70, so only
     * the tick count and player differ between calls.
     */
    static void dwell(ComplexHeatmapStorage storage, int x, int z, UUID player, int ticks) {
        storage.getOrCreate(new class_1923(x, z)).recordPresence(player, ticks, true, 0, 70);
    }

    @Test
    void hotChunksJoinFourNeighbourRegionsHottestFirst() {
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        // Layout: (0,0) through (3,0) form a row with (4,1) off to the side; (1,0) gets the most
        // time, mostly from B.
        dwell(storage, 0, 0, A, 1600);
        dwell(storage, 1, 0, B, 4000);
        dwell(storage, 1, 0, A, 20);
        dwell(storage, 2, 0, A, 1580);
        dwell(storage, 3, 0, A, 2000);
        dwell(storage, 4, 1, B, 1600);
        List<RememberedRegion> regions = storage.getHottestRegions(10);
        // Three regions are expected. (0,0) and (1,0) join into the first, while (2,0) stays out
        // of every region even though it touches (1,0).
        assertEquals(3, regions.size());
        RememberedRegion first = regions.get(0);
        assertEquals(2, first.chunkCount());
        assertEquals(622, first.totalHeat());
        assertTrue(first.contains(new class_1923(0, 0)) && !first.contains(new class_1923(2, 0)));
        // (1,0) is expected as the representative, and B as the dominant player from B's 4000
        // ticks there against A's 20.
        assertEquals(new class_1923(1, 0), first.representativeChunk());
        assertEquals(B, first.dominantPlayer());
        assertEquals(220, regions.get(1).totalHeat());
        // The argument caps how many regions come back; 0 gives an empty list.
        assertEquals(2, storage.getHottestRegions(2).size());
        assertEquals(List.of(), storage.getHottestRegions(0));
        // Region ids are matched without regard to case.
        assertEquals(first.id(), storage.getRegion(first.id().toUpperCase()).orElseThrow().id());
        assertEquals(first.id(), storage.regionContaining(new class_1923(0, 0)).orElseThrow().id());
        assertTrue(storage.regionContaining(new class_1923(2, 0)).isEmpty());
    }

    @Test
    void heatIsLogNormalisedAndZeroForUnseenChunks() {
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        dwell(storage, 0, 0, A, 20 * 2499);
        dwell(storage, 5, 5, A, 20 * 37);
        // The hottest chunk normalises to exactly 1.0, a chunk with far less time is expected near
        // 0.5, and a chunk never recorded reads 0.0.
        assertEquals(1.0, storage.getHeat(new class_1923(0, 0)), 1e-9);
        assertEquals(0.5, storage.getHeat(new class_1923(5, 5)), 0.01);
        assertEquals(0.0, storage.getHeat(new class_1923(9, 9)));
    }

    @Test
    void evictsColdestThenLeastRecentlyTouchedBeyondTheLimit() {
        // The limit lives in the shared static config, hence the finally block that restores 1024.
        DreamshiftConfig.get().complexMaxRememberedChunks = 2;
        try {
            ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
            // (1,0) and (2,0) are equally cold at 100 ticks, but (2,0) was touched at game time 9
            // and (1,0) at time 1. (1,0) is therefore the one trimmed, leaving (0,0) and (2,0).
            storage.getOrCreate(new class_1923(0, 0)).recordPresence(A, 400, false, 1, 64);
            storage.getOrCreate(new class_1923(1, 0)).recordPresence(A, 100, false, 1, 64);
            storage.getOrCreate(new class_1923(2, 0)).recordPresence(A, 100, false, 9, 64);
            // Saved before trimming, so the tag still holds all three chunks.
            class_2487 saved = storage.method_75(new class_2487());
            storage.trimToLimit();
            assertEquals(2, storage.rememberedChunkCount());
            assertNull(storage.get(new class_1923(1, 0)));
            DreamshiftConfig.get().complexMaxRememberedChunks = 1;
            // Loading applies the limit in force at that moment (1), so only the hottest chunk
            // (0,0) survives, with an expected heat of 20 from its 400 ticks.
            ComplexHeatmapStorage loaded = ComplexHeatmapStorage.load(saved);
            assertEquals(1, loaded.rememberedChunkCount());
            assertEquals(20, loaded.get(new class_1923(0, 0)).heat());
        } finally {
            DreamshiftConfig.get().complexMaxRememberedChunks = 1024;
        }
    }

    @Test
    void selectionWeightsHeatByConfidenceAndThePlayersShare() {
        RememberedRegion region = new RememberedRegion("r", new class_1923(0, 0), new class_1923(0, 0), new class_1923(0, 0),
                64, 1.0, 1.0, 200, 1, A, Set.of(0L), Map.of(A, 100L, B, 100L));
        // A holds 100 of the 200 contribution and gets 275; null or a player who is not in the map
        // gets the plain 200. With confidence 0.0 and no contributions, the weight for A drops to
        // 90.
        assertEquals(275.0, region.selectionWeight(A), 1e-9);
        assertEquals(200.0, region.selectionWeight(null), 1e-9);
        assertEquals(200.0, region.selectionWeight(new UUID(9, 9)), 1e-9);
        RememberedRegion unsure = new RememberedRegion("u", new class_1923(0, 0), new class_1923(0, 0), new class_1923(0, 0),
                64, 1.0, 0.0, 200, 1, null, Set.of(0L), Map.of());
        assertEquals(90.0, unsure.selectionWeight(A), 1e-9);
    }

    @Test
    void selectRegionFavoursHeatAndThePlayersOwnRegionsUnlessUniform() {
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        // With no chunks recorded, no region can be drawn.
        assertTrue(storage.selectRegion(class_5819.method_43049(1), A, false).isEmpty());
        dwell(storage, 0, 0, A, 20000);
        dwell(storage, 10, 10, B, 4000);
        class_1923 hot = new class_1923(0, 0);
        // One seeded random is shared by all three calls in a fixed order, so the counts are
        // repeatable.
        class_5819 random = class_5819.method_43049(42);
        long weighted = 0, biased = 0, uniform = 0;
        for (int i = 0; i < 400; i++) {
            if (storage.selectRegion(random, null, false).orElseThrow().contains(hot)) weighted++;
            if (storage.selectRegion(random, B, false).orElseThrow().contains(hot)) biased++;
            if (storage.selectRegion(random, null, true).orElseThrow().contains(hot)) uniform++;
        }
        // Weighted draws mostly hit the hot region, while B's bias toward its own region at
        // (10,10) lowers that share. Uniform draws ignore heat and should land near half of the
        // 400.
        assertTrue(weighted > 300 && biased < weighted && uniform > 150 && uniform < 250, weighted + " " + biased + " " + uniform);
    }
}
