/*
 * Runs the fractured-tool debug command in a launched game against a dreamspace supplied by a
 * datapack. It compares the exact chat replies and checks whether an event becomes active at the
 * targeted workstation.
 */
package dev.dorrario.dreamshift.fracturedtool;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift fracturedtool nearest|<pos> <dreamspace> starts a fractured-tool event at a workstation. */
class FracturedToolCommandTest {
    @Test
    void theCommandStartsAnEventAtTheWorkstation(@TempDir Path dir) throws Exception {
        // The datapack dreamspace needs only a region file and a dreamspace.json to be known under
        // the id dreamshift:room.
        Path region = Files.createDirectories(dir.resolve("world/datapacks/t/data/dreamshift/dreamspaces/room/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        Files.writeString(region.resolveSibling("dreamspace.json"), "{}");
        Launcher host = Launcher.start(dir);
        class_3218 overworld = host.server().method_30002();
        class_2338 table = new class_2338(5, 64, 0), furnace = new class_2338(-6, 64, 0);
        overworld.method_8501(table, class_2246.field_9980.method_9564());
        overworld.method_8501(furnace, class_2246.field_10181.method_9564());

        // Right after start the dreamspace is not ready, so the command fails and starts nothing;
        // after five ticks the same command succeeds.
        assertEquals(List.of("[chat] The dreamspace could not be prepared."), host.run("/dreamshift fracturedtool nearest room"));
        assertFalse(FracturedToolManager.isActiveAt(class_1937.field_25179, table));
        host.tick(5);
        // The nearest workstation here is the table at 5, 64, 0, and a bare name is resolved into
        // the dreamshift namespace.
        assertEquals(List.of("[chat] Fractured tool event started.", "[chat] Workstation: 5, 64, 0",
                "[chat] Dimension: minecraft:overworld", "[chat] Dreamspace: dreamshift:room"), host.run("/dreamshift fracturedtool nearest room"));
        assertTrue(FracturedToolManager.isActiveAt(class_1937.field_25179, table));
        assertEquals(List.of("[chat] A fractured tool event is already running there."), host.run("/dreamshift fracturedtool 5 64 0 room"));
        // Block 0 63 0 is not a workstation block, so the command refuses it.
        assertEquals(List.of("[chat] That block is not a crafting table, furnace, blast furnace or smoker."), host.run("/dreamshift fracturedtool 0 63 0 room"));
        assertEquals(List.of("[chat] Unknown dreamspace."), host.run("/dreamshift fracturedtool -6 64 0 nowhere"));
        // The namespaced id works the same as the bare name, and the second reply line names the
        // furnace position.
        assertEquals("[chat] Workstation: -6, 64, 0", host.run("/dreamshift fracturedtool -6 64 0 dreamshift:room").get(1));
        assertTrue(FracturedToolManager.isActiveAt(class_1937.field_25179, furnace));
        host.stop();
    }
}
