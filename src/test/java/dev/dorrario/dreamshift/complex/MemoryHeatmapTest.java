/*
 * Unit tests for a single MemoryHeatmap chunk record: how presence and edits feed its heat, region
 * score, per-player heat, last-touched time and representative height. They also cover the cap of
 * eight players, a save and load round trip, and how load treats negative counts, duplicate
 * players and empty entries. The record is built directly, with no server or level.
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class MemoryHeatmapTest {
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2);

    @Test
    void presenceAndEditsFeedHeatRegionScorePlayerHeatAndHeight() {
        MemoryHeatmap map = new MemoryHeatmap();
        // With nothing recorded yet, the representative height defaults to 64.
        assertEquals(64, map.representativeY());
        map.recordPresence(A, 100, true, 5, 70);
        map.recordPresence(A, 300, true, 3, 70);
        // The game times passed are 5, 3, 9, 2 and 4; lastTouchedGameTime is expected to be the
        // largest of them, 9, not the last one.
        map.recordModification(B, false, 9, 60);
        map.recordModification(B, false, 2, 60);
        map.recordModification(B, true, 4, 60);
        assertEquals(88, map.heat());
        assertEquals(143, map.regionScore());
        assertEquals(40, map.playerHeat(A));
        assertEquals(42, map.playerHeat(B));
        assertEquals(9, map.lastTouchedGameTime());
        assertEquals(68, map.representativeY());
        // A negative tick count leaves presenceTicks at 100 + 300 = 400, yet A's heat still moves
        // from 40 to 41.
        map.recordPresence(A, -50, false, 0, 70);
        assertEquals(400, map.presenceTicks());
        assertEquals(41, map.playerHeat(A));
    }

    @Test
    void keepsOnlyTheEightHottestPlayers() {
        MemoryHeatmap map = new MemoryHeatmap();
        // Player i dwells 20 * (i + 1) ticks, so heats run from 1 to 9. UUID(1,0), the coldest, is
        // the one dropped, and UUID(1,8), with 180 ticks, keeps 9.
        for (int i = 0; i < 9; i++) map.recordPresence(new UUID(1, i), 20 * (i + 1), false, 0, 64);
        assertEquals(8, map.playerContributions().size());
        assertEquals(0, map.playerHeat(new UUID(1, 0)));
        assertEquals(9, map.playerHeat(new UUID(1, 8)));
    }

    @Test
    void saveAndLoadRoundTrip() {
        MemoryHeatmap map = new MemoryHeatmap();
        // A negative height is included so that the round trip also covers Y values below zero.
        map.recordPresence(A, 200, true, 40, -20);
        map.recordModification(B, true, 50, 10);
        MemoryHeatmap loaded = MemoryHeatmap.load(map.save());
        assertEquals(map.heat(), loaded.heat());
        assertEquals(map.regionScore(), loaded.regionScore());
        assertEquals(map.representativeY(), loaded.representativeY());
        assertEquals(50, loaded.lastTouchedGameTime());
        assertEquals(map.playerContributions(), loaded.playerContributions());
    }

    @Test
    void loadClampsNegativeCountsAndSumsDuplicatePlayers() {
        class_2487 tag = new class_2487();
        // A visit count of -5 is expected to load as 0.
        tag.method_10544("Visits", -5);
        tag.method_10544("Modifications", 2);
        class_2499 list = new class_2499();
        // Three entries for the same player with heats 3, 4 and -9, then one empty entry. They
        // load as a single player with heat 7, so the negative entry and the empty one add
        // nothing.
        for (long heat : new long[] {3, 4, -9}) {
            class_2487 entry = new class_2487();
            entry.method_25927("Player", A);
            entry.method_10544("Heat", heat);
            list.add(entry);
        }
        list.add(new class_2487());
        tag.method_10566("PlayerHeat", list);
        MemoryHeatmap loaded = MemoryHeatmap.load(tag);
        assertEquals(0, loaded.visits());
        assertEquals(24, loaded.heat());
        assertEquals(7, loaded.playerHeat(A));
        assertEquals(1, loaded.playerContributions().size());
    }
}
