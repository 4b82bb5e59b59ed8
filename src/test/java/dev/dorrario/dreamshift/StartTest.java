/*
 * Boots the game through Launcher in a temporary folder and checks the whole start. It checks the
 * common init log line, the mod version, the id unwritten_index, the status command, one joined
 * player, both dreamspace levels, the client connection and the same player UUID on both sides.
 * System.err is redirected into a buffer only while the launcher starts, since slf4j-simple writes
 * its log there. Twenty ticks then run before the player's position value is compared with 64.0.
 */
package dev.dorrario.dreamshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.class_1937;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main entrypoint runs Dreamshift.init, the server starts with the mod and a player joins. */
class StartTest {
    @Test
    void modStartsAndPlayerJoins(@TempDir Path gameFolder) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8)); // where slf4j-simple logs
        Launcher host;
        try {
            host = Launcher.start(gameFolder);
        } finally {
            System.setErr(stderr);
        }
        // The log::toString supplier is evaluated only when the assertion fails, printing
        // everything captured during start.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Dreamshift common init loaded."), log::toString);
        assertEquals("0.14.2", Platform.getOptionalMod("dreamshift").orElseThrow().getVersion());
        // Dreamshift.init ran to its end: the content is registered and the command answers.
        assertTrue(class_7923.field_41178.method_10250(Dreamshift.id("unwritten_index")));
        // Only the first reply line is checked, and only for the version text.
        assertTrue(host.run("dreamshift").get(0).contains("Dreamshift 0.14.2"));
        assertEquals(1, host.server().method_3760().method_14574());
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        // The data pack's levels exist beside the overworld.
        assertNotNull(host.server().method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL));
        assertNotNull(host.server().method_3847(DreamspaceDimensions.DEEP_DREAMSPACE_LEVEL));
        assertTrue(NetworkManager.isClientConnected());
        assertEquals(host.player().method_5667(), host.client().field_1724.method_5667());
        host.tick(20);
        assertEquals(20, host.server().method_3780());
        assertEquals(64.0, host.player().method_23318(), 1e-6, "the player stands on the spawn floor");
        host.stop();
    }
}
