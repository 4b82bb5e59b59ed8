/*
 * Tests the phase stage of a slip on a server built once for the class, without the launcher.
 * Before each test the config is reloaded and a new player at (0.5, 64, 0.5) starts a command
 * slip; after each test the player is removed. Tests change fields of the live config to see how
 * transfer timing and phase motion respond.
 */
package dev.dorrario.dreamshift.slip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlipTransitionManagerTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    DreamshiftConfig config;
    class_3222 player;

    @BeforeAll
    static void startServer() throws Exception {
        Platform.setGameFolder(dir);
        // The dreamspace folder is written before the server is constructed.
        Path region = Files.createDirectories(dir.resolve("custom_dreamspaces/test/region"));
        Files.writeString(region.resolve("r.0.0.mca"), "x");
        server = new MinecraftServer(dir, 1L);
        DreamspaceSessionManager.init();
        SlipTransitionManager.init();
    }

    @BeforeEach
    void startSlip() {
        // Reloading undoes config changes made by the previous test; config keeps the reloaded
        // instance, so each test's edits reach the manager.
        DreamshiftConfig.reload();
        config = DreamshiftConfig.get();
        player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Tester"));
        server.method_3760().placeNewPlayer(player);
        player.method_5814(0.5, 64.0, 0.5);
        assertTrue(SlipTransitionManager.startSlip(player, SlipReason.COMMAND));
    }

    @AfterEach
    void quit() {
        server.method_3760().remove(player);
    }

    @Test
    void transferWaitsForFallDistanceOrTheVoidMargin() {
        assertFalse(SlipTransitionManager.wouldTransferNow(player));
        player.method_5814(0.5, 65.0, 0.5);
        // Moving above the start gives a fall distance of 0.0, not a negative one.
        assertEquals(0.0, SlipTransitionManager.getPhaseFallDistance(player));
        player.method_5814(0.5, 61.01, 0.5);
        // With the reloaded defaults, a drop of 2.99 from y 64 is not enough, while 3.0 is.
        assertFalse(SlipTransitionManager.wouldTransferNow(player));
        player.method_5814(0.5, 61.0, 0.5);
        assertTrue(SlipTransitionManager.wouldTransferNow(player));

        // An unreachable fall distance leaves the void margin to decide: y -80.0 transfers, -79.9
        // does not.
        config.slipMinimumFallDistance = 1000.0;
        player.method_5814(0.5, -79.9, 0.5);
        assertFalse(SlipTransitionManager.wouldTransferNow(player));
        player.method_5814(0.5, -80.0, 0.5);
        assertTrue(SlipTransitionManager.wouldTransferNow(player));
    }

    @Test
    void transferComesWhenThePhaseDurationIsUsedUp() {
        config.slipPhaseDurationTicks = 2;
        server.tickServer();
        // One tick elapses 1 of 2; lowering the duration to 1 makes the same count enough without
        // another tick, so the check reads the config when called.
        assertEquals(1, SlipTransitionManager.getPhaseTicksElapsed(player));
        assertFalse(SlipTransitionManager.wouldTransferNow(player));
        config.slipPhaseDurationTicks = 1;
        assertTrue(SlipTransitionManager.wouldTransferNow(player));
    }

    @Test
    void phasingForcesADescentAndCapsHorizontalSpeed() {
        player.method_18800(0.5, 0.1, 0.0);
        server.tickServer();
        class_243 motion = player.method_18798();
        // An upward 0.1 becomes -0.18 after one tick, and the 0.5 x speed comes out at
        // slipMaxHorizontalSpeed.
        assertEquals(-0.18, motion.field_1351, 1e-9);
        assertEquals(config.slipMaxHorizontalSpeed, motion.field_1352, 1e-9);

        config.slipDisableHorizontalControl = true;
        player.method_18800(0.5, -0.5, 0.5);
        server.tickServer();
        motion = player.method_18798();
        assertEquals(0.0, motion.field_1352);
        // With horizontal control off, x becomes 0.0, and a motion already falling at -0.5 stays
        // below -0.18 instead of being set to it.
        assertTrue(motion.field_1351 < -0.18);
    }
}
