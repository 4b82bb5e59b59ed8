/*
 * Starts a launcher and goes through the refusal messages of the dreamshift subcommands in order,
 * first with no custom dreamspace and then after a still world folder is created. A console
 * command source whose output goes into out checks the player-only refusals, and host.run with a
 * level checks the permission denials. The config flags are changed last because the commands read
 * them: debug commands off, slips off, then the overworld blocked.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2168;
import net.minecraft.class_241;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The refusals of the slip, return, debug, scene and joined commands: console, permission, unknown ids, disabled features. */
class CommandErrorPathsTest {
    @Test
    void commandsRefuseWithTheReason(@TempDir Path gameFolder) throws Exception {
        Launcher host = Launcher.start(gameFolder);
        // No dreamspace world is discovered yet (the project ships none).
        assertEquals(List.of("[chat] No dreamspace is available to slip into."), host.run("dreamshift slip"));
        // From here on, dreamshiftcustom:still exists on disk for the commands below; the slip
        // refusal above ran before it did.
        Path world = gameFolder.resolve("custom_dreamspaces/still");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "");

        List<String> out = new ArrayList<>();
        // A console source at the origin with level 4 and a null entity gets past the permission
        // checks and stops at the player-only check.
        class_2168 console = new class_2168(message -> out.add(message.getString()), class_243.field_1353, new class_241(0.0F, 0.0F),
                host.server().method_30002(), 4, host.server(), null);
        for (String command : List.of("debug", "debug phase-status", "debug session-status", "debug itemframes", "debug give industrial_rebirth",
                "debug give stale_light", "slip", "slip dreamshiftcustom:still", "slipnow", "slipnow dreamshiftcustom:still", "cancelshift",
                "return", "scene enter dreamshift:x", "scene place dreamshift:x")) {
            out.clear();
            // Each refusal returns 0 and sends exactly one line.
            assertEquals(0, host.server().method_3734().method_44252(console, "dreamshift " + command));
            assertEquals(List.of("Only a player can run this command."), out, command);
        }
        out.clear();
        // scheduleSlip also returns 0 for the console, but sends no message.
        assertEquals(0, host.server().method_3734().method_44252(console, "dreamshift scheduleSlip"));
        assertEquals(List.of(), out, "scheduleSlip refuses the console silently");

        for (String command : List.of("debug", "slip", "scheduleSlip", "slipnow", "cancelshift", "dimensioncheck", "scene list", "return")) {
            // At level 1 these subcommands are hidden, so Brigadier reports a parse error at
            // position 11, just after the 11 characters of "dreamshift ".
            assertEquals(List.of("[chat] Incorrect argument for command at position 11: dreamshift <--[HERE]"), host.run("dreamshift " + command, 1), command);
        }
        assertFalse(SlipTransitionManager.isShifting(host.player()));
        // scene list is allowed at level 2 and reports zero scenes.
        assertEquals("[chat] Dreamspace scenes (0):", host.run("dreamshift scene list", 2).get(0));

        assertEquals(List.of("[chat] Unknown dreamspace world: dreamshift:nowhere"), host.run("dreamshift slip dreamshift:nowhere"));
        for (String command : List.of("info", "enter")) {
            assertEquals(List.of("[chat] Unknown scene: dreamshift:nowhere"), host.run("dreamshift scene " + command + " dreamshift:nowhere"), command);
        }
        // scene place is tried only after slipnow and 12 ticks; return afterwards brings the
        // player back before the config is changed.
        host.run("dreamshift slipnow");
        host.tick(12);
        assertEquals(List.of("[chat] Unknown scene: dreamshift:nowhere"), host.run("dreamshift scene place dreamshift:nowhere"));
        host.run("dreamshift return");

        DreamshiftConfig config = DreamshiftConfig.get();
        config.enableDebugCommands = false;
        for (String command : List.of("debug phase-status", "debug itemframes", "debug give industrial_rebirth", "debug give stale_light")) {
            assertEquals(List.of("[chat] Debug commands are disabled in the Dreamshift config."), host.run("dreamshift " + command), command);
        }
        out.clear();
        // From the console this gives the config refusal, not the player-only one.
        host.server().method_3734().method_44252(console, "dreamshift debug phase-status");
        assertEquals(List.of("Debug commands are disabled in the Dreamshift config."), out, "phase-status checks the config before the source");
        config.enableRealitySlips = false;
        assertEquals(List.of("[chat] Reality slips are disabled."), host.run("dreamshift slip"));
        // With slips off, scheduleSlip from the player at level 4 also returns 0.
        assertEquals(0, host.server().method_3734().method_44252(class_2168.forPlayer(host.player(), 4), "dreamshift scheduleSlip"));
        config.enableRealitySlips = true;
        // blockedDimensions holds dimension ids as strings; adding the overworld blocks a slip
        // from where the player stands.
        config.blockedDimensions.add("minecraft:overworld");
        assertEquals(List.of("[chat] Slips are not allowed from minecraft:overworld."), host.run("dreamshift slip"));
        assertFalse(SlipTransitionManager.isShifting(host.player()));
        host.stop();
    }
}
