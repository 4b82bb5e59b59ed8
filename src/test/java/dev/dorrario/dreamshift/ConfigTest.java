/*
 * Starts a game in a fresh temporary folder through the test Launcher and checks that the config
 * is written where getPath points. It then edits two values on disk and checks that the reload
 * command applies both to the live config and to the debug command's gate.
 */
package dev.dorrario.dreamshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file is written on first start, read back, and /dreamshift reloadconfig applies an edit. */
class ConfigTest {
    @Test
    void configIsWrittenAndReloaded(@TempDir Path gameFolder) throws Exception {
        Launcher host = Launcher.start(gameFolder);
        Path file = gameFolder.resolve("config/dreamshift.json");
        assertEquals(file, DreamshiftConfig.getPath());
        String written = Files.readString(file);
        assertTrue(written.contains("\"enableDebugCommands\": true"), written);
        assertTrue(host.run("dreamshift debug").get(0).endsWith("Dreamshift debug:"));

        // The plain string replace relies on the serializer writing exactly one space after each
        // colon; if a pattern did not match, the file would stay unchanged and the assertions
        // below would fail.
        Files.writeString(file, written.replace("\"enableDebugCommands\": true", "\"enableDebugCommands\": false")
                .replace("\"slipPhaseDurationTicks\": 60", "\"slipPhaseDurationTicks\": 25"));
        assertEquals(List.of("[chat] Reloaded the Dreamshift config from " + file + "."), host.run("/dreamshift reloadconfig"));
        assertFalse(DreamshiftConfig.get().isDebugCommandsEnabled());
        assertEquals(25, DreamshiftConfig.get().slipPhaseDurationTicks);
        assertEquals(List.of("[chat] Debug commands are disabled in the Dreamshift config."), host.run("dreamshift debug"));
        host.stop();
    }
}
