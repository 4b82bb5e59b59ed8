/*
 * Runs the status command as the default player, then again at permission level 0, and expects
 * both runs to give the same twelve lines: two summary lines followed by help lines naming each
 * listed subcommand.
 */
package dev.dorrario.dreamshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift answers with the version, the summary and the help lines, for any player. */
class StatusCommandTest {
    @Test
    void statusNeedsNoPermission(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        List<String> lines = host.run("/dreamshift");
        assertEquals("[chat] Dreamshift 0.14.2 is running.", lines.get(0));
        assertEquals("[chat] Reality slips carry players into dreamspaces and bring them back.", lines.get(1));
        // Two summary lines plus one help line for each of the ten subcommands listed below: 2 +
        // 10 = 12.
        assertEquals(12, lines.size());
        for (String help : List.of("debug", "phase-status", "slip", "return", "reloadconfig", "slippage", "familiar",
                "render-status", "fracturedtool", "stilllife")) {
            // Only the existence of a matching help line is checked, so the order of the help
            // lines is free.
            assertTrue(lines.stream().skip(2).anyMatch(line -> line.startsWith("[chat] /dreamshift") && line.contains(help)), help);
        }
        // Level 0 must give exactly the same lines, which is what shows no permission is needed.
        assertEquals(lines, host.run("dreamshift", 0));
        host.stop();
    }
}
