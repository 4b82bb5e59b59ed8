/*
 * Checks how a copy's personality is derived from a behavioral profile and a seed: a dominant and
 * a secondary intent, per-intent weights, restlessness and attention span. It also checks that
 * choose gives the same intent for the same seed and sequence, and that over many sequences the
 * choices follow the weights.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality.Intent;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StillLifePersonalityTest {
    @BeforeAll
    static void config(@TempDir Path dir) {
        Platform.setGameFolder(dir);
    }

    @Test
    void withoutAProfileTheCopyIsPassiveThenExploring() {
        // With no profile and seed 7, the copy gets fixed values of 0.25 restlessness and 0.2
        // attention span.
        StillLifePersonality personality = StillLifePersonality.from(null, 7);
        assertEquals(Intent.PASSIVE, personality.dominant());
        assertEquals(Intent.EXPLORE, personality.secondary());
        assertEquals(0.25, personality.restlessness());
        assertEquals(0.2, personality.attentionSpan());
    }

    @Test
    void profileScoresRankIntentsAndTiesBreakBySeed() {
        PlayerBehavioralProfile builder = new PlayerBehavioralProfile();
        for (int i = 0; i < 20; i++) builder.recordBlockPlaced(null);
        // Twenty placements make BUILD dominant, and PASSIVE, which already scores 35 on an empty
        // profile, comes second, while no intent's weight drops below 1.
        StillLifePersonality personality = StillLifePersonality.from(builder, 1);
        assertEquals(Intent.BUILD, personality.dominant());
        assertEquals(Intent.PASSIVE, personality.secondary());
        assertTrue(personality.weights().values().stream().allMatch(weight -> weight >= 1));

        PlayerBehavioralProfile idle = new PlayerBehavioralProfile();
        Set<Intent> secondaries = new HashSet<>();
        // On an empty profile PASSIVE is always dominant, and the seed decides the secondary: each
        // seed gives a repeatable result, more than one secondary appears across 40 seeds, and
        // PASSIVE never does.
        for (long seed = 0; seed < 40; seed++) {
            StillLifePersonality tied = StillLifePersonality.from(idle, seed);
            assertEquals(Intent.PASSIVE, tied.dominant());
            assertEquals(tied.secondary(), StillLifePersonality.from(idle, seed).secondary());
            secondaries.add(tied.secondary());
        }
        assertTrue(secondaries.size() > 1);
        assertFalse(secondaries.contains(Intent.PASSIVE));
    }

    @Test
    void choiceIsReplayableAndFollowsTheWeights() {
        Map<Intent, Integer> weights = new EnumMap<>(Intent.class);
        for (Intent intent : Intent.values()) weights.put(intent, 1);
        weights.put(Intent.MINE, 96);
        // The constructor clamps restlessness 2.0 to 1.0 and attention span -1.0 to 0.0.
        StillLifePersonality personality = new StillLifePersonality(weights, Intent.MINE, Intent.BUILD, 2.0, -1.0);
        assertEquals(1.0, personality.restlessness());
        assertEquals(0.0, personality.attentionSpan());
        Map<Intent, Integer> counts = new EnumMap<>(Intent.class);
        // MINE holds 96 of a total weight of 100 across five intents, so about 1920 of 2000 draws
        // are expected, and the test requires more than 1800 while every intent still appears.
        for (int sequence = 0; sequence < 2000; sequence++) {
            Intent intent = personality.choose(99, sequence);
            assertEquals(intent, personality.choose(99, sequence));
            counts.merge(intent, 1, Integer::sum);
        }
        assertEquals(5, counts.size());
        assertTrue(counts.get(Intent.MINE) > 1800, counts.toString());
    }
}
