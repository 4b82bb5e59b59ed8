/*
 * Checks that ordinary play through the launched host reaches Complex Memory: the player's
 * behavioural profile and the per-chunk heatmap of the level. The player places and breaks blocks,
 * attacks a Still Life, uses a block and crafts, takes damage and then moves one chunk east. After
 * each stretch 20 ticks are run so that presence is sampled. Counts are then read back from the
 * saved profile tag and from the heatmap entries for chunks (0,0) and (1,0).
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.architectury.event.events.common.BlockEvent;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import host.Launcher;
import java.nio.file.Path;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Complex Memory records a player's block breaks and places, attacks, crafting, hurts and movement from play events. */
class ComplexMemoryRecordingTest {
    @Test
    void playEventsReachTheProfileAndTheHeatmap(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        class_3222 player = host.player();
        class_3218 level = player.method_51469();
        // The item put in slot 0 is what the profile is expected to report as both preferred tool
        // and preferred weapon, minecraft:paper.
        player.method_31548().field_7547.set(0, new class_1799(class_1802.field_8407));
        // The Still Life serves both as the attack target and as a non-player placer for the PLACE
        // event below.
        StillLifeEntity target = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        target.method_5814(0.5, 64, 2.5);
        level.method_8649(target);
        // Two placements and two breaks at x 2 and 3, all inside chunk (0,0).
        for (int x = 2; x < 4; x++) {
            host.place(new class_2338(x, 64, 3), class_2246.field_10161);
            host.breakBlock(new class_2338(x, 64, 3));
        }
        host.breakBlock(new class_2338(5, 63, 5));
        // A placement made by the entity, not the player, must not be counted; BlocksPlaced stays
        // at the player's 2.
        BlockEvent.PLACE.invoker().placeBlock(level, new class_2338(4, 64, 3), class_2246.field_10161.method_9564(), target);
        host.look(0, 30);
        host.attack();
        level.method_8501(new class_2338(0, 64, -2), class_2246.field_9980.method_9564());
        host.useOn(new class_2338(0, 64, -2));
        host.craft(class_1802.field_17515);
        host.closeScreen();
        player.method_5643(player.method_48923().method_48830(), 1.0F);
        // The first 20 ticks give one sample in the home chunk before the move.
        host.tick(20);
        // A row of blocks under x 8 to 23 at y 63 gives the 16-block move a floor, ending in chunk
        // (1,0).
        for (int x = 8; x < 24; x++) level.method_8501(new class_2338(x, 63, 0), class_2246.field_10360.method_9564());
        host.move(16, 0, 0);
        host.tick(20);

        PlayerBehavioralProfile profile = ComplexProfileStorage.get(host.server()).find(player.method_5667()).orElseThrow();
        class_2487 counts = profile.save();
        assertEquals(2, counts.method_10537("BlocksPlaced"), "only the player's placements");
        // 3 breaks: the two in the loop plus the one at (5, 63, 5).
        assertEquals(3, counts.method_10537("BlocksBroken"));
        assertEquals(1, counts.method_10537("CombatEvents"));
        assertEquals(1, counts.method_10537("CraftingEvents"));
        assertEquals(1, counts.method_10537("ContainerUses"));
        assertEquals(1, counts.method_10537("DamageTakenEvents"));
        assertEquals(9, counts.method_10537("Interactions"), "the right click on the crafting table is one");
        // Two 20-tick runs give two samples and visits to two chunks.
        assertEquals(2, counts.method_10537("Samples"));
        assertEquals(2, counts.method_10537("ChunkVisits"));
        assertEquals("minecraft:paper", profile.preferredTool());
        assertEquals("minecraft:paper", profile.preferredWeapon());
        ComplexHeatmapStorage heatmap = ComplexHeatmapStorage.get(level);
        MemoryHeatmap home = heatmap.get(new class_1923(0, 0));
        // Worked numbers: 2 places + 2 breaks + 1 break = 5 modifications, all with x below 16, so
        // all in chunk (0,0). Only the 2 places count as placements.
        assertEquals(5, home.modifications());
        assertEquals(2, home.placements());
        // Only the first 20 ticks were spent at home; the rest went to chunk (1,0), which records
        // one visit.
        assertEquals(20, home.presenceTicks());
        assertEquals(1, heatmap.get(new class_1923(1, 0)).visits());
        host.stop();
    }
}
