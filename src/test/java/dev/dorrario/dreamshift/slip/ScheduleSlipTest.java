/*
 * Schedules a slip into a weight-0 custom dreamspace by command and checks three things: it starts
 * on exactly the 200th tick, it arrives 80 ticks later, and it adds no chat line.
 */
package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift scheduleSlip <world> starts that slip 200 ticks later and says nothing. */
class ScheduleSlipTest {
    @Test
    void scheduledSlipStartsAfter200TicksQuietly(@TempDir Path gameFolder) throws Exception {
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "");
        Files.writeString(world.resolve("dreamspace.json"), "{\"weight\": 0}");
        Launcher host = Launcher.start(gameFolder);
        // Lines sent before the command are left out of the chat check below.
        int before = host.sent().size();

        assertEquals(List.of(), host.run("dreamshift scheduleSlip dreamshiftcustom:still"));
        // 199 ticks are one short; the next single tick starts the shift.
        host.tick(199);
        assertFalse(SlipTransitionManager.isShifting(host.player()));
        host.tick();
        assertTrue(SlipTransitionManager.isShifting(host.player()));
        host.tick(80);
        assertEquals("dreamshiftcustom:still", host.player().method_37908().method_27983().method_29177().toString());
        // If the check fails, the supplier prints every sent line.
        assertTrue(host.sent().subList(before, host.sent().size()).stream().noneMatch(line -> line.startsWith("[chat]")), host.sent()::toString);
        host.stop();
    }
}
