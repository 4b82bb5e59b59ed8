/*
 * Runs the whole fractured-tool path in a launched game. Opening a crafting table ten times
 * records ten uses, a selection pass turns it into an active event, and stepping near it slips the
 * player into a custom dreamspace.
 */
package dev.dorrario.dreamshift.fracturedtool;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crafting table uses count, a worn-in workstation becomes a fractured tool, and a player walking up to it slips. */
class FracturedToolEventTest {
    @Test
    void aWellUsedWorkstationFracturesAndSlipsThePlayerNearIt(@TempDir Path dir) throws Exception {
        // A folder under custom_dreamspaces with a region file and a dreamspace.json becomes the
        // dimension dreamshiftcustom:room.
        Path region = Files.createDirectories(dir.resolve("custom_dreamspaces/room/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        Files.writeString(region.resolveSibling("dreamspace.json"), "{}");
        Launcher host = Launcher.start(dir);
        DreamshiftConfig config = DreamshiftConfig.get();
        // Random slips are off, so any slip here can only come from the fractured tool.
        config.allowSlipFromRandom = false;
        // Selection runs every 20 ticks with certainty, so the single tick(20) below reaches one
        // selection pass.
        config.fracturedToolSelectionIntervalTicks = 20;
        config.fracturedToolSelectionBaseChance = 1.0;
        class_3218 overworld = host.server().method_30002();
        class_2338 table = new class_2338(5, 64, 0);
        host.place(table, class_2246.field_9980);

        // Each use opens the table's screen, and it is closed again before the next use.
        for (int i = 0; i < 10; i++) {
            host.useOn(table);
            host.closeScreen();
        }
        assertEquals(10, FracturedToolSavedData.get(overworld).get(table).uses());
        host.tick(20);
        assertTrue(FracturedToolManager.isActiveAt(class_1937.field_25179, table));

        // Moves the player 3.5 blocks along x, toward the table at x 5.
        host.move(3.5, 0.0, 0.0);
        host.tick();
        assertEquals(SlipReason.FRACTURED_TOOL, SlipTransitionManager.getSlipReason(host.player()));
        // Waits up to 200 ticks for the dimension change and stops early once the player has left
        // the overworld.
        for (int i = 0; i < 200 && host.player().method_37908() == overworld; i++) host.tick();
        assertEquals(new class_2960("dreamshiftcustom", "room"), host.player().method_37908().method_27983().method_29177());
        host.stop();
    }
}
