/*
 * Checks the behavioral profile that counts a player's actions and turns those counts into
 * tendency scores, ordered trait phrases and preferred items. Each test builds a fresh profile,
 * feeds it record calls, and then reads back scores, traits, the preferred tool and weapon, or a
 * saved tag. The game folder is pointed at a temporary directory once, before any test runs. The
 * cap on preferred items lives in the shared config object, so the test that lowers it puts it
 * back in a finally block.
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile.Tendency;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class PlayerBehavioralProfileTest {
    /**
     * PICK is used both as a breaking tool and as a placed item, and SWORD is used as the combat
     * weapon, across several tests.
     */
    static final class_2960 PICK = new class_2960("minecraft", "iron_pickaxe"), SWORD = new class_2960("minecraft", "iron_sword");

    @BeforeAll
    static void config(@TempDir Path dir) {
        Platform.setGameFolder(dir);
    }

    @Test
    void scoresAreDampedForNewPlayersAndCombatPullsPassiveDown() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        // A fresh profile already scores 35 for PASSIVE, while BUILDER starts at 0.
        assertEquals(0, profile.score(Tendency.BUILDER));
        assertEquals(35, profile.score(Tendency.PASSIVE));
        // Six placements lift BUILDER to the cap of 100, but one pickaxe break with the flag set
        // only brings MINER to 39, which shows how damped the scores are for a profile with few
        // interactions.
        for (int i = 0; i < 6; i++) profile.recordBlockPlaced(null);
        assertEquals(100, profile.score(Tendency.BUILDER));
        profile.recordBlockBroken(PICK, true);
        assertEquals(39, profile.score(Tendency.MINER));
        for (int i = 0; i < 5; i++) profile.recordCombat(SWORD);
        assertEquals(100, profile.score(Tendency.HUNTER));
        // Five combat events saturate HUNTER and pull PASSIVE all the way down from 35 to 0.
        assertEquals(0, profile.score(Tendency.PASSIVE));
        // 12 is 6 placements plus 1 break plus 5 combat events, so each of these record calls
        // counts as one interaction.
        assertEquals(12, profile.interactions());
    }

    @Test
    void traitsNeedFiftyFiveAndAtMostFourAreKeptInOrder() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        // There are 120 samples with both flags true and game times 0 to 119, and they produce
        // exactly four traits in this fixed order.
        for (int i = 0; i < 120; i++) profile.recordSample(true, true, i);
        assertEquals(List.of("travels through many regions", "usually watches and avoids conflict",
                "moves quickly through familiar ground", "rarely sleeps"), profile.traits());
        // A single recorded sleep is enough to drop the "rarely sleeps" trait.
        profile.recordSleep();
        assertFalse(profile.traits().contains("rarely sleeps"));
        // After heavy building, breaking and combat, the builder phrase comes before the travel
        // phrase even though travel was present first, so the list follows a fixed trait order and
        // not insertion order.
        for (int i = 0; i < 40; i++) profile.recordBlockPlaced(null);
        for (int i = 0; i < 60; i++) profile.recordBlockBroken(null, false);
        for (int i = 0; i < 20; i++) profile.recordCombat(null);
        assertEquals(List.of("frequently builds or rearranges spaces", "travels through many regions",
                "often breaks blocks and searches underground", "regularly confronts living things"), profile.traits());
    }

    @Test
    void preferencesFollowTheMostUsedItemAndEvictTheColdest() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        assertEquals("none", profile.preferredTool());
        for (int i = 0; i < 3; i++) profile.recordBlockBroken(PICK, false);
        profile.recordCraft(new class_2960("minecraft", "stick"));
        profile.recordCraft(new class_2960("minecraft", "stick"));
        profile.recordCombat(SWORD);
        assertEquals("minecraft:iron_pickaxe", profile.preferredTool());
        assertEquals("minecraft:iron_sword", profile.preferredWeapon());
        // With the cap at 2, the torch is a third distinct item with one use, and it is the entry
        // evicted: the saved list keeps only the pickaxe (3 uses) and the stick (2 uses).
        DreamshiftConfig.get().complexMaxPreferredItems = 2;
        try {
            profile.recordInteraction(new class_2960("minecraft", "torch"));
            class_2499 saved = profile.save().method_10554("ToolUses", 10);
            assertEquals(2, saved.size());
            assertEquals("minecraft:iron_pickaxe", saved.method_10602(0).method_10558("Id"));
            assertEquals("minecraft:stick", saved.method_10602(1).method_10558("Id"));
        } finally {
            // The cap is set back to 16 even when an assertion fails, because other tests read the
            // same config instance.
            DreamshiftConfig.get().complexMaxPreferredItems = 16;
        }
    }

    @Test
    void saveAndLoadRoundTripClampsCountsAndSkipsBadPreferences() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        // These are 30 samples at game times 100 to 129, and the last one, 129, must come back as
        // lastObservedGameTime after loading.
        for (int i = 0; i < 30; i++) profile.recordSample(true, i % 3 == 0, 100 + i);
        profile.recordChunkVisit();
        // The pickaxe is recorded only as a placed block here, yet it is the preferred tool after
        // loading, so placements with an item count toward the tool tally.
        profile.recordBlockPlaced(PICK);
        profile.recordContainerUse();
        profile.recordCombat(SWORD);
        PlayerBehavioralProfile loaded = PlayerBehavioralProfile.load(profile.save());
        assertEquals(profile.scores(), loaded.scores());
        assertEquals(profile.traits(), loaded.traits());
        assertEquals(129, loaded.lastObservedGameTime());
        assertEquals("minecraft:iron_pickaxe", loaded.preferredTool());
        assertEquals("minecraft:iron_sword", loaded.preferredWeapon());

        // This tag is built by hand: its negative Samples and BlocksPlaced must load as 0, and the
        // entry with an unparsable id is skipped despite having the highest count (9), which
        // leaves dirt (2) as the preferred tool.
        class_2487 tag = new class_2487();
        tag.method_10544("Samples", -40);
        tag.method_10544("BlocksPlaced", -3);
        class_2499 tools = new class_2499();
        for (String[] entry : new String[][] {{"Not An Id", "9"}, {"minecraft:stone", "0"}, {"minecraft:dirt", "2"}}) {
            class_2487 item = new class_2487();
            item.method_10582("Id", entry[0]);
            item.method_10544("Count", Long.parseLong(entry[1]));
            tools.add(item);
        }
        tag.method_10566("ToolUses", tools);
        PlayerBehavioralProfile damaged = PlayerBehavioralProfile.load(tag);
        assertEquals(0, damaged.observationSamples());
        assertEquals(0, damaged.blocksPlaced());
        assertEquals("minecraft:dirt", damaged.preferredTool());
    }
}
