/*
 * Drives the random and void slip triggers through a launcher host. Between runs of ticks it
 * changes fields of the live config to open or close each trigger.
 */
package dev.dorrario.dreamshift.slip.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A random roll slips a grounded player, and a fall into the void slips the player instead of killing them. */
class NaturalSlipTest {
    @Test
    void randomRollsAndVoidFallsSlipThePlayer(@TempDir Path gameFolder) throws Exception {
        Files.writeString(Files.createDirectories(gameFolder.resolve("custom_dreamspaces/test/region")).resolve("r.0.0.mca"), "x");
        Launcher host = Launcher.start(gameFolder);
        DreamshiftConfig config = DreamshiftConfig.get();
        // A roll every 20 ticks with certain success, yet the one-day minimum keeps both rolls in
        // the next 40 ticks from slipping the player.
        config.randomSlipRollIntervalTicks = 20;
        config.randomSlipBaseChance = 1.0;
        config.minimumDaysBeforeSlip = 1;
        host.tick(40);
        assertFalse(SlipTransitionManager.isShifting(host.player()));

        // With the minimum at 0, the next roll starts a RANDOM slip, and 80 ticks later the player
        // is in the test dreamspace.
        config.minimumDaysBeforeSlip = 0;
        host.tick(20);
        assertEquals(SlipReason.RANDOM, SlipTransitionManager.getSlipReason(host.player()));
        host.tick(80);
        assertEquals("dreamshiftcustom:test", host.player().method_37908().method_27983().method_29177().toString());

        // The cooldown and the disabled random slips both apply for the next 40 ticks, so no new
        // slip may start.
        config.slipCooldownTicks = 40;
        host.run("/dreamshift return");
        host.tick(20);
        assertFalse(RealitySlipManager.isInDreamspace(host.player()));
        assertFalse(SlipTransitionManager.isShifting(host.player()));
        config.allowSlipFromRandom = false;
        host.tick(40);
        assertFalse(SlipTransitionManager.isShifting(host.player()));

        host.move(9, 0, 0);
        // After the move and 90 ticks the player is still alive and in the test dreamspace, with
        // random slips off.
        host.tick(90);
        assertTrue(host.player().method_5805());
        assertEquals("dreamshiftcustom:test", host.player().method_37908().method_27983().method_29177().toString());
        host.stop();
    }

    @Test
    void voidFallWaitsOutTheMaskDelayAndLandsInTheDreamspace(@TempDir Path gameFolder) throws Exception {
        Files.writeString(Files.createDirectories(gameFolder.resolve("custom_dreamspaces/test/region")).resolve("r.0.0.mca"), "x");
        Launcher host = Launcher.start(gameFolder);
        // Even with a 10-tick mask delay before transfer, the drop of 200 lands in the test
        // dreamspace within 60 ticks.
        DreamshiftConfig.get().preTransferMaskDelayTicks = 10;
        host.move(20, 0, 0);
        host.move(0, -200, 0);
        host.tick(60);
        assertEquals("dreamshiftcustom:test", host.player().method_37908().method_27983().method_29177().toString());
        host.stop();
    }
}
