/*
 * Runs a full hosted game in which the player stays in chunk 0, 0, visits chunk 1, 0 and returns,
 * then places and breaks one block. After each step the test reads the familiarity report's chat
 * lines. The report gives visits, presence ticks and an interaction score, and shows a score
 * against the configured threshold, which reads 10 before the test changes it.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chunks a player lingers in gain visits, presence and interactions until they are familiar. */
class FamiliarityTest {
    @Test
    void lingeringMakesAChunkFamiliar(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        // Gives the player footing in chunk 1, 0 after the move of 16 blocks.
        host.server().method_30002().method_8501(new class_2338(16, 63, 0), class_2246.field_10360.method_9564());
        host.tick(100);
        assertEquals(List.of("[chat] Current chunk: 0, 0", "[chat] Visits: 1", "[chat] Total presence: 100 ticks",
                "[chat] Interaction score: 0", "[chat] Score: 1 / 10", "[chat] Familiar: false"), host.run("/dreamshift slippage familiar"));

        host.move(16, 0, 0);
        host.tick(100);
        assertEquals(List.of("[chat] Current chunk: 1, 0", "[chat] Visits: 1"), host.run("/dreamshift slippage familiar").subList(0, 2));
        host.move(-16, 0, 0);
        // Presence adds up across stays: the earlier 100 ticks plus these 200 make the 300
        // reported.
        host.tick(200);
        class_2338 placed = new class_2338(2, 64, 2);
        host.place(placed, class_2246.field_10360);
        // Placing and then breaking the same block gives the interaction score of 2.
        host.breakBlock(placed);
        DreamshiftConfig.get().familiarityThreshold = 5;
        List<String> report = host.run("/dreamshift slippage familiar");
        assertEquals(List.of("[chat] Visits: 2", "[chat] Total presence: 300 ticks", "[chat] Interaction score: 2"), report.subList(1, 4));
        assertEquals(List.of("[chat] Score: 5 / 5", "[chat] Familiar: true"), report.subList(4, 6));

        // With tracking off, another 100 ticks leave presence at 300.
        DreamshiftConfig.get().enableFamiliarityTracking = false;
        host.tick(100);
        assertEquals("[chat] Total presence: 300 ticks", host.run("/dreamshift slippage familiar").get(2));
        host.stop();
    }
}
